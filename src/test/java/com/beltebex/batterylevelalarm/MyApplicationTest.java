/*
 * Checks that the application loads its typeface on start and follows connectivity. The test waits
 * for a ConnectivityReceiver to be registered, sets each network state on the shadow
 * ConnectivityManager, broadcasts a connectivity change, and reads MyApplication's private static
 * enabled field to see what the receiver did.
 */
package com.beltebex.batterylevelalarm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltebex.batterylevelalarm.parsing.ConnectivityReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Scans the receivers registered on the application for a ConnectivityReceiver.
     */
    private boolean connectivityReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver) {
                return true;
            }
        }
        return false;
    }

    /**
     * The active network is set before the broadcast because the receiver queries it instead of
     * reading the intent. Idling delivers the broadcast before the field is read.
     */
    private boolean connectivityChangesTo(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getStaticField(MyApplication.class, "enabled");
    }

    @Test
    public void startLoadsTheFontAndFollowsConnectivity() throws Exception {
        assertNotNull(MyApplication.typeface);
        // Polls for up to 250 × 20 ms = 5 s, since the receiver may be registered some time after
        // the application starts.
        for (int i = 0; i < 250 && !connectivityReceiverRegistered(); i++) {
            Thread.sleep(20);
        }
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The states alternate so every step must actually change the field: connected, no network
        // (null), connected again, then a network that exists but is disconnected.
        assertTrue(connectivityChangesTo(connected));
        assertFalse(connectivityChangesTo(null));
        assertTrue(connectivityChangesTo(connected));
        assertFalse(connectivityChangesTo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
    }
}
