/*
 * Checks the alarm screen's sound, vibration, two-minute timeout and missed-alarm notification.
 * ring() registers a playable source for the ringtone, starts the activity with level 90 and
 * advances the clock one second, after which sound and vibration are expected.
 * beforeTheFirstSecondIsOver() stops short of that point. Assertions read the private player
 * field, the shadow vibrator and the posted notifications.
 */
package com.beltebex.batterylevelalarm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingAlarmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<RingAlarmActivity> ring(Uri sound) {
        // Robolectric's MediaPlayer prepares only sources it has media info for. 600000 ms of
        // audio with no preparation delay outlasts every clock advance here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ActivityController<RingAlarmActivity> controller = Robolectric.buildActivity(RingAlarmActivity.class,
                new Intent(app, RingAlarmActivity.class).putExtra("level", 90)).setup();
        // One simulated second passes before sound and vibration are checked.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    private ActivityController<RingAlarmActivity> beforeTheFirstSecondIsOver() {
        // This builds without a level extra.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Not made visible: the pulsator's frames would move the clock past the first second.
        return Robolectric.buildActivity(RingAlarmActivity.class).create().start().resume();
    }

    private static boolean playing(RingAlarmActivity activity) {
        try {
            // isPlaying throws IllegalStateException once the player is released, and that is
            // counted as not playing.
            return ReflectionHelpers.<MediaPlayer>getField(activity, "player").isPlaying();
        } catch (IllegalStateException released) {
            return false;
        }
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void chosenRingtoneLoopsWithVibrationUntilStop() {
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_ringtone", chosen.toString()).commit();
        RingAlarmActivity activity = ring(chosen).get();
        assertEquals("Battery reached to 90%", ((TextView) activity.findViewById(R.id.txtAlarm)).getText().toString());
        assertTrue(playing(activity));
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(activity, "player").isLooping());
        assertTrue(vibrating());

        activity.findViewById(R.id.btnStop).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(playing(activity));
        assertFalse(vibrating());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void unansweredDefaultAlarmStopsAfterTwoMinutesAsMissed() {
        RingAlarmActivity activity = ring(Settings.System.DEFAULT_ALARM_ALERT_URI).get();
        assertTrue(playing(activity));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(playing(activity));
        assertTrue(activity.isFinishing());
        assertEquals("Missed battery level alarm", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Battery reached to 90%", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void leavingTheScreenSilencesIt() {
        ActivityController<RingAlarmActivity> controller = ring(Settings.System.DEFAULT_ALARM_ALERT_URI);
        // Pausing and stopping alone silences sound and vibration, and cancels the missed-alarm
        // timeout.
        controller.pause().stop();
        assertFalse(playing(controller.get()));
        assertFalse(vibrating());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void stopInTheFirstSecondKeepsItSilentAndNotMissed() {
        RingAlarmActivity activity = beforeTheFirstSecondIsOver().get();
        activity.findViewById(R.id.btnStop).performClick();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(playing(activity));
        assertFalse(vibrating());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void leavingInTheFirstSecondKeepsItSilent() {
        ActivityController<RingAlarmActivity> controller = beforeTheFirstSecondIsOver();
        // Destroying before the first second leaves nothing playing or vibrating once the clock
        // passes it.
        controller.pause().stop().destroy();
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(playing(controller.get()));
        assertFalse(vibrating());
    }

    @Test
    public void deletedRingtoneStillShowsTheAlarm() {
        Uri gone = Uri.parse("content://media/internal/audio/media/8");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_ringtone", gone.toString()).commit();
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("deleted"));
        RingAlarmActivity activity = ring(gone).get();
        assertEquals("Battery reached to 90%", ((TextView) activity.findViewById(R.id.txtAlarm)).getText().toString());
        activity.findViewById(R.id.btnStop).performClick();
        assertTrue(activity.isFinishing());
    }
}
