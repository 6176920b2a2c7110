/*
 * Full-screen alarm shown when the battery reaches a chosen level. It wakes the screen over the
 * lock screen and shows the level from the intent's "level" extra. One second after creation it
 * starts the chosen sound looping together with a repeating vibration. A single Handler carries
 * both that one-second start and a two-minute timeout. The stop button, onStop and the timeout
 * each stop and release the player, and only the timeout posts a missed-alarm notification, and
 * only while alarmRinging is still true; that notification opens MainActivity.
 */
package com.beltebex.batterylevelalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class RingAlarmActivity extends AppCompatActivity {
    private View rootView;
    TextView alarmText;
    Button stopButton;
    private MediaPlayer player;
    Uri ringtoneUri;
    private Vibrator vibrator;
    private final Handler handler = new Handler();
    private SharedPreferences prefs;
    /**
     * Shown as is when the intent carries no extras; extras without a "level" key give 0 through
     * getInt.
     */
    private int batteryLevel = 100;
    /**
     * Cleared by the stop button and by onStop when they stop a playing player; only the timeout
     * reads it, to decide on the missed-alarm notification.
     */
    private boolean alarmRinging = true;
    /**
     * Because the id is fixed, a later missed alarm replaces the earlier notification instead of
     * adding a second one.
     */
    private int notificationId = 124758;

    private void showMissedAlarmNotification() {
        Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
        notification.setContentTitle("Missed battery level alarm");
        notification.setContentText("Battery reached to " + batteryLevel + "%");
        notification.setLargeIcon(bitmap);
        notification.setPriority(Notification.PRIORITY_LOW);
        notification.setSmallIcon(R.drawable.ic_alarm);
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // A tap clears the existing task and starts MainActivity fresh; with FLAG_UPDATE_CURRENT
        // and request code 1, the same PendingIntent is reused on each missed alarm.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setContentIntent(resultPendingIntent);
        notificationManager.notify(notificationId, notification.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the alarm appear over the lock screen, switch the display on and keep it
        // on while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_ring_alarm);

        if (getIntent().getExtras() != null) {
            batteryLevel = getIntent().getExtras().getInt("level");
        }
            rootView = findViewById(R.id.activity_ring_alarm);
        alarmText = (TextView) findViewById(R.id.txtAlarm);
        alarmText.setText("Battery reached to " + batteryLevel + "%");
        PulsatorLayout pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
        pulsator.start();
        stopButton = (Button) findViewById(R.id.btnStop);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // DEFAULT_RINGTONE_URI is a marker meaning no ringtone was picked, and it maps to the
        // system's default alarm sound.
        String uri = prefs.getString("key_ringtone", "DEFAULT_RINGTONE_URI");

        if (uri.equals("DEFAULT_RINGTONE_URI")) {
            ringtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
        } else {
            ringtoneUri = Uri.parse(uri);
        }
        // create() gives null when the sound is gone or no alarm sound exists; the screen then
        // shows the alarm without sound or vibration.
        player = MediaPlayer.create(this, ringtoneUri);
        if (player != null) {
            player.setLooping(true);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    return;
                }
                if (vibrator.hasVibrator()) {
                    // The entries alternate between pause and vibration, starting with a pause: 50
                    // off, 100 on, 100 off, 250 on, 150 off, 350 on. Repeat index 3 makes the
                    // pattern loop from the 250 ms entry until cancel() is called.
                    long[] pattern = {50, 100, 100, 250, 150, 350};
                    vibrator.vibrate(pattern, 3);
                }
                player.start();
            }
        }, 1000);

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // isPlaying() on a player that was already released elsewhere throws
                    // IllegalStateException, which the empty catch absorbs. alarmRinging only
                    // changes when a playing player was stopped here.
                    if (player != null && player.isPlaying()) {
                        player.stop();
                        player.reset();
                        player.release();
                        vibrator.cancel();
                        alarmRinging = false;
                    }
                } catch (IllegalStateException e) {

                }
                // Stop within the first second must keep the sound from starting, and a stopped
                // alarm is not missed.
                handler.removeCallbacksAndMessages(null);
                finish();
            }
        });

        // Stop ringing after two minutes and notify about the missed alarm if nobody stopped it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                        player.reset();
                        player.release();
                        vibrator.cancel();
                    }
                } catch (IllegalStateException e) {

                }
                if(alarmRinging) {
                    showMissedAlarmNotification();
                }
                finish();
            }
        }, 1000 * 60 * 2);
    }

    @Override
    protected void onStop() {
        try {
            // Leaving the screen, for instance with the home key, silences the alarm and counts it
            // as handled. If the timeout still runs before the activity is destroyed, it then
            // posts no notification.
            if (player != null && player.isPlaying()) {
                player.stop();
                player.reset();
                player.release();
                vibrator.cancel();
                alarmRinging = false;
            }
        } catch (IllegalStateException e) {

        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A screen left before the first second is over must not start ringing afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
