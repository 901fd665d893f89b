package com.nortevia.contactexporter.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Reminder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handles start intents that carry the reboot extra by scheduling a notification for every saved
 * reminder again.
 */
public class StarterService extends IntentService {

    public StarterService() {
        super("StarterService");
        AppDebugLog.println("In StarterService : ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppDebugLog.println("In onCreate of StarterService : ");
        // Runs in the foreground from creation, under id 1, with a notification that carries the
        // ongoing channel and an icon, as the system requires.
        startForeground(1, ApplicationData.getSharedInstance().createNotificationCompatBuilder(this,
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE), AppConstant.CHANNEL_ONGOING_PROCESS)
                .setSmallIcon(R.drawable.ic_launcher_white).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // Only the presence of the extra is checked, not its value.
            if (intent.hasExtra("rebootIntent")) {

                //We will get all saved reminders and set them one by one
                ArrayList<Reminder> reminders = ApplicationData.getSharedInstance().getAllReminders();
                AppDebugLog.println("Total notifications In StarterService : " + reminders.size());

                for (int i = 0; i < reminders.size(); i++) {
                    Reminder reminder = reminders.get(i);
                    setNotification(reminder);
                }
            }
        }

    }

    private void setNotification(Reminder reminder) {
        String reminderMsg = reminder.getReminderMsg();
        String date = reminder.getReminderDate();
        // The reminder time is stored as a millisecond string. A null or non-numeric value throws
        // here and stops the remaining reminders.
        String time = ApplicationData.getSharedInstance().getTimeFromMilliSeconds(Long.parseLong(reminder.getReminderTime()));

        // The date, a space and the time must together match AppConstant.dateTimeFormat.
        String dateTime = date + " " + time;
        AppDebugLog.println("Time in StarterService : " + dateTime);

        Date notificationTime = ApplicationData.getSharedInstance().getDateFromDateString(AppConstant.dateTimeFormat, dateTime);

        //We have to generate notification on the time, date when it was set
        ApplicationData.getSharedInstance().generateNotification(notificationTime, reminderMsg, (int) reminder.getId());
    }


}
