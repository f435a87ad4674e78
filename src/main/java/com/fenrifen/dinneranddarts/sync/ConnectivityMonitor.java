/*
 * Tells whether any network with internet capability is present and, once started, runs a supplied
 * callback whenever the default network appears, is lost or changes capabilities. start and stop
 * register and unregister at most one callback at a time. A failed registration leaves the monitor
 * unstarted, so start can be called again.
 */
package com.fenrifen.dinneranddarts.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class ConnectivityMonitor {
    private final ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;

    public ConnectivityMonitor(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void start(Runnable changed) {
        // A second start while registered is ignored, so the first Runnable keeps receiving
        // events.
        if (manager == null || callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { changed.run(); }
            @Override public void onLost(Network network) { changed.run(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { changed.run(); }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException error) {
            // Clearing the field lets a later start retry and keeps stop from unregistering a
            // callback that never registered.
            callback = null;
        }
    }

    public void stop() {
        if (manager != null && callback != null) {
            try { manager.unregisterNetworkCallback(callback); } catch (RuntimeException ignored) {}
            callback = null;
        }
    }

    public boolean isOnline() {
        if (manager == null) return false;
        // The active network is tried first. If it lacks internet, every known network is scanned,
        // so a connected non-default network still counts as online. Only the scan is guarded, and
        // an exception there reports offline.
        if (hasInternet(manager.getActiveNetwork())) return true;
        try {
            for (Network network : manager.getAllNetworks()) {
                if (hasInternet(network)) return true;
            }
            return false;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * A null network or missing capabilities count as no internet. Only the internet capability is
     * checked, not whether the connection was validated.
     */
    private boolean hasInternet(Network network) {
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
