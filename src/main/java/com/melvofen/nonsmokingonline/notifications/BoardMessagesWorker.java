/*
 * Keeps one live listener on board message changes and turns its callbacks into system
 * notifications. doWork first removes any registration left by an earlier run, then registers a
 * fresh listener and stores its handle in the static field, so repeated runs leave at most one
 * listener from this class active. The work result is success as soon as registration is
 * requested, and the listener keeps running after doWork returns until cancelRegistrations removes
 * it. NotificationWorkerHelper.cancelExistingWorkerTasks calls cancelRegistrations alongside
 * cancelling the tagged work.
 */
package com.melvofen.nonsmokingonline.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.OnProfileMessageDataResultListener;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.List;

public class BoardMessagesWorker extends Worker {
    /**
     * Static so the handle outlives the worker instance and can be removed by cancelRegistrations
     * without a worker reference; null means no listener from this class is registered.
     */
    private static ListenerRegistration listenerRegistration;

    public BoardMessagesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("Worker","Register snapshot listener on board events");
        // Removing first keeps runs from stacking listeners, since NotificationWorker enqueues a
        // new BoardMessagesWorker on every round.
        cancelRegistrations();
        enqueueBoardMessageNotificationListener(getApplicationContext());
        return Result.success();
    }

    protected void enqueueBoardMessageNotificationListener(final Context context) {
        // The returned registration replaces the static handle; the callbacks capture the
        // application context passed in, not the worker itself.
        listenerRegistration = BoardMessagesDbHelper.getInstance().registerGlobalScopedEntriesChangedListener(new OnProfileMessageDataResultListener() {
            @Override
            public void onAdded(List<ProfileMessageData> messageEntries) {
                Log.d("Worker","Received added messages for current user, message entry count: " + messageEntries.size());
                // Notification only for the first added entry
                if (messageEntries.size() > 0)
                    NotificationPoster.postBoardMessageReceived(context, messageEntries.get(0));
            }

            @Override
            public void onRemoved(List<ProfileMessageData> messageEntries) {
                Log.d("Worker","Received removed messages for current user, message entry count: " + messageEntries.size());
                // Clear the notification of the first removed entry
                if (messageEntries.size() > 0)
                    NotificationPoster.clearBoardMessageReceived(context, messageEntries.get(0));
            }

            @Override
            public void onError(Exception ex) {
                // Errors are only logged; nothing here retries or reschedules the registration.
                Log.w("Worker","Not possible to enqueue snapshot listener on current user", ex);
            }
        });
    }

    public static void cancelRegistrations() {
        if (listenerRegistration != null) {
            // Clearing the field after removal makes a second call a no-op.
            listenerRegistration.remove();
            listenerRegistration = null;
        }
    }
}
