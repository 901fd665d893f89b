/*
 * Drives MainActivity under Robolectric and checks what each launch or user action leads to:
 * switching language and restarting, menu and button navigation, picking a vCard to import, the
 * Pro offer, how often the rate prompt appears, the latest-app overlay, the update prompt and the
 * ad banner. Before each test, TestSupport.setUpHost runs and a CrossAppServerStandIn is started.
 * Its port is set as the JVM HTTP proxy, so the activity's HTTP fetches reach that local server.
 * State carries from one launch to the next through the shared ApplicationData instance, and
 * several tests rely on this by opening the activity more than once. Dialogs are found in
 * Robolectric's list of shown dialogs by their message text.
 */
package com.nortevia.contactexporter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.custom.CustomAdListener;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.LatestApplication;
import com.nortevia.contactexporter.standin.CrossAppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Image URL that ApplicationData is expected to hold after the default server is reached; its
     * hashCode also names the cached image file checked in the overlay test.
     */
    private static final String IMG_URL = "http://apps.example/crossappad/images/latest_app.png";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The server now running; serve replaces it and tearDown stops it.
     */
    private CrossAppServerStandIn server;
    /**
     * Default locale saved before each test, so tearDown can restore it after the language test
     * changes it.
     */
    private Locale locale;
    private ApplicationData appData;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpHost();
        locale = Locale.getDefault();
        appData = ApplicationData.getSharedInstance();
        serve(new CrossAppServerStandIn());
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the proxy properties stops later tests from sending HTTP traffic to the stopped
        // server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Locale.setDefault(locale);
    }

    /**
     * Stops any server already running before starting the new one, then points http.proxyHost and
     * http.proxyPort at it. setUp calls it, and a test calls it again when it needs a server with
     * other content.
     */
    private void serve(CrossAppServerStandIn standIn) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = standIn;
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    /**
     * Takes MainActivity through setup (create, start, resume, visible), then calls
     * TestSupport.idle before returning it.
     */
    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        return main;
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String started(Activity activity) {
        Intent next = TestSupport.nextStarted(activity);
        assertNotNull("nothing started", next);
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
    }

    /**
     * Looks only at dialogs shown from index before onward, so prompts from earlier launches in
     * the same test are ignored; returns the first AlertDialog that is still showing and whose
     * message contains the text, or null.
     */
    private static AlertDialog shownSince(int before, String message) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(before, shown.size())) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                    && shadowOf((AlertDialog) dialog).getMessage().toString().contains(message)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * The latest dialog of any kind, cast to AlertDialog; callers use it right after an action
     * that opens one.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void chosenLanguageIsStoredAppliedAndAppRestarts() {
        MainActivity main = open().get();
        // Clears the dialogs shown on open, such as the Pro offer, so that latest() returns the
        // dialogs this test opens.
        TestSupport.dismissDialogs();

        menu(main).performIdentifierAction(R.id.btn_select_lang, 0);
        shadowOf(latest()).clickOnItem(1);
        assertTrue(shadowOf(latest()).getMessage().toString().contains("restart"));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals("de", appData.getAppLanguage());
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        // Confirming the restart must start StartUpActivity with FLAG_ACTIVITY_CLEAR_TOP and
        // finish the current screen.
        Intent restart = TestSupport.nextStarted(main);
        assertEquals(StartUpActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());

        Robolectric.buildActivity(StartUpActivity.class).setup();
        assertTrue(TestSupport.texts(open().get().findViewById(android.R.id.content)).contains("Kontakte aus einer vCard-Datei"));
    }

    @Test
    public void menuItemsOptionsAndSettingsButtonOpenTheirScreens() {
        MainActivity main = open().get();
        TestSupport.dismissDialogs();

        // Rate app is an implicit VIEW intent on this app's market URI; Get Pro is an explicit
        // ProVersionActivity intent.
        menu(main).performIdentifierAction(R.id.action_rate_app, 0);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.nortevia.contactexporter", started(main));
        menu(main).performIdentifierAction(R.id.action_get_pro_version, 0);
        assertEquals(ProVersionActivity.class.getName(), started(main));

        View settings = main.findViewById(R.id.btnSetting);
        // The settings button acts on touch-up, not touch-down: after ACTION_DOWN nothing has
        // started, and the ACTION_UP 50 ms later opens SettingsActivity.
        long now = SystemClock.uptimeMillis();
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNull(TestSupport.nextStarted(main));
        settings.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(SettingsActivity.class.getName(), started(main));

        // The view tagged "1" opens ExportActivity; the next test uses tag "2" for import.
        main.findViewById(android.R.id.content).findViewWithTag("1").performClick();
        assertEquals(ExportActivity.class.getName(), started(main));
    }

    @Test
    public void importWithoutFilesPicksAVCardAndOpensImport() throws Exception {
        MainActivity main = open().get();
        TestSupport.dismissDialogs();
        // A one-contact vCard on disk, so the URI returned from the picker points at a real file.
        File vcf = tmp.newFile("picked.vcf");
        Files.write(vcf.toPath(), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));

        main.findViewById(android.R.id.content).findViewWithTag("2").performClick();
        // The import option is started for a result as a chooser wrapping ACTION_GET_CONTENT with
        // type text/x-vcard.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/x-vcard", pick.getType());

        // Returning the file URI as an OK result must start ImportContactsActivity with the file's
        // absolute path in the vCardPath extra.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(vcf)));
        Intent imp = TestSupport.nextStarted(main);
        assertEquals(ImportContactsActivity.class.getName(), imp.getComponent().getClassName());
        assertEquals(vcf.getAbsolutePath(), imp.getStringExtra("vCardPath"));
    }

    @Test
    public void freeUserIsOfferedProVersionOnOpen() {
        MainActivity main = open().get();
        AlertDialog offer = shownSince(0, "Pro version");
        assertNotNull(offer);

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(offer.isShowing());
        assertEquals(ProVersionActivity.class.getName(), started(main));
    }

    @Test
    public void ratePromptComesEverySixthOpenLaterRestartsAndNeverEndsIt() {
        for (int round = 0; round < 2; round++) {
            for (int open = 1; open <= 5; open++) {
                assertNull("open " + open, openAndAnswerRatePrompt(-1));
            }
            assertNotNull(openAndAnswerRatePrompt(round == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL));
            assertEquals(round == 0 ? 0 : AppConstant.SHOW_DIALOG_NEVER, appData.getNoOfTimesAppOpened());
        }
        for (int open = 1; open <= 10; open++) {
            assertNull("open " + open + " after Never", openAndAnswerRatePrompt(-1));
        }
    }

    /**
     * Runs one full launch, presses the given button on any rate prompt shown during it, then
     * pauses, stops and destroys the activity so the next call counts as a new open. Returns the
     * prompt, or null.
     */
    private AlertDialog openAndAnswerRatePrompt(int button) {
        int before = ShadowDialog.getShownDialogs().size();
        ActivityController<MainActivity> main = open();
        AlertDialog rate = shownSince(before, "rate it");
        if (rate != null) {
            rate.getButton(button).performClick();
            TestSupport.idle();
        }
        main.pause().stop().destroy();
        return rate;
    }

    @Test
    public void latestAppOverlayShowsOnceItsImageIsDownloaded() throws Exception {
        MainActivity first = open().get();
        View overlay = first.findViewById(R.id.bgrLatestAppDialog);
        TestSupport.waitFor("the latest-app overlay", () -> overlay.getVisibility() == View.VISIBLE);
        LatestApplication app = appData.getLatestApplication();
        assertEquals("com.example.latestapp", app.getAppPakageName());
        assertEquals(IMG_URL, app.getAppImgUrl());
        // The downloaded image is saved in the image directory under the decimal hashCode of its
        // URL and must not be empty.
        assertTrue(new File(appData.getImageDirectory(), String.valueOf(IMG_URL.hashCode())).length() > 0);
        assertEquals(appData.latestAppContent, appData.getLatestAppContent());
        // This first open counts as one showing of the overlay.
        assertEquals(1, appData.getNoOfTimesAppOpenedLatestApp());

        // The overlay view tagged "2" opens the advertised package's store page and hides the
        // overlay.
        overlay.findViewWithTag("2").performClick();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.latestapp", started(first));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void newerServerVersionPromptsUpdateAfterTheOverlayWasSeen() throws Exception {
        File json = tmp.newFile("latest_app.json");
        Files.write(json.toPath(), ("{\"code\":1,\"appType\":3,\"appImgUrl\":\"/images/latest_app.png\","
                + "\"appPkgName\":\"com.example.latestapp\",\"version\":\"2.0\"}").getBytes(StandardCharsets.UTF_8));
        // Replaces the default server so that this JSON is the one served.
        serve(new CrossAppServerStandIn(json));
        MainActivity first = open().get();
        TestSupport.waitFor("the latest-app overlay", () -> first.findViewById(R.id.bgrLatestAppDialog).getVisibility() == View.VISIBLE);
        assertNull(shownSince(0, "new version"));

        MainActivity second = open().get();
        TestSupport.waitFor("the update prompt", () -> shownSince(0, "new version") != null);
        AlertDialog update = shownSince(0, "new version");
        assertEquals("Update", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.nortevia.contactexporter", started(second));
        assertEquals("2.0", appData.getAppVersionContent());
    }

    @Test
    public void bannerStaysHiddenForFreeUserAndIsNeverLoadedForPro() {
        MainActivity free = open().get();
        AdView ad = free.findViewById(R.id.adView);
        // Reads the AdView's adListener field by reflection.
        assertTrue(ReflectionHelpers.getField(ad, "adListener") instanceof CustomAdListener);
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(menu(free).findItem(R.id.action_get_pro_version).isVisible());

        TestSupport.becomePro();
        // Counting the dialogs first limits the Pro-offer check to the second launch, since the
        // free launch already showed one.
        int before = ShadowDialog.getShownDialogs().size();
        MainActivity pro = open().get();
        assertNull(ReflectionHelpers.getField(pro.findViewById(R.id.adView), "adListener"));
        assertEquals(View.GONE, pro.findViewById(R.id.adView).getVisibility());
        assertFalse(menu(pro).findItem(R.id.action_get_pro_version).isVisible());
        assertNull(shownSince(before, "Pro version"));
    }
}
