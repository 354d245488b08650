/*
 * Turns each broadcast it is registered for into a call on its listener, without reading the
 * intent's contents.
 */
package com.dalvifen.dictbox.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the store's "purchases updated" broadcast on to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface BroadcastListener {
        void onBroadcastReceived();
    }

    private final BroadcastListener listener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, each broadcast does nothing.
        if (listener != null) {
            listener.onBroadcastReceived();
        }
    }
}
