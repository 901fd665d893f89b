/*
 * Checks VCFListActivity against vCard files written into ApplicationData's vCard directory and
 * recorded with insertVCFFile. It covers list order and the skipping of files gone from disk, row
 * labels, sharing, deleting a checked file, opening the import screen from the picker or a row,
 * and VCFFile's natural order. record names each file Contact_Exporter_ plus a stamp of day,
 * month, year and time, which the sort test shows sets the order. storedPaths reads the VCFFile
 * table of ContactExporter.db directly to see which rows remain.
 */
package com.nortevia.contactexporter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.VCFFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VCFListActivityTest {

    private Application app;
    private ApplicationData appData;

    @Before
    public void setUp() {
        TestSupport.setUpHost();
        app = RuntimeEnvironment.getApplication();
        appData = ApplicationData.getSharedInstance();
    }

    @Test
    public void listsRecordedFilesNewestFirstSkippingGoneOnesAndSharesOne() throws Exception {
        VCFFile older = record("01022024093000", 1);
        VCFFile gone = record("05022024093000", 2);
        VCFFile newer = record("03022024093000", 2);
        assertTrue(new File(gone.getFilePath()).delete());
        appData.setContext(app);

        VCFListActivity activity = open();
        ListAdapter adapter = list(activity).getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(newer.getFilePath(), ((VCFFile) adapter.getItem(0)).getFilePath());
        assertEquals(older.getFilePath(), ((VCFFile) adapter.getItem(1)).getFilePath());
        View cell = adapter.getView(0, null, list(activity));
        // Backup type 2 is shown with the partial-backup label.
        assertEquals(app.getString(R.string.lbl_partial_backup), ((TextView) cell.findViewById(R.id.txtFileBackupType)).getText().toString());
        assertEquals(appData.getVCFFileDate(newer.getFilePath()), ((TextView) cell.findViewById(R.id.txtDate)).getText().toString());
        // The date text must match getVCFFileDate and must not be empty.
        assertFalse(appData.getVCFFileDate(newer.getFilePath()).isEmpty());

        // Share starts a chooser around ACTION_SEND_MULTIPLE that carries one content URI. The URI
        // has the app's .fileprovider authority, and its last segment is the file name.
        cell.findViewById(R.id.btnShare).performClick();
        Intent chooser = TestSupport.nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals(app.getPackageName() + ".fileprovider", streams.get(0).getAuthority());
        assertEquals(new File(newer.getFilePath()).getName(), streams.get(0).getLastPathSegment());
    }

    @Test
    public void deletingCheckedFileRemovesItsRowAndFile() throws Exception {
        VCFFile keep = record("01022024093000", 1);
        VCFFile drop = record("03022024093000", 2);
        VCFListActivity activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete_vcf_file).isVisible());

        // Row 0 is the newer file, drop; checking its box makes the delete menu item visible.
        list(activity).getAdapter().getView(0, null, list(activity)).findViewById(R.id.checkBox).performClick();
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete_vcf_file).isVisible());
        // Confirming with the dialog's positive button deletes the file and its database row,
        // leaves keep alone, and hides the delete item again.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_delete_vcf_file, 0));
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertFalse(new File(drop.getFilePath()).exists());
        assertTrue(new File(keep.getFilePath()).exists());
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals(Collections.singletonList(keep.getFilePath()), storedPaths());
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete_vcf_file).isVisible());
    }

    @Test
    public void chosenFileOrTappedRowOpensImportScreen() throws Exception {
        VCFFile recorded = record("01022024093000", 1);
        File picked = new File(app.getFilesDir(), "picked.vcf");
        writeCard(picked);
        VCFListActivity activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_select_vcf_file, 0));
        Intent chooser = TestSupport.nextStarted(activity);
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("text/x-vcard", target.getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(TestSupport.nextStarted(activity));

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_select_vcf_file, 0));
        chooser = TestSupport.nextStarted(activity);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent opened = TestSupport.nextStarted(activity);
        assertEquals(ImportContactsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(picked.getAbsolutePath(), opened.getStringExtra("vCardPath"));

        // performItemClick with a null view goes straight to the item click listener for position
        // 0.
        list(activity).performItemClick(null, 0, 0);
        opened = TestSupport.nextStarted(activity);
        assertEquals(ImportContactsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(recorded.getFilePath(), opened.getStringExtra("vCardPath"));
    }

    @Test
    public void filesSortByNameStampNewestFirstThenHigherId() {
        // Worked order: the 02-01-2024 file (id 1) comes first. The two 01-01-2024 files follow,
        // higher id first (5, then 3). Then the 15-03-2023 file (id 2), and last "backup", which
        // has no stamp (id 9).
        List<VCFFile> files = new ArrayList<VCFFile>(Arrays.asList(stamped("backup", 9), stamped("Contact_Exporter_15032023100000", 2),
                stamped("Contact_Exporter_01012024100000", 3), stamped("Contact_Exporter_02012024100000", 1),
                stamped("Contact_Exporter_01012024100000", 5)));
        Collections.sort(files);
        List<Integer> ids = new ArrayList<Integer>();
        for (VCFFile file : files) {
            ids.add(file.getId());
        }
        assertEquals(Arrays.asList(1, 5, 3, 2, 9), ids);
    }

    /**
     * A VCFFile that is never saved, with only a path and an id, used for comparison only.
     */
    private static VCFFile stamped(String name, int id) {
        VCFFile file = new VCFFile();
        file.setFilePath("/sdcard/" + name + ".vcf");
        file.setId(id);
        return file;
    }

    /**
     * Writes a card as Contact_Exporter_ plus the stamp, with a .vcf extension, in the app's vCard
     * directory, and records it with one contact and the given backup type. The stamp reads as
     * day, month, year, hours, minutes, seconds.
     */
    private VCFFile record(String stamp, int backupType) throws Exception {
        File file = new File(appData.getVcfFilesDirectory(), "Contact_Exporter_" + stamp + ".vcf");
        writeCard(file);
        VCFFile vcfFile = new VCFFile();
        vcfFile.setFilePath(file.getAbsolutePath());
        vcfFile.setContactCount(1);
        vcfFile.setBackUpType(backupType);
        appData.insertVCFFile(vcfFile);
        return vcfFile;
    }

    /**
     * Writes a one-contact vCard with CRLF line ends in UTF-8.
     */
    private static void writeCard(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dan Dale\r\nTEL;TYPE=Mobile;FIELDTYPE=2:+1 555 0104\r\nEND:VCARD\r\n".getBytes("UTF-8"));
        out.close();
    }

    private static VCFListActivity open() {
        VCFListActivity activity = Robolectric.buildActivity(VCFListActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static ListView list(VCFListActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * Opens the database read-only and returns every filePath in the VCFFile table, in the order
     * the query gives them.
     */
    private List<String> storedPaths() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ContactExporter.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT filePath FROM VCFFile", null);
        List<String> paths = new ArrayList<String>();
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return paths;
    }
}
