/*
 * Holds one neighbour read from the ARP table: its IP address, hardware address and device name.
 * Only the IP has a getter.
 */
package com.solvador.wifimessenger.wifi;

public class ClientScanResult {
    private final String ipAddr;
    private final String hWAddr;
    private final String device;

    public ClientScanResult(String ipAddr, String hWAddr, String device) {
        this.ipAddr = ipAddr;
        this.hWAddr = hWAddr;
        this.device = device;
    }

    public String getIpAddr() {
        return ipAddr;
    }

}
