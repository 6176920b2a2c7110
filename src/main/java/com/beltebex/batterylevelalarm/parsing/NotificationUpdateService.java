/*
 * Turns battery-changed broadcasts into notifications and an alarm screen. Each broadcast, from
 * the receiver registered in onCreate or from the sticky state read in onStartCommand, goes
 * through update. update computes a percentage and reads the settings on every call, so changed
 * settings take effect on the next broadcast. lastPercentage is the only state kept between calls,
 * and it gates the alarm.
 */
package com.beltebex.batterylevelalarm.parsing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.beltebex.batterylevelalarm.MainActivity;
import com.beltebex.batterylevelalarm.R;
import com.beltebex.batterylevelalarm.RingAlarmActivity;

import java.util.Collections;

/**
 * Listens to the battery for as long as it runs: keeps the percentage notification and rings the
 * alarm when, while plugged in, the percentage changes to a chosen level.
 */
public class NotificationUpdateService extends Service {

    /**
     * Two separate ids let the ongoing percentage notification and the level-reached notification
     * be shown side by side, each replaced in place.
     */
    private static final int PERCENTAGE_NOTIFICATION_ID = 124759;
    private static final int LEVEL_NOTIFICATION_ID = 124760;
    private final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * The last percentage seen, so a level fires once each time it is reached.
     */
    private int lastPercentage = -1;

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
        }
    };

    private void update(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A broadcast without level or scale is dropped before lastPercentage changes. A zero
        // scale is dropped too, which also avoids dividing by zero.
        if (level < 0 || scale <= 0) {
            return;
        }
        // Integer division rounds down. For example, level 45 on scale 50 gives 90, and 199 on
        // scale 200 gives 99, not 100.
        int percentage = (level * 100) / scale;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (prefs.getBoolean("key_battery_percentage_notification", false)) {
            notificationManager.notify(PERCENTAGE_NOTIFICATION_ID,
                    buildNotification("Battery Level: " + percentage + "%", true));
        } else {
            // With the setting off, every broadcast cancels the ongoing notification, so turning
            // it off clears it on the next update.
            notificationManager.cancel(PERCENTAGE_NOTIFICATION_ID);
        }

        // Any nonzero plugged source (AC, USB, wireless) counts as charging. A missing extra
        // counts as unplugged.
        boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0;
        // The default set {"100"} applies when no level was chosen. Example: lastPercentage 89
        // with a new reading of 90, plugged, and set {"90"} fires. A repeated 90 is skipped. The
        // initial -1 lets the very first reading fire.
        if (plugged && percentage != lastPercentage && prefs.getStringSet("key_battery_level",
                Collections.singleton("100")).contains(String.valueOf(percentage))) {
            if (prefs.getBoolean("key_alarm", false)) {
                Intent alarm = new Intent(getApplicationContext(), RingAlarmActivity.class);
                // A service is not an activity context, so the alarm screen needs a new task to
                // start at all.
                alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alarm.putExtra("level", percentage);
                startActivity(alarm);
            }
            if (prefs.getBoolean("key_notification", false)) {
                notificationManager.notify(LEVEL_NOTIFICATION_ID,
                        buildNotification("Battery reached to " + percentage + "%", false));
            }
        }
        // This is updated even when unplugged or not matching. Unplugging at 90 and plugging back
        // in at 90 therefore does not ring again.
        lastPercentage = percentage;
    }

    private Notification buildNotification(String title, boolean ongoing) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
        notification.setContentTitle(title);
        notification.setSmallIcon(R.drawable.ic_alarm);
        notification.setOngoing(ongoing);
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Both notifications use request code 0 and the same target, so they share one
        // PendingIntent and FLAG_UPDATE_CURRENT keeps it current.
        notification.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return notification.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver lives from onCreate to onDestroy. Repeated starts do not register it again.
        registerReceiver(batteryReceiver, batteryFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start, also from Settings, refreshes at once from the current (sticky) battery state.
        Intent battery = registerReceiver(null, batteryFilter);
        if (battery != null) {
            update(battery);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which brings
        // back the receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
