/*
 * Forwards each connectivity-change broadcast to the listener given at construction, without
 * reading anything from the intent; getIntentFilter returns the filter to register it with.
 */
package com.bratero.crunch.iceservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectionChangedReceiver extends BroadcastReceiver {

    public interface ConnectionChangedListener {
        void onConnectionChanged();
    }

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private ConnectionChangedListener mListener;

    public ConnectionChangedReceiver(ConnectionChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No data from the broadcast is passed on; the listener only learns that something
        // changed.
        mListener.onConnectionChanged();
    }
}
