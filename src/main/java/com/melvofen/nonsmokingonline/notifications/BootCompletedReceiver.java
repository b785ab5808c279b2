package com.melvofen.nonsmokingonline.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Cancelling first leaves a single worker chain and listener after reboot instead of
        // adding to any still queued.
        NotificationWorkerHelper.cancelExistingWorkerTasks(context);
        // Create new worker with initial time frame of 10 seconds after system reboot
        NotificationWorkerHelper.enqueueWorkerTasks(context, true);
    }
}
