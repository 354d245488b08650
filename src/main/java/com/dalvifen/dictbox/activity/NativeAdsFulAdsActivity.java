package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.FullNativeAdManager;
import com.dalvifen.dictboxku.R;

/**
 * Shows the loaded native ad full screen, in place of an interstitial. Closing it tells the ad
 * manager's listener, which loads the next ad.
 */
public class NativeAdsFulAdsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_ads_full);
        View adView = DictBoxApp.getInstance().getNativeAdView();
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ((FrameLayout) findViewById(R.id.adContainer)).addView(adView);
        }
        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FullNativeAdManager holder = DictBoxApp.getInstance().getNativeAdHolder();
        if (holder != null) {
            holder.notifyListener();
        }
    }
}
