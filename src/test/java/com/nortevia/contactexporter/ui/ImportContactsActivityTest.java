/*
 * Robolectric tests for the screen that reads a vCard file, lists its cards by letter and hands
 * the chosen cards plus a target account to `ImportContactsService`. That service writes raw
 * contacts and data rows into the contacts provider. Each test writes vCard text into the app's
 * files directory and opens the activity with a `vCardPath` extra or a VIEW file URI. It then
 * waits for the adapter and drives the toolbar menu, the account dialog and the `bgrAlerts`
 * overlay. The hand-over travels through `ApplicationData`'s tmp list; `runService` runs the
 * started service until it stops itself, and the query helpers read the provider back as sorted,
 * "|"-joined strings.
 */
package com.nortevia.contactexporter.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Contact;
import com.nortevia.contactexporter.data.ContactAccount;
import com.nortevia.contactexporter.service.ImportContactsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportContactsActivityTest {

    private static final String CARDS = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob Brown\r\nN:Brown;Bob;;;\r\n"
            + "TEL;TYPE=Mobile;FIELDTYPE=2:+1 555 0102\r\n"
            + "X-ANDROID-CUSTOM:com.example.sync;bob@example.com\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Alice Adams\r\nN:Adams;Alice;;;\r\n"
            + "TEL;TYPE=Mobile;FIELDTYPE=2:+1 555 0101\r\nTEL;TYPE=Work;FIELDTYPE=3:+1 555 0111\r\n"
            + "EMAIL;TYPE=Home;FIELDTYPE=1:alice@example.com\r\n"
            + "ADR;TYPE=Home;FIELDTYPE=1:;;1 Main St\\, Springfield;;;;\r\n"
            + "IMPP;TYPE=Other;FIELDTYPE=3:alice~adams\r\n"
            + "URL;TYPE=Homepage:http://alice.example.com\r\nBDAY:1990-04-01\r\nEND:VCARD\r\n"
            + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Anna Ash\r\nN:Ash;Anna;;;\r\n"
            + "EMAIL;TYPE=Work;FIELDTYPE=2:anna@example.com\r\nEND:VCARD\r\n";

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUpHost();
        // Application context used for the files directory, the content resolver and the
        // notification manager.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void importsAllCardsIntoChosenAccountAfterDeletingPhoneContacts() throws Exception {
        // A contact already on the phone, which must disappear when delete-first is chosen.
        TestSupport.addContact("Old", "Person", "+1 555 0999", null, null, null);
        // Registers the account named in Bob's card so the account dialog offers it after the
        // phone entry.
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.example.sync"));
        ImportContactsActivity activity = open(new Intent().putExtra("vCardPath", write("cards.vcf", CARDS)));
        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();

        // Five groups: header "A", Alice Adams, Anna Ash, header "B" and Bob Brown; headers are
        // plain strings and cards are `Contact` objects.
        assertEquals(5, adapter.getGroupCount());
        assertEquals("A", adapter.getGroup(0));
        assertEquals("Alice Adams", ((Contact) adapter.getGroup(1)).getName());
        assertEquals("Anna Ash", ((Contact) adapter.getGroup(2)).getName());
        assertEquals("B", adapter.getGroup(3));
        assertEquals("A\nB\n", TestSupport.texts(activity.findViewById(R.id.alphabets)));
        View bobCell = adapter.getGroupView(4, false, null, list(activity));
        // Bob's cell shows one account entry, read from his X-ANDROID-CUSTOM line.
        assertEquals(1, ((ViewGroup) bobCell.findViewById(R.id.accountsContainer)).getChildCount());

        ((EditText) activity.findViewById(R.id.searchText)).setText("ann");
        // Runs the search filtering posted to the main looper before counting.
        TestSupport.idle();
        // The same adapter object now holds only "Anna Ash", with no header row.
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Anna Ash", nameInCell(adapter, 0));
        activity.findViewById(R.id.btnCancel).performClick();
        TestSupport.idle();
        assertEquals(5, adapter.getGroupCount());

        menu(activity, R.id.action_checkbox);
        // The save item becomes visible only once something is selected.
        assertTrue(toolbar(activity).getMenu().findItem(R.id.action_save).isVisible());
        menu(activity, R.id.action_save);
        // The account dialog's content is a list; position 0 is always the phone entry and
        // position 1 is the account registered above.
        ListView accounts = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals(AppConstant.PHONE_CONTACTS_ACCOUNT_ID, ((ContactAccount) accounts.getAdapter().getItem(0)).getId());
        accounts.performItemClick(null, 1, 1);
        View overlay = activity.findViewById(R.id.bgrAlerts);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay's checkbox turns on delete-first, and the view tagged "0" starts the import.
        overlay.findViewById(R.id.checkbox).performClick();
        overlay.findViewWithTag("0").performClick();

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ImportContactsService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(ImportContactsService.IS_DELETE_FIRST, false));
        // Copied before the service runs so the hand-over can still be inspected afterwards.
        ArrayList<Object> handed = new ArrayList<Object>(ApplicationData.getSharedInstance().getTmpList());
        // The chosen account comes first, then the three selected contacts.
        assertEquals(4, handed.size());
        ContactAccount target = (ContactAccount) handed.get(0);
        // Each contact's account is the very `ContactAccount` object chosen in the dialog.
        assertSame(target, ((Contact) handed.get(3)).getContactAccounts().get(0));

        ImportContactsService service = runService(started);
        // Old Person is gone because delete-first was set, and all three cards land in the sync
        // account.
        assertEquals(Arrays.asList("Alice Adams|com.example.sync|bob@example.com", "Anna Ash|com.example.sync|bob@example.com",
                "Bob Brown|com.example.sync|bob@example.com"), rawContacts());
        // data2 takes the numeric FIELDTYPE and data3 takes the TYPE label, for example "+1 555
        // 0111|3|Work".
        assertEquals(Arrays.asList("+1 555 0101|2|Mobile", "+1 555 0102|2|Mobile", "+1 555 0111|3|Work"),
                data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "data2", "data3"));
        assertEquals(Arrays.asList("alice@example.com|1|Home", "anna@example.com|2|Work"),
                data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "data2", "data3"));
        // The escaped "\\," in the card is stored as a plain comma.
        assertEquals(Arrays.asList("1 Main St, Springfield|1|Home"), data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data1", "data2", "data3"));
        // For IM, the FIELDTYPE value 3 lands in data5 and the label in data3, while "alice~adams"
        // is stored as "alice adams".
        assertEquals(Arrays.asList("alice adams|Other|3"), data(CommonDataKinds.Im.CONTENT_ITEM_TYPE, "data1", "data3", "data5"));
        assertEquals(Arrays.asList("http://alice.example.com|Homepage"), data(CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1", "data3"));

        Notification progress = shadowOf(service).getLastForegroundNotification();
        // While running, the service's foreground notification is ongoing.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Notification finish = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ImportContactsService.SERVICE_ID);
        assertEquals(app.getString(R.string.msg_import_contacts_finish), finish.extras.getString(Notification.EXTRA_TITLE));
        // The finish notification replaces it under `SERVICE_ID` and is no longer ongoing.
        assertEquals(0, finish.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void viewIntentImportsOnlyTheCheckedCardToPhoneKeepingOthers() throws Exception {
        TestSupport.addContact("Old", "Person", "+1 555 0999", null, null, null);
        ImportContactsActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(write("cards.vcf", CARDS)))));
        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        // Group 2 is Anna Ash, the only card checked.
        adapter.getGroupView(2, false, null, list(activity)).findViewById(R.id.checkbox).performClick();

        menu(activity, R.id.action_save);
        ListView accounts = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // Position 0 is the phone entry, whose raw contacts carry no account type or name.
        accounts.performItemClick(null, 0, 0);
        activity.findViewById(R.id.bgrAlerts).findViewWithTag("0").performClick();

        Intent started = shadowOf(activity).getNextStartedService();
        // The default passed here is true, so reading false proves the extra was put explicitly as
        // false.
        assertFalse(started.getBooleanExtra(ImportContactsService.IS_DELETE_FIRST, true));
        runService(started);
        // Old Person is kept; each null account column reads as "null" through the row helper.
        assertEquals(Arrays.asList("Anna Ash|null|null", "Old Person|null|null"), rawContacts());
        assertEquals(Arrays.asList("anna@example.com|2|Work"), data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "data2", "data3"));
    }

    @Test
    public void selectAllDuringSearchKeepsContactsSelectedBefore() throws Exception {
        ImportContactsActivity activity = open(new Intent().putExtra("vCardPath", write("cards.vcf", CARDS)));
        ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
        // Checks Bob (group 4) before any search.
        adapter.getGroupView(4, false, null, list(activity)).findViewById(R.id.checkbox).performClick();
        ((EditText) activity.findViewById(R.id.searchText)).setText("ann");
        TestSupport.idle();
        // With the search showing only Anna, select-all adds just Anna.
        menu(activity, R.id.action_checkbox);
        activity.findViewById(R.id.btnCancel).performClick();
        TestSupport.idle();

        menu(activity, R.id.action_save);
        ((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 0, 0);
        activity.findViewById(R.id.bgrAlerts).findViewWithTag("0").performClick();
        runService(shadowOf(activity).getNextStartedService());
        // Bob stays selected after select-all during the search, and Alice, never shown while
        // filtering, is not imported.
        assertEquals(Arrays.asList("Anna Ash|null|null", "Bob Brown|null|null"), rawContacts());
    }

    @Test
    public void malformedFieldsDoNotEndTheReadAndAnEmptyHandOverImportsNothing() throws Exception {
        // Dan's FIELDTYPE is not a number, Dora's account line has no account name, and Dirk has
        // no details. None of this may stop the reading of later cards.
        String cards = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dan Dale\r\nTEL;TYPE=Mobile;FIELDTYPE=mobile:+1 555 0104\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dora Diaz\r\nX-ANDROID-CUSTOM:com.example.sync\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dirk Dunn\r\nEND:VCARD\r\n";
        ExpandableListAdapter adapter = list(open(new Intent().putExtra("vCardPath", write("odd.vcf", cards)))).getExpandableListAdapter();
        // Header "D" plus the three cards.
        assertEquals(4, adapter.getGroupCount());
        Contact dan = (Contact) adapter.getGroup(1);
        assertEquals("Dan Dale", dan.getName());
        // The number survives the odd FIELDTYPE and is kept under the key "Mobile~0~0".
        assertEquals("+1 555 0104", dan.getPhoneNumbers().get("Mobile~0~0"));

        // With the tmp list emptied, the service gets nothing to import.
        ApplicationData.getSharedInstance().getTmpList().clear();
        ServiceController<ImportContactsService> service = Robolectric.buildService(ImportContactsService.class, new Intent()).create().startCommand(0, 1);
        // The service stops itself at once and writes no raw contacts.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Collections.emptyList(), rawContacts());
    }

    @Test
    public void contactExportedByExportScreenComesBackTheSame() throws Exception {
        // `addContact` returns the raw contact id, which the extra data rows below attach to.
        long raw = TestSupport.addContact("Carol", "Clark", "+1 555 0103", "carol@example.com", null, null);
        insert(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555 0113", CommonDataKinds.Phone.TYPE_MOBILE, null);
        insert(raw, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "carol@home.example.com", CommonDataKinds.Email.TYPE_HOME, null);
        insert(raw, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St, Springfield", CommonDataKinds.StructuredPostal.TYPE_WORK, null);
        insert(raw, CommonDataKinds.Im.CONTENT_ITEM_TYPE, "carol clark|home", CommonDataKinds.Im.TYPE_OTHER, CommonDataKinds.Im.PROTOCOL_SKYPE);
        insert(raw, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "http://carol.example.com", CommonDataKinds.Website.TYPE_HOMEPAGE, null);
        // Taken before export so the round trip can be compared row for row.
        List<String> before = snapshot();

        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        ArrayList<View> buttons = new ArrayList<View>();
        // The export-all button is found by its string resource text.
        export.getWindow().getDecorView().findViewsWithText(buttons, export.getString(R.string.btn_export_all_contacts), View.FIND_VIEWS_WITH_TEXT);
        ((Button) buttons.get(0)).performClick();
        final ApplicationData appData = ApplicationData.getSharedInstance();
        // The export runs in the background and is done once one file record exists.
        TestSupport.waitFor("export", () -> appData.getVcfFiles().size() == 1);
        TestSupport.dismissDialogs();

        // Imports the very file just exported, with all cards selected, into the phone with
        // delete-first on.
        ImportContactsActivity activity = open(new Intent().putExtra("vCardPath", appData.getVcfFiles().get(0).getFilePath()));
        menu(activity, R.id.action_checkbox);
        menu(activity, R.id.action_save);
        ((ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).performItemClick(null, 0, 0);
        View overlay = activity.findViewById(R.id.bgrAlerts);
        overlay.findViewById(R.id.checkbox).performClick();
        overlay.findViewWithTag("0").performClick();
        runService(shadowOf(activity).getNextStartedService());

        // Only one Carol remains because delete-first removed the original before the import.
        assertEquals(Arrays.asList("Carol Clark|null|null"), rawContacts());
        assertEquals(before, snapshot());
        // Both phone rows come back as type 2 and both emails as type 1.
        assertEquals(Arrays.asList("+1 555 0103|2", "+1 555 0113|2"), data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "data2"));
        assertEquals(Arrays.asList("carol@example.com|1", "carol@home.example.com|1"), data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "data2"));
    }

    @Test
    public void unreadableOrMissingFileShowsNoRecordsAndNoPathClosesScreen() throws Exception {
        // One file with text that is not vCard and one path that does not exist; both must end in
        // the empty state.
        String[] paths = {write("garbage.vcf", "this is not a vCard\r\n;;;\r\n"), new File(app.getFilesDir(), "missing.vcf").getPath()};
        for (String path : paths) {
            ImportContactsActivity activity = open(new Intent().putExtra("vCardPath", path));
            assertEquals(path, 0, list(activity).getExpandableListAdapter().getGroupCount());
            assertEquals(path, View.VISIBLE, activity.findViewById(R.id.txtNoRecords).getVisibility());
            assertEquals(path, View.GONE, activity.findViewById(R.id.searchBar).getVisibility());
            // With no records, the select-all menu item is hidden.
            assertFalse(path, toolbar(activity).getMenu().findItem(R.id.action_checkbox).isVisible());
        }
        // Only `create` is run; with neither a path extra nor data the screen finishes itself
        // there.
        ImportContactsActivity noPath = Robolectric.buildActivity(ImportContactsActivity.class, new Intent()).create().get();
        assertTrue(noPath.isFinishing());
    }

    /**
     * Writes the text as UTF-8 bytes into the app's files directory, overwriting any file of that
     * name, and returns its absolute path.
     */
    private String write(String name, String text) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file.getAbsolutePath();
    }

    private static ImportContactsActivity open(Intent intent) throws Exception {
        final ImportContactsActivity activity = Robolectric.buildActivity(ImportContactsActivity.class, intent).setup().get();
        // The vCard is read off the main thread; the adapter appears when reading ends.
        TestSupport.waitFor("vCard read", () -> list(activity).getExpandableListAdapter() != null);
        return activity;
    }

    private static ExpandableListView list(ImportContactsActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.listView);
    }

    private static Toolbar toolbar(ImportContactsActivity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static void menu(ImportContactsActivity activity, int id) {
        // `performIdentifierAction` returns true only when the item handled the action; idling
        // then runs any work it posted.
        assertTrue(toolbar(activity).getMenu().performIdentifierAction(id, 0));
        TestSupport.idle();
    }

    private static String nameInCell(ExpandableListAdapter adapter, int position) {
        // The cell text is trimmed because `TestSupport.texts` may add separators.
        return TestSupport.texts(adapter.getGroupView(position, false, null, null).findViewById(R.id.name)).trim();
    }

    private static ImportContactsService runService(Intent started) throws Exception {
        final ServiceController<ImportContactsService> service =
                Robolectric.buildService(ImportContactsService.class, started).create().startCommand(0, 1);
        // The import runs off the main thread and ends with the service stopping itself, which the
        // poll waits for.
        TestSupport.waitFor("import", () -> shadowOf(service.get()).isStoppedBySelf());
        return service.get();
    }

    /**
     * data1 holds the value and data2 the type code; the protocol is put only when given, as for
     * IM.
     */
    private void insert(long raw, String mimeType, String value, int type, Integer protocol) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put("data1", value);
        values.put("data2", type);
        if (protocol != null) {
            values.put(CommonDataKinds.Im.PROTOCOL, protocol);
        }
        assertNotNull(app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values));
    }

    /** Each contact's name and details as the round trip must keep them. */
    private List<String> snapshot() {
        List<String> rows = new ArrayList<String>();
        rows.addAll(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "data2", "data3"));
        rows.addAll(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "data2"));
        rows.addAll(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "data2"));
        rows.addAll(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data1", "data2"));
        rows.addAll(data(CommonDataKinds.Im.CONTENT_ITEM_TYPE, "data1", "data5"));
        rows.addAll(data(CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1"));
        return rows;
    }

    private List<String> rawContacts() {
        return rows(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME);
    }

    private List<String> data(String mimeType, String... columns) {
        return rows(ContactsContract.Data.CONTENT_URI, mimeType, columns);
    }

    private List<String> rows(Uri uri, String mimeType, String... columns) {
        // With no mime type, as for raw contacts, the query has no selection and returns every
        // row.
        Cursor cursor = app.getContentResolver().query(uri, columns,
                mimeType == null ? null : ContactsContract.Data.MIMETYPE + " = ?", mimeType == null ? null : new String[]{mimeType}, null);
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                // Columns are joined with "|"; a null value appends as "null", as in "Anna
                // Ash|null|null".
                row.append(i > 0 ? "|" : "").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        // Sorting makes every comparison independent of the provider's row order.
        Collections.sort(rows);
        return rows;
    }
}
