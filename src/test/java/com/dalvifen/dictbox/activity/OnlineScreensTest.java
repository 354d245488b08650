/*
 * Runs four online screens under Robolectric: related apps, online dictionaries, image search and
 * the flash-card list picker. A local app server serving the app's configuration is started before
 * each test, and stopped after it. The app's singletons are then reset, so preferences and word
 * lists written by one test are not seen by the next. Each test builds its activity from an
 * explicit intent and acts on its views as a user would. It then reads the outcome from
 * Robolectric shadows: the next started activity, the last URL a WebView loaded, the result intent
 * and code, or the root preferences JSON.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.TestSupport;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.appserver.LocalAppServer;
import com.dalvifen.dictboxku.R;
import com.google.android.material.tabs.TabLayout;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OnlineScreensTest {
    /**
     * Set by setUp for every test; the images test builds its picture URL from this server's base
     * URL, so the picture is fetched locally.
     */
    LocalAppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serveAppConfig();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopAppServer(server);
        TestSupport.resetSingletons();
    }

    /**
     * Builds an explicit intent for the given activity class on the Robolectric application;
     * callers chain extras onto it.
     */
    static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void moreAppsListsTheAppsNotInstalledAndOpensTheirLinkOrStorePage() {
        // Registering this package with the shadow package manager makes it count as installed, so
        // the related-apps screen leaves it out of its list.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.dalvifen.wordgames";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The MOREAPP extra is present with an empty value; the second build below omits it, and
        // both show the list.
        RelatedAppActivity activity = Robolectric.buildActivity(RelatedAppActivity.class,
                intent(RelatedAppActivity.class).putExtra("MOREAPP", "")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listApps);
        // With the word-games app installed, one row is left, so row 0 is the translator and the
        // tap opens its market page.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.dalvifen.translator",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the package is removed, both apps are listed again, with word games at row 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.dalvifen.wordgames");
        activity = Robolectric.buildActivity(RelatedAppActivity.class, intent(RelatedAppActivity.class)).setup().get();
        ((ListView) activity.findViewById(R.id.listApps)).performItemClick(null, 1, 1);
        assertEquals("market://details?id=com.dalvifen.wordgames",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlineDictionariesShowTheWordInTheChosenOneInTheUsersOrder() throws Exception {
        // Index 1 picks the second dictionary in the current order; the space in the word reaches
        // the URL as %20.
        Bundle extras = new Bundle();
        extras.putInt("index", 1);
        extras.putString("word", "ice cream");
        OnlineActivity activity = Robolectric.buildActivity(OnlineActivity.class,
                intent(OnlineActivity.class).putExtras(extras)).setup().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webViewOnline));
        // In the default order, index 1 is Wikipedia and index 0 is Wiktionary.
        assertEquals("https://en.wikipedia.org/wiki/ice%20cream", page.getLastLoadedUrl());
        ((TabLayout) activity.findViewById(R.id.tabsOnlineDicts)).getTabAt(0).select();
        assertEquals("https://en.wiktionary.org/wiki/ice%20cream", page.getLastLoadedUrl());
        // Selecting a tab saves its index, here 0, under ONLINE_DICT_INDEX_KEY.
        assertEquals(0, DictBoxApp.getRootJson().getInt(AppConstants.ONLINE_DICT_INDEX_KEY));

        // drop(1, 0) moves the second dictionary to the top, so Wikipedia becomes tab 0.
        ReOrderActivity manage = Robolectric.buildActivity(ReOrderActivity.class, intent(ReOrderActivity.class)).setup().get();
        manage.drop(1, 0);
        // The same extras with index 1 now open Wiktionary, so the index counts in the user's
        // order, not in a fixed list.
        activity = Robolectric.buildActivity(OnlineActivity.class, intent(OnlineActivity.class).putExtras(extras)).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabsOnlineDicts);
        assertEquals("Wikipedia", tabs.getTabAt(0).getText());
        assertEquals("https://en.wiktionary.org/wiki/ice%20cream",
                shadowOf((WebView) activity.findViewById(R.id.webViewOnline)).getLastLoadedUrl());
    }

    @Test
    public void onlineImagesSearchTheWordAndGiveBackThePictureChosen() throws Exception {
        // The word is put in the q parameter of an image search (tbm=isch).
        OnlineImagesActivity activity = Robolectric.buildActivity(OnlineImagesActivity.class,
                intent(OnlineImagesActivity.class).putExtra("word", "tea")).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webViewImages);
        assertEquals("https://www.google.com/search?tbm=isch&q=tea", shadowOf(webView).getLastLoadedUrl());

        // A long press on an image hit-test result pointing at a picture on the local server is
        // what the screen offers to keep.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                server.getBaseUrl() + "/dictboxapp/images/icon_translator.png"));
        // the screen's long-press listener on the page
        assertTrue(activity.onLongClick(webView));
        // Confirming the dialog; the result is read only once the activity is finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("tea", result.getStringExtra("word"));
        // The returned path names a local file whose bytes must equal the picture the local server
        // serves.
        File picture = new File(result.getStringExtra(AppConstants.IMAGE_URL_PATH_KEY));
        assertTrue(FileUtils.contentEquals(new File("stubs/appserver-data/dictboxapp/images/icon_translator.png"), picture));
    }

    @Test
    public void reviewWithPicturesStartsFlashCardsOnANonEmptyList() throws Exception {
        // One saved word makes the Bookmarks list non-empty.
        WordListManager.getInstance().bookmarksList.addWord("cherry");
        WordListManager.getInstance().bookmarksList.save(true);
        ListFlashCardActivity activity = Robolectric.buildActivity(ListFlashCardActivity.class,
                intent(ListFlashCardActivity.class)).setup().get();
        ListView lists = (ListView) activity.findViewById(R.id.listWords);
        // Row 0 has no words in this setup, so the tap only shows a dialog and starts no activity.
        lists.performItemClick(null, 0, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Row 1 is Bookmarks; its intent carries the list name, type 1 and the bookmark flag, and
        // the app's flashCardList holds its single word.
        lists.performItemClick(null, 1, 1);
        Intent cards = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlashCardActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("Bookmarks", cards.getStringExtra("wordlist"));
        assertEquals(1, cards.getIntExtra("wordlist_type", 0));
        assertTrue(cards.getBooleanExtra("showBookMarkWordList", false));
        assertEquals(1, DictBoxApp.getInstance().flashCardList.getWordCount());
        assertFalse(cards.getStringExtra("HEADER_TITLE").isEmpty());
    }
}
