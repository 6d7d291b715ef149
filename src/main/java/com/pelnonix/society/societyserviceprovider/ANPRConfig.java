package com.pelnonix.society.societyserviceprovider;

/**
 * A candidate ANPR camera controller found on the local network: its IP address and hardware (MAC)
 * address.
 */
public class ANPRConfig {
    private String ipAddress;
    private String macAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
