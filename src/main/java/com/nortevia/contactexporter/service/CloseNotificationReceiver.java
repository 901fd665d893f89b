package com.nortevia.contactexporter.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortevia.contactexporter.custom.AppDebugLog;

/*
 * This class is used to receive the close notification intent and cancels the notification with the given ID.
 */
public class CloseNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action are ignored.
        if (intent.getAction().equals("CLOSE_NOTIFICATION")) {
            // A missing extra yields 0, so id 0 is cancelled.
            int notificationId = intent.getIntExtra("notificationID", 0);
            AppDebugLog.println("Notification ID in CloseNotificationReceiver:" + notificationId);
            NotificationManager notifyManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancel(notificationId);
        }
    }
}
