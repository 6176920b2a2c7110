/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the ad service is not rebuilt.
 * Nothing is set up and no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty, unlike the library's SDK setup.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
