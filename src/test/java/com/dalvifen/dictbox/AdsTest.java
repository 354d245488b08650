/*
 * Robolectric tests of how the app gates ads: the banner in the main screen's ad container, the
 * full-screen ad that follows a number of lookups, the native exit and resume popups, and the
 * in-house app popup. A local server serves the app config before each test, so thresholds, ad
 * entries and popup data all come from that config. After each test the server is stopped and the
 * app singletons are reset. The full-ad tests count callback events in instance fields, which
 * start at zero in every test because JUnit builds a new instance for each test method.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.activity.InHouseAdsActivity;
import com.dalvifen.dictbox.activity.NativeAdsFulAdsActivity;
import com.dalvifen.dictbox.appserver.LocalAppServer;
import com.dalvifen.dictbox.fragment.NativeAdsPopupDialog;
import com.dalvifen.dictboxku.R;
import com.google.android.gms.ads.AdView;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Serves the app config for the whole test and is stopped in tearDown.
     */
    LocalAppServer server;
    DictBoxApp app;
    /**
     * Counters bumped by the full-ad callback and by the popup listeners.
     */
    int shown, closed, exits;

    /**
     * Handed to showFullAd; a close is counted even when no ad shows, as the asserts after a false
     * return expect.
     */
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
        server = TestSupport.serveAppConfig();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopAppServer(server);
        // Resetting the singletons keeps one test's pro state, action counts and ad holders out of
        // the next test.
        TestSupport.resetSingletons();
    }

    /** A screen with the main screen's ad container, through its lifecycle. */
    private LinearLayout screenWithAdContainer() {
        // The container is set as the content view before start and resume, because the banner is
        // placed into R.id.viewAdsContainer while the screen comes up.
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
        // Idling the main looper runs whatever the counted actions posted, such as loading the
        // next full ad.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidUserGetsTheBannerAndTheFullAdAfterTheLookupsAppConfigGives() throws Exception {
        LinearLayout container = screenWithAdContainer();
        assertEquals(View.VISIBLE, container.getVisibility());
        // The first child of the container is the banner view, carrying the ad unit id the served
        // config gives.
        assertEquals("ca-app-pub-3940256099942544/9214589741", ((AdView) container.getChildAt(0)).getAdUnitId());

        // the word-list dictionary is not pro-only (PRO_ONLY_WORD_LIST is false)
        assertNotNull(DictManager.getInstance().wordListDict);
        // The threshold of four lookups comes from the served config.
        assertEquals(4, app.getFullAdThreshold());
        // Three lookups stay below the threshold of 4, so an ad is loaded but not yet due.
        lookUp(3);
        // no interstitial loads here, so the native full ad is loaded in its place; the ad arrives
        TestSupport.waitUntil(() -> app.getNativeAdHolder() != null);
        // Calling onAdLoaded by hand marks the native ad as ready, since no ad network answers
        // here.
        app.getNativeAdHolder().onAdLoaded();
        // Below the threshold, showFullAd returns false but still reports one close, so callers go
        // on as if an ad had closed.
        assertFalse(app.showFullAd(false, false, callback, null));
        assertEquals(0, shown);
        assertEquals(1, closed);

        lookUp(1);
        // The fourth lookup reaches 4, so the loaded native ad is shown and the shown count
        // becomes 1.
        assertTrue(app.showFullAd(false, false, callback, null));
        assertEquals(1, shown);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeAdsFulAdsActivity.class.getName(), started.getComponent().getClassName());
        // The ad screen is started from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // After an ad is shown, the threshold rises by 8: 4 becomes 12.
        assertEquals(4 + 8, app.getFullAdThreshold());

        // closing the full ad tells the caller
        ActivityController<NativeAdsFulAdsActivity> adScreen = Robolectric.buildActivity(NativeAdsFulAdsActivity.class, started).setup();
        adScreen.get().findViewById(R.id.buttonClose).performClick();
        assertTrue(adScreen.get().isFinishing());
        // The close count is checked only after the screen has gone through pause, stop and
        // destroy.
        adScreen.pause().stop().destroy();
        assertEquals(2, closed);
        // the time span between full ads (60 s) keeps the next one back even past the threshold
        lookUp(8);
        assertFalse(app.showFullAd(false, false, callback, null));
    }

    @Test
    public void proUserGetsNoBannerAndNoFullAd() throws Exception {
        // Pro status is set before the screen is built, so the banner code sees it while the
        // screen comes up.
        TestSupport.setProUser();
        assertTrue(DictBoxApp.isProUser());
        LinearLayout container = screenWithAdContainer();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());

        // Ten lookups would pass any threshold, yet nothing is loaded for a pro user: neither a
        // native holder nor an interstitial.
        lookUp(10);
        assertNull(app.getNativeAdHolder());
        assertNull(app.interstitialAd);
        assertFalse(app.showFullAd(true, true, callback, null));
        // Each of the two calls reports one close, so closed ends at 2 with nothing shown and no
        // activity started.
        app.showFullAdOrCallback(callback);
        assertEquals(0, shown);
        assertEquals(2, closed);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void exitPopupExitsAndResumePopupOnlyCloses() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NativeAdsPopupDialog exitPopup = new NativeAdsPopupDialog();
        exitPopup.setListener(() -> exits++);
        // With a null native ad the popup still shows, and its item_template view still exists.
        exitPopup.setNativeAd(null);
        // The tag lets the test look the fragment up afterwards; after the exit click it is gone.
        exitPopup.show(host.getSupportFragmentManager(), "NativeAdsExitPopupDialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(exitPopup.getDialog().findViewById(R.id.item_template));
        // Exit runs the listener once and dismisses the dialog.
        exitPopup.getDialog().findViewById(R.id.buttonExit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, exits);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("NativeAdsExitPopupDialog"));

        NativeAdsPopupDialog resumePopup = new NativeAdsPopupDialog();
        resumePopup.setListener(() -> exits++);
        // Resume mode hides the exit button and turns cancel into a Close button that only
        // dismisses, so exits stays at 1.
        resumePopup.setResumeMode(true);
        resumePopup.show(host.getSupportFragmentManager(), "NativeAdsExitPopupDialog_Resume");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, resumePopup.getDialog().findViewById(R.id.buttonExit).getVisibility());
        Button close = (Button) resumePopup.getDialog().findViewById(R.id.buttonCancel);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, exits);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("NativeAdsExitPopupDialog_Resume"));
    }

    @Test
    public void inHousePopupShowsTheAppAppConfigNamesAndOpensItsStorePage() throws Exception {
        // The first db-more-apps entry of the served config must have popup-enabled set.
        JSONObject entry = DictBoxApp.getPreferencesJson().getJSONArray("db-more-apps").getJSONObject(0);
        assertTrue(entry.optBoolean("popup-enabled"));
        // the main screen saves the popup image once, then decodes it before it opens the popup
        File image = new File(DictBoxApp.getPopupImagePath(entry.getString("popupid")));
        FileUtils.copyURLToFile(new URL(entry.getString("imgurl")), image);
        // The popup activity shows app.popupBitmap itself, the same object assertSame later finds
        // in the image view.
        app.popupBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
        assertNotNull(app.popupBitmap);
        Bundle args = new Bundle();
        // These six keys of the config entry become the intent extras the popup reads.
        for (String key : new String[]{"title", "bundleid", "description", "icon-url", "imgurl", "targeturl"}) {
            args.putString(key, entry.optString(key));
        }
        InHouseAdsActivity popup = Robolectric.buildActivity(InHouseAdsActivity.class,
                new Intent(app, InHouseAdsActivity.class).putExtras(args)).setup().get();

        assertEquals("Translator", ((TextView) popup.findViewById(R.id.textTitle)).getText().toString());
        assertSame(app.popupBitmap, ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.imagePopup)).getDrawable()).getBitmap());
        // Install opens the store page for the entry's bundle id and finishes the popup.
        popup.findViewById(R.id.buttonInstall).performClick();
        Intent store = shadowOf(popup).getNextStartedActivity();
        assertEquals("market://details?id=com.dalvifen.translator", store.getDataString());
        assertTrue(popup.isFinishing());
    }
}
