/*
 * Runs a visual smoke check of the launcher screen with no device. It broadcasts a sticky battery
 * state built from system properties, builds the launcher activity from the manifest, and drives
 * the main looper in real time so the arc's count-up can finish. It then walks the view tree and
 * prints what is visible.
 */
package com.beltebex.batterylevelalarm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here, and prints what the main screen shows. It does
 * the device's part: a sticky battery broadcast from -D properties (level, scale, status, plugged,
 * health, voltage, temperature in tenths of a degree, present). Run with `mvn -Dtest=Launch test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * A property that is set but not an integer throws NumberFormatException and fails the run.
     */
    private static int property(String name, int defaultValue) {
        return Integer.parseInt(System.getProperty(name, String.valueOf(defaultValue)));
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, property("level", 80))
                .putExtra(BatteryManager.EXTRA_SCALE, property("scale", 100))
                .putExtra(BatteryManager.EXTRA_STATUS, property("status", BatteryManager.BATTERY_STATUS_CHARGING))
                .putExtra(BatteryManager.EXTRA_PLUGGED, property("plugged", BatteryManager.BATTERY_PLUGGED_USB))
                .putExtra(BatteryManager.EXTRA_HEALTH, property("health", BatteryManager.BATTERY_HEALTH_GOOD))
                .putExtra(BatteryManager.EXTRA_VOLTAGE, property("voltage", 4200))
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, property("temperature", 312))
                .putExtra(BatteryManager.EXTRA_PRESENT, Boolean.parseBoolean(System.getProperty("present", "true")));
        // Sticky, so the activity's receiver, registered later during setup, gets this state at
        // once on registering.
        app.sendStickyBroadcast(battery);

        // The launcher intent comes from the manifest, so whichever activity is the launcher gets
        // exercised. If the package has none, this is null and the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // window has a laid-out view tree.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // The arc counts up on a worker thread at 70 ms a step; run the main looper past it.
        long end = System.currentTimeMillis() + 70L * 101 + 500;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks the worker posted to the main thread. The 20 ms sleep lets the worker
            // advance between passes.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks depth-first. A hidden view is skipped together with its whole subtree. An empty
     * TextView prints nothing and is not descended into, since it is not a ViewGroup.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ArcProgress) {
            System.out.println("arc: " + ((ArcProgress) view).getProgress() + "%");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
