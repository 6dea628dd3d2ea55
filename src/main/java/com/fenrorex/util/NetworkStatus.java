/*
 * Reports whether the default network has internet capability, both as a one-off check and as
 * listener updates delivered on the main thread. Connected states are posted immediately. Offline
 * states wait OFFLINE_DEBOUNCE_MS and then re-check isConnected, so a quick hand-over between
 * networks is not reported as a drop. One shared pendingOffline runnable is cancelled on every
 * event, so only the most recent loss can fire. After registering, the listener also receives a
 * posted initial state: false when there is no ConnectivityManager, otherwise the current
 * isConnected result.
 */
package com.fenrorex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

public final class NetworkStatus {
    private static final long OFFLINE_DEBOUNCE_MS = 600L;

    public interface Listener {
        void onNetworkStateChanged(boolean connected);
    }

    private NetworkStatus() {}

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = context.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        if (capabilities == null) return false;

        // Only the INTERNET capability is checked; the network does not need to be validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static void registerDefaultNetworkCallback(Context context, Listener listener) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
        if (cm == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onNetworkStateChanged(false));
            return;
        }

        Handler main = new Handler(Looper.getMainLooper());
        // Offline is only reported if the device is still disconnected after the debounce delay.
        Runnable pendingOffline = () -> {
            if (!isConnected(appContext)) {
                listener.onNetworkStateChanged(false);
            }
        };

        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Cancelling the pending check stops an earlier loss from reporting offline after
                // this network has come up.
                main.removeCallbacks(pendingOffline);
                main.post(() -> listener.onNetworkStateChanged(true));
            }

            @Override
            public void onLost(Network network) {
                main.removeCallbacks(pendingOffline);
                main.postDelayed(pendingOffline, OFFLINE_DEBOUNCE_MS);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // This can fire many times for the same network, so listeners may receive repeated
                // true values.
                boolean connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                main.removeCallbacks(pendingOffline);

                if (connected) {
                    main.post(() -> listener.onNetworkStateChanged(true));
                } else {
                    main.postDelayed(pendingOffline, OFFLINE_DEBOUNCE_MS);
                }
            }
        };

        try {
            cm.registerDefaultNetworkCallback(callback);
        } catch (Throwable t) {
            // If registration throws, the listener gets this single snapshot and never any later
            // updates.
            main.post(() -> listener.onNetworkStateChanged(isConnected(appContext)));
            return;
        }

        main.post(() -> listener.onNetworkStateChanged(isConnected(appContext)));
    }
}
