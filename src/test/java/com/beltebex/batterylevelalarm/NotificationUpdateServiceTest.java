/*
 * Drives NotificationUpdateService with sticky battery broadcasts and checks the posted
 * notifications and started activities. Each battery() call replaces the sticky state and idles,
 * so a running service's receiver sees it, and a later startCommand reads it. The tests cover the
 * ongoing percentage notification across updates, settings changes and destroy; the chosen-level
 * alarm firing once while plugged; and the default level.
 */
package com.beltebex.batterylevelalarm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.beltebex.batterylevelalarm.parsing.NotificationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Scale 100 makes level the percentage. plugged 0 means unplugged.
     */
    private void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> posted() {
        return notifications.getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void percentageNotificationIsKeptUpdatedAndCancelled() {
        prefs.edit().putBoolean("key_battery_percentage_notification", true).commit();
        battery(50, 0);
        ServiceController<NotificationUpdateService> service =
                Robolectric.buildService(NotificationUpdateService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, posted().size());
        assertEquals("Battery Level: 50%", title(posted().get(0)));
        assertTrue((posted().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(posted().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        battery(49, 0);
        assertEquals(1, posted().size());
        assertEquals("Battery Level: 49%", title(posted().get(0)));

        prefs.edit().putBoolean("key_battery_percentage_notification", false).commit();
        service.startCommand(0, 2);
        assertEquals(0, posted().size());

        prefs.edit().putBoolean("key_battery_percentage_notification", true).commit();
        service.destroy();
        battery(48, 0);
        assertEquals(0, posted().size());
    }

    @Test
    public void chosenLevelRingsOnceWhilePlugged() {
        prefs.edit().putBoolean("key_alarm", true).putBoolean("key_notification", true)
                .putStringSet("key_battery_level", Collections.singleton("90")).commit();
        battery(89, BatteryManager.BATTERY_PLUGGED_USB);
        Robolectric.buildService(NotificationUpdateService.class).create().startCommand(0, 1);
        battery(90, BatteryManager.BATTERY_PLUGGED_USB);
        battery(90, BatteryManager.BATTERY_PLUGGED_USB);
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(RingAlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(90, alarm.getIntExtra("level", 0));
        assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Battery reached to 90%", title(posted().get(0)));
        assertNull(shadowOf(app).getNextStartedActivity());

        battery(91, BatteryManager.BATTERY_PLUGGED_USB);
        battery(89, 0);
        battery(90, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hundredIsTheDefaultLevel() {
        prefs.edit().putBoolean("key_alarm", true).commit();
        battery(99, BatteryManager.BATTERY_PLUGGED_AC);
        Robolectric.buildService(NotificationUpdateService.class).create().startCommand(0, 1);
        battery(100, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(100, shadowOf(app).getNextStartedActivity().getIntExtra("level", 0));
        assertEquals(0, posted().size());
    }
}
