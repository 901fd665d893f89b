/*
 * Holds shared constants: key names with default values, file and directory names, format
 * templates, type codes, date formats and two small enums mapping names to int codes. None of
 * these fields is reassigned, but the SimpleDateFormat instances are shared mutable objects.
 * Several codes repeat values, so a bare int or string does not tell which constant produced it.
 */
package com.nortevia.contactexporter.data;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Constant field to be used in the application.
 */

public abstract class AppConstant {
  public static final String UNKNOWN_CONTACT_NAME = "UnKnown";
  public static final String NULL_STRING = "";
  /**
   * Both account ids differ from ContactAccount's default id of -1, so an account whose id was
   * never set matches neither.
   */
  public static final int PHONE_CONTACTS_ACCOUNT_ID = 9999;
  public static final int ALL_CONTACTS_ACCOUNT_ID = 0;
  public static final String PARAM_TYPE = "TYPE";
  /**
   * CELL_TYPE_SECTION equals CELL_TYPE_ALPHABET_SECTION (0) and CELL_TYPE_GROUP equals
   * CELL_TYPE_GENERAL (1), so a value alone cannot tell the two pairs apart.
   */
  public static final int CELL_TYPE_SECTION = 0;
  public static final int CELL_TYPE_GROUP = 1;
  public static final int CELL_TYPE_ALPHABET_SECTION = 0;
  public static final int CELL_TYPE_GENERAL = 1;
  public static final String NO_DATA = "N/A";
  /**
   * Same text as CONTACT_CIRCLE_FIRST_LETTER_NO_NAME.
   */
  public static final String EXTRA_CHARACTER = "#";
  /**
   * SPECIAL_CHARACTER, IM_CHARACTER and both SEPERATOR constants are all "~", so splitting a
   * string on one of them also splits on the others.
   */
  public static final String SPECIAL_CHARACTER = "~";
  public static final String SPACE_CHARACTER = " ";
  public static final String IM_CHARACTER = "~";
  public static final String SERVER_MAIN_URL = "http://appserver.example/crossappad/webservices/";
  public static final String SERVER_IMG_URL = "http://appserver.example/crossappad";
  public static final String LATEST_APPLICATION_URL = "getlatestapp.php";
  public static final String DIR_NAME = "ContactExporter";
  public static final String VCF_DIR_NAME = "VCFs";
  public static final String IMAGE_DIR_NAME = "Images";
  /**
   * Template with one %s: String.format(CONTACT_IMAGE_NAME, 42) gives contact_img_42.
   */
  public static final String CONTACT_IMAGE_NAME = "contact_img_%s";
  public static final String LOGS_FILE_NAME = "DEBUG_LOGS_FILE.txt";
  public static final String LOGS_FILE_SHARE_TITLE = "Share DEBUG Logs File";
  public static final String CONTACT_GROUP_ACCOUNT = "Account";
  /**
   * Codes 1 to 6, one for each of the six kinds of detail map that Contact keeps.
   */
  public static final int CONTACT_GROUP_PHONE = 1;
  public static final int CONTACT_GROUP_EMAIL = 2;
  public static final int CONTACT_GROUP_WEBSITE = 3;
  public static final int CONTACT_GROUP_ADDRESS = 4;
  public static final int CONTACT_GROUP_IM = 5;
  public static final int CONTACT_GROUP_DATE = 6;
  public static final String CONTACT_CIRCLE_FIRST_LETTER_NO_NAME = "#";
  public static final String COUNTRY_CODE_PREFIX = "+";
  /**
   * FIELD_IM_TYPE is the int 3, whereas BIRTHDAY_FIELD_TYPE is the string "3". Comparing one with
   * the other through equals is false, so ints must be compared with ints and strings with
   * strings.
   */
  public static final int Field_TYPE_CUSTOM = 0;
  public static final String FIELD_TYPE = "FIELDTYPE";
  public static final String FIELD_VALUE = "FIELDVALUE";
  public static final String ANNIVERSARY_FIELD_TYPE = "1";
  public static final String OTHER_FIELD_TYPE = "2";
  public static final String BIRTHDAY_FIELD_TYPE = "3";
  public static final int FIELD_IM_TYPE = 3;
  public static final String ACCOUNTS_SEPERATOR = "~";
  public static final String SEPERATOR = "~";
  public static final String VCF_FILE_NAME_PREFIX = "Contact_Exporter_";
  /**
   * Begins with VCF_FILE_NAME_PREFIX, so String.format(VCF_FILE_NAME, "abc") gives
   * Contact_Exporter_abc.vcf, and names built from it can be matched by that prefix.
   */
  public static final String VCF_FILE_NAME = "Contact_Exporter_%s.vcf";
  public static final String VCF_EMAIL_SUBJECT = "Contact Exporter VCF";
  public static final int VCF_FILE_FULL_BACKUP_TYPE = 1;
  public static final int VCF_FILE_PARTIAL_BACKUP_TYPE = 2;
  public static final int CHANNEL_ONGOING_PROCESS = 1;
  public static final int CHANNEL_FINISHED_PROCESS = 2;
  public static final boolean FILE_DEBUG = false;

  public static final int DEVICE_TABLETS = 1;
  public static final int DEVICE_PHONES = 2;
  public static final int DEVICE_ALL = 3;
  public static final String VCF_CONTACT_ACCOUNT_TYPE = "Contact_Account";
  public static final String ACCOUNT_NAME_PHONE = "PHONE";
  public static final String ACCOUNT_NAME_SIM1 = "SIM1";
  public static final String ACCOUNT_NAME_SIM2 = "SIM2";
  /**
   * Unlike the other account names this one is null, so comparing against it needs == or
   * Objects.equals rather than a method call on it.
   */
  public static final String ACCOUNT_PHONE = null;
  public static final String KEY_NOTIFICATION_COUNTER = "notificationCounter";
  public static final String KEY_LANGUAGE = "defaultLanguage";
  public static final String KEY_APP_LANG = "appLanguage";
  public static final String KEY_PRO_VERSION = "isProVersion";
  public static final String KEY_SHOULD_SHOW_PRO_VERSION_PURCHASE_DIALOG = "shouldProVersionDialogShow";
  public static final String KEY_NOTIFICATION_REMINDER = "isReminderOn";
  public static final String KEY_REMINDER_TIME = "reminderTime";
  public static final String KEY_REMINDER_LAST_DATE = "dailyLastDate";
  public static final String KEY_IS_EXPORT = "isExport";
  public static final String KEY_NOTIFIACETION_ID = "notificationID";
  public static final String KEY_LATEST_APP_CONTENT = "latestAppContent";
  public static final String KEY_NO_OF_TIMES_APP_OPENED = "noOfTimesAppOpened";
  public static final String KEY_APP_VERSION_CONTENT = "appVersionContent";
  public static final String KEY_OPTION_PICKER_SELECTED_VALUE = "mainPickerValue";
  public static final String KEY_VALUE_PICKER_SELECTED_VALUE = "subPickerValue";
  public static final String KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP = "noOfTimesAppOpenedForLatestApp";
  /**
   * Two %s slots, package name then language: with "a.b" and "en", String.format gives
   * <data><appPkgName>a.b</appPkgName><lang>en</lang></data>.
   */
  public static final String POST_LATEST_APPLICATION_REQ = "<data><appPkgName>%s</appPkgName><lang>%s</lang></data>";
  public static final int SHOW_DIALOG_NEVER = -1;
  public static final long SPLASH_SCREEN_TIMEOUT = 1500;
  public static final String sqliteDBVersion = "sqliteDBVersion";
  public static final String dBVersion = "dbVersion";
  public static final int defaultSQLiteDBVersion = 1;
  public static final int defaultDBVersion = -1;
  public static final int DB_VERSION = 3;
  public static final String DEFAULT_LANGUAGE = "en";
  public static final String DEFAULT_REMINDER_TIME = "12:00 PM";
  public static final boolean DEFAULT_NOTIFICATION_REMINDER = true;
  public static final int NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG = 6;
  public static final int DEFAULT_NO_OF_TIMES_APP_OPENED = 0;
  public static final int DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP = 0;
  public static final String DEFAULT_LATEST_APP_CONTENT = "";
  public static final boolean DEFAULT_PRO_VERSION = false;
  public static final boolean DEFAULT_SHOW_PRO_VERSION_PURCHASE_DIALOG = true;
  public static final boolean PRODUCTION_DEBUG = true;
  /**
   * Each format captures the default locale when the class loads, so month names and AM/PM markers
   * follow the locale of that moment. SimpleDateFormat is not thread-safe, so these shared
   * instances must not be used by several threads at once.
   */
  public static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.getDefault());
  public static final SimpleDateFormat vcfDateTimeFormat = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.getDefault());
  public static final SimpleDateFormat vcfDateTimeDisplayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
  /**
   * MMMM and MMM print month names in that locale; hh with a is a 12-hour clock and HH a 24-hour
   * one.
   */
  public static final SimpleDateFormat vcfDateDisplayFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.getDefault());
  public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.getDefault());
  public static final SimpleDateFormat notificationDateTimeFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.getDefault());
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
  public static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
  public static final SimpleDateFormat phoneBookDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
  public static final SimpleDateFormat vcfDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
  public static final int NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG = 5;
  public static final int DEFAULT_HOUR = 12;
  public static final int OPTION_DAILY = 0;
  public static final int OPTION_WEEKLY = 1;
  public static final int OPTION_MONTHLY = 2;
  public static final int FIXED_DAYS_FOR_WEEKLY_REMINDER = 4;
  public static final int FIXED_DAYS_FOR_MONTHLY_REMINDER = 1;
  public static final int FIXED_DAYS_FOR_DAILY_REMINDER = 7;
  public static final String NOTIFICATION_TITLE = "Contact Exporter";
  public static final String REMINDER_NOTIFICATIONS = "Reminder Notifications";
  /**
   * Matches SQLite's long-standing default of 999 bound parameters per statement. Splitting 2500
   * values into groups of this size takes 3 groups.
   */
  public static final int SQL_MAX_PARM_LIMIT = 999;
  public static final int DEFAULT_VALUE_PICKER_SELECTED_VALUE = 0;

  public enum HttpRequestType {
    /**
     * The only request type, with value 1.
     */
    LatestApplicationRequest(1);

    private int value;

    HttpRequestType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * The codes equal the ordinals; ParseManager looks a code up by position, so the declaration
   * order must match the server's codes.
   */
  public enum HTTPResponseCode {
    ServerError(0),
    Success(1),
    NoLatestApplication(2);

    private int value;

    HTTPResponseCode(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
