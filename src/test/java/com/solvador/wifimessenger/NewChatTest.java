/*
 * Presses MainActivity's add-chat button under each Wi-Fi and hotspot combination and checks which
 * screen starts or which prompt appears. The wifi helper sets the shadowed WifiManager's enabled
 * flag and connection network id before clicking. These match the cases WifiHotspot.getWifiState
 * separates: off, joined with an id other than -1, and on with id -1.
 */
package com.solvador.wifimessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class NewChatTest {
    /** The phone's hotspot is on: WIFI_AP_STATE_ENABLED. */
    @Implements(WifiManager.class)
    public static class HotspotOn extends ShadowWifiManager {
        @Implementation
        protected int getWifiApState() {
            return 13;
        }
    }

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * This is the service the app reaches through its application context, so state set on it here
     * is what the app sees.
     */
    private final WifiManager wifi =
            (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    private void wifi(boolean enabled, int networkId) {
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        // The click comes after the state is set, so the app reads the values just configured.
        activity.findViewById(R.id.add_chat_button).performClick();
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String startedActivity() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void wifiAndHotspotOffAsksToActivateOne() {
        wifi(false, -1);
        assertEquals("Please Activate Your Wifi Or Hotspot", dialogMessage());
    }

    @Test
    public void wifiConnectedStartsTheServer() {
        // When Wi-Fi is joined to a network, this device becomes the server.
        wifi(true, 1);
        assertEquals(ServerActivity.class.getName(), startedActivity());
    }

    @Test
    @Config(shadows = HotspotOn.class)
    public void hotspotOnStartsTheClient() {
        // Wi-Fi off with the hotspot on starts the client. This test differs from
        // wifiAndHotspotOffAsksToActivateOne only in the HotspotOn shadow.
        wifi(false, -1);
        assertEquals(ClientActivity.class.getName(), startedActivity());
    }

    @Test
    public void wifiOnButNotConnectedAsksToConnect() {
        wifi(true, -1);
        assertEquals("Please Connect Your Wifi To Mobile Hotspot", dialogMessage());
    }

}
