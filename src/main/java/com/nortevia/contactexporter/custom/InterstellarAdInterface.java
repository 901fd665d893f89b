package com.nortevia.contactexporter.custom;

public interface InterstellarAdInterface {

    /**
     * Called when an interstitial closes, or when showing was requested but nothing loaded.
     */
    void adClosed();
}
