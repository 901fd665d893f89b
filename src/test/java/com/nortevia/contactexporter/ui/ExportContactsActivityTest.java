/*
 * Robolectric tests for the screen that lists phone contacts under letter headers and exports the
 * checked ones as a vCard file. They cover its rows, letter index bar, count text, search, account
 * filter dialog, select-all and export. `setUp` seeds contacts into the shared `ApplicationData`,
 * and `open` builds the activity and then polls until the list has an adapter. The row helpers
 * render each group view through the adapter and read its text, so tests see exactly what the
 * screen draws. `exportedNames` clicks Export, waits for the share intent, parses the shared file
 * with ez-vcard and checks that the stored file record matches the card count.
 */
package com.nortevia.contactexporter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportContactsActivityTest {

    /**
     * Shared singleton, read after host setup so its vCard directory and file list belong to this
     * test run.
     */
    private ApplicationData appData;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpHost();
        appData = ApplicationData.getSharedInstance();
        TestSupport.addContact("Ann", "Lee", "+111", "ann@example.com", null, null);
        TestSupport.addContact("Amy", "Fox", "+222", null, "com.example", "work@example.com");
        TestSupport.addContact("Bob", "Ray", "+333", null, "com.example", "home@example.com");
    }

    private static ExportContactsActivity open(Intent intent) throws Exception {
        // `setup()` takes the activity through create, start and resume, but the list is filled
        // later, hence the poll below.
        final ExportContactsActivity activity = Robolectric.buildActivity(ExportContactsActivity.class, intent).setup().get();
        TestSupport.waitFor("contact list", () -> list(activity).getExpandableListAdapter() != null);
        return activity;
    }

    private static ExpandableListView list(ExportContactsActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.phoneBookContacts);
    }

    /** The rows as drawn by the list's adapter: a header's letter or a contact's name. */
    private static List<String> rows(ExportContactsActivity activity) {
        ExpandableListView list = list(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            // Header rows carry `txtTitle` and contact rows carry `name`, so whichever view exists
            // supplies the row text.
            TextView text = (TextView) (row.findViewById(R.id.name) != null ? row.findViewById(R.id.name) : row.findViewById(R.id.txtTitle));
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private static void checkContact(ExportContactsActivity activity, String name) {
        ExpandableListView list = list(activity);
        List<String> rows = rows(activity);
        // Indexes from `rows` equal group positions because both walk the groups in order, headers
        // included. For example, "Ann Lee" sits at position 2 in the full list, after "A" and "Amy
        // Fox".
        list.getExpandableListAdapter().getGroupView(rows.indexOf(name), false, null, list).findViewById(R.id.checkbox).performClick();
    }

    private static View exportButton(ExportContactsActivity activity) {
        // Depth-first search from the window root for the first `Button` whose text is exactly
        // "Export".
        return find(activity.getWindow().getDecorView(), Button.class, "Export");
    }

    private static List<String> exportedNames(ExportContactsActivity activity, String vcfDir) throws Exception {
        exportButton(activity).performClick();
        // A finished export starts the share chooser, so a recorded activity start marks the end
        // of the background work.
        TestSupport.waitFor("share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        File file = ExportActivityTest.sharedFile(TestSupport.nextStarted(activity), vcfDir);
        List<String> names = new ArrayList<String>();
        for (VCard card : Ezvcard.parse(file).all()) {
            names.add(card.getFormattedName().getValue());
        }
        // The stored file list must hold this file as a partial backup whose count equals the
        // number of cards parsed back.
        ExportActivityTest.assertRow(ApplicationData.getSharedInstance().getVcfFiles(), file,
                AppConstant.VCF_FILE_PARTIAL_BACKUP_TYPE, names.size());
        return names;
    }

    @Test
    public void exportScreenOpensListAndExportsTheCheckedContact() throws Exception {
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // The click handler only receives a view, so the content root is passed as any view would
        // do.
        export.selectedContactClicked(export.findViewById(android.R.id.content));
        Intent started = TestSupport.nextStarted(export);
        assertEquals(ExportContactsActivity.class.getName(), started.getComponent().getClassName());
        ExportContactsActivity activity = open(started);

        // Contacts are ordered by displayed name within each letter, so "Amy Fox" comes before
        // "Ann Lee".
        assertEquals(Arrays.asList("A", "Amy Fox", "Ann Lee", "B", "Bob Ray"), rows(activity));
        ViewGroup indexBar = (ViewGroup) activity.findViewById(R.id.alphabets);
        assertEquals(View.VISIBLE, indexBar.getVisibility());
        // The index bar holds one entry per letter group, here A and B.
        assertEquals("A\nB\n", TestSupport.texts(indexBar));
        assertEquals("Total contacts: 3", ((TextView) activity.findViewById(R.id.txtContactsCount)).getText().toString());

        // With nothing checked, Export shows the warning and writes no file, as the empty
        // directory check below confirms.
        exportButton(activity).performClick();
        assertEquals("Please select at least one contact.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new File(appData.getVcfFilesDirectory()).listFiles().length);
        // Closes the warning so later dialog lookups and clicks are not blocked by it.
        TestSupport.dismissDialogs();

        checkContact(activity, "Ann Lee");
        assertEquals(Arrays.asList("Ann Lee"), exportedNames(activity, appData.getVcfFilesDirectory()));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void contactLetterIsDrawnAtItsSizeOnADenseScreen() throws Exception {
        ExportContactsActivity activity = open(new Intent());
        // Group 0 is the "A" header, so group 1 is the first contact row and has a letter circle.
        View row = list(activity).getExpandableListAdapter().getGroupView(1, false, null, list(activity));
        TextView letter = (TextView) row.findViewById(R.id.firstLetter);
        // `getDimension` already returns pixels scaled for xxhdpi (density 3). The drawn size must
        // match it within one pixel, so a size scaled twice or left unscaled fails.
        assertEquals(activity.getResources().getDimension(R.dimen.circle_letter_text_size), letter.getTextSize(), 1f);
    }

    @Test
    public void searchAndAccountFilterNarrowTheListAndSelectAllTakesOnlyTheShownContacts() throws Exception {
        final ExportContactsActivity activity = open(new Intent());

        ((EditText) activity.findViewById(R.id.searchText)).setText("lee");
        // Search matches "lee" against "Ann Lee" regardless of case, and the result shows no
        // header rows.
        assertEquals(Arrays.asList("Ann Lee"), rows(activity));
        // The letter index bar is hidden while a search narrows the list.
        assertEquals(View.GONE, activity.findViewById(R.id.alphabets).getVisibility());
        activity.findViewById(R.id.btnCancel).performClick();
        // Cancel clears the search and restores all 5 rows: 2 headers and 3 contacts.
        assertEquals(5, rows(activity).size());

        activity.findViewById(R.id.btnFilter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> accounts = accountRows(dialog);
        assertEquals(4, accounts.size());
        assertTrue(accounts.toString(), accounts.containsAll(Arrays.asList("All contacts", "PHONE", "work@example.com", "home@example.com")));
        // "All contacts" starts checked, so this click clears it; then only the work account is
        // picked.
        clickAccountRow(dialog, "All contacts");
        clickAccountRow(dialog, "work@example.com");
        confirm(dialog);
        assertEquals(Arrays.asList("A", "Amy Fox"), rows(activity));

        activity.findViewById(R.id.btnFilter).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        clickAccountRow(dialog, "All contacts");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel in the dialog discards the toggle, so the work-only filter stays.
        assertEquals(Arrays.asList("A", "Amy Fox"), rows(activity));
        activity.findViewById(R.id.btnFilter).performClick();
        // Reopening and pressing OK without changes keeps work-only, showing that the dialog
        // reloads the current choice.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("A", "Amy Fox"), rows(activity));

        // Select-all picks only the rows shown, so Bob and Ann, hidden by the filter, are not
        // exported.
        activity.findViewById(R.id.btnSelection).performClick();
        assertEquals(Arrays.asList("Amy Fox"), exportedNames(activity, appData.getVcfFilesDirectory()));
    }

    /** OK in the account dialog, then waits for the filter task's wait dialog to close. */
    private static void confirm(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the latest dialog is the filter task's wait dialog; it is held in a final
        // local so the lambda can poll it.
        final android.app.Dialog wait = ShadowAlertDialog.getLatestDialog();
        TestSupport.waitFor("filter task", () -> !wait.isShowing());
    }

    private static ListView accountList(AlertDialog dialog) {
        return (ListView) find(dialog.getWindow().getDecorView(), ListView.class, null);
    }

    /** The first view of the type (with the text, when given) in the tree. */
    private static View find(View view, Class<?> type, String text) {
        // A null `text` matches any view of the type. When `text` is given, the view is cast to
        // `TextView`, so only text-bearing types may be searched with text.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        // Children are visited in index order and the first match returns at once, so an earlier
        // subtree wins over a later one.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> accountRows(AlertDialog dialog) {
        ListView list = accountList(dialog);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no view to reuse, so its text reflects the adapter's
            // current data.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.accountNameTxt)).getText().toString());
        }
        return names;
    }

    private static void clickAccountRow(AlertDialog dialog, String accountName) {
        ListView list = accountList(dialog);
        int position = accountRows(dialog).indexOf(accountName);
        // The row position doubles as the item id passed to the click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
