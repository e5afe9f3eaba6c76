/*
 * Lists the hosts in the kernel ARP table that have a complete hardware address, optionally
 * keeping only those that answer a reachability probe. The table is read from /proc/net/arp unless
 * the system property names another file, which lets tests supply a fixed table.
 */
package com.solvador.wifimessenger.wifi;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class WifiApManager {
    /** System property naming the ARP file to read instead of /proc/net/arp. */
    private static final String ARP_FILE_PROPERTY = "wifimessenger.arp";
    /**
     * This is the number of milliseconds each host gets to answer isReachable. Hosts are probed
     * one after another, so ten entries can take up to three seconds.
     */
    private static final int REACHABLE_TIMEOUT = 300;

    public WifiApManager(Context context) {
    }

    public ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
        ArrayList<ClientScanResult> result = new ArrayList<>();
        String arpFile = System.getProperty(ARP_FILE_PROPERTY, "/proc/net/arp");
        try (BufferedReader br = new BufferedReader(new FileReader(arpFile))) {
            br.readLine(); // header: IP address, HW type, Flags, HW address, Mask, Device
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are split on runs of spaces. A row with fewer than six columns is
                // skipped rather than failing the read.
                String[] parts = line.trim().split(" +");
                if (parts.length < 6) continue;
                String mac = parts[3];
                // A MAC in six colon-separated pairs marks a resolved entry, and an all-zero MAC
                // marks one not yet resolved. Both checks drop unfinished rows.
                if (!mac.matches("..:..:..:..:..:..") || mac.equals("00:00:00:00:00:00")) continue;
                // If getByName or isReachable throws an IOException, the whole read ends; the
                // catch logs it and the entries gathered so far are still returned.
                if (onlyReachables && !InetAddress.getByName(parts[0]).isReachable(REACHABLE_TIMEOUT)) continue;
                result.add(new ClientScanResult(parts[0], mac, parts[5]));
            }
        } catch (IOException e) {
            Log.e("WifiApManager", "reading " + arpFile, e);
        }
        return result;
    }

}
