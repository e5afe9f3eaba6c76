/*
 * Wraps the application's WifiManager to report whether Wi-Fi is off, joined to a network, or on
 * but not joined, and whether this device's hotspot is on.
 */
package com.solvador.wifimessenger.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHotspot {
    private final WifiManager wifiManager;

    public WifiHotspot(Context context) {
        // The service is taken from the application context, so it is not tied to the activity
        // that was passed in.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** -1: Wi-Fi off, 0: Wi-Fi on and connected to a network, 1: Wi-Fi on but not connected. */
    public int getWifiState() {
        if (!wifiManager.isWifiEnabled()) return -1;
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no network is joined. Both a null info and id -1 give 1.
        return info != null && info.getNetworkId() != -1 ? 0 : 1;
    }

    /** Whether this phone's hotspot is on; WifiManager hides that state, so it is read by reflection. */
    public boolean isHotspotEnabled() {
        try {
            // Any failure reports the hotspot as off. That includes the method being absent, or it
            // returning null so that unboxing the Boolean throws.
            return (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

}
