/*
 * Tests the reminder path end to end. ApplicationData stores reminders and sets alarms, each alarm
 * starts NotificationService, and that service either posts a reminder notification (free user) or
 * starts ExportContactsService (pro user). Robolectric only records alarms, so the tests take the
 * saved intent from an alarm's PendingIntent and run the service by hand. Other tests cover a
 * backup of an empty phone book, rescheduling after boot through RebootReceiver and
 * StarterService, and the dates chosen for daily, near-term and monthly reminders. setUp registers
 * the host and keeps the alarm and notification managers for every test.
 */
package com.nortevia.contactexporter.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Reminder;
import com.nortevia.contactexporter.data.VCFFile;
import com.nortevia.contactexporter.receiver.CloseNotificationReceiver;
import com.nortevia.contactexporter.ui.ExportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderServicesTest {

    private Application app;
    private ApplicationData appData;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        TestSupport.setUpHost();
        app = RuntimeEnvironment.getApplication();
        appData = ApplicationData.getSharedInstance();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void freeUserGetsReminderWithBackupAndCancel() {
        appData.setDailyReminders();

        StatusBarNotification posted = fireFirstAlarm();
        // Exactly two actions: index 0 opens ExportActivity to back up, and index 1 sends the
        // close broadcast.
        assertEquals(2, posted.getNotification().actions.length);
        assertEquals(app.getString(R.string.reminder_msg), posted.getNotification().extras.getString(Notification.EXTRA_TEXT));
        PendingIntent backup = posted.getNotification().actions[0].actionIntent;
        assertTrue(shadowOf(backup).isActivityIntent());
        // An activities PendingIntent saves the whole intent stack, and the last intent is the
        // activity shown on top.
        Intent[] opened = shadowOf(backup).getSavedIntents();
        Intent export = opened[opened.length - 1];
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        // The extra carries the posted id. The assertion that follows checks that creating
        // ExportActivity with this intent removes that notification.
        assertEquals(posted.getId(), export.getIntExtra("notificationID", -1));
        Robolectric.buildActivity(ExportActivity.class, export).setup();
        assertEquals(0, notificationManager.getActiveNotifications().length);

        // A second notification is fired so that the cancel action can be tested on a live one.
        posted = fireFirstAlarm();
        PendingIntent cancel = posted.getNotification().actions[1].actionIntent;
        assertTrue(shadowOf(cancel).isBroadcastIntent());
        Intent close = shadowOf(cancel).getSavedIntent();
        assertEquals(CloseNotificationReceiver.class.getName(), close.getComponent().getClassName());
        assertEquals("CLOSE_NOTIFICATION", close.getAction());
        // The receiver is called directly with the saved intent; no broadcast is sent.
        new CloseNotificationReceiver().onReceive(app, close);
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    @Test
    public void proUserReminderBacksUpAllContactsInTheBackground() throws Exception {
        TestSupport.becomePro();
        TestSupport.addContact("Ann", "Lee", "5550101", "ann@example.com", "com.google", "ann@gmail.com");
        TestSupport.addContact("Bob", "Stone", "5550202", null, "com.google", "ann@gmail.com");
        appData.setDailyReminders();

        // Started services are cleared before the alarm intent is handled, so
        // getNextStartedService returns only what NotificationService starts.
        Intent fired = shadowOf(firstAlarm().operation).getSavedIntent();
        shadowOf(app).clearStartedServices();
        Robolectric.buildIntentService(NotificationService.class, fired).handleIntent();
        // On the pro path no reminder notification is posted; the backup service is started
        // instead.
        assertEquals(0, notificationManager.getActiveNotifications().length);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExportContactsService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) means flags 0 and startId 1. The service must go to the foreground
        // under SERVICE_ID.
        ServiceController<ExportContactsService> export = Robolectric.buildService(ExportContactsService.class, started).create().startCommand(0, 1);
        assertEquals(ExportContactsService.SERVICE_ID, shadowOf(export.get()).getLastForegroundNotificationId());
        final String finished = app.getString(R.string.msg_export_contacts_finish);
        // The export runs off the main thread. The wait ends once the notification under
        // SERVICE_ID is no longer ongoing and shows the finish text.
        TestSupport.waitFor("the backup to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification done = shadowOf(notificationManager).getNotification(ExportContactsService.SERVICE_ID);
                return done != null && (done.flags & Notification.FLAG_ONGOING_EVENT) == 0
                        && finished.equals(done.extras.getString(Notification.EXTRA_TEXT));
            }
        });
        assertTrue(shadowOf(export.get()).isStoppedBySelf());
        File written = new File(appData.getVcfFiles().get(0).getFilePath());
        // The stored size string must equal getFileSize applied to the written file's real length.
        assertEquals(appData.getFileSize(written.length()), appData.getVcfFiles().get(0).getFileSize());

        // setContext is called before the rows are read again, and the backup must then be listed
        // exactly once with both contacts.
        appData.setContext(app);
        assertEquals(1, appData.getVcfFiles().size());
        VCFFile backup = appData.getVcfFiles().get(0);
        assertEquals(1, backup.getBackUpType());
        assertEquals(2, backup.getContactCount());
        String vcf = new String(Files.readAllBytes(new File(backup.getFilePath()).toPath()), StandardCharsets.UTF_8);
        // Bob has no email, but his number must still be written. Passing vcf as the message
        // prints the file's content if the check fails.
        assertTrue(vcf, vcf.contains("FN:Ann Lee") && vcf.contains("FN:Bob Stone") && vcf.contains("5550202"));
    }

    @Test
    public void backupOfAnEmptyPhoneBookStopsAndLeavesNoNotification() throws Exception {
        // No contacts are added here, so the phone book is empty.
        ServiceController<ExportContactsService> export = Robolectric.buildService(ExportContactsService.class,
                new Intent(app, ExportContactsService.class)).create().startCommand(0, 1);
        TestSupport.waitFor("the service to stop", () -> shadowOf(export.get()).isStoppedBySelf());
        // Besides stopping itself, the service must have left the foreground, left no notification
        // under SERVICE_ID, and recorded no vcf row.
        assertTrue(shadowOf(export.get()).isForegroundStopped());
        assertNull(shadowOf(notificationManager).getNotification(ExportContactsService.SERVICE_ID));
        assertEquals(0, appData.getVcfFiles().size());
    }

    @Test
    public void rebootSchedulesEveryStoredReminderAgain() {
        appData.setWeeklyReminders(Calendar.MONDAY);
        List<Long> stored = TestSupport.storedTimes();
        // A weekly schedule for Monday stores FIXED_DAYS_FOR_WEEKLY_REMINDER reminders.
        assertEquals(AppConstant.FIXED_DAYS_FOR_WEEKLY_REMINDER, stored.size());
        // Every alarm is cancelled while the stored reminders remain, so only the reboot path can
        // set them again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        appData.setContext(app);

        new RebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StarterService.class.getName(), started.getComponent().getClassName());
        // The started intent must carry the "rebootIntent" extra.
        assertTrue(started.hasExtra("rebootIntent"));
        // Only create() runs at this point, so the foreground notification is checked before
        // handleIntent does the rescheduling.
        IntentServiceController<StarterService> starter = Robolectric.buildIntentService(StarterService.class, started).create();
        // Android 8.1 and later refuse a foreground notification without a channel or an icon.
        Notification foreground = shadowOf(starter.get()).getLastForegroundNotification();
        assertNotNull(foreground.getChannelId());
        assertNotNull(foreground.getSmallIcon());
        starter.handleIntent();

        // After rescheduling, the sorted alarm times must equal the stored reminder times exactly.
        assertEquals(stored, TestSupport.alarmTimes());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
            assertEquals(app.getString(R.string.reminder_msg), intent.getStringExtra("msg"));
        }
    }

    @Test
    public void reminderDatesFollowTheRules() throws Exception {
        Calendar now = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the expected instants can equal the stored times
        // exactly.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        appData.setRemiderTime(AppConstant.timeFormat.format(now.getTime()));
        // The reminder time equals the current minute, which is not in the future, so the first
        // reminder is expected at the same time tomorrow; for example, now at 09:30 gives tomorrow
        // at 09:30.
        appData.setDailyReminders();
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.getTimeInMillis(), TestSupport.storedTimes().get(0).longValue());
        for (Reminder reminder : appData.getAllReminders()) {
            long at = Long.parseLong(reminder.getReminderTime());
            // Each reminder's date string must be its own time formatted with
            // AppConstant.dateFormat.
            assertEquals(AppConstant.dateFormat.format(new Date(at)), reminder.getReminderDate());
        }

        Calendar soon = (Calendar) now.clone();
        soon.add(Calendar.MINUTE, 2);
        appData.deleteReminder(null);
        appData.setRemiderTime(AppConstant.timeFormat.format(soon.getTime()));
        // Two minutes ahead is still in the future, so the first reminder is expected today; for
        // example, now at 09:30 gives today at 09:32.
        appData.setDailyReminders();
        assertEquals(soon.getTimeInMillis(), TestSupport.storedTimes().get(0).longValue());
        // The alarms set must match the stored times.
        assertEquals(TestSupport.storedTimes(), TestSupport.alarmTimes());

        appData.deleteReminder(null);
        // Day 31 must fall on the month's last day when the month is shorter, for example the 30th
        // in a 30-day month. It must also lie after the present moment.
        appData.setMonthlyReminders(31);
        Calendar monthly = Calendar.getInstance();
        monthly.setTimeInMillis(TestSupport.storedTimes().get(0));
        assertEquals(monthly.getActualMaximum(Calendar.DAY_OF_MONTH), monthly.get(Calendar.DAY_OF_MONTH));
        assertTrue(monthly.after(Calendar.getInstance()));
    }

    private ShadowAlarmManager.ScheduledAlarm firstAlarm() {
        // The first alarm in ShadowAlarmManager's recorded list, whichever reminder that is.
        return shadowOf(alarmManager).getScheduledAlarms().get(0);
    }

    /** Fires the first reminder until its notification has an id ExportActivity can cancel (> 0). */
    private StatusBarNotification fireFirstAlarm() {
        Intent fired = shadowOf(firstAlarm().operation).getSavedIntent();
        StatusBarNotification[] posted;
        do {
            // cancelAll clears the previous round, so after each handling exactly one notification
            // must be active.
            notificationManager.cancelAll();
            Robolectric.buildIntentService(NotificationService.class, fired).handleIntent();
            posted = notificationManager.getActiveNotifications();
            assertEquals(1, posted.length);
        } while (posted[0].getId() == 0);
        // Unlike the pro path, a free user's reminder must start no service.
        assertNull(shadowOf(app).getNextStartedService());
        return posted[0];
    }
}
