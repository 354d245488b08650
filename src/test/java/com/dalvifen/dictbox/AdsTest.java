package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.dalvifen.dictbox.activity.NativeAdsFulAdsActivity;
import com.dalvifen.dictbox.appserver.LocalAppServer;
import com.dalvifen.dictboxku.R;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    LocalAppServer server;
    String serverUrl;
    DictBoxApp app;
    int shown, closed;

    final FullAdCallback callback = new FullAdCallback() {
        @Override
        public void onFullAdShown() {
            shown++;
        }

        @Override
        public void onFullAdClosed() {
            closed++;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = DictBoxApp.getInstance();
        server = LocalAppServer.start(new File("stubs/appserver-data"));
        serverUrl = AppConstants.SERVER_URL;
        AppConstants.SERVER_URL = server.getBaseUrl();
        // what the main screen's AppConfigTask fetches and stores
        JSONObject appConfig = new JSONObject(AppUtils.postRequest(AppUtils.buildRequestUrl(
                "/dictboxapp/appconfig_3.json?&rmoreapps=true&rdictslangs=true&swidth=0&sheight=0")));
        DictBoxApp.getRootJson().put(AppConstants.APP_CONFIG_KEY, appConfig);
        DictBoxApp.getRootJson().put(AppConstants.ADMOB_BANNER_ID, appConfig.getString(AppConstants.ADMOB_BANNER_ID));
    }

    @After
    public void tearDown() throws Exception {
        AppConstants.SERVER_URL = serverUrl;
        server.stop();
        TestSupport.resetSingletons();
    }

    /** A screen with the main screen's ad container, through its lifecycle. */
    private LinearLayout screenWithAdContainer() {
        ActivityController<BannerAdActivity> controller = Robolectric.buildActivity(BannerAdActivity.class).create();
        LinearLayout container = new LinearLayout(controller.get());
        container.setId(R.id.viewAdsContainer);
        controller.get().setContentView(container);
        controller.start().postCreate(null).resume().visible();
        return container;
    }

    /** The lookups of the main screen each count one action. */
    private void lookUp(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            DictBoxApp.bumpActionCount();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidUserGetsTheBannerAndTheFullAdAfterTheLookupsAppConfigGives() throws Exception {
        LinearLayout container = screenWithAdContainer();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("ca-app-pub-3940256099942544/9214589741", ((AdView) container.getChildAt(0)).getAdUnitId());

        // the word-list dictionary is not pro-only (PRO_ONLY_WORD_LIST is false)
        assertNotNull(DictManager.getInstance().wordListDict);
        assertEquals(4, app.getFullAdThreshold());
        lookUp(3);
        // no interstitial loads here, so the native full ad is loaded in its place; the ad arrives
        TestSupport.waitUntil(() -> app.getNativeAdHolder() != null);
        app.getNativeAdHolder().onAdLoaded();
        assertFalse(app.showFullAd(false, false, callback, null));
        assertEquals(0, shown);
        assertEquals(1, closed);

        lookUp(1);
        assertTrue(app.showFullAd(false, false, callback, null));
        assertEquals(1, shown);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeAdsFulAdsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(4 + 8, app.getFullAdThreshold());

        // closing the full ad tells the caller and loads the next one
        ActivityController<NativeAdsFulAdsActivity> adScreen = Robolectric.buildActivity(NativeAdsFulAdsActivity.class, started).setup();
        adScreen.get().findViewById(R.id.buttonClose).performClick();
        assertTrue(adScreen.get().isFinishing());
        adScreen.pause().stop().destroy();
        assertEquals(2, closed);
        // the time span between full ads (60 s) keeps the next one back even past the threshold
        lookUp(8);
        assertFalse(app.showFullAd(false, false, callback, null));
    }

    @Test
    public void proUserGetsNoBannerAndNoFullAd() throws Exception {
        TestSupport.setProUser();
        assertTrue(DictBoxApp.isProUser());
        LinearLayout container = screenWithAdContainer();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        lookUp(10);
        assertNull(app.getNativeAdHolder());
        assertNull(app.interstitialAd);
        assertFalse(app.showFullAd(true, true, callback, null));
        app.showFullAdOrCallback(callback);
        assertEquals(0, shown);
        assertEquals(2, closed);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
