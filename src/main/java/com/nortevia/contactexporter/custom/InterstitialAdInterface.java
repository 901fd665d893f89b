/*
 * Callback CustomActivity fires when an interstitial closes, or when one is asked to show but has
 * not loaded.
 */
package com.nortevia.contactexporter.custom;

public interface InterstitialAdInterface {

    void adClosed();
}
