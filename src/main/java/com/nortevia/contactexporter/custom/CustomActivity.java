/*
 * Base activity that loads and shows a full-screen interstitial ad, with an optional blocking wait
 * dialog. Callers set the ad unit id and, optionally, a close callback and the dialog flag, then
 * call loadInterstitialAd. With the flag on, a non-cancelable dialog covers the wait and the ad
 * shows itself once loaded. With it off, the ad loads silently and showInterstitialAd must be
 * called later. When the ad closes, the callback runs, or the activity finishes if none is set.
 */
package com.nortevia.contactexporter.custom;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.data.ApplicationData;

public class CustomActivity extends AppCompatActivity {

    /**
     * Null whenever no wait dialog is up; showDialog relies on this to avoid stacking a second
     * dialog.
     */
    private ProgressDialog pdialog;
    private InterstitialAd interstitialAd;
    private String interstitialAdUnitId;
    private InterstitialAdInterface interstitialAdInterface;
    private ApplicationData appData;
    /**
     * Chooses between showing the ad as soon as it loads, behind a wait dialog, and loading it in
     * the background.
     */
    private boolean isDialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = ApplicationData.getSharedInstance();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog is not left attached to a window that is being destroyed.
        cancelDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void setInterstitialAdUnitId(String interstitialAdUnitId) {
        this.interstitialAdUnitId = interstitialAdUnitId;
    }

    public void setInterstitialAdInterface(InterstitialAdInterface interstitialAdInterface) {
        this.interstitialAdInterface = interstitialAdInterface;
    }

    public void setDialogShown(boolean dialogShown) {
        isDialogShown = dialogShown;
    }

    public void loadInterstitialAd() {
        if (isDialogShown) {
            String alertString = getResources().getString(R.string.alert_body_wait);
            showDialog(alertString, "");
        }

        // A new ad object is made on every call, replacing any earlier one, so
        // setInterstitialAdUnitId must come first.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AppDebugLog.println("InterstitialAd  AdLoaded : ");
                cancelDialog();
                if (isDialogShown) {
                    showInterstitialAd();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure only the wait dialog is removed: the close callback does not run and
                // the activity stays open.
                AppDebugLog.println("InterstitialAd AdFailedToLoad : " + getErrorReason(errorCode));
                cancelDialog();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                cancelDialog();
                AppDebugLog.println("In InterstitialAd Closed : ");

                if (interstitialAdInterface != null) {
                    interstitialAdInterface.adClosed();
                } else {
                    // Without a callback, closing the ad ends this activity.
                    finish();
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Requires loadInterstitialAd to have run, since interstitialAd is only created there. If the
     * ad has not loaded, the close callback runs at once, so callers continue as if it had been
     * shown and closed.
     */
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            AppDebugLog.println("Interstitial ad not Loaded : " + interstitialAd + " : " + interstitialAd.isLoaded());

            if (interstitialAdInterface != null) {
                interstitialAdInterface.adClosed();
            }
        }
    }


    private void showDialog(String title, String msg) {
        if (!isFinishing() && pdialog == null) {
            pdialog = ProgressDialog.show(this, title, msg);
            pdialog.setCancelable(false);
        }
    }

    private void cancelDialog() {
        if (pdialog != null && pdialog.isShowing()) {
            pdialog.dismiss();
            pdialog = null;
        }
    }

    /**
     * Maps an ad error code to text for the log; any code other than the four listed gives an
     * empty string.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
}
