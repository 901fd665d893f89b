/*
 * Dismisses a posted notification when a broadcast with action CLOSE_NOTIFICATION arrives, using
 * the ID carried in the intent.
 */
package com.nortevia.contactexporter.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortevia.contactexporter.custom.AppDebugLog;

public class CloseNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("CLOSE_NOTIFICATION")) {
            // Without the extra the ID is 0, and cancelling an ID with nothing posted has no
            // effect.
            int notificationID = intent.getIntExtra("notificationID", 0);
            AppDebugLog.println("Notification ID in CloseNotificationReceiver:" + notificationID);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
        }
    }
}
