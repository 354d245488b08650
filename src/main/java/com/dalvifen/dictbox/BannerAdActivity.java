package com.dalvifen.dictbox;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;
import com.dalvifen.dictboxku.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Base of the app's screens. Unpaid users get a banner ad in the screen's R.id.viewAdsContainer,
 * if it has one; for pro users the container is hidden. It also tells the application which screen
 * is showing, and knows whether the night theme is on.
 */
public class BannerAdActivity extends AppCompatActivity {
    protected boolean nightMode;
    AdView bannerView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadBannerAd();
    }

    public void loadBannerAd() {
        ViewGroup container = (ViewGroup) findViewById(R.id.viewAdsContainer);
        if (container == null || DictBoxApp.isProUser()) {
            hideAdsIfPremium();
            return;
        }
        if (bannerView == null) {
            bannerView = new AdView(this);
            bannerView.setAdSize(AdSize.BANNER);
            bannerView.setAdUnitId(DictBoxApp.getRootJson().optString(AppConstants.ADMOB_BANNER_ID,
                    getString(R.string.admob_banner_main)));
            container.addView(bannerView);
        }
        bannerView.loadAd(new AdRequest.Builder().build());
    }

    public void hideAdsIfPremium() {
        if (DictBoxApp.isProUser()) {
            View container = findViewById(R.id.viewAdsContainer);
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void updateNightMode() {
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        nightMode = mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The upgrade (purchase) screen. */
    public void openUpgrade() {
        startActivity(new Intent(this, UpgradedToPremiumActivity.class));
    }

    /** The store page of the paid edition. */
    public void openProVersion() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DictBoxApp.getInstance().getProStoreUrl())));
    }

    /** The up button closes a screen that does not handle it itself. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DictBoxApp.getInstance().setCurrentActivity(this);
        DictBoxApp.getInstance().onActivityResumed(this);
        hideAdsIfPremium();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DictBoxApp.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        DictBoxApp.getInstance().clearCurrentActivity(this);
        if (bannerView != null) {
            bannerView.destroy();
        }
        super.onDestroy();
    }
}
