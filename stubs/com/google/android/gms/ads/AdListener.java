/*
 * Stand-in for the ad service's AdListener (com.google.android.gms.ads), which is not part of this
 * build: the callbacks an ad reports to, all empty.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
