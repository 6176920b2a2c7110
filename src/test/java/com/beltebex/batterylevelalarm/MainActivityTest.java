/*
 * Checks the main screen under Robolectric: the dashboard fed from battery broadcasts, the alarm
 * indicator, the side menu, share/rate/more actions with and without the Play Store, and the rate
 * dialog shown on back. The helpers build battery intents, read texts, click and idle, and test
 * menu visibility. Robolectric starts each test with fresh preferences, so the rate dialog appears
 * unless a test sets isRate itself.
 */
package com.beltebex.batterylevelalarm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.beltebex.batterylevelalarm.parsing.NotificationUpdateService;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scale is fixed at 100, so level equals the percentage. No plugged extra is added.
     */
    private static Intent battery(int level, boolean present) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, present)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper for a simulated second, so animations and delayed handlers started by
     * the click finish before the assertions.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The open menu is detected by its own hamburger being shown.
     */
    private static boolean menuShown(MainActivity activity) {
        return activity.findViewById(R.id.guillotine_hamburger).isShown();
    }

    @Test
    public void dashboardCountsUpFromTheStickyBroadcastThenSetsLaterLevels() throws Exception {
        app.sendStickyBroadcast(battery(15, true));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ArcProgress arc = (ArcProgress) activity.findViewById(R.id.arc_progress);
        for (int i = 0; i < 250 && arc.getProgress() < 15; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(15, arc.getProgress());
        assertEquals(Color.parseColor("#F34235"), arc.getFinishedStrokeColor());
        assertEquals("Charging", text(activity, R.id.txtBatteryStatus));
        assertEquals("Good", text(activity, R.id.txtBatteryHealth));
        assertEquals("4100 mV", text(activity, R.id.txtBatteryVoltage));
        // Temperature 312 is tenths of a degree: 31.2 °C, and 31.2 × 1.8 + 32 = 88.16 °F.
        assertEquals("31.2 °C | 88.16 °F", text(activity, R.id.txtBatteryTemperature));

        // A later, non-sticky broadcast sets the arc after a single idle, with no count-up.
        app.sendBroadcast(battery(16, true));
        ShadowLooper.idleMainLooper();
        assertEquals(16, arc.getProgress());
        assertEquals(Color.parseColor("#2ecc71"), arc.getFinishedStrokeColor());
    }

    @Test
    public void absentBatteryOnlyToasts() {
        // With present false the screen only toasts, and the status text stays empty.
        app.sendStickyBroadcast(battery(50, false));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        assertEquals("Battery not present!!!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.txtBatteryStatus));
    }

    @Test
    public void alarmIndicatorFollowsTheSettingOnResumeAndOpensSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Setting up the activity starts NotificationUpdateService.
        assertEquals(NotificationUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Alarm is OFF", text(activity, R.id.txtAlarm));
        // Index 1 of the compound drawables is the top drawable. Its resource shows the off icon.
        assertEquals(R.drawable.ic_alarm, shadowOf(((TextView) activity.findViewById(R.id.txtAlarm))
                .getCompoundDrawables()[1]).getCreatedFromResId());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_alarm", true).commit();
        // The indicator is re-read on resume, so pause then resume picks up the changed setting.
        controller.pause().resume();
        assertEquals("Alarm is ON", text(activity, R.id.txtAlarm));
        assertEquals(R.drawable.ic_alarm2, shadowOf(((TextView) activity.findViewById(R.id.txtAlarm))
                .getCompoundDrawables()[1]).getCreatedFromResId());

        click(activity, R.id.txtAlarm);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sideMenuOpensAndClosesByItsHamburgersAndBack() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(menuShown(activity));
        click(activity, R.id.content_hamburger);
        assertTrue(menuShown(activity));
        click(activity, R.id.guillotine_hamburger);
        assertFalse(menuShown(activity));

        // With the menu open, back closes the menu. It neither shows the rate dialog nor finishes.
        click(activity, R.id.content_hamburger);
        activity.onBackPressed();
        assertFalse(menuShown(activity));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuSettingsClosesTheMenuAndOpensSettingsWithTheBannerHidden() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.content_hamburger);
        click(activity, R.id.settings_group);
        assertFalse(menuShown(activity));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Opening settings from the menu leaves the ad banner gone.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.share_group);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share App", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Checked with endsWith, since the shared text only has to end with the store link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.beltebex.batterylevelalarm"));
    }

    @Test
    public void rateAndMoreWithoutThePlayStore() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.rate_group);
        assertEquals("https://play.google.com/store/apps/details?id=com.beltebex.batterylevelalarm",
                shadowOf(app).getNextStartedActivity().getDataString());
        click(activity, R.id.more_group);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Please install Play Store app to continue.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateAndMoreWithThePlayStore() {
        // Installing a package named com.android.vending is enough for PlayStoreChecker to report
        // true, which switches both actions to market: URIs.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.rate_group);
        assertEquals("market://details?id=com.beltebex.batterylevelalarm",
                shadowOf(app).getNextStartedActivity().getDataString());
        click(activity, R.id.more_group);
        assertEquals("market://search?q=pub:Sample+Publisher",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Back while isRate is true shows the rate dialog. The chosen button is clicked and the looper
     * idled so its handler runs.
     */
    private static void pressOnRateDialog(MainActivity activity, int button) {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * isRate reads true when the key was never written, which is why a fresh test sees the dialog.
     */
    private boolean isRate() {
        return app.getSharedPreferences("ratePref", Context.MODE_PRIVATE).getBoolean("isRate", true);
    }

    @Test
    public void rateDialogButtons() {
        MainActivity later = Robolectric.setupActivity(MainActivity.class);
        pressOnRateDialog(later, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(later.isFinishing());
        assertTrue(isRate());

        MainActivity noThanks = Robolectric.setupActivity(MainActivity.class);
        pressOnRateDialog(noThanks, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(noThanks.isFinishing());
        assertFalse(isRate());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The negative step cleared isRate, so it is reset for the positive case to get a dialog.
        app.getSharedPreferences("ratePref", Context.MODE_PRIVATE).edit().putBoolean("isRate", true).commit();
        MainActivity rateNow = Robolectric.setupActivity(MainActivity.class);
        pressOnRateDialog(rateNow, AlertDialog.BUTTON_POSITIVE);
        assertTrue(rateNow.isFinishing());
        assertFalse(isRate());
        assertEquals("market://details?id=com.beltebex.batterylevelalarm",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void backLeavesWithoutTheDialogOnceRated() {
        // With isRate false, back finishes at once and no dialog is made.
        app.getSharedPreferences("ratePref", Context.MODE_PRIVATE).edit().putBoolean("isRate", false).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }
}
