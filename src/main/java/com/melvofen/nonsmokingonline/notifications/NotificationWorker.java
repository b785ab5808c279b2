/*
 * Runs one background refresh round: it asks FirebaseUpdater to refresh the signed-in user and
 * cache, refreshes the local cache on success, and then schedules the next round through
 * NotificationWorkerHelper. Because each run enqueues its successor, the chain keeps going once
 * the helper has started it.
 */
package com.melvofen.nonsmokingonline.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

public class NotificationWorker extends Worker {
    /**
     * The context passed to the constructor, used only to enqueue the next round.
     */
    private Context context;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Worker","Perform AppStartAction and enqueue next worker");
        performAppStartActionAndTriggerNotifications(getApplicationContext());
        // Passing false delays the next run until shortly after midnight; this call also enqueues
        // a fresh BoardMessagesWorker.
        NotificationWorkerHelper.enqueueWorkerTasks(context, false);
        // Success is returned whichever listener callback eventually fires.
        return Result.success();
    }

    protected void performAppStartActionAndTriggerNotifications(final Context context) {
        FirebaseUpdater.updateFirebaseUserAndCache(context, true, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser currentFirebaseUser) {
                // The cache is refreshed only after a successful update; an error or no signed-in
                // user ends the round with no further action here.
                CacheUpdater.refreshCache(context, false);
            }

            @Override
            public void onFirebaseDataError(Exception exception) {
                // Do nothing
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                // Do nothing
            }
        });
    }
}
