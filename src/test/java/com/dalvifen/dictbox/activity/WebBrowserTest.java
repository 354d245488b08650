/*
 * Drives the in-app web browser under Robolectric. MainScreenTest.RecordingWebView is the WebView
 * shadow for every test here; it keeps each URL loaded, so lastCall can find the page's
 * javascript: calls. Helpers open the screen, type an address, and call onPageFinished by hand to
 * end a load. Other helpers read the site history from the SiteStore singleton and the URLs in the
 * shown sites list. dbTranslate drives a text selection through the screen's action-mode item into
 * the quick-lookup WebView, and translatorFor builds on it. The tests cover history across a
 * restart, preset and deleted sites, the 17+ warning, lookups, bookmarks, speech, and escaping of
 * markup.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.OnlineTranslatorDict;
import com.dalvifen.dictbox.MainScreenTest;
import com.dalvifen.dictbox.TestSupport;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SiteInfo;
import com.dalvifen.dictbox.model.SiteItem;
import com.dalvifen.dictbox.model.SiteStore;
import com.dalvifen.dictboxku.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class WebBrowserTest {
    /**
     * Kept so a test can pause, stop, destroy or recreate the screen; activity is reassigned after
     * a recreate.
     */
    ActivityController<WebBrowserActivity> controller;
    WebBrowserActivity activity;

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Runs pending main-looper tasks, such as fragment transactions and posted view updates.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as the main screen's menu opens it: no extras. */
    WebBrowserActivity open() {
        controller = Robolectric.buildActivity(WebBrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class)).setup();
        activity = controller.get();
        // Idles so work posted during setup has run before the test reads views.
        idle();
        return activity;
    }

    /**
     * Submitting with true triggers the search view's submit handling, as pressing enter would.
     */
    void type(String address) {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(address, true);
        idle();
    }

    /**
     * Null while no site is open, as the 17+ test checks after the warning is cancelled.
     */
    WebView page() {
        return (WebView) activity.findViewById(R.id.webViewMeaning);
    }

    /** The page finishes loading in the browser as a WebView tells it. */
    void finishLoading(String url) {
        // loadUrl alone only records the URL; onPageFinished is called by hand, and it is the step
        // after which the history tests find the URL in SiteStore.
        page().loadUrl(url);
        shadowOf(page()).getWebViewClient().onPageFinished(page(), url);
        idle();
    }

    /**
     * Reads the history kept in the SiteStore singleton, which also holds the preset sites.
     */
    static List<String> historyUrls() {
        List<String> urls = new ArrayList<>();
        for (SiteItem site : SiteStore.getInstance().history.sites) {
            urls.add(site.url());
        }
        return urls;
    }

    ListView sitesList() {
        return (ListView) activity.findViewById(R.id.listWords);
    }

    /**
     * Reads each adapter item as a SiteInfo; the list shows presets and history entries.
     */
    List<String> shownUrls() {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < sitesList().getAdapter().getCount(); i++) {
            urls.add(((SiteInfo) sitesList().getAdapter().getItem(i)).url());
        }
        return urls;
    }

    /**
     * Text selected in the page starts the floating action mode the screen adds its item to; the
     * page answers the selection script with a JSON string; the quick-lookup page then loads.
     */
    WebView dbTranslate(String selection) {
        // A floating action mode is started on the page with a callback that does nothing; the
        // screen adds its own item, which must be item 0, titled DB Translate.
        page().startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        MenuItem translate = activity.actionMode.getMenu().getItem(0);
        assertEquals("DB Translate", translate.getTitle());
        // The item makes the page evaluate a selection script; the test answers that script's
        // callback with a JSON string, which is why callers pass quoted text like "\"water\"".
        activity.actionMode.getMenu().performIdentifierAction(translate.getItemId(), 0);
        shadowOf(page()).getLastEvaluatedJavascriptCallback().onReceiveValue(selection);

        WebView quick = (WebView) activity.findViewById(R.id.webViewQuickLookup);
        // The quick lookup loads its bundled meaning page; finishing that load lets the screen
        // push the meaning into it.
        assertEquals("file:///android_asset/js/meaning.html", shadowOf(quick).getLastLoadedUrl());
        shadowOf(quick).getWebViewClient().onPageFinished(quick, "file:///android_asset/js/meaning.html");
        return quick;
    }

    /**
     * Scans every recorded URL and keeps the last one with the prefix, or null if none matches.
     */
    static String lastCall(WebView view, String prefix) {
        String call = null;
        for (String url : ((MainScreenTest.RecordingWebView) Shadow.extract(view)).loaded) {
            if (url.startsWith(prefix)) {
                call = url;
            }
        }
        return call;
    }

    @Test
    public void aTypedUrlOpensAndGoesToTheSiteHistoryKeptAcrossARestart() throws Exception {
        open();
        // a '%' in the address once broke the format call that adds the scheme
        type("example.com/a%20b");
        assertEquals("http://example.com/a%20b", shadowOf(page()).getLastLoadedUrl());
        finishLoading("http://example.com/a%20b");
        assertTrue(historyUrls().contains("http://example.com/a%20b"));

        // The screen is torn down before the restart, so the history found afterwards was read
        // back from storage.
        controller.pause().stop().destroy();
        TestSupport.restartApp();
        assertTrue(historyUrls().contains("http://example.com/a%20b"));
        open();
        assertTrue(shownUrls().contains("http://example.com/a%20b"));
    }

    @Test
    public void aPageReachedFromTheFirstGoesToHistoryToo() throws Exception {
        open();
        type("https://example.com");
        finishLoading("https://example.com");
        // A second finished load, as after a link on the first page, is recorded too; the history
        // ends up holding both URLs.
        finishLoading("https://example.com/next");
        assertTrue(historyUrls().containsAll(Arrays.asList("https://example.com", "https://example.com/next")));
    }

    @Test
    public void aRotatedScreenKeepsOneSitesList() throws Exception {
        open();
        // Recreating simulates a configuration change; one fragment afterwards means the sites
        // list is not added twice.
        activity = controller.recreate().get();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void presetSitesAreListedAndEditModeDeletesASite() throws Exception {
        open();
        List<String> presets = Arrays.asList("https://www.bbc.co.uk/learningenglish",
                "https://learningenglish.voanews.com", "https://en.wikipedia.org",
                "https://www.theguardian.com", "https://www.gutenberg.org");
        // Five preset sites are listed, and their rows hide the delete button until edit mode.
        assertEquals(5, shownUrls().size());
        assertTrue(shownUrls().containsAll(presets));
        View row = sitesList().getAdapter().getView(0, null, sitesList());
        assertEquals(View.GONE, row.findViewById(R.id.buttonDeleteSite).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        String first = shownUrls().get(0);
        // Deleting row 0 leaves four sites, and removes the URL from the shown list and from the
        // SiteStore history.
        sitesList().getAdapter().getView(0, null, sitesList()).findViewById(R.id.buttonDeleteSite).performClick();
        assertEquals(4, shownUrls().size());
        assertFalse(shownUrls().contains(first));
        assertFalse(historyUrls().contains(first));
    }

    @Test
    public void aSavedSiteOpensOnlyAfterThe17PlusWarning() throws Exception {
        open();
        String url = shownUrls().get(0);
        // Tapping a site first shows a warning whose message contains 17+.
        sitesList().performItemClick(null, 0, 0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getMessage().toString().contains("17+"));
        // Cancelling leaves no page open.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(null, page());

        sitesList().performItemClick(null, 0, 0);
        // Confirming opens the site at the URL that was shown in row 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(url, shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void dbTranslateShowsTheSelectionsMeaningThenStarAndSpeakIt() throws Exception {
        TestSupport.installBundledDicts();
        TestSupport.installTextToSpeech();
        open();
        type("https://example.com");
        finishLoading("https://example.com");

        // The trailing comma in the selection is dropped: the history gets "water" and the meaning
        // comes from the bundled English - Kurdish dictionary.
        WebView quick = dbTranslate("\"water,\"");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutQuickLookupView).getVisibility());
        String shown = lastCall(quick, "javascript:setMeaningContent(");
        assertTrue(shown, shown.contains("the clear liquid that falls as rain") && shown.contains("English - Kurdish"));
        WordListManager lists = WordListManager.getInstance();
        assertTrue(lists.historyList.containsWord("water"));

        WordList bookmarks = lists.bookmarksList;
        // The bookmark button toggles, adding the word on the first press and removing it on the
        // second.
        activity.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        assertTrue(bookmarks.containsWord("water"));
        activity.findViewById(R.id.buttonBookmarkAddRemove).performClick();
        assertFalse(bookmarks.containsWord("water"));

        activity.findViewById(R.id.buttonQuickSpeaker).performClick();
        // Speech is awaited with waitUntil rather than checked right after the click.
        TestSupport.waitUntil(() -> "water".equals(
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }

    @Test
    public void aWordTappedInTheQuickLookupIsLookedUpThereAndItsTranslatorRowSpoken() throws Exception {
        TestSupport.installBundledDicts();
        TestSupport.installTextToSpeech();
        // Kurdish must be reported as available, or the speaker could not switch to its locale.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ku"));
        open();
        type("https://example.com");
        finishLoading("https://example.com");
        WebView quick = dbTranslate("\"water\"");
        WebViewClient client = shadowOf(quick).getWebViewClient();
        // The link event carries an encoded JSON array of words; the tapped middle word "big." is
        // looked up as "big", without the period.
        client.shouldOverrideUrlLoading(quick, "dbevent://webview_onWLinkClicked&" + Uri.encode("[\"is\",\"big.\",\"and\"]"));
        assertEquals("big", ((EditText) activity.findViewById(R.id.editTextQuickLookup)).getText().toString());
        // Finishing the reload of the meaning page is when "big" appears in the history here.
        client.onPageFinished(quick, "file:///android_asset/js/meaning.html");
        assertTrue(WordListManager.getInstance().historyList.containsWord("big"));

        // The translator row's speaker event names the language and text; speech must use Locale
        // ku and say that text.
        client.shouldOverrideUrlLoading(quick, "dbevent://webview_onTranslatorSpeakerClicked&"
                + Uri.encode("{\"lang\":\"ku\",\"sentences\":\"çiya bilind\"}"));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        TestSupport.waitUntil(() -> "çiya bilind".equals(speech.getLastSpokenText()));
        assertEquals(new Locale("ku"), speech.getCurrentLanguage());
    }

    /** A selection no dictionary knows: the quick lookup's first row is the online translator. */
    OnlineTranslatorDict translatorFor(String selection) throws Exception {
        TestSupport.installBundledDicts();
        open();
        type("https://example.com");
        finishLoading("https://example.com");
        dbTranslate(selection);
        // The first result row's dict is cast to OnlineTranslatorDict, which holds only when no
        // bundled dictionary matched the selection.
        WebBrowserActivity.MeaningFragment fragment = (WebBrowserActivity.MeaningFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        return (OnlineTranslatorDict) fragment.quickLookupResults.get(0).dict;
    }

    @Test
    public void aWordNoDictionaryKnowsGetsTheOnlineTranslatorsAnswer() throws Exception {
        OnlineTranslatorDict translator = translatorFor("\"xyzzy\"");
        // For this selection the translator is set from Kurdish (ku) to English (en).
        assertEquals("ku", translator.sourceLang);
        assertEquals("en", translator.targetLang);
        // the translation service's answer (its host is out of reach here)
        translator.onTranslated(1, "nothing", false);
        String shown = lastCall(activity.findViewById(R.id.webViewQuickLookup), "javascript:showOnlineDict(");
        assertTrue(shown, shown.startsWith("javascript:showOnlineDict('online_translator-def'") && shown.contains("nothing"));
    }

    /** The translation service's answer, of its shape (its host is out of reach here). */
    @Implements(value = AppUtils.class, isInAndroidSdk = false)
    public static class TranslationService {
        @Implementation
        protected static String postJson(String url, String json, boolean allowCache) {
            return url.contains("/translate_a/") ? "{\"sentences\":[{\"trans\":\"<i>gul</i>\"}]}" : null;
        }
    }

    @Test
    @Config(shadows = TranslationService.class)
    public void markupInTheSelectionAndItsTranslationShowsAsText() throws Exception {
        // The selection carries <b> markup and the answer holds an ampersand, so both paths must
        // escape.
        translatorFor("\"<b>xyzzy</b>\"").onTranslated(1, "a & b", false);
        WebView quick = activity.findViewById(R.id.webViewQuickLookup);
        String first = lastCall(quick, "javascript:setMeaningContent(");
        // In setMeaningContent the selection's tag is gone, and the translation from postJson
        // appears as &lt;i&gt; with no raw <i>.
        assertTrue(first, !first.contains("<b>xyzzy") && first.contains("&lt;i&gt;gul") && !first.contains("<i>"));
        String shown = lastCall(quick, "javascript:showOnlineDict(");
        // In showOnlineDict the tag shows as &lt;b&gt; and & as &amp;, with no raw <b>.
        assertTrue(shown, shown.contains("&lt;b&gt;xyzzy") && shown.contains("a &amp; b") && !shown.contains("<b>"));
    }
}
