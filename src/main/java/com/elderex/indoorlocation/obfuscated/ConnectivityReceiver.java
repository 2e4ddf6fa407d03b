/*
 * Turns each received broadcast into one boolean call, asking the system ConnectivityManager for
 * the active network and passing true only when one exists and reports itself connected.
 */
package com.elderex.indoorlocation.obfuscated;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener, on each CONNECTIVITY_CHANGE, whether an active network is connected.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    private ConnectivityListener listener;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    public ConnectivityReceiver(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both give null here, so either case reaches the
        // listener as false rather than skipping the call.
        NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        this.listener.onConnectivityChanged(activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
