/*
 * Main screen of a contact export and import app. It sends the user to export, to import (the list
 * of imported VCF files, or else a system file picker), to settings, to the pro version or to a
 * language choice. On creation it sets up the toolbar and, for non-pro users, a banner ad. It then
 * runs three launch prompts in order: a pro purchase dialog, an app-rate dialog driven by an open
 * counter, and a background request for a promoted "latest application". That request's result
 * comes back through backgroundActivityComp, which may show the promotion panel with an image from
 * ImageLoaderLatest or fall through to a version-update prompt, all using counters and strings
 * held by the shared ApplicationData instance.
 */
package com.nortevia.contactexporter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import application.ContactExporter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityAdMobInterface;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.custom.CustomAdListener;
import com.nortevia.contactexporter.customviews.DownloadableView;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.LatestApplication;
import com.nortevia.contactexporter.network.ImageLoaderInterface;
import com.nortevia.contactexporter.network.ImageLoaderLatest;
import com.nortevia.contactexporter.network.RequestTask;
import com.nortevia.contactexporter.network.RequestTaskDelegate;

import java.util.Locale;

/**
 * The activity is itself the listener for its dialogs, the settings button's touch events, ad
 * visibility, request completion and image loading, so several flows end in methods of this one
 * class.
 */
public class MainActivity extends AppCompatActivity implements ActivityAdMobInterface, RequestTaskDelegate, ImageLoaderInterface, DialogInterface.OnClickListener, View.OnTouchListener{

    private Toolbar toolBar;
    private MenuItem btnRateApp, btnLangChange, btnProVersion;
    private ApplicationData appData;
    private AdView mAdView;
    /**
     * Built once by showSelectionDialog and reused on later taps; cancelDialogs only drops the
     * reference, since a builder has no window to close.
     */
    private AlertDialog.Builder dialog;
    private AlertDialog appRateDialog, proVersionDialog;
    /**
     * These tag values are matched against view tags parsed as integers; export/import and
     * close/download share the numbers 1 and 2 but are read by different handlers, optionSelected
     * and latestAppDialogOptionClicked.
     */
    private final int OPTION_EXPORT = 1;
    private final int OPTION_IMPORT = 2;
    private final int OPTION_LATEST_APP_CLOSE = 1;
    private final int OPTION_LATEST_APP_DOWNLOAD = 2;
    /**
     * Created with this activity both as context and as the ImageLoaderInterface callback, so
     * finished downloads arrive in imageDownloaded.
     */
    private ImageLoaderLatest imageLoader;
    /**
     * Overlay panel for the promoted app; while it is visible, onBackPressed closes it instead of
     * leaving the screen.
     */
    private RelativeLayout bgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAdView = (AdView) findViewById(R.id.adView);
        // The ad view must be looked up first, because initialize hides it and may start loading
        // an ad into it.
        initialize();
    }

    private void initialize(){
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        toolBar = (Toolbar) findViewById(R.id.toolbar);
        setToolBar();
        imageLoader = new ImageLoaderLatest(this, this);
        bgr = (RelativeLayout)findViewById(R.id.bgrLatestAppDialog);
        bgr.setVisibility(View.GONE);
        // The banner stays hidden until CustomAdListener calls displayAd(true), so a failed or
        // skipped ad load never leaves an empty slot.
        mAdView.setVisibility(View.GONE);
        if(!appData.isProVersion()) {
            initializeAds();
        }

        //Set Settings Button on Touch Listener
        findViewById(R.id.btnSetting).setOnTouchListener(this);
        // Order matters: checkForAppRateDialog increments the open counter before the asynchronous
        // latest-app response arrives, and showLatestApplicationDialog tests that updated count to
        // avoid colliding with the rate dialog.
        showProVersionPurchaseDialog();
        checkForAppRateDialog();
        sendLatestApplicationRequest();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppDebugLog.println("onResume");

        // isProVersion can change while another activity, such as ProVersionActivity, is in front,
        // so the banner is hidden again on every return to this screen.
        if(appData.isProVersion()) {
            if(mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are cancelled before the window goes away; an Android dialog still
        // showing when its activity is destroyed leaks its window.
        cancelDialogs();
        super.onDestroy();
    }

    private void cancelDialogs(){

        if(this.dialog != null){

            dialog = null;
        }

        if(this.proVersionDialog != null){

            if(proVersionDialog.isShowing()){

                proVersionDialog.cancel();
            }
            proVersionDialog = null;
        }

        if(this.appRateDialog != null){

            if(appRateDialog.isShowing()){

                appRateDialog.cancel();
            }
            appRateDialog = null;
        }
    }

    private void setToolBar(){

        setSupportActionBar(toolBar);
        // getSupportActionBar is non-null here only because setSupportActionBar has just installed
        // the toolbar.
        getSupportActionBar().setTitle(getString(R.string.app_name));
        toolBar.setTitleTextColor(getResources().getColor(R.color.white));
    }

    private void initializeAds(){

        AdRequest adRequest = new AdRequest.Builder().build();
        //Decide whether to show Ad Banner or Not
        mAdView.setAdListener(new CustomAdListener(this));
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_screen, menu);

        // Each of the three icons gets the same SRC_ATOP color filter, which recolors the icon's
        // opaque pixels to the toolbar button color while keeping its shape.
        btnRateApp = menu.findItem(R.id.action_rate_app);
        btnLangChange = menu.findItem(R.id.btn_select_lang);
        btnProVersion = menu.findItem(R.id.action_get_pro_version);

        Drawable rateButtonIcon = btnRateApp.getIcon();
        rateButtonIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnRateApp.setIcon(rateButtonIcon);

        Drawable langButtonIcon = btnLangChange.getIcon();
        langButtonIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnLangChange.setIcon(langButtonIcon);

        Drawable proButtonIcon = btnProVersion.getIcon();
        proButtonIcon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        btnProVersion.setIcon(proButtonIcon);

        // Pro users have nothing to buy, so the upgrade item is hidden rather than left inert.
        if(appData.isProVersion()){

            btnProVersion.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();
        AppDebugLog.println("id :"+id);

        switch(id){

            case R.id.btn_select_lang:
                showSelectionDialog();
                break;

            case R.id.action_rate_app:
                appData.openApplicationInPlayStore(MainActivity.this, this.getPackageName());
                break;

            case R.id.action_get_pro_version:

                Intent i = new Intent(this, ProVersionActivity.class);
                startActivity(i);
                break;
        }

        // Returns false for every item, including those handled above.
        return false;
    }

    /**
     * The clicked view's tag is parsed as an int; a non-numeric tag throws NumberFormatException,
     * and numbers other than 1 and 2 do nothing.
     */
    public void optionSelected(View v){

        int tag = Integer.parseInt(v.getTag().toString());

        switch(tag){

            case OPTION_EXPORT:

                //Move to Export Activity
                goToExport();
                break;

            case OPTION_IMPORT:
                // Move to Import View if user has already imported any VCF file we need to display
                // Board where we have imported file option also otherwise straight take him to
                //File choosing option

                if(appData.getVcfFiles().size() > 0){

                    // With at least one imported VCF file already recorded, the user first sees
                    // that list; with none, the picker opens directly.
                    Intent intent = new Intent(this, VCFListActivity.class);
                    startActivity(intent);
                }
                else{

                    selectVCFFile();
                }
                break;
        }
    }

    private void goToExport(){

        //Load Export Activity

        Intent intent = new Intent(this, ExportActivity.class);
        startActivity(intent);
    }

    //Open File Selection Option

    private String vCardPath = "";
    /**
     * Request code that onActivityResult matches to recognise the VCF picker's result.
     */
    private static final int FILE_SELECT_CODE = 1111;

    private void selectVCFFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The MIME filter limits the picker to vCard files, and CATEGORY_OPENABLE asks only for
        // content that can be opened as a stream.
        intent.setType("text/x-vcard");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // If no app can handle the chooser, the exception is logged and the user simply stays
            // on this screen.
            startActivityForResult(Intent.createChooser(intent, this.getString(R.string.lbl_select_vcf)), FILE_SELECT_CODE);
        }
        catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In selectVCFFile : "+e.getLocalizedMessage());
        }
    }

    /**
     * filePath starts empty and is filled only for a successful FILE_SELECT_CODE result with data.
     * appData.getPath resolves the content Uri to a path; when it returns null, the raw Uri path
     * is used instead.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String filePath = "";

        if (resultCode == RESULT_OK) {

            if (requestCode == FILE_SELECT_CODE) {

                if (data != null) {

                    // Get the Uri of the selected file
                    Uri uri = data.getData();

                    filePath = appData.getPath(ContactExporter.getAppContext(), uri);

                    if(filePath == null)
                        filePath = uri.getPath();
                }
            }
        }

        // Covers cancellation, other request codes, missing data and an empty path: in each of
        // these cases no import screen is opened.
        if(filePath != null && filePath.length() > 0) {

            Intent i = new Intent(this, ImportContactsActivity.class);
            // The chosen path is passed to ImportContactsActivity under the extra key "vCardPath".
            i.putExtra("vCardPath", filePath);
            startActivity(i);
        }
    }

    @Override
    public void displayAd(boolean isDisplay) {

        if(isDisplay) {
            mAdView.setVisibility(View.VISIBLE);
        }
        else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * languageCodes and languageString are indexed by the same position, which, for example, makes
     * item 2 of the displayed list pick code 2, so the two resource arrays must keep the same
     * order and length.
     */
    private void showSelectionDialog(){

        if(dialog == null){

            dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.msg_select_language);

            // define the 'Cancel' button
            dialog.setNegativeButton(getString(R.string.btn_cancel), null);
            dialog.setCancelable(true);
            final String[] languageCodes = getResources().getStringArray(R.array.language_codes_list);
            final String[] languageString = getResources().getStringArray(R.array.language_list);

            dialog.setItems(languageString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int which) {

                    // The change restarts the app, so the user must confirm first; cancelling
                    // leaves the current language untouched.
                    appData.showConfirmationAlert(MainActivity.this,getString(R.string.alert_title_msg), getString(R.string.alert_body_app_restart), getString(R.string.btn_ok), getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            //Set Language Code in preferance
                            appData.setAppLanguage(languageCodes[which]);
                            // The stored code is read back and applied, and the restart then
                            // recreates the screens so they load resources in the new language.
                            appData.changeAppLanguage(appData.getAppLanguage());
                            restartApplication();
                        }
                    }, null);
                }
            });
        }

        dialog.create().show();
    }

    public void restartApplication(){

        // The package's launch intent, with FLAG_ACTIVITY_CLEAR_TOP, relaunches the entry
        // activity, and finish removes this instance.
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void checkForAppRateDialog(){

        //If Network is available then and select whether to show application rating dialog or not

        int count = appData.getNoOfTimesAppOpened();
        // SHOW_DIALOG_NEVER acts as a stop value: once stored, the counter is no longer advanced
        // and the rate dialog never appears again.
        if(count == AppConstant.SHOW_DIALOG_NEVER){
            return;
        }

        boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();

        // The counter advances even offline, but the dialog needs both network and a multiple of
        // the interval. With an interval of 5, a stored 4 becomes 5 and shows the dialog if
        // online; if offline, the next chance comes at 10.
        count++;
        appData.setNoOfTimesAppOpened(count);

        String appName = this.getResources().getString(R.string.app_name);

        if(isNetwork && (count % AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG) == 0){

            //Show Dialog

            appRateDialog = new AlertDialog.Builder(MainActivity.this).setCancelable(false).setTitle(getString(R.string.alert_title_msg)).setMessage(String.format(this.getResources().getString(R.string.alert_body_app_rating_dialog), appName))
                    .setPositiveButton(getString(R.string.btn_rate), this)
                    .setNegativeButton(getString(R.string.btn_later), this)
                    .setNeutralButton(getString(R.string.btn_never), this).show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(dialog.equals(appRateDialog)) {

            switch (which) {

                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    appData.setNoOfTimesAppOpened(AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED);
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    //Open Rating Page of the application in Play Store
                    appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);
                    appData.openApplicationInPlayStore(MainActivity.this, this.getPackageName());
                    break;
            }
        }

        // proVersionDialog is the dialog built in showProVersionPurchaseDialog with this activity
        // as both listeners; only its positive button opens ProVersionActivity.
        if(dialog.equals(proVersionDialog)){

            switch(which){

                case DialogInterface.BUTTON_POSITIVE:
                    dialog.cancel();
                    Intent i = new Intent(this, ProVersionActivity.class);
                    startActivity(i);
                    break;

                default:
                    dialog.cancel();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes the promotion panel and resets its counter exactly as the close option does;
        // only with the panel hidden does the activity handle back normally.
        if(bgr.getVisibility() == View.VISIBLE ||isFinishing()){

            bgr.setVisibility(View.GONE);
            appData.setNoOfTimesAppOpenedLatestApp(AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
        }
        else{

            super.onBackPressed();
        }
    }

    //Latest Application Request

    public void latestAppDialogOptionClicked(View v){

        // Same integer tag scheme as optionSelected, here using the close/download values.
        int tag = Integer.parseInt(v.getTag().toString());

        switch(tag){

            case OPTION_LATEST_APP_CLOSE:

                appData.setNoOfTimesAppOpenedLatestApp(AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
                break;

            case OPTION_LATEST_APP_DOWNLOAD:

                //Download Application from Play Store
                appData.openApplicationInPlayStore(this, appData.getLatestApplication().getAppPakageName());
                break;
        }
        // The panel is hidden after either option.
        bgr.setVisibility(View.GONE);
    }

    public void sendLatestApplicationRequest(){

        // Without network the request is skipped, and nothing later in the latest-app or update
        // flow runs on this launch.
        boolean isNetwork=appData.getConnectionDetector().isConnectingToInternet();

        AppDebugLog.println("isNetwork in sendLatestApplicationRequest :"+isNetwork);

        if(!isNetwork){

            return;
        }

        // The XML body carries this app's package name and the current app language;
        // Locale.getDefault does not change string arguments.
        String postData = String.format(Locale.getDefault(),
                "<data><appPkgName>%s</appPkgName><lang>%s</lang></data>",this.getPackageName(),appData.getAppLanguage());
        String commandString = "http://apps-service.example/crossappad/webservices/getlatestapp.php";
        // The request type travels with the task, so backgroundActivityComp can tell which request
        // finished.
        RequestTask postReq = new RequestTask(commandString, AppConstant.HttpRequestType.LatestApplicationRequest, null);
        postReq.delegate = this;

        // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread-pool
        // executor lets this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            postReq.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commandString, postData);
        }
        else {
            postReq.execute(commandString, postData);
        }
    }

    public void showLatestApplicationDialog(){

        // Skips the promotion on any launch whose open count is a multiple of the rate interval,
        // the same test checkForAppRateDialog uses, so the two prompts do not appear together.
        if((appData.getNoOfTimesAppOpened() % AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG) == 0){

            return;
        }

        LatestApplication la = appData.getLatestApplication();

        if(la == null){

            return;
        }

        String imgUrl = la.getAppImgUrl();
        String packageName = la.getAppPakageName();
        int type = la.getType();

        // DEVICE_ALL passes whatever the device type is. Any other type must equal
        // appData.getDeviceType().
        if(type != AppConstant.DEVICE_ALL && type != appData.getDeviceType()){

            return;
        }

        // Both the image URL and the package name must be non-empty; otherwise nothing happens,
        // not even the update check.
        if(imgUrl.length() > 0 && packageName.length() > 0){

            //Show Dialog for the latest application.

            int count = appData.getNoOfTimesAppOpenedLatestApp();
            boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();

            //show Dialog and increase count
            if(appData.latestAppContent != null && !appData.latestAppContent.equalsIgnoreCase(appData.getLatestAppContent())) {

                // With an interval of 3, stored counts 0, 3 and 6 qualify, while counts 1 and 2
                // are only advanced before the update check runs.
                if(isNetwork && (count % AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG) == 0) {

                    //Logic to show the Application View

                    DownloadableView imgView = (DownloadableView)findViewById(R.id.imgLatestApplication);

                    ImageView iV = imgView.getImgView();

                    // A cached image shows the panel at once and advances the counter here;
                    // otherwise a download starts and imageDownloaded finishes the work.
                    Bitmap bmp = imageLoader.getCachedImage(iV, imgUrl);

                    if(bmp != null) {

                        iV.setImageBitmap(bmp);
                        bgr.setVisibility(View.VISIBLE);
                        count++;
                        appData.setNoOfTimesAppOpenedLatestApp(count);
                        // Storing the shown content keeps the same promotion from appearing on a
                        // later launch.
                        appData.setLatestAppContent(appData.latestAppContent);
                    }
                    else{

                        //Image is not Downloaded

                        ProgressBar pB = imgView.getProgress();
                        pB.setVisibility(View.VISIBLE);
                        pB.bringToFront();
                        // The image view is tagged with its URL, and that same URL goes to
                        // DisplayImage.
                        iV.setTag(imgUrl);
                        imageLoader.DisplayImage(imgUrl, false, iV, pB);
                    }
                }
                else{

                    count++;
                    appData.setNoOfTimesAppOpenedLatestApp(count);
                    checkForApplicationUpdate();
                }
            }
            else{

                checkForApplicationUpdate();
            }
        }
    }

    @Override
    public void imageDownloaded(ImageView iV, String url, Bitmap bmp, ProgressBar pB) {

        // With no bitmap, the view stays tagged and the spinner stays visible on top.
        if(bmp == null){

            iV.setTag(url);
            pB.setVisibility(View.VISIBLE);
            pB.bringToFront();
        }
        else{

            //Disable Progress Bar and Set Image to the image view
            int count = appData.getNoOfTimesAppOpenedLatestApp();
            // Each delivered image advances the latest-app counter. The modulo test uses the count
            // before that, the one showLatestApplicationDialog found due.
            appData.setNoOfTimesAppOpenedLatestApp(count + 1);

            if((count % AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG) == 0) {

                imageLoader.DisplayImage(url, false, iV, pB);
                pB.setVisibility(View.GONE);
                iV.setImageBitmap(bmp);
                bgr.setVisibility(View.VISIBLE);
                appData.setLatestAppContent(appData.latestAppContent);
            }
        }
    }

    private void checkForApplicationUpdate(){

        try {

            AppDebugLog.println("In checkForApplicationUpdate : "+appData.appVersionContent+" : "+appData.getAppVersionContent());

            // A missing latest version, or one equal to the version the user already answered,
            // ends the check without a prompt.
            if(appData.appVersionContent == null || appData.appVersionContent.equalsIgnoreCase(appData.getAppVersionContent())){

                return;
            }

            String currentVersion = appData.getAppVersionName();
            final String latestVersion = appData.appVersionContent;

            AppDebugLog.println("In checkForApplicationUpdate : "+currentVersion+" : "+latestVersion);

            if(currentVersion.length() > 0 && latestVersion.length() > 0){

                // Version names are compared number by number, so "1.10" is newer than "1.9" and
                // "1.4.1" newer than "1.4". A name that does not parse ends in the catch below, and
                // no prompt is shown.
                String[] current = currentVersion.split("\\."), latest = latestVersion.split("\\.");
                int i = 0;
                // Worked case: for current "1.4" and latest "1.4.1", i stops at 2, equal to
                // current.length, while latest still has a part, so the update counts as newer.
                // For "1.9" and "1.10", i stops at 1 and 10 > 9.
                while(i < current.length && i < latest.length && Integer.parseInt(current[i]) == Integer.parseInt(latest[i])){
                    i++;
                }

                if(i < latest.length && (i == current.length || Integer.parseInt(latest[i]) > Integer.parseInt(current[i]))){

                    //Newer version is available, ask the user to update
                    AppDebugLog.println("Application Update Available : "+currentVersion+" : "+latestVersion);

                    appData.showConfirmationAlert(this, getString(R.string.alert_title_msg), getString(R.string.alert_body_application_update_available), getString(R.string.btn_update), getString(R.string.btn_no_thanks), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Both buttons store latestVersion, so the user is asked only once for
                            // each new version whatever the answer.
                            appData.setAppVersionContent(latestVersion);
                            appData.openApplicationInPlayStore(MainActivity.this, getPackageName());
                            dialog.cancel();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                            appData.setAppVersionContent(latestVersion);
                        }
                    });
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In checkForApplicationUpdate : "+e.getLocalizedMessage());
        }
    }

    @Override
    public void codeError(int errorCode) {}

    @Override
    public void percentageDownloadCompleted(int percentage, Object obj) {}

    @Override
    public void timeOut() {}

    @Override
    public void backgroundActivityComp(String result, AppConstant.HttpRequestType type) {

        // The outcome is read from appData's response code, not from result; a null code means
        // nothing was set for this request.
        if(appData.getResponseCode() == null){

            return;
        }

        AppDebugLog.println("Response Code : "+appData.getResponseCode());

        if(appData.getResponseCode() == AppConstant.HTTPResponseCode.ServerError){

            //Do Nothing for server Error
            return;
        }

        if(appData.getResponseCode() == AppConstant.HTTPResponseCode.NoLatestApplication){

            //Nothing to do for No Latest Application
            return;
        }

        // Only a successful LatestApplicationRequest leads on to the promotion and update checks.
        switch(type){

            case LatestApplicationRequest:

                //Show Dialog to the users to download the latest application
                if(appData.getResponseCode() == AppConstant.HTTPResponseCode.Success) {

                    showLatestApplicationDialog();
                }
                break;

            default:
                break;
        }
    }

    private void showProVersionPurchaseDialog(){

        if(appData.isProVersion()){

            return;
        }

        // Whether to prompt is decided entirely by appData.shouldShowProPurchaseDialog.
        boolean result = appData.shouldShowProPurchaseDialog();

        AppDebugLog.println("In showProVersionPurchaseDialog : "+result);
        if(!result){ return; }
        // The returned dialog is stored so that onClick can recognise its buttons by identity.
        proVersionDialog = appData.getConfirmationAlert(this,this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_buy_pro_version), getString(R.string.btn_check), getString(R.string.btn_no_thanks), this, this);
    }

    /**
     * This Method Set OnTouch Event For the Setting Button
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int id = v.getId();

        // ACTION_MASK strips the pointer index bits, so the switch compares only the action type.
        switch(event.getAction() & MotionEvent.ACTION_MASK){

            case MotionEvent.ACTION_DOWN :

                // Code for Pressed State
                if(id == R.id.btnSetting){

                    ((FloatingActionButton)findViewById(R.id.btnSetting)).setImageResource(R.drawable.icon_setting_pressed);
                    ((FloatingActionButton)findViewById(R.id.btnSetting)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.white)));
                }
                break;

            case MotionEvent.ACTION_UP :

                if(id == R.id.btnSetting){

                    ((FloatingActionButton)findViewById(R.id.btnSetting)).setImageResource(R.drawable.icon_setting);
                    ((FloatingActionButton)findViewById(R.id.btnSetting)).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.statusbar_bgr_color)));
                    Intent i = new Intent(this, SettingsActivity.class);
                    startActivity(i);
                    // Opening settings happens on lift, not on press. Returning true for every
                    // other event, ACTION_DOWN included, keeps the gesture's later events, such as
                    // ACTION_UP, coming to this listener.
                    return false;
                }
                break;
        }
        return true;
    }
}
