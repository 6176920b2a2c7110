/*
 * Shows the device's battery state on one screen and links out to settings, sharing and store
 * pages. A receiver for the sticky battery-changed broadcast is registered in onCreate and removed
 * in onDestroy. It turns each update into percentage, health, status, voltage and temperature text
 * and an arc gauge, and the first update animates the gauge up from zero on a worker thread. A
 * guillotine side menu holds the settings, share, rate and more entries. Settings are reached
 * through openSettings, which may first show an interstitial ad whose close callback then opens
 * SettingsActivity. onResume re-reads the alarm switch, reloads that interstitial and starts
 * NotificationUpdateService, while the back key first closes the menu and then may ask for a
 * rating before leaving.
 */
package com.beltebex.batterylevelalarm;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltebex.batterylevelalarm.parsing.NotificationUpdateService;
import com.beltebex.batterylevelalarm.parsing.PlayStoreChecker;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.yalantis.guillotine.animation.GuillotineAnimation;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag used only by logError, taken from the class's simple name.
     */
    private String tag = MainActivity.class.getSimpleName();
    private FrameLayout mainLayout;
    View hamburgerIcon;
    private Toolbar toolbar;
    private View sideMenu;

    private LinearLayout settingsGroup;
    private LinearLayout shareGroup;
    private LinearLayout rateGroup;
    private LinearLayout moreGroup;

    private ArcProgress arcProgress;
    private TextView alarmText;
    private TextView temperatureText;
    private TextView healthText;
    private TextView voltageText;
    private ShimmerTextView statusText;

    /**
     * True until the first battery broadcast is handled; it decides whether the gauge counts up
     * from zero or jumps straight to the new level.
     */
    private boolean firstUpdate = true;
    private SharedPreferences defaultPrefs;
    private boolean alarmOn;
    boolean menuOpen = false;

    private Shimmer shimmer;
    private InterstitialAd interstitialAd;

    /**
     * ratePrefs holds only the isRate flag read in onBackPressed, and rateEditor writes to that
     * same file from the rating dialog's buttons.
     */
    private SharedPreferences ratePrefs;
    private SharedPreferences.Editor rateEditor;
    /**
     * Runs on the main thread for each battery-changed delivery and writes directly into the views
     * and the shimmer made by initViews, so it must never be registered before initViews has run.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // EXTRA_TEMPERATURE is given in tenths of a degree Celsius; a raw 312 gives 31.2 °C
            // and, by 9 * 31.2 / 5 + 32, about 88.16 °F.
            float celcsiusTemperature = temperature / 10f;
            float fahrenheitTemperature = (((9 * celcsiusTemperature) / 5) + 32);
            Bundle bundle = intent.getExtras();
            Log.i("BatteryLevel", bundle.toString());

            if (present) {
                int rawlevel = 0;
                // This guards against the -1 defaults and a zero scale, which leave the percentage
                // at 0; level 90 on scale 200 gives 9000 / 200 = 45.
                if (level >= 0 && scale > 0) {
                    rawlevel = (level * 100) / scale;
                }

                // This text block is only logged, together with the raw extras; the views below
                // get their values separately.
                String message = "Battery Level: " + rawlevel + "%\n";
                message += "Technology: " + technology + "\n";
                message += "Plugged: " + getPluggedName(plugged) + "\n";
                message += "Health: " + getHealthName(health) + "\n";
                message += "Status: " + getStatusName(status) + "\n";
                message += "Voltage: " + voltage + "\n";
                message += "Temperature: " + temperature + "\n";
                message += "\n\n" + bundle.toString();
                logError(message);
                healthText.setText(String.valueOf(getHealthName(health)));
                statusText.setText(getStatusName(status));
                voltageText.setText(String.valueOf(voltage) + " mV");
                temperatureText.setText(String.valueOf(celcsiusTemperature) + " °C | " + fahrenheitTemperature + " °F");

                final int batteryLevel = rawlevel;

                // Only the first broadcast after creation animates. A worker thread raises the
                // gauge one step at a time and posts each value to the UI thread, because views
                // may only be changed there. It sleeps 70 ms between steps, so 45% takes about
                // 3.15 s, and later broadcasts set the value at once.
                if (firstUpdate) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < batteryLevel; i++) {
                                final int finalI = i + 1;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        arcProgress.setProgress(finalI);
                                    }
                                });
                                try {
                                    Thread.sleep(70);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                    // Cleared right after the thread starts, so a broadcast that arrives while the
                    // gauge is still counting up takes the direct path below.
                    firstUpdate = false;
                } else {
                    arcProgress.setProgress(rawlevel);
                }

                // The comparison uses the rounded-down percentage. For example, level 159 on scale
                // 1000 gives 15900 / 1000 = 15, which gets the low-level colour, and anything
                // above 15 gets the other colour.
                if (rawlevel <= 15) {
                    arcProgress.setFinishedStrokeColor(Color.parseColor("#F34235"));
                } else {
                    arcProgress.setFinishedStrokeColor(Color.parseColor("#2ecc71"));
                }
                arcProgress.animate();
            } else {
                logError("Battery not present!!!");
                Toast.makeText(getApplicationContext(), "Battery not present!!!", Toast.LENGTH_SHORT).show();
            }
        }
    };


    private void logError(String message) {
        Log.e(tag, message);
    }

    private String getPluggedName(int plugged) {
        String state = "Battery";
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                state = "Battery";
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                state = "USB Port";
                break;
        }

        return state;
    }

    /**
     * Codes with no case, together with the cold and unknown cases, keep the default "Unknown".
     */
    private String getHealthName(int health) {
        String state = "Unknown";
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                break;

            case BatteryManager.BATTERY_HEALTH_DEAD:
                state = "Dead";
                break;

            case BatteryManager.BATTERY_HEALTH_GOOD:
                state = "Good";
                break;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                state = "Over Heat";
                break;

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                state = "Over Voltage";
                break;

            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                break;

            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                state = "Failure";
                break;
        }

        return state;
    }

    /**
     * Besides naming the status, this drives the shimmer. Charging starts it on statusText, the
     * other three known states call shimmer.cancel(), and an unlisted code leaves it as it is.
     */
    private String getStatusName(int status) {
        String state = "Unknown";
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                state = "Charging";
                shimmer.start(statusText);
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                state = "Discharging";
                shimmer.cancel();
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                state = "Fully Charged";
                shimmer.cancel();
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                state = "Not Charging";
                shimmer.cancel();
                break;
        }

        return state;
    }

    /**
     * The toolbar must become the support action bar and the side menu must be added before
     * setupGuillotineMenu, because the animation builder takes toolbar, sideMenu and
     * hamburgerIcon.
     */
    private void initViews() {
        mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
        hamburgerIcon = findViewById(R.id.content_hamburger);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(null);
        }

        sideMenu = LayoutInflater.from(this).inflate(R.layout.side_menu, null);
        mainLayout.addView(sideMenu);
        setupGuillotineMenu();

        // findViewById searches the whole window hierarchy, which at this point includes the side
        // menu added above.
        settingsGroup = (LinearLayout) findViewById(R.id.settings_group);
        shareGroup = (LinearLayout) findViewById(R.id.share_group);
        rateGroup = (LinearLayout) findViewById(R.id.rate_group);
        moreGroup = (LinearLayout) findViewById(R.id.more_group);

        arcProgress = (ArcProgress) findViewById(R.id.arc_progress);
        alarmText = (TextView) findViewById(R.id.txtAlarm);
        temperatureText = (TextView) findViewById(R.id.txtBatteryTemperature);
        healthText = (TextView) findViewById(R.id.txtBatteryHealth);
        voltageText = (TextView) findViewById(R.id.txtBatteryVoltage);
        statusText = (ShimmerTextView) findViewById(R.id.txtBatteryStatus);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The gauge is a square one 4.5th of the screen height; on a display 1920 pixels tall,
        // 1920 / 4.5 = 426.67 is truncated to 426 by the cast.
        int progressSize = (int) (displaymetrics.heightPixels / 4.5);

        arcProgress.getLayoutParams().width = progressSize;
        arcProgress.getLayoutParams().height = progressSize;

        // The shimmer is created here, before the receiver is registered, because getStatusName
        // starts or cancels it on every battery broadcast.
        shimmer = new Shimmer();
        shimmer.setRepeatCount(ValueAnimator.INFINITE)
                .setDuration(1500L)
                .setStartDelay(200L)
                .setDirection(Shimmer.ANIMATION_DIRECTION_LTR);
    }

    /**
     * Called one second after onCreate through a Handler; the banner view is made visible only
     * once an ad has loaded.
     */
    private void loadBannerAd() {
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
        final AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from every onResume, so each return to this screen replaces interstitialAd with a new
     * instance and requests a fresh ad.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            // Closing the ad is where the navigation deferred by openSettings finally happens;
            // without it, showing an ad would never lead to the settings screen.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settings);
            }
        });
    }

    private void openSettings() {
        // When interstitialAd.isLoaded() is true, its show() is called and opening settings is left to the
        // listener's onAdClosed() callback. Otherwise settings open directly.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settings);
        }
    }

    /**
     * Each call builds a new animation with setClosedOnStart(true); onBackPressed and the settings
     * entry call it again while the menu is on screen.
     */
    private void setupGuillotineMenu() {
        new GuillotineAnimation.GuillotineBuilder(sideMenu, sideMenu.findViewById(R.id.guillotine_hamburger), hamburgerIcon)
                .setStartDelay(250L)
                .setActionBarViewForAnimation(toolbar).setClosedOnStart(true).build();
    }

    /**
     * The battery-changed intent is sticky, so the current state is delivered soon after
     * registration instead of waiting for the next change.
     */
    private void registerBatteryReceiver() {
        IntentFilter bf = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, bf);
    }

    private void unregisterBatteryReceiver() {
        unregisterReceiver(batteryReceiver);
    }

    /**
     * The back key is handled in three stages: closing the menu, showing the rating prompt, and
     * only then the normal back action.
     */
    @Override
    public void onBackPressed() {
        // While the menu is shown, back only rebuilds the menu in its closed state and stays in
        // the activity.
        if (sideMenu.isShown()) {
            setupGuillotineMenu();
        } else {
            // isRate defaults to true, so the dialog appears on every exit until Rate Now or
            // No,Thanks stores false; Later finishes without saving, so the prompt comes back next
            // time.
            if (ratePrefs.getBoolean("isRate", true)) {
                AlertDialog.Builder rateAlertBuilder = new AlertDialog.Builder(this);
                rateAlertBuilder.setTitle("Rate this app");
                rateAlertBuilder.setMessage("If you like my application, would you take a moment to rate it? " +
                        "It won't take more than a minute. Your positive ratings and feedback " +
                        "will help me a lot.\nThanks for your support!");
                rateAlertBuilder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is committed before startActivity, so the prompt is switched
                        // off for later exits even when launching the store throws and the toast
                        // is shown instead.
                        try {
                            rateEditor.putBoolean("isRate", false);
                            rateEditor.commit();
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(),
                                    "Please install Play Store app to continue.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                rateAlertBuilder.setNegativeButton("No,Thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        rateEditor.putBoolean("isRate", false);
                        rateEditor.commit();
                        finish();
                    }
                });

                rateAlertBuilder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                rateAlertBuilder.show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters here. The rate prefs are read by onBackPressed, and initViews must come
        // before registerBatteryReceiver because the sticky broadcast writes into the views and
        // the shimmer.
        ratePrefs = getSharedPreferences("ratePref", MODE_PRIVATE);
        rateEditor = ratePrefs.edit();
        initViews();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        }, 1000);

        registerBatteryReceiver();

        moreGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean installed = PlayStoreChecker.isPlayStoreInstalled(MainActivity.this);
                if (installed) {
                    // If no app handles the market search link, ActivityNotFoundException is
                    // caught and the same search is opened as a web page.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Sample+Publisher")));
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Please install Play Store app to continue.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                String shareBody = "Hi...Now you can get your Smartphone battery information " +
                        "and Save battery from overcharging easily with help of " +
                        "Battery Level Alarm app." +
                        "\nDownload app from https://play.google.com/store/apps/details?id="
                        + getPackageName();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share App"));
            }
        });

        // The market link is used when a store app is installed, and otherwise the web page for
        // this package.
        rateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean installed = PlayStoreChecker.isPlayStoreInstalled(MainActivity.this);
                if (installed) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        settingsGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt closed before settings, or the ad in front of them, are
                // opened.
                setupGuillotineMenu();
                openSettings();
            }
        });

        // Tapping the alarm status leads to settings, where key_alarm is switched.
        alarmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * this relies on onCreate having registered it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBatteryReceiver();
    }

    /**
     * This also runs on return from SettingsActivity, so key_alarm is re-read here to keep the
     * text and icon in step with the switch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        alarmOn = defaultPrefs.getBoolean("key_alarm", false);
        if (alarmOn) {
            alarmText.setText("Alarm is ON");
            alarmText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_alarm2), null, null);
        } else {
            alarmText.setText("Alarm is OFF");
            alarmText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_alarm), null, null);
        }
        loadInterstitialAd();

        // This is called on every resume; startService does not create a running service again but
        // delivers another start command to it.
        startService(new Intent(getApplicationContext(), NotificationUpdateService.class));
    }
}
