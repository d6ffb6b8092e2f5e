/*
 * Asks the platform ConnectivityManager for the active network and reports offline unless that
 * network exists and is connected.
 */
package com.ralnenor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks made before a request is sent.
 */
public class ConnectionUtils {

    public static boolean isDeviceOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so it counts as offline.
        return info == null || !info.isConnected();
    }
}
