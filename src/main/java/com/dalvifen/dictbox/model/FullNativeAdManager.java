/*
 * Preloads one native ad through a NativeAdLoader and opens the full-screen ad activity. loadAd
 * clears adLoaded, makes a fresh loader and registers an anonymous listener that forwards
 * onAdLoaded only while that loader is still the current one. onAdLoaded then sets the flag that
 * isAdLoaded reports. getAdView reads from whichever loader is current. showFullAds starts the
 * activity without checking whether an ad has loaded.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.dictbox.admobnativeadsadvancelib.NativeAdLoader;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.activity.NativeAdsFulAdsActivity;

public class FullNativeAdManager implements NativeAdLoader.OnAdLoadedListener {

    Context context;

    NativeAdLoader nativeAdLoader;

    OnReadyListener listener;

    public FullNativeAdManager(Context context) {
        this.context = context;
    }

    boolean adLoaded = false;

    public void setListener(OnReadyListener listener) {
        this.listener = listener;
    }

    public interface OnReadyListener {
        public void onReady();
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * Returns null until loadAd has run once; after a reload it gives what the newest loader
     * returns, not the earlier ad.
     */
    public View getAdView() {
        if (nativeAdLoader != null) {
            return nativeAdLoader.getAdView();
        }
        return null;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void loadAd() {

        // Cleared before the new load starts, so isAdLoaded stays false until this loader reports
        // back, and an earlier ad's flag does not carry over.
        adLoaded = false;
        final NativeAdLoader loader = new NativeAdLoader(context);
        nativeAdLoader = loader;
        nativeAdLoader.setListener(new NativeAdLoader.OnAdLoadedListener() {
            @Override
            public void onAdLoaded() {
                // a replaced loader's ad is not the one getAdView returns
                if (nativeAdLoader == loader)
                    FullNativeAdManager.this.onAdLoaded();
            }
        });
        nativeAdLoader.loadAd(DictBoxApp.getNativeAdUnitId());

    }

    public void showFullAds() {
        Log.d("text", "show_full_native_ads");

        Intent intent = new Intent(context, NativeAdsFulAdsActivity.class);
        // context may be an Application rather than an Activity, and Android requires NEW_TASK to
        // start an activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onAdLoaded() {
        adLoaded = true;
        Log.d("text", "NativeInterstitialAd_Load");
    }

}
