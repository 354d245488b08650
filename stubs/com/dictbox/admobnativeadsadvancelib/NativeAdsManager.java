/*
 * Stand-in for the private native-ads module's NativeAdsManager, written for this project from
 * the calls its code makes. No ad is ever loaded: loadAds reports failure to the listener on the
 * main thread and the ad lists stay empty.
 */
package com.dictbox.admobnativeadsadvancelib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {
    /** The loaded ads. */
    public final List<LoadedAd> ads = new ArrayList<>();

    private Listener listener;

    public NativeAdsManager(Context context) {
    }

    /** One loaded ad. */
    public static class LoadedAd {
        public final UnifiedNativeAd nativeAd;

        LoadedAd(UnifiedNativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }
    }

    public interface Listener {
        void onAdsLoaded();

        default void onAdsFailed() {
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** How many ads to request. */
    public void setAdCount(int count) {
    }

    public void loadAds(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdsFailed();
                }
            }
        });
    }
}
