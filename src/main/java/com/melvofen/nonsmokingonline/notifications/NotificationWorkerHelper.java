/*
 * Schedules and cancels the two background jobs behind notifications: a NotificationWorker that
 * refreshes data and a BoardMessagesWorker that installs the board listener. Both are one-time
 * requests with their own tag, so cancelExistingWorkerTasks can drop all pending ones together
 * with the live listener. BootCompletedReceiver cancels and then enqueues with a 10-second first
 * delay, while NotificationWorker calls enqueueWorkerTasks after each run, which repeats the
 * refresh once per night.
 */
package com.melvofen.nonsmokingonline.notifications;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class NotificationWorkerHelper {
    /**
     * Tags let cancelExistingWorkerTasks find every request of each kind.
     */
    public static final String NOTIFICATION_WORKER_TAG = "notificationsworker";
    public static final String BOARD_MESSAGES_WORKER_TAG = "boardmsgsworker";

    public static void cancelExistingWorkerTasks(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(NOTIFICATION_WORKER_TAG);
        WorkManager.getInstance(context).cancelAllWorkByTag(BOARD_MESSAGES_WORKER_TAG);
        // Cancelling work does not stop a listener that is already registered, so it is removed
        // separately.
        BoardMessagesWorker.cancelRegistrations();
    }

    public static void enqueueWorkerTasks(Context context, boolean triggerActionsSoon) {
        // Regular worker: Get remaining minutes until shortly after midnight
        Calendar calendar = Calendar.getInstance();
        // Minutes until one minute past midnight; example at 22:30: (60 - 30 + 1) + 60 * (23 - 22)
        // = 31 + 60 = 91 minutes, landing at 00:01, and at 23:59 it gives 2 minutes.
        int deltaMinuteToMidnight = ((60 - calendar.get(Calendar.MINUTE) + 1) + (60 * (24 - 1 - calendar.get(Calendar.HOUR_OF_DAY))));

        Log.d("Worker", "Enqueue first worker with deltaMinutes=" + deltaMinuteToMidnight);
        OneTimeWorkRequest notificationWorker = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .addTag(NotificationWorkerHelper.NOTIFICATION_WORKER_TAG)
                .setInitialDelay(triggerActionsSoon ? 10 : deltaMinuteToMidnight, triggerActionsSoon ? TimeUnit.SECONDS : TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueue(notificationWorker);

        // Worker for board listener
        OneTimeWorkRequest boardMessagesWorker = new OneTimeWorkRequest.Builder(BoardMessagesWorker.class)
                .addTag(NotificationWorkerHelper.BOARD_MESSAGES_WORKER_TAG)
                .setInitialDelay(6, TimeUnit.SECONDS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // A board worker is enqueued on every call with a 6-second delay; BoardMessagesWorker
        // removes any earlier listener before registering, so repeated calls do not stack
        // listeners.
        WorkManager.getInstance(context).enqueue(boardMessagesWorker);
    }
}
