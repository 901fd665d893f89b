/*
 * Holds the app's state in one lazily created instance that screens and services reach through
 * getSharedInstance. setContext must run first, because most methods use the context, preferences
 * or database it sets; calling it again wipes the in-memory state and reopens the database.
 * Contacts come in two steps: readPhoneBookContacts fills the sorted list, then setContactAccounts
 * groups it by account, and readContactDetails fills one contact on demand. Reminders flow from
 * the set...Reminders methods through addReminder, which writes a Reminder row and sets an alarm
 * keyed by the row id; deleteReminder cancels that alarm and removes the row.
 */
package com.nortevia.contactexporter.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityInterface;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.database.ReminderSQLiteReader;
import com.nortevia.contactexporter.database.VCFFileSQLiteReader;
import com.nortevia.contactexporter.network.ConnectionDetector;
import com.nortevia.contactexporter.service.NotificationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * The hub every screen and service shares: the application context, the preferences, the SQLite
 * database with its VCFFile and Reminder lists, the phone book contacts and their accounts, and
 * the helpers for dialogs, files, dates, notifications and reminders. The application hands it
 * its context once with setContext before any screen, service or receiver runs.
 */
public class ApplicationData {

  /**
   * This is the SQLite file in the app's database directory; renaming it makes DatabaseHelper
   * create a fresh, empty database.
   */
  private static final String DATABASE_NAME = "ContactExporter.db";
  /**
   * It is appended to the package name to form the FileProvider authority in getUriFromFile, so it
   * must match the authority the provider is declared with.
   */
  private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";
  /**
   * Channel ids persist on the device once created; changing an id makes a new channel instead of
   * altering the old one's settings.
   */
  private static final String CHANNEL_ID_ONGOING_PROCESS = "ongoing_process";
  private static final String CHANNEL_NAME_ONGOING_PROCESS = "Ongoing Process";
  private static final String CHANNEL_ID_FINISHED_PROCESS = "finished_process";
  private static final String CHANNEL_NAME_FINISHED_PROCESS = "Finished Process";
  /**
   * Names for the website types 0 (custom) to 7 (other); the platform has no labels for them.
   */
  private static final String[] WEBSITE_TYPE_LABELS = {"Custom", "Homepage", "Blog", "Profile", "Home", "Work", "FTP", "Other"};
  /**
   * These are ARGB values with alpha 0xFF, so every circle colour is opaque;
   * setContactImgCircleColor picks one at random.
   */
  private static final int[] CONTACT_IMG_CIRCLE_COLORS = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB,
      0xFF4FC3F7, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE};

  /**
   * Created on the first getSharedInstance call; the lock on that method keeps two threads from
   * each creating one.
   */
  private static ApplicationData sharedInstance;

  // Set by ParseManager from the cross-app server's answer, read by MainActivity.
  public String latestAppContent;
  public String appVersionContent;
  public boolean isAnyContactModified = false;

  private Context context;
  private SharedPreferences preferences;
  /**
   * One writable connection serves both readers; setContext closes the previous one before opening
   * a new one.
   */
  private SQLiteDatabase database;
  private VCFFileSQLiteReader vcfFileSQLiteReader = new VCFFileSQLiteReader();
  private ReminderSQLiteReader reminderSQLiteReader = new ReminderSQLiteReader();

  private ArrayList<VCFFile> vcfFiles = new ArrayList<>();
  private ArrayList<Reminder> reminders = new ArrayList<>();
  private ArrayList<Contact> contacts = new ArrayList<>();
  /**
   * The account filter list: the all-contacts entry, the phone entry, then one per account.
   */
  private ArrayList<ContactAccount> contactAccounts = new ArrayList<>();
  /**
   * Holds the list the last getTargetAccounts call built. getContactAccountByAccountNameType
   * searches it after the filter list, so accounts created there are reused on the next call.
   */
  private ArrayList<ContactAccount> targetAccounts = new ArrayList<>();
  private ArrayList<Object> tmpList = new ArrayList<>();
  private ContactAccount allContactsAccount;
  private ContactAccount phoneContactsAccount;
  /**
   * The phone entry offered as an import target, built once by getPhoneConatctAccount. It is a
   * different object from phoneContactsAccount, which groups contacts in the filter list.
   */
  private ContactAccount phoneTargetAccount;
  /**
   * The import target the user picked; setContext clears it.
   */
  private ContactAccount curTargetAccount;

  private AppConstant.HTTPResponseCode responseCode;
  private LatestApplication latestApplication;

  private ApplicationData() {
  }

  public static synchronized ApplicationData getSharedInstance() {
    if (sharedInstance == null) {
      sharedInstance = new ApplicationData();
    }
    return sharedInstance;
  }

  /**
   * Keeps the application context, opens the preferences and the database and reads tables
   * VCFFile and Reminder into their lists. Everything held in memory starts afresh, as in a new
   * process.
   */
  public void setContext(Context context) {
    // The application context outlives every screen, so keeping it here holds no activity in
    // memory, whichever context the caller passes.
    this.context = context.getApplicationContext();
    preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

    latestAppContent = null;
    appVersionContent = null;
    isAnyContactModified = false;
    responseCode = null;
    latestApplication = null;
    // Contacts, accounts and the import hand-off list are emptied, so screens must read the phone
    // book again after this call.
    contacts.clear();
    contactAccounts.clear();
    targetAccounts.clear();
    tmpList.clear();
    allContactsAccount = null;
    phoneContactsAccount = null;
    phoneTargetAccount = null;
    curTargetAccount = null;

    // Closing first avoids leaving an open connection behind when setContext runs a second time.
    if (database != null) {
      database.close();
    }
    // getWritableDatabase runs DatabaseHelper.onCreate when the file does not exist yet, so both
    // tables exist before the readers query them.
    database = new DatabaseHelper(this.context).getWritableDatabase();
    // Both lists are emptied before the readers run, so a second setContext does not keep old
    // entries beside the fresh ones.
    vcfFiles.clear();
    reminders.clear();
    vcfFileSQLiteReader.readRecords(database);
    reminderSQLiteReader.readRecords(database);
  }

  public Context getContext() {
    return context;
  }

  // ---------------------------------------------------------------------------------------------
  // Preferences

  public boolean isProVersion() {
    // Falls back to AppConstant.DEFAULT_PRO_VERSION until setProVersion has stored a value;
    // renewAd hides the banner when this is true.
    return preferences.getBoolean(AppConstant.KEY_PRO_VERSION, AppConstant.DEFAULT_PRO_VERSION);
  }

  public void setProVersion(boolean isProVersion) {
    // apply writes to disk in the background, but the in-memory value changes at once, so a read
    // right after this sees the new value.
    preferences.edit().putBoolean(AppConstant.KEY_PRO_VERSION, isProVersion).apply();
  }

  public String getAppLanguage() {
    return preferences.getString(AppConstant.KEY_APP_LANG, AppConstant.DEFAULT_LANGUAGE);
  }

  public void setAppLanguage(String language) {
    preferences.edit().putString(AppConstant.KEY_APP_LANG, language).apply();
  }

  /**
   * The reminder time of day in AppConstant.timeFormat, e.g. "12:00 PM".
   */
  public String getReminderTime() {
    return preferences.getString(AppConstant.KEY_REMINDER_TIME, AppConstant.DEFAULT_REMINDER_TIME);
  }

  /**
   * The text must be in AppConstant.timeFormat. getReminderCalendar parses it and uses
   * DEFAULT_HOUR and minute 0 for anything that does not parse.
   */
  public void setRemiderTime(String reminderTime) {
    preferences.edit().putString(AppConstant.KEY_REMINDER_TIME, reminderTime).apply();
  }

  public boolean isReminderOn() {
    return preferences.getBoolean(AppConstant.KEY_NOTIFICATION_REMINDER, AppConstant.DEFAULT_NOTIFICATION_REMINDER);
  }

  public void setReminderOn(boolean isReminderOn) {
    preferences.edit().putBoolean(AppConstant.KEY_NOTIFICATION_REMINDER, isReminderOn).apply();
  }

  public int getOptionPickerValue() {
    // Defaults to AppConstant.OPTION_DAILY before the user chooses.
    return preferences.getInt(AppConstant.KEY_OPTION_PICKER_SELECTED_VALUE, AppConstant.OPTION_DAILY);
  }

  public void setOptionPickerValue(int value) {
    preferences.edit().putInt(AppConstant.KEY_OPTION_PICKER_SELECTED_VALUE, value).apply();
  }

  public int getValuePickerValue() {
    return preferences.getInt(AppConstant.KEY_VALUE_PICKER_SELECTED_VALUE, AppConstant.DEFAULT_VALUE_PICKER_SELECTED_VALUE);
  }

  public void setValuePickerValue(int value) {
    preferences.edit().putInt(AppConstant.KEY_VALUE_PICKER_SELECTED_VALUE, value).apply();
  }

  public int getNoOfTimesAppOpened() {
    return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED);
  }

  public void setNoOfTimesAppOpened(int count) {
    preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, count).apply();
  }

  public int getNoOfTimesAppOpenedLatestApp() {
    return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
  }

  public void setNoOfTimesAppOpenedLatestApp(int count) {
    preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, count).apply();
  }

  public String getLatestAppContent() {
    return preferences.getString(AppConstant.KEY_LATEST_APP_CONTENT, AppConstant.DEFAULT_LATEST_APP_CONTENT);
  }

  public void setLatestAppContent(String content) {
    preferences.edit().putString(AppConstant.KEY_LATEST_APP_CONTENT, content).apply();
  }

  public String getAppVersionContent() {
    // Unlike the other text preferences, this one falls back to AppConstant.NULL_STRING.
    return preferences.getString(AppConstant.KEY_APP_VERSION_CONTENT, AppConstant.NULL_STRING);
  }

  public void setAppVersionContent(String content) {
    preferences.edit().putString(AppConstant.KEY_APP_VERSION_CONTENT, content).apply();
  }

  public boolean shouldShowProPurchaseDialog() {
    return preferences.getBoolean(AppConstant.KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG,
        AppConstant.DEFAULT_SHOW_PRO_VERSION_PURCHASE_DIALOG);
  }

  // ---------------------------------------------------------------------------------------------
  // Database: tables VCFFile and Reminder

  public ArrayList<VCFFile> getVcfFiles() {
    return vcfFiles;
  }

  public void insertVCFFile(VCFFile vcfFile) {
    // The row is written first, then the same object goes into the list that getVcfFiles returns.
    vcfFileSQLiteReader.insertRecord(database, vcfFile);
    vcfFiles.add(vcfFile);
  }

  /**
   * Removes the row, the file on disk and the list entry.
   */
  public void deleteVCFFile(VCFFile vcfFile) {
    // Removes the row, then the file, then the list entry. A file already gone from disk is
    // skipped, and the row and entry are still removed.
    vcfFileSQLiteReader.deleteRecord(database, vcfFile);
    File file = new File(vcfFile.getFilePath());
    if (file.exists()) {
      file.delete();
    }
    vcfFiles.remove(vcfFile);
  }

  public ArrayList<Reminder> getAllReminders() {
    return reminders;
  }

  /**
   * Cancels the reminder's alarm and deletes its row and list entry; null does so for every
   * reminder.
   */
  public void deleteReminder(Reminder reminder) {
    // Null removes everything. Each stored reminder's alarm is cancelled while the list still
    // holds the ids, then the table is emptied and the list cleared.
    if (reminder == null) {
      for (Reminder storedReminder : reminders) {
        cancelNotification((int) storedReminder.getId());
      }
      reminderSQLiteReader.deleteRecord(database, null);
      reminders.clear();
    } else {
      // Only the given reminder's alarm, row and entry go; remove finds the list entry by equals.
      cancelNotification((int) reminder.getId());
      reminderSQLiteReader.deleteRecord(database, reminder);
      reminders.remove(reminder);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Reminders

  /**
   * One reminder a day at the reminder time, the next FIXED_DAYS_FOR_DAILY_REMINDER of them.
   */
  public void setDailyReminders() {
    Calendar first = getReminderCalendar();
    // When today's reminder time is now or already past, the series starts tomorrow. E.g. with
    // 09:00 stored and 10:30 now, the first reminder is tomorrow at 09:00.
    if (!first.after(Calendar.getInstance())) {
      first.add(Calendar.DAY_OF_MONTH, 1);
    }
    for (int i = 0; i < AppConstant.FIXED_DAYS_FOR_DAILY_REMINDER; i++) {
      // Each day works on a clone, so first stays fixed and day i lands exactly i days after it,
      // across month ends too.
      Calendar calendar = (Calendar) first.clone();
      calendar.add(Calendar.DAY_OF_MONTH, i);
      addReminder(calendar.getTime());
    }
  }

  /**
   * One reminder a week on the given day (Calendar.SUNDAY 1 to Calendar.SATURDAY 7) at the
   * reminder time, the next FIXED_DAYS_FOR_WEEKLY_REMINDER of them.
   */
  public void setWeeklyReminders(int day) {
    Calendar first = getReminderCalendar();
    // Counts the days until the requested weekday, 0 to 6; the double modulo keeps the result
    // non-negative. E.g. day 2 (Monday) with today 5 (Thursday): (2 - 5) % 7 = -3, plus 7 gives 4,
    // and 4 % 7 = 4, so the first reminder is next Monday.
    int daysAhead = ((day - first.get(Calendar.DAY_OF_WEEK)) % 7 + 7) % 7;
    first.add(Calendar.DAY_OF_MONTH, daysAhead);
    // When the day is today's weekday and the time is past, or exactly now, the start moves a full
    // week on.
    if (!first.after(Calendar.getInstance())) {
      first.add(Calendar.DAY_OF_MONTH, 7);
    }
    for (int i = 0; i < AppConstant.FIXED_DAYS_FOR_WEEKLY_REMINDER; i++) {
      Calendar calendar = (Calendar) first.clone();
      // Each later reminder falls 7 * i days after the first, counted from a clone so first is
      // unchanged.
      calendar.add(Calendar.DAY_OF_MONTH, 7 * i);
      addReminder(calendar.getTime());
    }
  }

  /**
   * One reminder a month on the given day (1 to 31; the month's last day where it is shorter) at
   * the reminder time, the next FIXED_DAYS_FOR_MONTHLY_REMINDER of them.
   */
  public void setMonthlyReminders(int dayOfMonth) {
    int firstMonth = 0;
    // This month's date counts only when it is still ahead of now; otherwise the series starts
    // next month. E.g. day 15 at 09:00, asked on the 20th, starts on the 15th of next month.
    if (!getMonthlyReminderCalendar(0, dayOfMonth).after(Calendar.getInstance())) {
      firstMonth = 1;
    }
    for (int i = 0; i < AppConstant.FIXED_DAYS_FOR_MONTHLY_REMINDER; i++) {
      // Each month is computed afresh from today, so a short month clamps only its own reminder.
      // Day 31 gives 28 or 29 in February and 31 again in March.
      addReminder(getMonthlyReminderCalendar(firstMonth + i, dayOfMonth).getTime());
    }
  }

  /**
   * Today at the stored reminder time (12:00 when it does not parse), to the minute.
   */
  private Calendar getReminderCalendar() {
    Calendar calendar = Calendar.getInstance();
    // AppConstant.timeFormat yields a Date whose hour and minute are read back through a Calendar;
    // the date part of the parsed value is ignored.
    Date time = getDateFromDateString(AppConstant.timeFormat, getReminderTime());
    int hour = AppConstant.DEFAULT_HOUR;
    int minute = 0;
    if (time != null) {
      Calendar timeCalendar = Calendar.getInstance();
      timeCalendar.setTime(time);
      // HOUR_OF_DAY gives the hour on the 24-hour clock, 0 to 23, whatever style the stored text
      // used.
      hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
      minute = timeCalendar.get(Calendar.MINUTE);
    }
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    // Seconds and milliseconds are zeroed so alarms fire on the minute, and comparisons with now
    // are not thrown off by leftover seconds.
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar;
  }

  private Calendar getMonthlyReminderCalendar(int monthsAhead, int dayOfMonth) {
    Calendar calendar = getReminderCalendar();
    // Moving to the 1st before adding months keeps the month step independent of today's day. The
    // wanted day is then capped at that month's length, e.g. 31 in a 30-day month becomes 30.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.add(Calendar.MONTH, monthsAhead);
    calendar.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    return calendar;
  }

  /**
   * Stores a reminder for the given moment, adds it to the list and sets its alarm.
   */
  private void addReminder(Date when) {
    Reminder reminder = new Reminder();
    // The date is stored as text in AppConstant.dateFormat, and the exact moment as epoch
    // milliseconds written out in decimal, also as text.
    reminder.setReminderDate(getDateStringFromDate(AppConstant.dateFormat, when));
    reminder.setReminderTime(Long.toString(when.getTime()));
    reminder.setReminderMsg(context.getString(R.string.reminder_msg));
    // Everything below reads getId, so it has to follow the insert that stores the row.
    reminderSQLiteReader.insertRecord(database, reminder);
    // The row id is the alarm's request code; the notificationID column records it.
    reminder.setNotificationId((int) reminder.getId());
    // A second write stores the notificationID set just above, which the insert could not know.
    reminderSQLiteReader.updateRecord(database, reminder);
    reminders.add(reminder);
    AppDebugLog.println("Reminder set : " + reminder.getId() + " : " + reminder.getReminderDate() + " : "
        + getTimeFromMilliSeconds(when.getTime()));
    // The alarm is set last, once the row and list entry exist, so deleteReminder can find its id
    // to cancel it.
    generateNotification(when, reminder.getReminderMsg(), (int) reminder.getId());
  }

  /**
   * Starts NotificationService with the reminder's id and message; the id is the request code.
   */
  private PendingIntent getNotificationServiceIntent(String msg, int id) {
    Intent intent = new Intent(context, NotificationService.class);
    // reqCode and testReminderId carry the same id.
    intent.putExtra("reqCode", id);
    intent.putExtra("msg", msg);
    intent.putExtra("testReminderId", id);
    // FLAG_UPDATE_CURRENT reuses a pending intent with the same request code and intent and swaps
    // in these extras. Extras play no part in that match.
    return PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Sets an alarm at "when" that starts NotificationService with the message; the id is the
   * request code, so the same id replaces an earlier alarm.
   */
  public void generateNotification(Date when, String msg, int id) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = getNotificationServiceIntent(msg, id);
    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. On newer Android versions,
    // set may deliver the alarm late to save power.
    alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTime(), pendingIntent);
  }

  private void cancelNotification(int id) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The message can be null here because pending intents match by request code and intent, not
    // by extras, so this still finds the one set with the real message.
    PendingIntent pendingIntent = getNotificationServiceIntent(null, id);
    alarmManager.cancel(pendingIntent);
    // Cancelling the pending intent as well means a later getService with this id builds a new one
    // rather than reusing the cancelled one.
    pendingIntent.cancel();
  }

  // ---------------------------------------------------------------------------------------------
  // Dates and text

  public String getDateStringFromDate(SimpleDateFormat dateFormat, Date date) {
    return dateFormat.format(date);
  }

  /**
   * Null when the text does not parse.
   */
  public Date getDateFromDateString(SimpleDateFormat dateFormat, String dateString) {
    // Any exception becomes null, including the one a null string causes, so callers test the
    // result instead of catching.
    try {
      return dateFormat.parse(dateString);
    } catch (Exception e) {
      AppDebugLog.println("Exception in getDateFromDateString : " + dateString + " : " + e.getLocalizedMessage());
      return null;
    }
  }

  public String getTimeFromMilliSeconds(long milliSeconds) {
    return AppConstant.timeFormat.format(new Date(milliSeconds));
  }

  /**
   * A contacts provider date (yyyy-MM-dd); null when it does not parse.
   */
  public Date getPhoneBookContactDateFromDateString(String dateString) {
    return getDateFromDateString(AppConstant.phoneBookDateFormat, dateString);
  }

  /**
   * A short size text, e.g. "512 B", "12.3 KB", "4.0 MB".
   */
  public String getFileSize(long bytes) {
    // Below 1024 the count is shown whole. From 1024 up it is divided by 1024 until it falls under
    // 1024 or reaches TB. E.g. 12600 gives 12600 / 1024 = 12.3 KB, and 4194304 gives 4096 KB, then
    // 4.0 MB.
    if (bytes < 1024) {
      return bytes + " B";
    }
    String[] units = {"KB", "MB", "GB", "TB"};
    double size = bytes / 1024.0;
    int unit = 0;
    // TB is the last unit, so larger sizes stay in TB rather than running past the array.
    while (size >= 1024 && unit < units.length - 1) {
      size = size / 1024;
      unit++;
    }
    // The default locale formats the number, so the decimal mark may be a comma.
    return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
  }

  public String getVCFFileName(String path) {
    return new File(path).getName();
  }

  /**
   * The date stamped into the file name (AppConstant.vcfDateTimeFormat) in
   * AppConstant.vcfDateDisplayFormat; "" when the name has no stamp.
   */
  public String getVCFFileDate(String path) {
    String name = getVCFFileName(path);
    String extension = ".vcf";
    // The stamp is the part between the prefix and ".vcf". Names of any other shape, or whose
    // stamp does not parse in vcfDateTimeFormat, fall through to "".
    if (name.startsWith(AppConstant.VCF_FILE_NAME_PREFIX) && name.endsWith(extension)) {
      String stamp = name.substring(AppConstant.VCF_FILE_NAME_PREFIX.length(), name.length() - extension.length());
      Date date = getDateFromDateString(AppConstant.vcfDateTimeFormat, stamp);
      if (date != null) {
        return getDateStringFromDate(AppConstant.vcfDateDisplayFormat, date);
      }
    }
    return "";
  }

  /**
   * The share text (HTML).
   */
  public String getVCFSareMsg() {
    return context.getString(R.string.vcf_share_msg);
  }

  // ---------------------------------------------------------------------------------------------
  // Files: <external files dir>/ContactExporter/...

  private File getAppDirectory() {
    // getExternalFilesDir is app-specific storage; it is removed with the app and needs no storage
    // permission from API 19 on.
    File directory = new File(context.getExternalFilesDir(null), AppConstant.DIR_NAME);
    if (!directory.exists()) {
      // Directories are created on demand, so each path getter below returns a directory that
      // exists once mkdirs succeeds.
      directory.mkdirs();
    }
    return directory;
  }

  public String getVcfFilesDirectory() {
    File directory = new File(getAppDirectory(), AppConstant.VCF_DIR_NAME);
    if (!directory.exists()) {
      directory.mkdirs();
    }
    return directory.getAbsolutePath();
  }

  public File getImageDirectory() {
    File directory = new File(getAppDirectory(), AppConstant.IMAGE_DIR_NAME);
    if (!directory.exists()) {
      directory.mkdirs();
    }
    return directory;
  }

  public File getDebugLogFile() {
    // This only builds the path; the file itself is not created here.
    return new File(getAppDirectory(), AppConstant.LOGS_FILE_NAME);
  }

  /**
   * A content Uri for the file from the app's FileProvider, for sharing.
   */
  public Uri getUriFromFile(Context context, File file) {
    // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
    // provider shares.
    return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
  }

  /**
   * The file path behind a file: Uri, or the _data column of a content: Uri; else null.
   */
  public String getPath(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }
    if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
      String path = null;
      Cursor cursor = null;
      try {
        // Only the _data column is asked for. A provider that does not fill it gives null or no
        // row, and a failing query is logged and also yields null.
        cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
          if (index >= 0) {
            path = cursor.getString(index);
          }
        }
      } catch (Exception e) {
        AppDebugLog.println("Exception in getPath : " + uri + " : " + e.getLocalizedMessage());
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      return path;
    }
    // Any other scheme, or none, gives null.
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Notifications

  @TargetApi(Build.VERSION_CODES.O)
  public NotificationChannel getNotificationChannel(String id, String name, String description) {
    // Callable only on API 26 and later, where NotificationChannel exists; the caller still has to
    // register the channel with the notification manager.
    NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(description);
    return channel;
  }

  /**
   * A builder on the channel from API 26 on (the channel must already be created).
   */
  @SuppressWarnings("deprecation")
  public Notification.Builder createNotificationBuilder(Context context, NotificationChannel channel) {
    // A null channel, or an older device, uses the channel-less constructor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
      return new Notification.Builder(context, channel.getId());
    }
    return new Notification.Builder(context);
  }

  /**
   * A builder for AppConstant.CHANNEL_ONGOING_PROCESS (progress, quiet) or
   * CHANNEL_FINISHED_PROCESS; from API 26 on it creates that channel first.
   */
  public NotificationCompat.Builder createNotificationCompatBuilder(Context context, NotificationManager notificationManager, int type) {
    String channelId;
    String channelName;
    int importance;
    // Any type other than CHANNEL_ONGOING_PROCESS, including unknown values, gets the
    // finished-process channel.
    if (type == AppConstant.CHANNEL_ONGOING_PROCESS) {
      channelId = CHANNEL_ID_ONGOING_PROCESS;
      channelName = CHANNEL_NAME_ONGOING_PROCESS;
      importance = NotificationManager.IMPORTANCE_LOW;
    } else {
      channelId = CHANNEL_ID_FINISHED_PROCESS;
      channelName = CHANNEL_NAME_FINISHED_PROCESS;
      importance = NotificationManager.IMPORTANCE_DEFAULT;
    }
    // Creating a channel that already exists does not change its importance, so running this on
    // every call is harmless and the user's changes to the channel are kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
      notificationManager.createNotificationChannel(channel);
    }
    return new NotificationCompat.Builder(context, channelId);
  }

  // ---------------------------------------------------------------------------------------------
  // Contacts, from the contacts provider

  public ArrayList<Contact> getContacts() {
    return contacts;
  }

  /**
   * Refills the contact list from ContactsContract.Contacts, sorted by name, with each contact's
   * accounts; reports (total, index) per contact and, when readDetails is set, reads each
   * contact's details too.
   */
  public void readPhoneBookContacts(Context context, ActivityInterface activityInterface, boolean readDetails) {
    // The list is emptied first, so a failed or empty query leaves no contacts rather than old
    // ones.
    contacts.clear();
    String[] projection = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_URI};
    Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI, projection, null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          Contact contact = new Contact();
          contact.setId(cursor.getLong(cursor.getColumnIndex(Contacts._ID)));
          contact.setName(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
          contact.setHasPhoneNumber(cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER)) > 0);
          String photoUri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
          // A contact without a photo gets "" rather than null.
          contact.setImage(photoUri != null ? photoUri : "");
          contacts.add(contact);
        }
      } finally {
        cursor.close();
      }
    }
    // Sorting happens before setContactAccounts, so each account's contact list follows the same
    // order.
    Collections.sort(contacts);
    setContactAccounts();
    AppDebugLog.println("Contacts read in readPhoneBookContacts : " + contacts.size());

    int total = contacts.size();
    for (int i = 0; i < total; i++) {
      // Progress is reported for index 0 to total - 1, before that contact's details are read.
      // With no contacts nothing is reported and activityInterface is not touched.
      activityInterface.setProgressBar(total, i);
      if (readDetails) {
        readContactDetails(contacts.get(i));
      }
    }
  }

  /**
   * Reads the contact's rows from ContactsContract.Data into its fields and maps. Map keys are
   * "<label>~<type>~<data row id>" (IMs "<label>~<protocol>~<data row id>"; events' types: 3
   * birthday, 1 anniversary, 2 other; values yyyy-MM-dd as stored), websites "<label>". Readers
   * use only the first two parts; the row id keeps two entries of one type apart. Maps are not
   * cleared, so reading again changes nothing.
   */
  public void readContactDetails(Contact contact) {
    Resources resources = context.getResources();
    // DATA4 and DATA5 are fetched because Organization.TITLE and Im.PROTOCOL are those columns;
    // the name, nickname and company columns alias DATA1 to DATA3.
    String[] projection = {Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5};
    Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection,
        Data.CONTACT_ID + " = ?", new String[]{Long.toString(contact.getId())}, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          String rowId = cursor.getString(cursor.getColumnIndex(Data._ID));
          String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
          String value = cursor.getString(cursor.getColumnIndex(Data.DATA1));
          // getInt on a null DATA2 gives 0, which is TYPE_CUSTOM for these kinds.
          int type = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
          String label = cursor.getString(cursor.getColumnIndex(Data.DATA3));

          // Name, nickname and organisation are tested before the null check because their values
          // do not all sit in DATA1. A later row of one of these kinds overwrites the earlier
          // row's fields.
          if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.setFirstName(cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)));
            contact.setLastName(cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME)));
          } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.setNickName(cursor.getString(cursor.getColumnIndex(Nickname.NAME)));
          } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
            contact.setOrganization(cursor.getString(cursor.getColumnIndex(Organization.COMPANY)));
            contact.setTitle(cursor.getString(cursor.getColumnIndex(Organization.TITLE)));
          } else if (value == null) {
            // A row of the kinds below without a value has nothing to export.
            continue;
          } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // getTypeLabel gives the custom label for TYPE_CUSTOM and the platform's localised
            // name otherwise. E.g. a mobile number in data row 517 gets the key "Mobile~2~517".
            String typeLabel = Phone.getTypeLabel(resources, type, label).toString();
            contact.getPhoneNumbers().put(getDetailKey(typeLabel, type, rowId), value);
          } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String typeLabel = Email.getTypeLabel(resources, type, label).toString();
            contact.getEmailIDs().put(getDetailKey(typeLabel, type, rowId), value);
          } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String typeLabel = StructuredPostal.getTypeLabel(resources, type, label).toString();
            contact.getContactAddresses().put(getDetailKey(typeLabel, type, rowId), value);
          } else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String typeLabel = Im.getTypeLabel(resources, type, label).toString();
            int protocol = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
            contact.getContactIMs().put(getDetailKey(typeLabel, protocol, rowId), value);
          } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String typeLabel;
            // A stored label wins over the type, and types outside 0 to 7 fall back to "Other".
            if (!TextUtils.isEmpty(label)) {
              typeLabel = label;
            } else if (type >= 0 && type < WEBSITE_TYPE_LABELS.length) {
              typeLabel = WEBSITE_TYPE_LABELS[type];
            } else {
              typeLabel = WEBSITE_TYPE_LABELS[Website.TYPE_OTHER];
            }
            // Websites are keyed by label alone, so a later website with the same label replaces
            // an earlier one in the map.
            contact.getContactWebsites().put(typeLabel, value);
          } else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            String typeLabel;
            // Only a custom event uses its own label; other types take the platform's name for the
            // type.
            if (type == Event.TYPE_CUSTOM && !TextUtils.isEmpty(label)) {
              typeLabel = label;
            } else {
              typeLabel = resources.getString(Event.getTypeResource(type));
            }
            contact.getContactDates().put(getDetailKey(typeLabel, type, rowId), value);
          }
        }
      } finally {
        cursor.close();
      }
    }
    // These flags are recomputed from the rows just read, replacing the HAS_PHONE_NUMBER value set
    // by readPhoneBookContacts.
    contact.setHasPhoneNumber(contact.getPhoneNumbers().size() > 0);
    contact.setHasEmail(contact.getEmailIDs().size() > 0);
    contact.setDetailAvailable(true);
  }

  private String getDetailKey(String label, int type, String rowId) {
    return label + AppConstant.SEPERATOR + type + AppConstant.SEPERATOR + rowId;
  }

  private Uri getContactUri(Contact contact) {
    return ContentUris.withAppendedId(Contacts.CONTENT_URI, contact.getId());
  }

  /**
   * The contact's thumbnail (Contacts.Photo.CONTENT_DIRECTORY); null when it has none.
   */
  public byte[] getContactPhoto(Contact contact) {
    Uri photoUri = Uri.withAppendedPath(getContactUri(contact), Contacts.Photo.CONTENT_DIRECTORY);
    byte[] photo = null;
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(photoUri, new String[]{Contacts.Photo.PHOTO}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        photo = cursor.getBlob(0);
      }
    } catch (Exception e) {
      AppDebugLog.println("Exception in getContactPhoto : " + e.getLocalizedMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return photo;
  }

  /**
   * The contact's full size photo (Contacts.Photo.DISPLAY_PHOTO), else its thumbnail; null when it
   * has none.
   */
  public byte[] getContactFullSizePhoto(Contact contact) {
    Uri displayPhotoUri = Uri.withAppendedPath(getContactUri(contact), Contacts.Photo.DISPLAY_PHOTO);
    byte[] photo = null;
    InputStream inputStream = null;
    try {
      // openInputStream throws when the contact has no display photo. That lands in the catch and
      // leaves photo null for the thumbnail fallback below.
      inputStream = context.getContentResolver().openInputStream(displayPhotoUri);
      if (inputStream != null) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The stream is copied in 8 KB chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, count);
        }
        photo = outputStream.toByteArray();
      }
    } catch (Exception e) {
      AppDebugLog.println("No full size photo in getContactFullSizePhoto : " + e.getLocalizedMessage());
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          AppDebugLog.println("Exception in getContactFullSizePhoto : " + e.getLocalizedMessage());
        }
      }
    }
    // An empty stream is treated like a missing one.
    if (photo == null || photo.length == 0) {
      photo = getContactPhoto(contact);
    }
    return photo;
  }

  /**
   * Gives the contact a circle colour from a small fixed palette.
   */
  public void setContactImgCircleColor(Contact contact) {
    // A new Random is made on each call, and the colour is not tied to the contact, so it can
    // change every time this runs.
    contact.setContactImgCircleColor(CONTACT_IMG_CIRCLE_COLORS[new Random().nextInt(CONTACT_IMG_CIRCLE_COLORS.length)]);
  }

  public void setContactImgCircleColors() {
    for (Contact contact : contacts) {
      setContactImgCircleColor(contact);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Accounts

  public ArrayList<ContactAccount> getContactAccounts() {
    return contactAccounts;
  }

  /**
   * The account filter list (the same list as getContactAccounts).
   */
  public ArrayList<ContactAccount> getPhoneBookContactAccounts() {
    return contactAccounts;
  }

  public ContactAccount getContactAccountById(int id) {
    // Returns the first match by id, or null; the ids are those given by setContactAccounts and to
    // the special entries.
    for (ContactAccount contactAccount : contactAccounts) {
      if (contactAccount.getId() == id) {
        return contactAccount;
      }
    }
    return null;
  }

  /**
   * A known account (filter list, then target list) with this name and type, else null.
   */
  public ContactAccount getContactAccountByAccountNameType(String accountName, String accountType) {
    ContactAccount contactAccount = findContactAccount(contactAccounts, accountName, accountType);
    if (contactAccount == null) {
      contactAccount = findContactAccount(targetAccounts, accountName, accountType);
    }
    return contactAccount;
  }

  private ContactAccount findContactAccount(ArrayList<ContactAccount> accounts, String accountName, String accountType) {
    for (ContactAccount contactAccount : accounts) {
      // TextUtils.equals treats two nulls as equal, so an entry with a null name or type matches a
      // null query.
      if (TextUtils.equals(contactAccount.getAccountName(), accountName)
          && TextUtils.equals(contactAccount.getAccountType(), accountType)) {
        return contactAccount;
      }
    }
    return null;
  }

  /**
   * Where imported contacts may go: the phone first, then the device's accounts.
   */
  public ArrayList<ContactAccount> getTargetAccounts() {
    ArrayList<ContactAccount> accounts = new ArrayList<>();
    // The phone target goes first, so it sits at index 0 of the list.
    accounts.add(getPhoneConatctAccount());
    for (Account account : AccountManager.get(context).getAccounts()) {
      // An account already in the filter list or the previous target list is reused as it is,
      // keeping its id and contacts; others are created with id -1.
      ContactAccount contactAccount = getContactAccountByAccountNameType(account.name, account.type);
      if (contactAccount == null) {
        contactAccount = createContactAccount(-1, account.name, account.type);
      }
      if (!accounts.contains(contactAccount)) {
        accounts.add(contactAccount);
      }
    }
    targetAccounts = accounts;
    return accounts;
  }

  /**
   * The phone itself as an import target: no account name or type, so the contacts provider
   * stores the contacts without an account.
   */
  public ContactAccount getPhoneConatctAccount() {
    // Built once and kept until setContext clears it.
    if (phoneTargetAccount == null) {
      phoneTargetAccount = createContactAccount(AppConstant.PHONE_CONTACTS_ACCOUNT_ID, AppConstant.ACCOUNT_PHONE, AppConstant.ACCOUNT_PHONE);
      phoneTargetAccount.setAccountDisplayName(AppConstant.ACCOUNT_NAME_PHONE);
    }
    return phoneTargetAccount;
  }

  public ContactAccount getCurTargetAccount() {
    return curTargetAccount;
  }

  public void setCurTargetAccount(ContactAccount curTargetAccount) {
    this.curTargetAccount = curTargetAccount;
  }

  /**
   * Display name and icon from the account type's authenticator, when the device knows it.
   */
  public void setContactAccountDetails(ContactAccount contactAccount) {
    // The all-contacts entry has no type, so it keeps its own name and the default icon.
    if (contactAccount.getAccountType() == null) {
      return;
    }
    PackageManager packageManager = context.getPackageManager();
    for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
      if (contactAccount.getAccountType().equals(description.type)) {
        // getText and getDrawable return null when the authenticator's package has no such
        // resource; the entry then keeps what it had.
        CharSequence label = packageManager.getText(description.packageName, description.labelId, null);
        if (label != null) {
          contactAccount.setAccountDisplayName(label.toString());
        }
        Drawable icon = packageManager.getDrawable(description.packageName, description.iconId, null);
        if (icon != null) {
          contactAccount.setAccountIcon(icon);
        }
        // Only the first authenticator of this type is used.
        break;
      }
    }
  }

  private Drawable getDefaultAccountIcon() {
    return ContextCompat.getDrawable(context, R.drawable.icon_group_account);
  }

  private ContactAccount createContactAccount(int id, String accountName, String accountType) {
    ContactAccount contactAccount = new ContactAccount();
    contactAccount.setId(id);
    contactAccount.setAccountName(accountName);
    contactAccount.setAccountType(accountType);
    setContactAccountDetails(contactAccount);
    // Accounts whose authenticator gave no icon, or that have no authenticator, get the app's
    // group icon, so each entry made here has an icon.
    if (contactAccount.getAccountIcon() == null) {
      contactAccount.setAccountIcon(getDefaultAccountIcon());
    }
    return contactAccount;
  }

  /**
   * Rebuilds the account filter list from the raw contacts of the listed contacts: the
   * all-contacts entry (id ALL_CONTACTS_ACCOUNT_ID) first, then the phone entry (id
   * PHONE_CONTACTS_ACCOUNT_ID) for contacts without an account, then one entry per account, each
   * with its contacts and count. Each contact's account list holds the same objects. Entries
   * already known are kept, with their ids.
   */
  public void setContactAccounts() {
    if (allContactsAccount == null) {
      allContactsAccount = createContactAccount(AppConstant.ALL_CONTACTS_ACCOUNT_ID, context.getString(R.string.lbl_all_contacts), null);
      allContactsAccount.setAccountDisplayName(context.getString(R.string.lbl_all_contacts));
    }
    if (phoneContactsAccount == null) {
      phoneContactsAccount = createContactAccount(AppConstant.PHONE_CONTACTS_ACCOUNT_ID, AppConstant.ACCOUNT_NAME_PHONE, AppConstant.ACCOUNT_PHONE);
      phoneContactsAccount.setAccountDisplayName(AppConstant.ACCOUNT_NAME_PHONE);
    }

    // A copy of the previous list, so old entries can be matched and kept while contactAccounts
    // itself is rebuilt.
    ArrayList<ContactAccount> knownAccounts = new ArrayList<>(contactAccounts);
    ArrayList<ContactAccount> foundAccounts = new ArrayList<>();
    int nextId = 1;
    for (ContactAccount contactAccount : knownAccounts) {
      contactAccount.getContacts().clear();
      // nextId ends one above the largest id in the previous list, leaving out the phone entry, so
      // new accounts do not take a kept entry's id. E.g. kept ids 1 and 3 give nextId 4.
      if (contactAccount.getId() != AppConstant.PHONE_CONTACTS_ACCOUNT_ID && contactAccount.getId() >= nextId) {
        nextId = contactAccount.getId() + 1;
      }
    }
    // The two special entries may be absent from the copy on the first run, so their lists are
    // cleared here too.
    allContactsAccount.getContacts().clear();
    phoneContactsAccount.getContacts().clear();

    HashMap<Long, Contact> contactsById = new HashMap<>();
    for (Contact contact : contacts) {
      // Each contact's accounts are rebuilt from the raw contacts below, and the map finds a
      // contact by id for each raw row.
      contact.getContactAccounts().clear();
      contactsById.put(contact.getId(), contact);
    }

    String[] projection = {RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE};
    Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, projection, null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          Contact contact = contactsById.get(cursor.getLong(cursor.getColumnIndex(RawContacts.CONTACT_ID)));
          // Raw contacts of contacts not in the list are skipped.
          if (contact == null) {
            continue;
          }
          String accountName = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
          String accountType = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
          ContactAccount contactAccount;
          // A raw contact with no account type belongs to the phone entry.
          if (TextUtils.isEmpty(accountType)) {
            contactAccount = phoneContactsAccount;
          } else {
            // The account is looked up first among those seen in this pass, then among kept ones,
            // and only then created with the next id. Known accounts that no raw contact uses drop
            // out of the list.
            contactAccount = findContactAccount(foundAccounts, accountName, accountType);
            if (contactAccount == null) {
              contactAccount = findContactAccount(knownAccounts, accountName, accountType);
              if (contactAccount == null) {
                contactAccount = createContactAccount(nextId++, accountName, accountType);
              }
              foundAccounts.add(contactAccount);
            }
          }
          // A contact with several raw contacts in one account is added to it once; a contact in
          // several accounts appears under each.
          if (!contact.getContactAccounts().contains(contactAccount)) {
            contact.getContactAccounts().add(contactAccount);
            contactAccount.getContacts().add(contact);
          }
        }
      } finally {
        cursor.close();
      }
    }

    for (Contact contact : contacts) {
      // Contacts with no raw contact row still land under the phone entry, so every listed contact
      // has at least one account.
      if (contact.getContactAccounts().isEmpty()) {
        contact.getContactAccounts().add(phoneContactsAccount);
        phoneContactsAccount.getContacts().add(contact);
      }
    }
    allContactsAccount.getContacts().addAll(contacts);

    // Accounts whose authenticator gave a display name come first.
    Collections.sort(foundAccounts);

    // The list is rebuilt in place, so code holding the list from getContactAccounts sees the new
    // entries.
    contactAccounts.clear();
    contactAccounts.add(allContactsAccount);
    contactAccounts.add(phoneContactsAccount);
    contactAccounts.addAll(foundAccounts);
    for (ContactAccount contactAccount : contactAccounts) {
      // Counts are taken last, after every list is filled.
      contactAccount.setContactCount(contactAccount.getContacts().size());
    }
  }

  /**
   * Hands the import screen's choice to ImportContactsService: element 0 the target account, then
   * the contacts.
   */
  public ArrayList<Object> getTmpList() {
    return tmpList;
  }

  // ---------------------------------------------------------------------------------------------
  // Screens

  /**
   * Phones stay in portrait; tablets turn freely.
   */
  public void setActivityOrientation(Activity activity) {
    if (getDeviceType() == AppConstant.DEVICE_PHONES) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * AppConstant.DEVICE_TABLETS for large and extra large screens, else DEVICE_PHONES.
   */
  public int getDeviceType() {
    // The size bits of screenLayout run small 1, normal 2, large 3, xlarge 4, so >= LARGE covers
    // both large sizes.
    int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
      return AppConstant.DEVICE_TABLETS;
    }
    return AppConstant.DEVICE_PHONES;
  }

  /**
   * An alert with one OK button; onOk may be null.
   */
  public void showUserAlert(Activity activity, String title, String msg, DialogInterface.OnClickListener onOk) {
    // A null onOk still closes the dialog when OK is pressed.
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(activity.getString(R.string.btn_ok), onOk)
        .show();
  }

  /**
   * A shown two-button alert; a null listener just closes it.
   */
  public void showConfirmationAlert(Activity activity, String title, String msg, String positiveText, String negativeText,
                                    DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
    getConfirmationAlert(activity, title, msg, positiveText, negativeText, positiveListener, negativeListener);
  }

  /**
   * As showConfirmationAlert, and returns the shown dialog.
   */
  public AlertDialog getConfirmationAlert(Activity activity, String title, String msg, String positiveText, String negativeText,
                                          DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
    return new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(positiveText, positiveListener)
        .setNegativeButton(negativeText, negativeListener)
        .show();
  }

  /**
   * The package's store page in the market app, else on the web.
   */
  public void openApplicationInPlayStore(Activity activity, String packageName) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
  }

  /**
   * Loads a new banner, or hides it for pro users.
   */
  public void renewAd(AdView adView) {
    // The non-pro branch only loads the ad; it does not make a hidden banner visible again.
    if (isProVersion()) {
      adView.setVisibility(View.GONE);
    } else {
      adView.loadAd(new AdRequest.Builder().build());
    }
  }

  /**
   * Makes the language the default locale and the app's resource configuration.
   */
  @SuppressWarnings("deprecation")
  public void changeAppLanguage(String languageCode) {
    Locale locale = new Locale(languageCode);
    Locale.setDefault(locale);
    Resources resources = context.getResources();
    // A copy of the current configuration is changed, so only the locale differs from what the
    // resources had.
    Configuration configuration = new Configuration(resources.getConfiguration());
    configuration.locale = locale;
    // Locale.setDefault also changes the default for date and number formats built afterwards,
    // such as the one in getFileSize.
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
  }

  public String getAppVersionName() {
    try {
      String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      // versionName can be null in a package's info; that case, like a failed package lookup,
      // gives "".
      return versionName != null ? versionName : "";
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /**
   * The largest power of two that keeps both sides at least the requested size.
   */
  public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
    int height = options.outHeight;
    int width = options.outWidth;
    int inSampleSize = 1;
    // E.g. 4000 x 3000 asked at 1000 x 750: the halves 2000 x 1500, divided by 1 and by 2, still
    // reach the request, so the size grows to 4. Divided by 4 they fall short, so 4 is returned
    // and decodes to 1000 x 750.
    if (height > reqHeight || width > reqWidth) {
      int halfHeight = height / 2;
      int halfWidth = width / 2;
      while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  public ConnectionDetector getConnectionDetector() {
    // A new detector is built on each call, on the application context.
    return new ConnectionDetector(context);
  }

  // ---------------------------------------------------------------------------------------------
  // Cross-app server

  public AppConstant.HTTPResponseCode getResponseCode() {
    return responseCode;
  }

  public void setResponseCode(AppConstant.HTTPResponseCode responseCode) {
    this.responseCode = responseCode;
  }

  /**
   * Parses "imgUrl~package~type" (ParseManager's order).
   */
  public void setLatestApplication(String content) {
    // split takes a regular expression. Fewer than three parts, or a non-numeric third part,
    // throws, and latestApplication then keeps its previous value.
    String[] values = content.split(AppConstant.SEPERATOR);
    LatestApplication application = new LatestApplication();
    application.setAppImgUrl(values[0]);
    application.setAppPakageName(values[1]);
    application.setType(Integer.parseInt(values[2]));
    latestApplication = application;
  }

  public LatestApplication getLatestApplication() {
    return latestApplication;
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * The app's database: tables VCFFile and Reminder, columns in the order their readers read.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context) {
      // DB_VERSION is stored in the file; raising it calls onUpgrade, which leaves the tables as
      // they are.
      super(context, DATABASE_NAME, null, AppConstant.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE VCFFile (id INTEGER PRIMARY KEY AUTOINCREMENT, filePath TEXT,"
          + " contactCount INTEGER, backupType INTEGER, accountCount INTEGER)");
      // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so a new reminder never
      // takes the id, and so the alarm request code, that a deleted one had.
      db.execSQL("CREATE TABLE Reminder (id INTEGER PRIMARY KEY AUTOINCREMENT, reminderDate TEXT,"
          + " reminderTime TEXT, reminderMsg TEXT, notificationID INTEGER, objectID INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The schema has had one form only.
    }
  }
}
