/*
 * Static debug logger shared across the app. Each message goes to standard output unless
 * production mode is on, and it is also appended to the app's debug log file when file log mode is
 * on. Both switches are static and start off, so messages go only to the console until a setter
 * changes them.
 */
package com.nortevia.contactexporter.custom;

import com.nortevia.contactexporter.data.ApplicationData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class AppDebugLog {

    private static boolean isFileLogMode = false;
    private static boolean isProductionMode = false;

    public static void setProductionMode(boolean productionMode) {
        isProductionMode = productionMode;
    }

    public static void setFileLogMode(boolean fileLogMode) {
        isFileLogMode = fileLogMode;
    }

    /**
     * Opens, writes and closes the log file for each message, so no handle is held between calls;
     * with no log file the file step is skipped, and any exception is only printed, never passed
     * to the caller.
     */
    public static void println(String message) {
        if (!isProductionMode) System.out.println("Contact Exporter Debug :  " + message);

        if (isFileLogMode) {

            FileOutputStream fos;
            OutputStreamWriter osw;
            try {
                File debugLogFile = ApplicationData.getSharedInstance().getDebugLogFile();

                if (debugLogFile != null) {

                    fos = new FileOutputStream(debugLogFile, true);
                    osw = new OutputStreamWriter(fos);
                    try {
                        osw.write("\n" + message + "\n");
                        osw.flush();
                        osw.close();
                    } finally {
                        // Also closes the file when the write or flush fails.
                        fos.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Contact Exporter Debug Exception in println :  " + e.getLocalizedMessage());
            }
        }
    }

    public static void printArray(Object[] array) {
        if (!isProductionMode) {
            for (Object object : array) {
                System.out.println(object);
            }
        }

        if (isFileLogMode) {

        }
    }

}
