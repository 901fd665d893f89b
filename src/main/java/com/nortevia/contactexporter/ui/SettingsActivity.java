/*
 * Reminder settings screen. A toggle enables reminders, two wheel pickers choose a frequency and
 * its value, and a time dialog sets the time of day. On creation, saved picker positions, toggle
 * state and time are read back from ApplicationData, so the screen reopens as it was left. Nothing
 * is scheduled until the done button is released: setNotification then clears existing reminders,
 * saves the shown time and, when the toggle is on, stores the picker positions and schedules
 * reminders before closing. Switching the toggle off deletes existing reminders right away.
 */
package com.nortevia.contactexporter.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.aigestudio.wheelpicker.WheelPicker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityAdMobInterface;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.custom.CustomAdListener;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class SettingsActivity extends AppCompatActivity implements ActivityAdMobInterface, TimePickerDialog.OnTimeSetListener,
		WheelPicker.OnItemSelectedListener, View.OnTouchListener {

	private RelativeLayout mainView;
	private ToggleButton switchBtn;
	private AdView mAdView;
	private MenuItem btnProVersion;
	/**
	 * Passed to showDialog in selectTime and matched in onCreateDialog.
	 */
	private final int timePickerId = 2;
	private Calendar calendar;

	private FloatingActionButton btnDone;

	private TimePickerDialog timePicker;
	private ApplicationData appData;
	private String timeStr;
	private Date time;
	/**
	 * Its text is what setNotification saves, so the shown string is the reminder time that gets
	 * stored.
	 */
	private TextView selectedTimeText;

	private WheelPicker option_picker, value_picker;
	/**
	 * Holds the labels "1" to "31", built before any picker can ask for the monthly list.
	 */
	private ArrayList<String> monthlyOptions;

	private Toolbar toolbar;

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		mAdView = (AdView) findViewById(R.id.adView);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		switchBtn = (ToggleButton) findViewById(R.id.toggle);
		mainView = (RelativeLayout) findViewById(R.id.mainView);
		option_picker = (WheelPicker) findViewById(R.id.option_picker);
		value_picker = (WheelPicker) findViewById(R.id.value_picker);
		selectedTimeText = (TextView) findViewById(R.id.txtExamTime);
		btnDone = (FloatingActionButton) findViewById(R.id.btnDone);
		initialize();

	}

	private void initialize() {

		// appData must be set before setSpinnersOptions, which restores saved picker positions
		// from it.
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		setToolbar();

		setSpinnersOptions();

		mAdView.setVisibility(View.GONE);

		if (!appData.isProVersion()) {
			initializeAds();
		}
		calendar = Calendar.getInstance();
		AppDebugLog.println("Reminder time : " + appData.getReminderTime());
		selectedTimeText.setText(appData.getReminderTime());

		if (appData.isReminderOn()) {

			btnDone.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.VISIBLE);
			switchBtn.setChecked(true);
		}

		else {
			btnDone.setVisibility(View.GONE);
			mainView.setVisibility(View.GONE);
			switchBtn.setChecked(false);
		}

		// A touch listener is used instead of a click listener so the button can change its image
		// and tint while pressed.
		btnDone.setOnTouchListener(this);

		initializePickers();
		// Runs last and reapplies the toggle state. If the toggle is off and reminders exist, they
		// are deleted here as well.
		showNotificationOptions();
	}

	private void setToolbar() {

		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getString(R.string.title_settings));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.back_btn_white);
		drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(drawable);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings_screen, menu);

		btnProVersion = menu.findItem(R.id.action_get_pro_version);
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_pro_version);
		drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
		btnProVersion.setIcon(drawable);
		// Hide the pro version button when the pro version is already owned.
		if (appData.isProVersion()) {
			btnProVersion.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		int id = item.getItemId();
		// Only the pro version item is handled; returning false leaves other items to default
		// handling.
		switch (id) {
		case R.id.action_get_pro_version:
			Intent intent = new Intent(this, ProVersionActivity.class);
			startActivity(intent);
			return true;
		}

		return false;

	}

	private void setReminders() {

		// Raw positions are saved so setSpinnersOptions can restore them next time.
		appData.setOptionPickerValue(option_picker.getCurrentItemPosition());
		appData.setValuePickerValue(value_picker.getCurrentItemPosition());
		if (option_picker.getCurrentItemPosition() == AppConstant.OPTION_DAILY) {
			appData.setDailyReminders();
		} else if (option_picker.getCurrentItemPosition() == AppConstant.OPTION_WEEKLY) {
			// Picker positions are zero-based, so one is added. For example, monthly position 14,
			// labelled "15", calls setMonthlyReminders(15), and weekly position 0 passes 1.
			appData.setWeeklyReminders(value_picker.getCurrentItemPosition() + 1);
		} else if (option_picker.getCurrentItemPosition() == AppConstant.OPTION_MONTHLY) {
			appData.setMonthlyReminders(value_picker.getCurrentItemPosition() + 1);
		}
	}

	/**
	 * The View parameter matches the signature Android requires for a handler named in a layout's
	 * onClick attribute.
	 */
	public void reminderSwitchclicked( View v ) {

		showNotificationOptions();
	}

	private void showNotificationOptions() {

		// The toggle state is saved at once through setReminderOn. Turning it off also calls
		// deleteReminder with null, but only when at least one reminder exists.
		if (switchBtn.isChecked()) {

			switchBtn.setChecked(true);
			appData.setReminderOn(true);
			btnDone.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.VISIBLE);

		}

		else {
			switchBtn.setChecked(false);
			appData.setReminderOn(false);
			btnDone.setVisibility(View.GONE);
			mainView.setVisibility(View.GONE);
			if (appData.getAllReminders().size() > 0) {
				appData.deleteReminder(null);
			}

		}
	}

	private void setSpinnersOptions() {

		// monthlyOptions must exist first, because setSubPickerOptions may hand it to the value
		// picker. The value list is loaded before the saved value position is restored, so the
		// position refers to the right list.
		setMonthlyOptions();
		option_picker.setData(Arrays.asList(getResources().getStringArray(R.array.main_options)));
		option_picker.setOnItemSelectedListener(this);
		value_picker.setOnItemSelectedListener(this);
		option_picker.setSelectedItemPosition(appData.getOptionPickerValue());
		setSubPickerOptions(appData.getOptionPickerValue());
		value_picker.setSelectedItemPosition(appData.getValuePickerValue());

	}

	@Override
	public void onItemSelected( WheelPicker wheelPicker, Object o, int position ) {
		switch (wheelPicker.getId()) {
		case R.id.option_picker: {
			AppDebugLog.println("selected value :" + o);
			// A change in the frequency picker swaps the value picker's list to match.
			setSubPickerOptions(position);
		}
		case R.id.value_picker: {
			AppDebugLog.println("selected value :" + o);
		}
		}
	}

	private void setMonthlyOptions() {

		monthlyOptions = new ArrayList<String>();
		for (int i = 1; i <= 31; i++)
			monthlyOptions.add(Integer.toString(i));
	}

	private void setSubPickerOptions(int itemPosition) {
		// A position matching none of the three options leaves the value picker's data unchanged.
		switch (itemPosition) {
		case AppConstant.OPTION_DAILY:
			value_picker.setData(Arrays.asList(getResources().getStringArray(R.array.daily_options)));
			break;
		case AppConstant.OPTION_WEEKLY:
			value_picker.setData(Arrays.asList(getResources().getStringArray(R.array.weekly_options)));
			break;
		case AppConstant.OPTION_MONTHLY:
			value_picker.setData(monthlyOptions);
			break;
		}
	}

	@SuppressLint("NewApi")
	private void initializePickers() {

		time = appData.getDateFromDateString(AppConstant.timeFormat, appData.getReminderTime());
		// Falls back to 12:00 PM when the saved time does not parse with AppConstant.timeFormat.
		// If both parses fail, the calendar keeps the current time.
		if (time == null) {
			time = appData.getDateFromDateString(AppConstant.timeFormat, "12:00 PM");
		}
		if (time != null) {
			calendar.setTime(time);
		}
		AppDebugLog.println("In initializePickers : " + time + " : " + calendar + " : " + calendar.getTime());

		// The dialog is built once in 24-hour mode with the starting hour and minute. Later calls
		// reuse it unchanged.
		if (timePicker == null) {
			timePicker = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		}
	}

	public void selectTime( View v ) {
		// showDialog calls onCreateDialog for this id, which returns the prebuilt dialog.
		showDialog(timePickerId);
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		switch (id) {
		case timePickerId:
			return timePicker;
		default:
			return null;
		}
	}

	@Override
	public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {

		// Only the hour and minute matter. The time is formatted, parsed back and formatted again,
		// so the label uses the same AppConstant.timeFormat that initializePickers parses.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		timeStr = appData.getDateStringFromDate(AppConstant.timeFormat, mCalendar.getTime());
		time = appData.getDateFromDateString(AppConstant.timeFormat, timeStr);
		selectedTimeText.setText(appData.getDateStringFromDate(AppConstant.timeFormat, time));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Pro status is checked on every resume, so returning from ProVersionActivity after a
		// purchase hides the banner.
		if (appData.isProVersion()) {
			if (mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
		} else {
			if (mAdView != null) {
				mAdView.resume();
			}
		}

	}

	@Override
	public void onPause() {

		if (mainView != null) {
			mAdView.pause();
		}
		super.onPause();

	}

	@Override
	public void onDestroy() {

		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void displayAd( boolean isShow ) {

		if (isShow) {
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}

	private void initializeAds() {
		AdRequest adRequest = new AdRequest.Builder().build();
		// The listener is attached before loadAd so it receives the load callbacks.
		mAdView.setAdListener(new CustomAdListener(this));
		mAdView.loadAd(adRequest);
	}

	@Override
	public boolean onTouch( View v, MotionEvent event ) {

		int id = v.getId();
		// ACTION_MASK strips the pointer-index bits so only the action kind is compared.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (id == R.id.btnDone) {
				btnDone.setImageResource(R.drawable.icon_done_pressed);
				btnDone.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
			}
			break;
		case MotionEvent.ACTION_UP:
			// On release the button's normal look is restored and settings are saved. Returning
			// false lets the event continue, while every other event returns true and is consumed.
			if (id == R.id.btnDone) {
				btnDone.setImageResource(R.drawable.icon_done);
				btnDone.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.statusbar_bgr_color)));
				setNotification();
				return false;
			}
			break;
		}
		return true;
	}

	private void setNotification() {
		// Existing reminders are cleared first so the new schedule replaces them. The time is
		// saved even when reminders are off, and the screen then closes.
		appData.deleteReminder(null);
		appData.setRemiderTime(selectedTimeText.getText().toString());

		if (switchBtn.isChecked()) {

			setReminders();

		} else {

			appData.setReminderOn(false);
		}
		finish();
	}

	private void setInitialUI() {
	}
}
