/*
 * Stand-in for the private native-ads module's NativeAdLoader, written for this project from the
 * calls its code makes. No ad is ever loaded: loadAd reports failure to the listener on the main
 * thread and there is no ad view.
 */
package com.dictbox.admobnativeadsadvancelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAdLoader {
    private OnAdLoadedListener listener;

    public NativeAdLoader(Context context) {
    }

    public interface OnAdLoadedListener {
        void onAdLoaded();

        default void onAdFailedToLoad() {
        }
    }

    public void setListener(OnAdLoadedListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad();
                }
            }
        });
    }

    /** The view of the loaded ad: none, since no ad loads. */
    public View getAdView() {
        return null;
    }
}
