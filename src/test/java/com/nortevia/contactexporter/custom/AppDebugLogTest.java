/*
 * Checks AppDebugLog's two static switches. Production mode stops console printing, and file mode
 * sends each line to the debug log file instead of the console. The test swaps System.out for an
 * in-memory stream. tearDown puts the real stream back and resets both switches to their
 * AppConstant defaults, since static state would otherwise carry into later tests.
 */
package com.nortevia.contactexporter.custom;

import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppDebugLogTest {

    /**
     * Captured when the test instance is built, before the swap, so tearDown can restore the real
     * stream.
     */
    private final PrintStream out = System.out;

    @After
    public void tearDown() {
        System.setOut(out);
        AppDebugLog.setProductionMode(AppConstant.PRODUCTION_DEBUG);
        AppDebugLog.setFileLogMode(AppConstant.FILE_DEBUG);
    }

    @Test
    public void printsUnlessInProductionAndAppendsToTheLogFileInFileMode() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        File log = ApplicationData.getSharedInstance().getDebugLogFile();

        AppDebugLog.setProductionMode(false);
        AppDebugLog.println("shown");
        AppDebugLog.setProductionMode(true);
        AppDebugLog.println("hidden");
        assertTrue(console.toString().contains("Contact Exporter Debug :  shown"));
        assertFalse(console.toString().contains("hidden"));
        // The log file must not exist yet, because file mode has not been switched on.
        assertFalse(log.exists());

        AppDebugLog.setFileLogMode(true);
        AppDebugLog.println("first");
        AppDebugLog.println("second");
        // The expected text shows each message written with a newline before and after it.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("\nfirst\n\nsecond\n"));
        // In file mode the message no longer reaches the console.
        assertFalse(console.toString().contains("first"));
    }
}
