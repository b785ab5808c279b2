// Stand-in for Play Core 1.x tasks: Task, completed on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Never fails. Complete listeners run on the main looper: those added before completion when the
 * task completes, later ones posted right away.
 */
public class Task<ResultT> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<ResultT>> completeListeners = new ArrayList<>();
    private boolean complete;
    private ResultT result;

    private Task() {
    }

    /** Not part of the real API: a task that succeeds with the result on the main looper, after this call returns. */
    public static <ResultT> Task<ResultT> succeedOnMainLooper(final ResultT result) {
        final Task<ResultT> task = new Task<>();
        task.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.complete(result);
            }
        });
        return task;
    }

    private void complete(ResultT result) {
        this.result = result;
        complete = true;
        for (OnCompleteListener<ResultT> listener : completeListeners) {
            listener.onComplete(this);
        }
        completeListeners.clear();
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        if (complete) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(Task.this);
                }
            });
        } else {
            completeListeners.add(listener);
        }
        return this;
    }

    /** The stand-in's tasks never fail, so the listener is never called. */
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete;
    }

    public ResultT getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        return result;
    }

    public Exception getException() {
        return null;
    }
}
