/*
 * Single callback telling the host whether to show an ad: CustomAdListener passes true when one
 * loads and false when loading fails.
 */
package com.nortevia.contactexporter.custom;

public interface ActivityAdMobInterface {

    void displayAd(boolean enabled);

}
