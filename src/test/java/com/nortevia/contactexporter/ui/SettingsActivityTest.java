/*
 * Checks SettingsActivity reminder scheduling. Picking a time and pressing Done stores the time
 * and the on state in ApplicationData and schedules daily, weekly or monthly alarms. These are
 * compared with times worked out separately by nextAt. Alarms are read through
 * TestSupport.alarmTimes and stored reminders through TestSupport.storedTimes. Calling
 * appData.setContext again before reading the reminders a second time checks that they are still
 * read back afterwards. Activities are opened again within one test to check that a saved choice
 * is shown again.
 */
package com.nortevia.contactexporter.ui;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private ApplicationData appData;

    @Before
    public void setUp() {
        TestSupport.setUpHost();
        app = RuntimeEnvironment.getApplication();
        appData = ApplicationData.getSharedInstance();
    }

    @Test
    public void dailyRemindersAreSetAtThePickedTime() {
        SettingsActivity settings = open();
        assertTrue(((ToggleButton) settings.findViewById(R.id.toggle)).isChecked());
        settings.onTimeSet(null, 9, 30);
        assertEquals("09:30 AM", ((TextView) settings.findViewById(R.id.txtExamTime)).getText().toString());
        pressDone(settings);

        assertTrue(settings.isFinishing());
        assertEquals("09:30 AM", appData.getReminderTime());
        assertTrue(appData.isReminderOn());
        // Expected times: FIXED_DAYS_FOR_DAILY_REMINDER alarms, one per day in a row, starting
        // from the next 09:30 after now. For example, a run at 10:00 makes the first alarm
        // tomorrow at 09:30.
        List<Long> expected = new ArrayList<Long>();
        Calendar first = nextAt(-1, -1, 9, 30);
        for (int i = 0; i < AppConstant.FIXED_DAYS_FOR_DAILY_REMINDER; i++) {
            Calendar day = (Calendar) first.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            expected.add(day.getTimeInMillis());
        }
        assertEquals(expected, TestSupport.alarmTimes());
        assertEquals(expected, TestSupport.storedTimes());
        appData.setContext(app);
        assertEquals(expected, TestSupport.storedTimes());
    }

    @Test
    public void weeklyAndMonthlyRemindersKeepTheShownTime() {
        SettingsActivity settings = open();
        settings.onTimeSet(null, 9, 30);
        pressDone(settings);

        settings = open();
        assertEquals("09:30 AM", ((TextView) settings.findViewById(R.id.txtExamTime)).getText().toString());
        WheelPicker values = settings.findViewById(R.id.value_picker);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.daily_options)), Arrays.asList(values.getDisplayedValues()));
        choose(settings, R.id.option_picker, AppConstant.OPTION_WEEKLY);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.weekly_options)), Arrays.asList(values.getDisplayedValues()));
        // The wheel position is DAY_OF_WEEK minus 1, so Calendar.FRIDAY (6) is position 5 in the
        // weekly list.
        choose(settings, R.id.value_picker, Calendar.FRIDAY - 1);
        pressDone(settings);

        assertEquals("09:30 AM", appData.getReminderTime());
        List<Long> expected = new ArrayList<Long>();
        // Weekly alarms fall every 7 days from the next Friday at 09:30,
        // FIXED_DAYS_FOR_WEEKLY_REMINDER of them.
        Calendar first = nextAt(Calendar.FRIDAY, -1, 9, 30);
        for (int i = 0; i < AppConstant.FIXED_DAYS_FOR_WEEKLY_REMINDER; i++) {
            Calendar week = (Calendar) first.clone();
            week.add(Calendar.DAY_OF_MONTH, 7 * i);
            expected.add(week.getTimeInMillis());
        }
        assertEquals(expected, TestSupport.alarmTimes());
        assertEquals(expected, TestSupport.storedTimes());

        settings = open();
        // Opening the screen again shows the saved weekly option and Friday on the two wheels.
        assertEquals(AppConstant.OPTION_WEEKLY, ((WheelPicker) settings.findViewById(R.id.option_picker)).getCurrentItemPosition());
        assertEquals(Calendar.FRIDAY - 1, ((WheelPicker) settings.findViewById(R.id.value_picker)).getCurrentItemPosition());
        choose(settings, R.id.option_picker, AppConstant.OPTION_MONTHLY);
        values = settings.findViewById(R.id.value_picker);
        // The monthly list has 31 day labels from 1 to 31, so position 14 is day 15. It schedules
        // a single alarm at the next 15th at 09:30.
        assertEquals(31, values.getDisplayedValues().length);
        assertEquals("15", values.getDisplayedValues()[14]);
        choose(settings, R.id.value_picker, 14);
        pressDone(settings);

        assertEquals(Collections.singletonList(nextAt(-1, 15, 9, 30).getTimeInMillis()), TestSupport.alarmTimes());
        assertEquals(TestSupport.alarmTimes(), TestSupport.storedTimes());
    }

    @Test
    public void turningRemindersOffDeletesThemAndTheirAlarms() {
        // Done on a fresh screen schedules the default daily set.
        pressDone(open());
        assertEquals(AppConstant.FIXED_DAYS_FOR_DAILY_REMINDER, TestSupport.alarmTimes().size());

        SettingsActivity settings = open();
        // Clicking the toggle alone, with no Done press, turns reminders off. It hides Done and
        // the main view and clears the stored reminders and the alarms, which stay cleared after
        // setContext and on the next open.
        settings.findViewById(R.id.toggle).performClick();

        assertFalse(appData.isReminderOn());
        assertEquals(View.GONE, settings.findViewById(R.id.btnDone).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.mainView).getVisibility());
        assertTrue(appData.getAllReminders().isEmpty());
        assertTrue(TestSupport.alarmTimes().isEmpty());
        appData.setContext(app);
        assertTrue(appData.getAllReminders().isEmpty());
        assertFalse(((ToggleButton) open().findViewById(R.id.toggle)).isChecked());
    }

    private static SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestSupport.idle();
        return settings;
    }

    /**
     * Moves the wheel, then calls the activity's onItemSelected with the label and position the
     * wheel now shows.
     */
    private static void choose(SettingsActivity settings, int pickerId, int position) {
        WheelPicker picker = settings.findViewById(pickerId);
        picker.setSelectedItemPosition(position);
        settings.onItemSelected(picker, picker.getDisplayedValues()[position], position);
    }

    /**
     * Presses Done with a touch-down then touch-up pair at the view's origin.
     */
    private static void pressDone(SettingsActivity settings) {
        View done = settings.findViewById(R.id.btnDone);
        done.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        done.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The first moment after now at hour:minute, on the given weekday and/or day of month (-1: any). */
    private static Calendar nextAt(int weekday, int dayOfMonth, int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Starts today at hour:minute with seconds and milliseconds at zero, and moves forward one
        // day at a time until the moment is strictly after now and matches both filters. For
        // example, a Friday 09:30 target asked for on a Friday at 10:00 lands 7 days later.
        while (!at.after(now) || (weekday != -1 && at.get(Calendar.DAY_OF_WEEK) != weekday)
                || (dayOfMonth != -1 && at.get(Calendar.DAY_OF_MONTH) != dayOfMonth)) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return at;
    }
}
