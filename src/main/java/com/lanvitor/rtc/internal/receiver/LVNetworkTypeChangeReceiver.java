/*
 * Singleton receiver that forwards connectivity broadcasts to a single callback. register stores
 * the application context and callback and subscribes to CONNECTIVITY_ACTION once; unregister
 * reverses this and clears the callback, after which onReceive does nothing. Each broadcast
 * reports whether any network is connected, and calls onNetworkTypeChanged once for every
 * connected network found.
 */
package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class LVNetworkTypeChangeReceiver extends BroadcastReceiver {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object.
     */
    public static volatile LVNetworkTypeChangeReceiver instance;

    /**
     * Makes repeated register or unregister calls no-ops; it is not synchronized.
     */
    public boolean isReceiverRegisted = false;

    public Context appContext;
    public OnNetworkTypeChangeCallback changeCallback;

    public static LVNetworkTypeChangeReceiver getInstance() {
        if (instance == null) {
            synchronized (LVNetworkTypeChangeReceiver.class) {
                if (instance == null) {
                    instance = new LVNetworkTypeChangeReceiver();
                }
            }
        }

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null before register and after unregister. Because register sets appContext and the
        // callback together, passing this check also means appContext is set.
        if (changeCallback == null) {
            return;
        }

        ConnectivityManager mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Before API 21 only the active network is examined; with no active network neither
        // callback fires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.isConnected()) {
                    changeCallback.onNetworkTypeChanged();
                }
                changeCallback.onNetworkStateUpdate(netInfo.isConnected());
            }
        } else {
            // getAllNetworks api级别需要>=21
            Network[] networks = mConnectivityManager.getAllNetworks();
            boolean hasConnected = false;
            NetworkInfo netInfo;
            // Example: Wi-Fi and mobile both connected gives two onNetworkTypeChanged calls, then
            // onNetworkStateUpdate(true).
            for (int i = 0; i < networks.length; i++) {
                netInfo = mConnectivityManager.getNetworkInfo(networks[i]);
                if (netInfo != null && netInfo.isConnected()) {
                    changeCallback.onNetworkTypeChanged();
                    hasConnected = true;
                }
            }

            changeCallback.onNetworkStateUpdate(hasConnected);
        }
    }

    public void register(Context context, OnNetworkTypeChangeCallback callback) {
        if (isReceiverRegisted) {
            return;
        }
        isReceiverRegisted = true;
        // Keeping the application context means register and unregister use the same context.
        appContext = context.getApplicationContext();
        this.changeCallback = callback;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(this, filter);
    }

    public void unregister() {
        if (!isReceiverRegisted) {
            return;
        }
        isReceiverRegisted = false;

        appContext.unregisterReceiver(this);
        this.changeCallback = null;
    }

    public interface OnNetworkTypeChangeCallback {
        void onNetworkTypeChanged();

        void onNetworkStateUpdate(boolean connected);
    }
}
