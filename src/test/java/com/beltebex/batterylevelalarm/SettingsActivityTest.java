/*
 * Robolectric tests that build SettingsActivity and check its action bar, single- versus two-pane
 * layout, its preference defaults, and what changing the percentage-notification preference does,
 * ending with the Up button closing the screen.
 */
package com.beltebex.batterylevelalarm;

import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;

import com.beltebex.batterylevelalarm.parsing.NotificationUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsShowTheirPreferencesUnderTheSupportActionBar() {
        // setupActivity runs the activity through create, start and resume, so the action bar and
        // preference screen exist before any check.
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Settings", actionBar.getTitle());
        // DISPLAY_HOME_AS_UP is one bit of the option mask, so it is tested by masking rather than
        // by equality.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(activity.onIsMultiPane());
        assertTrue(activity.findPreference("key_ringtone") instanceof RingtonePreference);
        assertEquals(Collections.singleton("100"),
                ((MultiSelectListPreference) activity.findPreference("key_battery_level")).getValues());

        Preference percentage = activity.findPreference("key_battery_percentage_notification");
        // The listener is called directly, not through the preference, so the stored value checked
        // next can only have been written by the listener itself.
        assertTrue(percentage.getOnPreferenceChangeListener().onPreferenceChange(percentage, true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("key_battery_percentage_notification", false));
        // getNextStartedService takes the next service intent the shadow recorded, so the toggle
        // must have started NotificationUpdateService.
        assertEquals(NotificationUpdateService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // A menu item with android.R.id.home stands for pressing Up.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void twoPanesOnXlargeScreens() {
        // The xlarge qualifier makes Robolectric report an extra-large screen, so the same
        // activity must choose two panes.
        assertTrue(Robolectric.setupActivity(SettingsActivity.class).onIsMultiPane());
    }
}
