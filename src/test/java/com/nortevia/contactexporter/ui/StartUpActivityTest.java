/*
 * Checks that the splash screen, given contact permissions and SPLASH_SCREEN_TIMEOUT plus 100 ms
 * of main-looper time, starts MainActivity and finishes itself. It then opens MainActivity from
 * that intent with no active network and checks that it shows its title, the Export and Import
 * labels, and a visible settings button.
 */
package com.nortevia.contactexporter.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.AppConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Before
    public void setUp() {
        TestSupport.setUpHost();
    }

    @Test
    public void splashOpensMainScreenWithItsOptions() {
        // Grants both contacts permissions before the splash is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ActivityController<StartUpActivity> start = Robolectric.buildActivity(StartUpActivity.class).setup();
        // Advancing the main looper by the timeout plus a margin runs the delayed launch without
        // waiting in real time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstant.SPLASH_SCREEN_TIMEOUT + 100));
        Intent next = TestSupport.nextStarted(start.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the main screen opens with no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        String shown = TestSupport.texts(main.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Contact Exporter") && shown.contains("Export") && shown.contains("Import"));
        assertEquals(android.view.View.VISIBLE, main.findViewById(com.nortevia.contactexporter.R.id.btnSetting).getVisibility());
    }
}
