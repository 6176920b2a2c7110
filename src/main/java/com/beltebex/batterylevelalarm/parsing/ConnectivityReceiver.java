/*
 * Mirrors network connectivity into the application: each broadcast it receives switches
 * MyApplication on or off.
 */
package com.beltebex.batterylevelalarm.parsing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltebex.batterylevelalarm.MyApplication;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. That case, and a network
        // that is only connecting, both count as off.
        if (networkInfo != null && networkInfo.isConnected()) {
            MyApplication.enable();
        } else {
            MyApplication.disable();
        }
    }
}
