/*
 * Reports whether the Play Store package is present, using a package-manager lookup.
 */
package com.beltebex.batterylevelalarm.parsing;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlayStoreChecker {

    /**
     * The Play Store app is installed when the package manager knows com.android.vending.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        try {
            // A missing package throws NameNotFoundException, which is the only path to false.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
