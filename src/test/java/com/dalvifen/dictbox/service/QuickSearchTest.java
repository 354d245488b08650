/*
 * Robolectric tests of ServiceFloating, the floating quick search. Each test starts the service
 * through start(), then works its search window, suggestion list, meaning web view, menu and
 * bubble overlay by reaching into the service's fields. Lookups run on the dictionaries setUp
 * installs, where "wat" gives the single suggestion "water". Typed text goes from searchEdit to
 * wordList, and a chosen row fills meaningHtml. Page events are then fed in by calling the web
 * view's client by hand. The helpers share controller and service, so start() must run before any
 * of them, and tearDown needs controller set.
 */
package com.dalvifen.dictbox.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.OnlineTranslatorDict;
import com.dalvifen.dictbox.TestSupport;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.appserver.LocalAppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QuickSearchTest {
    DictBoxApp app;
    ServiceController<ServiceFloating> controller;
    ServiceFloating service;

    @Before
    public void setUp() throws Exception {
        TestSupport.installBundledDicts();
        app = DictBoxApp.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // the clipboard listener is static: the next test's service must not find this one's
        controller.destroy();
        TestSupport.resetSingletons();
    }

    /**
     * Starts the service as MainActivity.startFloatingService does: its START_FLOATING_KEY extra is
     * the key the service reads, OPEN_QUICK_SEARCH_KEY. Without it, as the other starts, the
     * service only watches the clipboard.
     */
    private void start(boolean openQuickSearch) {
        Intent intent = new Intent(app, ServiceFloating.class);
        if (openQuickSearch) {
            intent.putExtra(AppConstants.OPEN_QUICK_SEARCH_KEY, true);
        }
        // create() then startCommand(0, 1) runs onCreate and then onStartCommand, with no flags
        // and start id 1, the order the system uses.
        controller = Robolectric.buildService(ServiceFloating.class, intent).create().startCommand(0, 1);
        service = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private List<View> overlays() {
        // Robolectric's window manager shadow lists the views added to it, which here are the
        // service's overlay windows.
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The bubble is the overlay that reacts to a click (the other one is the close bar). */
    private View bubble() {
        for (View view : overlays()) {
            // Only the bubble is expected to carry a click listener. Null comes back while the
            // bubble is not shown, which the tests assert once the window has opened.
            if (view.hasOnClickListeners()) {
                return view;
            }
        }
        return null;
    }

    private void touch(View view, float x, float y) {
        // DOWN and UP come at the same point, 50 ms apart, so the view sees a tap and not a drag.
        // x and y are relative to the view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private void closeWindow() {
        service.searchDialog.dismiss();
        // Moves the main looper's clock on by 100 ms and runs what falls due. This way, work that
        // the dismissal posts with a short delay has run before the bubble is looked for.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Types into the search box; the suggestions come from a background thread. */
    private void type(String text) throws Exception {
        service.searchEdit.requestFocus();
        service.searchEdit.setText(text);
        // Advances 300 ms so delayed work set off by the text change can run. The wait then holds
        // until the list is visible, which also happens when its only row is the translate-online
        // one.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TestSupport.waitUntil(() -> service.wordList.getVisibility() == View.VISIBLE);
    }

    private String row(int position) {
        View view = service.wordList.getAdapter().getView(position, null, service.wordList);
        return ((TextView) view.findViewById(com.dalvifen.dictboxku.R.id.textView)).getText().toString();
    }

    @Test
    public void startingShowsTheWindowThenTheBubbleWhoseTapOpensIt() {
        start(true);
        assertTrue(service.searchDialog.isShowing());
        // There is one overlay while the window is up. The bubble is looked for only after the
        // window closes, and none is found once its tap reopens the window.
        assertEquals(1, overlays().size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("db_service_floating", shadowOf(nm).getAllNotifications().get(0).getChannelId());

        closeWindow();
        View bubble = bubble();
        assertNotNull(bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());

        touch(bubble, 10, 10);
        assertTrue(service.searchDialog.isShowing());
        assertNull(bubble());
    }

    @Test
    public void typingShowsSuggestionsAndChoosingOneShowsItsMeaning() throws Exception {
        start(true);
        type("wat");
        assertEquals(1, service.wordList.getAdapter().getCount());
        assertEquals("water", row(0));

        // performItemClick passes a null view with position 0 and id 0, so the list's click
        // handling must work from the position alone.
        service.wordList.performItemClick(null, 0, 0);
        assertEquals("water", service.searchEdit.getText().toString());
        // typed text reads dark on the light box
        assertTrue(Color.luminance(service.searchEdit.getCurrentTextColor()) < 0.5);
        assertEquals(View.GONE, service.wordList.getVisibility());
        assertTrue(service.meaningHtml.contains("<i>n.</i> av"));
        assertTrue(service.meaningHtml.contains("the clear liquid"));
        // the page finishes loading: the meanings go into it
        shadowOf(service.meaningsWebView).getWebViewClient()
                .onPageFinished(service.meaningsWebView, service.getMeaningPageUrl());
        assertEquals(View.GONE, service.loadingBar.getVisibility());

        // a touch outside the suggestions closes them
        type("bre");
        // The point (100, 240) of the window's decor view is taken to lie outside the suggestion
        // list.
        touch(service.searchDialog.getWindow().getDecorView(), 100, 240);
        assertEquals(View.GONE, service.wordList.getVisibility());
    }

    @Test
    public void aWordNoDictionaryKnowsIsTranslatedOnline() throws Exception {
        start(true);
        type("xyzzy");
        assertEquals(app.getString(com.dalvifen.dictboxku.R.string.translate_online), row(0));

        service.wordList.performItemClick(null, 0, 0);
        // After the translate-online row is chosen, the first result's dictionary is the online
        // translator, whose onTranslated is then called by hand.
        OnlineTranslatorDict translator = (OnlineTranslatorDict) service.results.get(0).dict;
        assertTrue(service.meaningHtml.contains("id=\"online_translator-def\""));
        // the translator's answer, as the translation service gives it
        translator.onTranslated(1, "unknown", false);
        // The answer reaches the page as a javascript: URL, which Robolectric's WebView shadow
        // records as the last loaded URL.
        String script = shadowOf(service.meaningsWebView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:showOnlineDict('online_translator-def'"));
        assertTrue(script.contains("unknown"));
        // The translation is also stored as the meaning of the history entry for the typed word.
        assertEquals("unknown", WordListManager.getInstance().historyList.findWord("xyzzy").meaning);
    }

    @Test
    public void markupInTheTypedTextAndItsTranslationShowsAsText() throws Exception {
        start(true);
        type("<b>xyzzy</b>");
        service.wordList.performItemClick(null, 0, 0);
        // Both the typed text and the translation are escaped: "<b>" becomes "&lt;b&gt;" and "&"
        // becomes "&amp;", so no markup reaches the page.
        assertTrue(service.meaningHtml.contains("&lt;b&gt;xyzzy") && !service.meaningHtml.contains("<b>xyzzy"));
        ((OnlineTranslatorDict) service.results.get(0).dict).onTranslated(1, "a & b", false);
        String script = shadowOf(service.meaningsWebView).getLastLoadedUrl();
        assertTrue(script, script.contains("&lt;b&gt;xyzzy") && script.contains("a &amp; b"));
    }

    @Test
    public void speakTheWordAndAddItToHistoryAndBookmarks() throws Exception {
        TestSupport.installTextToSpeech();
        start(true);
        type("wat");
        service.wordList.performItemClick(null, 0, 0);
        WordList history = WordListManager.getInstance().historyList;
        assertTrue(history.containsWord("water"));

        // the speaker of a dictionary on the meaning page
        shadowOf(service.meaningsWebView).getWebViewClient()
                .shouldOverrideUrlLoading(service.meaningsWebView, "dbevent://onDictSpeakerClicked&en_ku");
        // Speech may come later than this call, so the test polls for the last spoken text.
        TestSupport.waitUntil(() -> "water".equals(shadowOf(service.tts).getLastSpokenText()));
        // the loaded page is shown from its top
        service.meaningsWebView.scrollTo(0, 40);
        shadowOf(service.meaningsWebView).getWebViewClient()
                .shouldOverrideUrlLoading(service.meaningsWebView, "dbevent://onMeaningLoaded");
        assertEquals(0, service.meaningsWebView.getScrollY());

        WordList bookmarks = WordListManager.getInstance().bookmarksList;
        // The bookmark button toggles: the first click adds the word and the second removes it.
        service.bookmarkButton.performClick();
        assertTrue(bookmarks.containsWord("water"));
        service.bookmarkButton.performClick();
        assertFalse(bookmarks.containsWord("water"));
    }

    @Test
    public void aDictionarysSpeakerDownloadsTheWordsSoundAndPlaysItOnce() throws Exception {
        // A local server answers the sound request for "water" in "en"; it is stopped at the end
        // of the test.
        LocalAppServer server = TestSupport.serveSound("water", "en");
        start(true);
        type("wat");
        service.wordList.performItemClick(null, 0, 0);
        shadowOf(service.meaningsWebView).getWebViewClient()
                .shouldOverrideUrlLoading(service.meaningsWebView, "dbevent://onDictSpeakerClicked&en_ku");
        // The sound is expected under the service's sound folder for "en", loaded into the
        // SoundPool and played exactly once.
        assertEquals(1, TestSupport.playsOnceLoaded(service.soundPool, service.getSoundPath("en") + "/water"));
        server.stop();
    }

    @Test
    public void aNewClipboardTextIsLookedUpWhenTheSettingAllowsIt() throws Exception {
        start(false);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "water"));
        ShadowLooper.idleMainLooper();
        // With live translation off, a copied word brings no bubble.
        assertNull(bubble());

        DictBoxApp.getRootJson().put(AppConstants.LIVE_TRANSLATION_ENABLED_KEY, true);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "2024"));
        ShadowLooper.idleMainLooper();
        // With the setting on, a text of digits alone still brings no bubble.
        assertNull(bubble());

        clipboard.setPrimaryClip(ClipData.newPlainText("", "bread."));
        ShadowLooper.idleMainLooper();
        touch(bubble(), 10, 10);
        // The trailing period of the copied "bread." is dropped before the lookup.
        assertEquals("bread", service.searchEdit.getText().toString());
        assertTrue(service.meaningHtml.contains("<b>bread</b>"));
        assertTrue(WordListManager.getInstance().historyList.containsWord("bread"));
    }

    @Test
    public void openInAppStartsMainActivityWithTheWordAndExitStopsTheService() throws Exception {
        start(true);
        type("wat");
        service.wordList.performItemClick(null, 0, 0);
        service.menuButton.performClick();
        // The menu has two entries: the test uses position 0 to open the word in the app and
        // position 1 to exit.
        assertEquals(2, service.menuList.getAdapter().getCount());

        service.menuList.performItemClick(null, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("water", started.getStringExtra("word"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Opening the word in the app also closes the search window.
        assertFalse(service.searchDialog.isShowing());

        touch(bubble(), 10, 10);
        service.menuButton.performClick();
        service.menuList.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Exit stops the service through stopSelf and removes every overlay.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
    }
}
