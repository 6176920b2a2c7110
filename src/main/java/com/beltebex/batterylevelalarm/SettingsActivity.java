/*
 * Preference screen built from pref_general, with the action bar's up arrow finishing it. Changes
 * to the percentage-notification, notification and alarm switches are written with commit() as
 * they happen. The percentage switch also starts NotificationUpdateService once the new value is
 * stored. Two panes are used only on extra-large screens.
 */
package com.beltebex.batterylevelalarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.beltebex.batterylevelalarm.parsing.NotificationUpdateService;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Whether the device has an extra-large screen.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void enableHomeButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableHomeButton();

        addPreferencesFromResource(R.xml.pref_general);
        getSupportActionBar().setTitle("Settings");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();
        // Each cast needs its key to exist in pref_general with the matching preference type. A
        // missing key gives null, and that fails when its listener is set below.
        SwitchPreference notificationPref = (SwitchPreference) findPreference("key_notification");
        SwitchPreference alarmPref = (SwitchPreference) findPreference("key_alarm");
        SwitchPreference batteryPercentagePref = (SwitchPreference) findPreference("key_battery_percentage_notification");
        final MultiSelectListPreference batteryLevelPref = (MultiSelectListPreference) findPreference("key_battery_level");
        RingtonePreference ringtonePref = (RingtonePreference) findPreference("key_ringtone");

        batteryPercentagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isChecked = (Boolean) newValue;
                editor.putBoolean("key_battery_percentage_notification", isChecked);
                editor.commit();
                startService(new Intent(getApplicationContext(), NotificationUpdateService.class));
                return true;
            }
        });
        notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isChecked = (Boolean) newValue;
                editor.putBoolean("key_notification", isChecked);
                editor.commit();
                return true;
            }
        });

        alarmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isChecked = (Boolean) newValue;
                editor.putBoolean("key_alarm", isChecked);
                editor.commit();
                return true;
            }
        });

        batteryLevelPref.setDefaultValue("100");
    }

    @Override
    public boolean onIsMultiPane() {
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits, so two panes appear only for the XLARGE
        // size or above.
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Finishing returns to MainActivity, whose onResume re-reads key_alarm and updates its
        // alarm text.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
