/*
 * Answers connectivity questions by walking the list of network interfaces and checking each one's
 * up and loopback flags, with no Android connectivity service involved; both checks read the list
 * afresh on each call.
 */
package com.evlerel.kuamieugene;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells from the machine's network interfaces whether a network can be reached.
 */
final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /**
     * True when an interface other than the loopback is up.
     */
    static boolean isAvailable() {
        try {
            // Collections.list copies the enumeration so it can be walked with for-each; a single
            // qualifying interface is enough.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces to read: nothing can be reached.
        }
        return false;
    }

    /**
     * True when a wireless interface (named wl...) is up.
     */
    static boolean isWifiConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The check goes by the interface name only: an up interface named, say, wlan0
                // counts, while eth0 does not.
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getName().startsWith("wl")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces to read: no Wi-Fi.
        }
        return false;
    }
}
