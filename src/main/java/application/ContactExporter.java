package application;

import android.app.Application;
import android.content.Context;

import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;

/**
 * The application: keeps the application context for code that has no activity at hand, sets the
 * debug log modes and hands the context to ApplicationData before any screen, service or receiver
 * runs.
 */
public class ContactExporter extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        AppDebugLog.setProductionMode(AppConstant.PRODUCTION_DEBUG);
        AppDebugLog.setFileLogMode(AppConstant.FILE_DEBUG);

        ApplicationData.getSharedInstance().setContext(this);
    }

    public static Context getAppContext() {
        return context;
    }
}
