/*
 * Answers whether the active network is available or connected. Every call looks the manager up
 * again, and when that lookup fails, both checks report false instead of throwing.
 */
package com.mivavan.app478937;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks through ConnectivityManager. Its callers hand in no Context, so it asks the
 * process for its application.
 */
public final class NetworkState {

    private NetworkState() {
    }

    private static ConnectivityManager manager() {
        try {
            // currentApplication is static, so invoke takes null as its target; the result is the
            // process's Application, whose system service is then fetched.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (ReflectiveOperationException e) {
            // A missing class or method gives null, which activeNetwork turns into no network, so
            // isAvailable and isConnected return false.
            return null;
        }
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = manager();
        return (manager != null ? manager.getActiveNetworkInfo() : null);
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null && info.isAvailable());
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null && info.isConnected());
    }
}
