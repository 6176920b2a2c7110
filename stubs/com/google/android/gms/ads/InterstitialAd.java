/*
 * Stand-in for Google Mobile Ads, which no registry here serves: an interstitial that is never
 * loaded, so isLoaded() is false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public boolean isLoaded() {
        // Always false, unlike the library, which answers true once an ad loads.
        return false;
    }

    public void show() {
    }
}
