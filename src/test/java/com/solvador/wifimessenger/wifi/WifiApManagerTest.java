/*
 * Reads the test ARP table through WifiApManager and expects only the complete entry. Passing
 * false skips reachability probing, so the result does not depend on whether any address answers.
 */
package com.solvador.wifimessenger.wifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WifiApManagerTest {

    @Test
    public void readsCompleteArpEntriesOnly() {
        // src/test/resources/arp (set in the pom): a header, 127.0.0.1 complete, 127.0.0.2 incomplete
        ArrayList<String> ips = new ArrayList<>();
        for (ClientScanResult c : new WifiApManager(RuntimeEnvironment.getApplication()).getClientList(false)) {
            ips.add(c.getIpAddr());
        }
        assertEquals("[127.0.0.1]", ips.toString());
    }

}
