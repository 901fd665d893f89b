/*
 * Shared helpers the Robolectric tests use to prepare the host and drive the app. setUpHost clears
 * FileProvider's cached roots, registers ContactsProviderStandIn under the contacts authority, and
 * hands out an unpaid billing binder. All billing answers pass through handBilling. becomePro
 * hands out a binder that reports an owned item, then restores it through ProVersionActivity.
 * addContact writes through the same ContentResolver the app reads. idle, waitFor and
 * dismissDialogs move the main looper and its dialogs along, while texts, alarmTimes and
 * storedTimes turn app state into plain values for assertions.
 */
package com.nortevia.contactexporter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Reminder;
import com.nortevia.contactexporter.service.NotificationService;
import com.nortevia.contactexporter.standin.ContactsProviderStandIn;
import com.nortevia.contactexporter.ui.ProVersionActivity;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The host's part for the tests: the stand-ins registered as the run registers them, and waits. */
public final class TestSupport {

    /**
     * Only static members are used; this class is never instantiated.
     */
    private TestSupport() {
    }

    /** Registers the stand-in contacts provider and the unpaid billing stand-in. */
    public static void setUpHost() {
        // FileProvider caches its roots statically; each test has its own files folder.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // ContactsContract.AUTHORITY is "com.android.contacts", the same authority AppRun
        // registers by literal.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        handBilling(new BillingServiceStandIn.UnpaidBilling(BillingServiceStandIn.DEFAULT_PRICE));
    }

    /**
     * This answers bindService for the billing intent: a bind matching this action and package
     * receives the given binder under a fixed component name.
     */
    public static void handBilling(IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        // The action and package must equal the ones the app binds with, or this binder is not
        // handed out.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), binder);
    }

    /** The user buys the pro version: the store owns the item, and ProVersionActivity restores it. */
    public static void becomePro() {
        // The anonymous subclass keeps the rest of UnpaidBilling's behaviour and overrides only
        // getPurchases.
        handBilling(new BillingServiceStandIn.UnpaidBilling("$1.99") {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = new Bundle();
                // A RESPONSE_CODE of 0 is the billing API's OK. The three lists run in parallel,
                // each holding one entry for the "proversion" item.
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list("proversion"));
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list("{\"productId\":\"proversion\"}"));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list("signature"));
                return owned;
            }
        });
        // setup() runs create, start and resume. The idle after it lets posted work, such as the
        // service connection, run before the restore button is clicked.
        ActivityController<ProVersionActivity> pro = Robolectric.buildActivity(ProVersionActivity.class).setup();
        idle();
        pro.get().findViewById(R.id.btnRestore).performClick();
        idle();
        // Closes any dialog the restore left showing, so it does not remain open on the main
        // looper.
        dismissDialogs();
        // The activity is driven through pause, stop and destroy so it is fully finished before
        // the caller continues.
        pro.pause().stop().destroy();
    }

    /**
     * putStringArrayList needs an ArrayList, so each single value is wrapped in one.
     */
    private static ArrayList<String> list(String value) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(value);
        return list;
    }

    /** Writes one contact into the contacts provider; returns its raw contact id. */
    public static long addContact(String given, String family, String phone, String email, String accountType, String accountName) throws Exception {
        // All inserts go in one batch. Each data row uses withValueBackReference(..., 0), so its
        // RAW_CONTACT_ID is filled with the id produced by the first insert.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, given)
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, family)
                .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, given + " " + family).build());
        // A null phone or email adds no row, so a contact can carry only a name.
        if (phone != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
        }
        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, email)
                    .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME).build());
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Result 0 belongs to the raw-contact insert. Its Uri ends in the new id, so a Uri ending
        // in "/7" returns 7.
        return Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    /** Runs the main looper until the condition holds, letting background tasks work meanwhile. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 20 seconds of wall time. Each round idles the main looper, then checks the
        // condition, then sleeps 20 ms, so a condition that is already true returns after a single
        // idle.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // An AssertionError makes a timeout fail the test the same way a failed assert does.
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void idle() {
        // idle() runs only the messages that are already due and does not move the looper's clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void dismissDialogs() {
        // Only the latest dialog is checked. The loop repeats if dismissing it shows another one,
        // but an older dialog underneath is left as it is.
        while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    public static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns, so a second call returns the next started
        // activity or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every text shown in a view tree, in order. */
    public static String texts(View view) {
        // The result has one line for each non-empty text.
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE cuts off its whole subtree, including visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews, so their text is collected too. Empty texts add no
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth-first in child order, so texts appear in the order the tree holds them.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
    /** Trigger times of the alarms set, sorted; each must start NotificationService. */
    public static List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Every scheduled alarm must target NotificationService; if one does not, the assertion
        // fails inside this helper.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Assert.assertEquals(NotificationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            times.add(alarm.triggerAtTime);
        }
        // Sorting lets this list be compared directly with storedTimes, whatever order the alarms
        // were set in.
        Collections.sort(times);
        return times;
    }

    /** Times of the stored reminders, sorted. */
    public static List<Long> storedTimes() {
        List<Long> times = new ArrayList<Long>();
        for (Reminder reminder : ApplicationData.getSharedInstance().getAllReminders()) {
            // The reminder time is kept as a decimal string of milliseconds. Parsing it makes the
            // list comparable with alarm trigger times, and a non-numeric value would throw.
            times.add(Long.parseLong(reminder.getReminderTime()));
        }
        Collections.sort(times);
        return times;
    }
}
