/*
 * Each init call registers one connectivity receiver. Every broadcast refreshes the shared
 * NetworkUtil.networkState. Only when the value differs from before does it call each registered
 * listener with the matching callback. The enum's single constant makes the helper one shared
 * instance.
 */
package cn.fentelin.ufile.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import cn.fentelin.ufile.util.NetworkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows connectivity changes: keeps NetworkUtil.networkState current and tells the listeners
 * when the state changes.
 */
public enum NetworkStateHelper {
    INSTANCE;

    /**
     * Copy-on-write lets listeners register or unregister during a dispatch without disturbing the
     * loop; duplicates are allowed and get called twice.
     */
    private final List<IOnNetworkStateChangedListener> listeners = new CopyOnWriteArrayList<>();

    public void init(Context context) {
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int old = NetworkUtil.networkState;
                NetworkUtil.refreshNetworkState(context);
                // A repeated broadcast with no change in state notifies no one.
                if (old == NetworkUtil.networkState) return;
                for (IOnNetworkStateChangedListener l : listeners) {
                    // Any state other than Wi-Fi or mobile is reported as disconnected.
                    if (NetworkUtil.networkState == NetworkUtil.NETWORK_WIFI) l.onChangeToWifi();
                    else if (NetworkUtil.networkState == NetworkUtil.NETWORK_MOBILE) l.onChangeToMobile();
                    else l.onDisconnected();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void register(IOnNetworkStateChangedListener listener) {
        listeners.add(listener);
    }

    public void unregister(IOnNetworkStateChangedListener listener) {
        listeners.remove(listener);
    }
}
