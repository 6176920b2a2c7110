/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the callbacks the app overrides.
 * The stand-in ads never call them, as no ad is ever loaded.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
