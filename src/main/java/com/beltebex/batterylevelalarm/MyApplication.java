/*
 * Sets up the process once. It initialises the mobile ads SDK with the app id, loads a shared
 * Typeface from assets into a static field, and registers a ConnectivityReceiver for connectivity
 * changes from an AsyncTask, unregistering it in onTerminate.
 */
package com.beltebex.batterylevelalarm;

import android.app.Application;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.beltebex.batterylevelalarm.parsing.ConnectivityReceiver;
import com.google.android.gms.ads.MobileAds;

public final class MyApplication extends Application {

    private ConnectivityReceiver connectivityReceiver;

    public static Typeface typeface;
    private boolean receiverRegistered = false;
    private static boolean enabled;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }
    class RegisterConnectivityTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // receiverRegistered keeps a repeated run of the task from registering the same
            // receiver a second time.
            if(!receiverRegistered){
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                registerReceiver(connectivityReceiver, filter);
                receiverRegistered = true;
            }
            return null;
        }
    }

    private void loadFont() {
        // typeface stays null until onCreate has run this, so code reading the static field
        // depends on that order.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/canaro_extra_bold.otf");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, getResources().getString(R.string.ads_app_id));
        connectivityReceiver = new ConnectivityReceiver();
        new RegisterConnectivityTask().execute();
        loadFont();
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(connectivityReceiver);
        super.onTerminate();
    }

}
