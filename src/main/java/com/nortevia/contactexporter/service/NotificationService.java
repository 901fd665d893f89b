/*
 * Handles a reminder intent on the worker thread. When ApplicationData reports the pro version it
 * starts ExportContactsService directly; otherwise it posts a reminder notification. That
 * notification has a random id, which is also the request code of two pending intents. One opens
 * ExportActivity on a back stack built from StartUpActivity, and the other broadcasts a close
 * request to CloseNotificationReceiver. Both carry the id as notificationID. From Android O a
 * reminder channel is created first and passed to the shared builder factory.
 */
package com.nortevia.contactexporter.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.receiver.CloseNotificationReceiver;
import com.nortevia.contactexporter.ui.ExportActivity;
import com.nortevia.contactexporter.ui.StartUpActivity;

import java.util.Random;

public class NotificationService extends IntentService {

    private ApplicationData appData;
    /**
     * Stays null below Android O; createNotificationBuilder receives it either way.
     */
    private NotificationChannel channel = null;

    public NotificationService() {
        super("NotificationService");
        appData = ApplicationData.getSharedInstance();
        AppDebugLog.println(" appData In NotificationService : " + appData);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // reqCode defaults to 0 and testReminderId to -1 when missing, and both are only logged.
        // msg becomes the notification text and may be null.
        int requestCode = intent.getIntExtra("reqCode", 0);
        AppDebugLog.println("requestCode In onHandleIntent : " + requestCode);

        String msg = intent.getStringExtra("msg");
        int reminderId = intent.getIntExtra("testReminderId", -1);

        if (appData.isProVersion()) {
            startExportService();
        } else {
            generateNotification(requestCode, reminderId, msg);
        }

    }

    @SuppressLint("NewApi")
    private void generateNotification(int requestCode, int reminderId, String msg) {
        Context mContext = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence  name = "Reminder Notifications";
        AppDebugLog.println("name : " + name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = appData.getNotificationChannel("Reminder Notifications","Reminder Notifications","Reminder Notifications");
            mNotificationManager.createNotificationChannel(channel);
        }

        AppDebugLog.println("requestCode reminderId msg In generateNotification : " + requestCode + " : " + reminderId + " : " + msg);

        long when = System.currentTimeMillis();

        Random random = new Random();
        // nextInt(10000) gives 0 to 9999. Two reminders that draw the same number share one
        // notification slot and, with FLAG_UPDATE_CURRENT, the same pending intents, so the later
        // one replaces the earlier.
        int notId = random.nextInt(10000);

        AppDebugLog.println("notId : " + notId);

        Intent notifyIntent = new Intent(mContext, ExportActivity.class);
        notifyIntent.putExtra("notificationID", notId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Builds the back stack from the parents declared for StartUpActivity, with ExportActivity
        // on top, for the backup action.
        stackBuilder.addParentStack(StartUpActivity.class);
        stackBuilder.addNextIntent(notifyIntent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(notId, PendingIntent.FLAG_UPDATE_CURRENT);

        //CloseNotification PendingIntent
        Intent manualCancel = new Intent(mContext, CloseNotificationReceiver.class);
        manualCancel.putExtra("notificationID", notId);
        // The action string identifies this close request to the receiver, and the id extra names
        // which notification to cancel.
        manualCancel.setAction("CLOSE_NOTIFICATION");
        PendingIntent pManualCancel = PendingIntent.getBroadcast(mContext, notId, manualCancel, PendingIntent.FLAG_UPDATE_CURRENT);


        // Ongoing and not auto-cancelled, so the user cannot swipe it away. DEFAULT_ALL turns on
        // the default sound, vibration and lights.
        Notification.Builder builder = appData.createNotificationBuilder(mContext, channel)
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(false)
                .setOngoing(true)
                .addAction(R.drawable.export, getString(R.string.btn_backup), pendingIntent)
                .addAction(R.drawable.cancel, getString(R.string.btn_cancel), pManualCancel)
                .setWhen(when);

        // Overrides the small icon set above: the white icon with a tint from Lollipop, the
        // launcher icon on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(mContext, R.color.statusbar_bgr_color));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // BigTextStyle lets long reminder text expand, while the plain title and text still
            // fill the collapsed view.
            builder.setStyle(new Notification.BigTextStyle()
                    .setBigContentTitle("Contact Exporter")
                    .bigText(msg));

            builder.setContentTitle("Contact Exporter");
            builder.setContentText(msg);
        } else {
            builder.setContentTitle("Contact Exporter").setContentText(msg);
        }

        builder.setContentIntent(pendingIntent);
        builder.setContentIntent(pManualCancel);
        // Only this last content intent takes effect: tapping the notification sends a broadcast
        // with action AUTO_CANCEL_DISABLE_ACTION, which nothing in the app receives.
        builder.setContentIntent(PendingIntent.getBroadcast(mContext, 0,
                new Intent("AUTO_CANCEL_DISABLE_ACTION"), 0));

        // Posted under the random id, the same value both pending intents carry as notificationID.
        mNotificationManager.notify(notId, getNotification(builder));
    }

    private void startExportService() {
        Context context = getApplicationContext();
        // The export service is started with an intent that carries no extras.
        Intent exportMyContactsService = new Intent(context, ExportContactsService.class);
        startService(exportMyContactsService);
    }

    private Notification getNotification(Notification.Builder builder) {
        Notification notification;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        return notification;
    }


}
