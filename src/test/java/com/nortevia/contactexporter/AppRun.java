/*
 * Starts the app under Robolectric much as a launcher would, with no assertions. It starts
 * CrossAppServerStandIn and points the JVM's HTTP proxy properties at its port, registers the
 * contacts provider and the billing binder, and grants both contacts permissions. It then starts
 * StartUpActivity, advances the main looper past the splash delay, and builds whatever activity
 * the splash started. After five seconds of idling, it prints that activity's visible texts and
 * renders its decor view to a PNG. The finally block clears the proxy properties and stops the
 * server even when a step throws.
 */
package com.nortevia.contactexporter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.standin.ContactsProviderStandIn;
import com.nortevia.contactexporter.standin.CrossAppServerStandIn;
import com.nortevia.contactexporter.ui.StartUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: `mvn test -Dtest=AppRun`. The host's part only: the
 * stand-ins registered, the launcher started, the splash let pass; then MainActivity's texts are
 * printed and its screen saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        CrossAppServerStandIn server = new CrossAppServerStandIn();
        server.start();
        // These properties are process-wide, so every plain-HTTP request made through the JDK's
        // URL connections goes to the local server while they are set.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
            // The binder that onBind(null) returns is what the app receives when it binds the
            // billing intent set up in handBilling.
            TestSupport.handBilling(new BillingServiceStandIn().onBind(null));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

            Activity splash = Robolectric.buildActivity(StartUpActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            // idleFor moves the main looper's clock forward by the splash timeout, so a start the
            // splash posts with that delay has run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstant.SPLASH_SCREEN_TIMEOUT));
            // This is null if the splash started nothing, and then the next line throws a
            // NullPointerException.
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The activity class comes from the intent's component name, so whichever screen the
            // splash chose is built, and it receives that same intent.
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The loop idles for five seconds of wall time, every 50 ms, so work finishing on
            // background threads can post results back to the main thread.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            View root = main.getWindow().getDecorView();
            System.out.println("=== " + main.getClass().getSimpleName() + " shows:\n" + TestSupport.texts(root));
            // The view is measured and laid out at exactly 1080x1920 so that it has the same size
            // as the bitmap it is drawn into.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // A relative path, so it resolves against the working directory the test runs in.
            File png = new File("target/main-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("=== screen saved to " + png.getAbsolutePath());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }
}
