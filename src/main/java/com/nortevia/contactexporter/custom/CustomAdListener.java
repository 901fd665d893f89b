/*
 * Turns ad load results into a single show-or-hide call on the host: a successful load passes
 * true, and a failure with any error code passes false. Opening, closing and leaving the app are
 * ignored.
 */
package com.nortevia.contactexporter.custom;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public class CustomAdListener extends AdListener {

    private ActivityAdMobInterface adMobInterface;

    /**
     * The interface must be non-null, as each load result calls it without a check.
     */
    public CustomAdListener(ActivityAdMobInterface adInterface){
        adMobInterface = adInterface;
    }

    @Override
    public void onAdLoaded() {
        adMobInterface.displayAd(true);
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                adMobInterface.displayAd(false);
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                adMobInterface.displayAd(false);
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                adMobInterface.displayAd(false);
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                adMobInterface.displayAd(false);
                break;
            default:
                adMobInterface.displayAd(false);
        }
    }
}
