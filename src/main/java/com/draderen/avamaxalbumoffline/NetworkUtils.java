/*
 * Answers from the local interface list alone, without opening any connection.
 */
package com.draderen.avamaxalbumoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * Whether a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is skipped because it is up even with no network.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // When the interfaces can't be listed, the method reports no network.
            e.printStackTrace();
        }
        return false;
    }
}
