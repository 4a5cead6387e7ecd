package com.torbevio.musikkoplo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * True when a network interface other than loopback is up. Takes no Context, so it asks
     * java.net rather than ConnectivityManager.
     */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e) {
            // No interface could be read: no network
        }
        return false;
    }
}
