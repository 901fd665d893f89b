/*
 * Drives ExportActivity's "export all" action against contacts written through TestSupport. It
 * then inspects the share chooser the activity starts, the vcf file in the app's vcf folder, and
 * the rows ApplicationData records. sharedFile requires exactly one stream in the send intent and
 * one file in the folder, with matching names. Each written file is parsed with ez-vcard to check
 * names, numbers, emails, version 3.0 and each detail kind. The cases cover a free user, a pro
 * user with no interstitial, an empty phone book, and two numbers of the same type.
 */
package com.nortevia.contactexporter.ui;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.VCFFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Telephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    private ApplicationData appData;

    @Before
    public void setUp() {
        TestSupport.setUpHost();
        appData = ApplicationData.getSharedInstance();
    }

    /** Clicks "export all" and waits for the share chooser; returns it. */
    static Intent exportAllAndShare(final ExportActivity activity) throws Exception {
        // Any view serves as the click argument, so the content root is passed.
        activity.allContactClicked(activity.findViewById(android.R.id.content));
        // peek leaves the intent in place, so nextStarted can take it afterwards.
        TestSupport.waitFor("share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return TestSupport.nextStarted(activity);
    }

    /** The one vcf file the chooser shares: it wraps ACTION_SEND_MULTIPLE with the file's Uri. */
    static File sharedFile(Intent chooser, String vcfDir) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // ACTION_SEND_MULTIPLE carries its files as an ArrayList of Uris under EXTRA_STREAM.
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        File[] files = new File(vcfDir).listFiles();
        assertEquals(1, files.length);
        // Matching the Uri's last segment to the file name ties the shared Uri to the file on
        // disk.
        assertEquals(files[0].getName(), streams.get(0).getLastPathSegment());
        return files[0];
    }

    @Test
    public void freeUserExportsAllContactsAndSharesAfterInterstitial() throws Exception {
        // Ann has a null account type and name, while Bob has an account, so both kinds of raw
        // contact are exported.
        TestSupport.addContact("Ann", "Lee", "+111", "ann@example.com", null, null);
        TestSupport.addContact("Bob", "Ray", "+222", "bob@example.com", "com.example", "work@example.com");
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // The time is taken just before the export, so the file's timestamp can be checked against
        // this window.
        long before = System.currentTimeMillis();

        File file = sharedFile(exportAllAndShare(activity), appData.getVcfFilesDirectory());

        // "Contact_Exporter_" is 17 characters, so substring(17, 31) is the 14-digit
        // ddMMyyyyHHmmss stamp that comes before ".vcf".
        assertTrue(file.getName(), file.getName().matches("Contact_Exporter_\\d{14}\\.vcf"));
        long stamped = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.getDefault())
                .parse(file.getName().substring(17, 31)).getTime();
        // The stamp has whole seconds only, so the window allows 2 seconds before the start and 1
        // second after the end.
        assertTrue(stamped > before - 2000 && stamped < System.currentTimeMillis() + 1000);
        List<VCard> cards = Ezvcard.parse(file).all();
        assertEquals(2, cards.size());
        // The cards are expected in the order the contacts were inserted.
        assertEquals("Ann Lee", cards.get(0).getFormattedName().getValue());
        assertEquals("Ann", cards.get(0).getStructuredName().getGiven());
        assertEquals("Lee", cards.get(0).getStructuredName().getFamily());
        assertEquals("+111", cards.get(0).getTelephoneNumbers().get(0).getText());
        assertEquals("ann@example.com", cards.get(0).getEmails().get(0).getValue());
        assertEquals("Bob Ray", cards.get(1).getFormattedName().getValue());
        assertEquals("+222", cards.get(1).getTelephoneNumbers().get(0).getText());
        assertEquals("bob@example.com", cards.get(1).getEmails().get(0).getValue());
        for (VCard card : cards) {
            assertEquals(VCardVersion.V3_0, card.getVersion());
        }

        // The row is checked both as held right after the export and again after setContext is
        // given the application.
        assertRow(appData.getVcfFiles(), file, AppConstant.VCF_FILE_FULL_BACKUP_TYPE, 2);
        appData.setContext(RuntimeEnvironment.getApplication());
        assertRow(appData.getVcfFiles(), file, AppConstant.VCF_FILE_FULL_BACKUP_TYPE, 2);
    }

    static void assertRow(List<VCFFile> rows, File file, int backupType, int count) {
        assertEquals(1, rows.size());
        assertEquals(file.getAbsolutePath(), rows.get(0).getFilePath());
        assertEquals(file.getName(), rows.get(0).getFileName());
        assertEquals(backupType, rows.get(0).getBackUpType());
        assertEquals(count, rows.get(0).getContactCount());
        // The size is compared as the formatted string that getFileSize gives for the file's real
        // length.
        assertEquals(ApplicationData.getSharedInstance().getFileSize(file.length()), rows.get(0).getFileSize());
    }

    @Test
    public void proUserSharesAtOnceWithoutAds() throws Exception {
        // The user becomes pro before the activity is built, so billing already reports the owned
        // item when it starts.
        TestSupport.becomePro();
        TestSupport.addContact("Ann", "Lee", "+111", null, null, null);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // interstitialAd is read by reflection and must stay null both before and after the
        // export.
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));

        File file = sharedFile(exportAllAndShare(activity), appData.getVcfFilesDirectory());

        assertEquals(1, Ezvcard.parse(file).all().size());
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        assertEquals(android.view.View.GONE, activity.findViewById(com.nortevia.contactexporter.R.id.adView).getVisibility());
    }

    @Test
    public void emptyPhoneBookShowsNoContactsAlertAndWritesNothing() throws Exception {
        // No contacts are added, so the export has nothing to write.
        final ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        activity.allContactClicked(activity.findViewById(android.R.id.content));
        // The wait is for an alert showing this exact message. String.valueOf turns the
        // CharSequence message into a String for equals.
        TestSupport.waitFor("no contacts alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "There are no contacts on this phone to export.".equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // listFiles is expected to return an empty array; a missing folder would give null and
        // throw here.
        assertEquals(0, new File(appData.getVcfFilesDirectory()).listFiles().length);
        assertTrue(appData.getVcfFiles().isEmpty());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void everyDetailKindReachesTheVcfAndSameTypeNumbersStayApart() throws Exception {
        // The raw id is kept so the rows below can be attached to this contact directly.
        long raw = TestSupport.addContact("Ann", "Lee", "+111", "ann@example.com", null, null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The second number has the same mobile type as "+111".
        ops.add(row(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, "+333")
                .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
        ops.add(row(raw, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, "1 Main St")
                .withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_HOME).build());
        ops.add(row(raw, CommonDataKinds.Im.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Im.DATA, "ann|lee")
                .withValue(CommonDataKinds.Im.TYPE, CommonDataKinds.Im.TYPE_HOME)
                .withValue(CommonDataKinds.Im.PROTOCOL, CommonDataKinds.Im.PROTOCOL_SKYPE).build());
        ops.add(row(raw, CommonDataKinds.Website.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Website.URL, "http://ann.example.com")
                .withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_HOMEPAGE).build());
        ops.add(row(raw, CommonDataKinds.Event.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Event.START_DATE, "1990-05-17")
                .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY).build());
        Application app = RuntimeEnvironment.getApplication();
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();

        VCard card = Ezvcard.parse(sharedFile(exportAllAndShare(activity), appData.getVcfFilesDirectory())).first();

        ArrayList<String> numbers = new ArrayList<String>();
        for (Telephone tel : card.getTelephoneNumbers()) {
            numbers.add(tel.getText());
            // Each number carries a FIELDTYPE parameter holding the Android type code; TYPE_MOBILE
            // is 2.
            assertEquals("2", tel.getParameter("FIELDTYPE"));
        }
        // The two same-type numbers must stay as two separate entries.
        assertEquals(2, numbers.size());
        assertTrue(numbers.toString(), numbers.contains("+111") && numbers.contains("+333"));
        assertEquals("1 Main St", card.getAddresses().get(0).getStreetAddress());
        assertEquals("ann|lee", card.getImpps().get(0).getHandle());
        assertEquals("http://ann.example.com", card.getUrls().get(0).getValue());
        assertNotNull(card.getBirthday());
        // The birthday must format back to the same start date in the default locale.
        assertEquals("1990-05-17", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(card.getBirthday().getDate()));
    }

    /**
     * Unlike addContact's back references, this builder names an existing raw contact id, so the
     * row can go in a batch of its own.
     */
    private static ContentProviderOperation.Builder row(long rawContactId, String mimeType) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }
}
