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
    /** The loaded ads; the code reads the same list under three names. */
    public final List<LoadedAd> ads = new ArrayList<>();
    public final List<LoadedAd> nativeAds = ads;
    public final List<LoadedAd> loadedAds = ads;

    private Listener listener;

    public NativeAdsManager(Context context) {
    }

    /** One loaded ad; the code reads it as nativeAd or as ad. */
    public static class LoadedAd {
        public final UnifiedNativeAd nativeAd;
        public final UnifiedNativeAd ad;

        LoadedAd(UnifiedNativeAd nativeAd) {
            this.nativeAd = nativeAd;
            this.ad = nativeAd;
        }
    }

    /** The code overrides the failure under either name; a failure reaches both. */
    public interface Listener {
        void onAdsLoaded();

        default void onAdsFailedToLoad() {
            onAdsFailed();
        }

        default void onAdsFailed() {
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** How many ads to request. */
    public void setAdCount(int count) {
    }

    /** The same as setAdCount. */
    public void setNumberOfAds(int count) {
    }

    public void loadAds(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdsFailedToLoad();
                }
            }
        });
    }
}
