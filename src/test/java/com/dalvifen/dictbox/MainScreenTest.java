/*
 * Drives MainActivity under Robolectric from a fresh install, through the steps a user takes.
 * These cover extracting the bundled dictionaries, searching by typing or Enter, the meaning page
 * with its tabs, previous/next and history, bookmarking, pronouncing, online rows, spelling
 * suggestions, an imported dictionary and quick navigation. start() must run first, since every
 * view helper reads the activity field it sets. The page does not run here, so the registered
 * RecordingWebView shadow records each url the app hands to loadUrl, and lastScript reads the
 * app's javascript: calls back from that record. After each test, tearDown resets the singletons
 * the tests reach through getInstance().
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.appserver.LocalAppServer;
import com.dalvifen.dictboxku.R;
import com.google.android.material.tabs.TabLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen as the app starts it on a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.RecordingWebView.class)
public class MainScreenTest {
    /**
     * Set by start(); list(), page(), type() and the other helpers read views from it and fail if
     * start() has not run.
     */
    MainActivity activity;

    /** Keeps the urls a WebView is told to load; the page's JS calls come as javascript: urls. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per WebView shadow, in call order, so a later call to the same function appears
         * after an earlier one.
         */
        public final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records the url first, then delegates, so the base shadow's own tracking of loaded
            // urls keeps working.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume. Extraction runs while the
        // test thread polls, and a null dictsExtractionTask is taken to mean extraction has
        // finished.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> DictBoxApp.getInstance().dictsExtractionTask == null);
        return activity;
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ListView list() {
        return activity.findViewById(R.id.listViewWords);
    }

    /**
     * Casts each adapter item to ListedWord, so it only suits a list showing words or entries of
     * that type.
     */
    List<String> rows() {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            words.add(((ListedWord) list().getAdapter().getItem(i)).getWord());
        }
        return words;
    }

    /** Typing: the search starts when the text has not changed for 300 ms. */
    void type(String text) throws Exception {
        activity.searchInput2.setText(text);
        // Moves the looper clock by the 300 ms wait so the delayed search fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Waits until the first row shares the text's first two characters, for example "wa" for
        // "wat". The text needs at least two characters, or substring throws.
        TestSupport.waitUntil(() -> list().getAdapter().getCount() > 0
                && rows().get(0).startsWith(text.substring(0, 2)));
    }

    void enter(String text) {
        activity.searchInput2.setText(text);
        // Only the key-down of Enter is sent, and the lookup acts on it; idle() then runs what the
        // lookup posted to the main thread.
        activity.searchInput2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    WebView page() {
        return activity.findViewById(R.id.webViewMeanings);
    }

    List<String> scripts() {
        // Shadow.extract returns a RecordingWebView because the class-level @Config registers that
        // shadow for every WebView.
        return ((RecordingWebView) Shadow.extract(page())).loaded;
    }

    /** The meaning page has loaded, as the WebView tells its client. */
    void pageFinished() {
        // The shadow never loads meaning.html, so the test calls the client's onPageFinished
        // itself; the app sends its setMeaningContent script only after the page reports finished.
        shadowOf(page()).getWebViewClient().onPageFinished(page(), "file:///android_asset/js/meaning.html");
        idle();
    }

    /**
     * Scans all recorded urls and keeps the last match, or returns null if none match. After two
     * lookups, it returns the second word's setMeaningContent call.
     */
    String lastScript(String start) {
        String found = null;
        for (String url : scripts()) {
            if (url.startsWith(start)) {
                found = url;
            }
        }
        return found;
    }

    static void installGoogleSpeech() {
        // The speech setup is reached only through TestSupport.installTextToSpeech().
        TestSupport.installTextToSpeech();
    }

    static void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) DictBoxApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the shadow connectivity manager report an active, available, connected Wi-Fi
        // network (subtype 0), so connectivity checks see the device as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void freshInstallExtractsTheBundledDictionariesWithProgressAndIsReadyToSearch() throws Exception {
        start();
        Dialog progress = null;
        // Keeps the last ProgressDialog shown; progress stays null if none was shown, and the next
        // line then fails.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = dialog;
            }
        }
        // The title carries a percentage, for example "Extracting dictionaries… 100%", and the
        // dialog is closed by the time extraction is done.
        assertTrue(shadowOf(progress).getTitle().toString().matches("Extracting dictionaries… \\d+%"));
        assertFalse(progress.isShowing());
        assertEquals(2, DictManager.getInstance().countEnabledDicts());
        // With nothing typed, the list holds these five entries rather than dictionary words.
        assertEquals(Arrays.asList("Word lists", "Quick search window", "Review words with pictures",
                "Word reminder", "Camera lookup"), rows());
        assertTrue(activity.searchInput2.isShown() && activity.searchInput2.hasFocus());
    }

    @Test
    public void typingSuggestsEnterOrATapShowsTheMeaningWithTabsPreviousNextAndHistory() throws Exception {
        start();
        type("wat");
        assertEquals(Arrays.asList("water"), rows());
        enter("water");
        pageFinished();
        assertEquals("water", activity.actionBarTitle.getText().toString());
        // The HTML is passed as an escaped JS string, so its quotes appear as \" in the url. The
        // en_ku block is shown and comes before en_en.
        String content = lastScript("javascript:setMeaningContent(");
        // a block per enabled dictionary, then the online ones, hidden until they answer
        assertTrue(content.indexOf("id=\\\"en_ku\\\" style=\\\"display:block;") < content.indexOf("id=\\\"en_en\\\""));
        assertTrue(content.contains("id=\\\"urbandict\\\" style=\\\"display:none;"));

        TabLayout tabs = activity.findViewById(R.id.tablayout_dictionaries);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Tab 0 is the all-dictionaries view. Tabs 1 to 3 each send showOtherTab with that tab's
        // text, and going back to tab 0 sends showFirstAllTab(null).
        assertEquals("Definition", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        assertEquals("javascript:showOtherTab('the clear liquid of rain, rivers and seas')", lastScript("javascript:show"));
        tabs.getTabAt(2).select();
        assertEquals("javascript:showOtherTab('liquid, aqua')", lastScript("javascript:show"));
        tabs.getTabAt(3).select();
        assertEquals("javascript:showOtherTab('rain, river, sea, drink')", lastScript("javascript:show"));
        tabs.getTabAt(0).select();
        assertEquals("javascript:showFirstAllTab(null);", lastScript("javascript:show"));

        activity.showSearchPanel();
        type("bi");
        // performItemClick on the first visible row looks up "big" as a tap would.
        list().performItemClick(list().getChildAt(0), 0, 0);
        idle();
        assertEquals("big", activity.actionBarTitle.getText().toString());

        // Previous and next step through the words looked up in this session. History keeps them
        // in lookup order: water, then big.
        activity.findViewById(R.id.buttonPreviousWord).performClick();
        assertEquals("water", activity.actionBarTitle.getText().toString());
        activity.findViewById(R.id.buttonNextWord).performClick();
        assertEquals("big", activity.actionBarTitle.getText().toString());
        assertEquals(Arrays.asList("water", "big"), Arrays.asList(
                WordListManager.getInstance().historyList.words.get(0).word,
                WordListManager.getInstance().historyList.words.get(1).word));
    }

    @Test
    public void starBookmarksTheWordAndUnstarsItAndTheSpeakerPronouncesIt() throws Exception {
        installGoogleSpeech();
        connectWifi();
        start();
        enter("water");
        ImageButton star = activity.findViewById(R.id.buttonBookmarkAddRemove);
        // First pass: choosing the Bookmarks group adds "water" and shows the filled star
        // (star_10). Second pass: the same choice removes it and shows star_0_dark.
        for (int drawable : new int[]{R.drawable.ic_action_star_10, R.drawable.ic_action_star_0_dark}) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
            idle();
            DialogFragment lists = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BookmarkDialog");
            ListView choices = lists.getDialog().findViewById(R.id.listWords);
            assertEquals("Bookmarks", ((com.dalvifen.dictbox.model.BookmarkGroup) choices.getItemAtPosition(0)).title);
            choices.performItemClick(choices.getChildAt(0), 0, 0);
            idle();
            assertEquals(drawable == R.drawable.ic_action_star_10,
                    WordListManager.getInstance().bookmarksList.containsWord("water"));
            // getCreatedFromResId identifies which drawable resource the star button now shows.
            assertEquals(drawable, shadowOf(star.getDrawable()).getCreatedFromResId());
        }

        activity.findViewById(R.id.buttonSound).performClick();
        // no sound file comes from the sound server (none configured): the word is spoken
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundProgressBar).getVisibility());
        // Waits for speech and for the sound button to come back; the progress bar is gone by
        // then.
        TestSupport.waitUntil(() -> "water".equals(shadowOf(SoundPlayer.getInstance().tts).getLastSpokenText())
                && activity.findViewById(R.id.buttonSound).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.soundProgressBar).getVisibility());
    }

    @Test
    public void onlineRowsShowTheServicesAnswers() throws Exception {
        // Every online request is answered from the url. Wikipedia urls get a query/pages/extract
        // reply; all others get a list of definitions.
        TestSupport.answerOnlineRequests(url -> url.contains("wikipedia")
                ? "{\"query\":{\"pages\":{\"7\":{\"extract\":\"The sunflower is a tall plant.\"}}}}"
                : "{\"list\":[{\"definition\":\"a cheerful person\",\"example\":\"\"}]}");
        // A file at the image search origin path for "sunflower" gives the picture row a local
        // image, whose file url is checked below.
        FileUtils.writeByteArrayToFile(new File(ImageSearchSource.getOriginPath("sunflower")), new byte[]{1, 2, 3});
        start();

        // spelling suggestions: wordreference's answer for what is typed
        activity.searchInput2.setText("sunflowr");
        String spelling = "document.getElementById('spellSug').innerHTML = '<a href=\"#\">sunflower</a> <a href=\"#\">sunflowers</a>';";
        // parseSpellSuggestions takes the link texts out of the spellSug innerHTML script, giving
        // two words. They match the text typed, so the strip shows both.
        activity.showSpellSuggestions(activity.parseSpellSuggestions(spelling), "sunflowr");
        RecyclerView strip = activity.findViewById(R.id.listViewWordSuggestion);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.getAdapter().getItemCount());

        enter("water");
        pageFinished();
        // No translator block appears for "water"; the next lookup checks that "sunflower" gets
        // one.
        assertFalse(lastScript("javascript:setMeaningContent(").contains("online_translator"));

        enter("sunflower");
        pageFinished();
        assertTrue(lastScript("javascript:setMeaningContent(").contains("id=\\\"online_translator\\\""));
        // Online answers arrive later than the page, so the test waits until both showOnlineDict
        // calls have been recorded.
        TestSupport.waitUntil(() -> lastScript("javascript:showOnlineDict('urbandict-def'") != null
                && lastScript("javascript:showOnlineDict('wikipedia_en-def'") != null);
        assertTrue(lastScript("javascript:showOnlineDict('urbandict-def'").contains("a cheerful person"));
        assertTrue(lastScript("javascript:showOnlineDict('wikipedia_en-def'").contains("The sunflower is a tall plant."));
        assertEquals("javascript:showDictMeaning('wikipic');", lastScript("javascript:showDictMeaning("));
        // The path is escaped as a JS string literal, the same way the app builds the url, so the
        // two strings compare equal.
        assertEquals("javascript:updatePicDictWithURL('file:///"
                + StringEscapeUtils.escapeEcmaScript(ImageSearchSource.getOriginPath("sunflower")) + "');",
                lastScript("javascript:updatePicDictWithURL("));

        // the translator's answer, as the translation service gives it
        OnlineTranslatorDict translator = (OnlineTranslatorDict) activity.results.get(0).dict;
        // Feeds the translator's answer in directly. It is shown in the online_translator row and
        // also stored as the history meaning for "sunflower".
        translator.onTranslated(1, "gulberoj", false);
        idle();
        String shown = lastScript("javascript:showOnlineDict('online_translator-def'");
        assertTrue(shown.contains("gulberoj"));
        assertEquals("gulberoj", WordListManager.getInstance().historyList.findWord("sunflower").meaning);
    }

    @Test
    public void autoPronounceFromTheMenuSpeaksLookedUpWordsUntilTurnedOff() throws Exception {
        installGoogleSpeech();
        start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_AutoPronounce));
        assertFalse(DictBoxApp.getRootJson().getBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY));
        enter("water");
        TestSupport.waitUntil(() -> "water".equals(shadowOf(activity.textToSpeech).getLastSpokenText()));

        // The second menu tap turns auto-pronounce off again, so "big" is not spoken and "water"
        // stays the last spoken text.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_AutoPronounce));
        enter("big");
        assertEquals("water", shadowOf(activity.textToSpeech).getLastSpokenText());
    }

    @Test
    public void autoPronounceDownloadsTheWordsSoundAndPlaysItOnce() throws Exception {
        connectWifi();
        start();
        // Serves a sound file for "water" in en-US from a local server, which is stopped at the
        // end of the test.
        LocalAppServer server = TestSupport.serveSound("water", "en-US");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_AutoPronounce));
        enter("water");
        // a downloaded sound is loaded once to check it, then again to play it (English as chosen: en-US)
        assertEquals(1, TestSupport.playsOnceLoaded(activity.soundPool, activity.getSoundUrl("en-US") + "/water"));
        server.stop();
    }

    @Test
    public void spellingSuggestionsNeedAChoiceForTheTextStillTypedAndATapLooksOneUp() throws Exception {
        start();
        RecyclerView strip = activity.findViewById(R.id.listViewWordSuggestion);
        activity.searchInput2.setText("bigg");
        // Suggestions are shown only while the query they answer is still the typed text. The
        // "bog" call answers other text, so the strip stays hidden even though the call before
        // matched.
        activity.showSpellSuggestions(Arrays.asList("big"), "bigg");
        activity.showSpellSuggestions(Arrays.asList("big", "bag"), "bog");
        assertEquals(View.GONE, strip.getVisibility());

        activity.showSpellSuggestions(Arrays.asList("big", "bag"), "bigg");
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Without measure and layout, the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null.
        strip.measure(0, 0);
        strip.layout(0, 0, 1000, 100);
        // Tapping position 1 looks up "bag", makes it the current word and hides the strip.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("bag", activity.currentWord);
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void anImportedDictionarysEscapedMarkupStaysText() throws Exception {
        byte[] meaning = "<div>Write &lt;b&gt; for bold</div>".getBytes("UTF-8");
        // Writes a one-word StarDict dictionary into the extra dictionaries folder before start(),
        // so it is loaded with the bundled ones. sametypesequence=h marks its entries as HTML.
        File base = new File(DictManager.getExtraDictsDirFor(true), "my_en/my_en");
        FileUtils.writeStringToFile(new File(base + ".ifo"), "StarDict's dict ifo file\nversion=2.4.2\nbookname=Mine\n"
                + "wordcount=1\nsametypesequence=h\nsourcelang=en\ntargetlang=en\n", "UTF-8");
        // An idx entry is the word, a NUL, then a 4-byte offset and a 4-byte size, both
        // big-endian. "bold" plus nine zero bytes gives 13 bytes, with offset 0.
        byte[] idx = "bold\0\0\0\0\0\0\0\0\0".getBytes("UTF-8"); // word, offset 0, size
        // The meaning is 35 bytes, which fits in the lowest byte of the size.
        idx[idx.length - 1] = (byte) meaning.length;
        FileUtils.writeByteArrayToFile(new File(base + ".idx"), idx);
        FileUtils.writeByteArrayToFile(new File(base + ".dict"), meaning);
        start();
        enter("bold");
        pageFinished();
        String content = lastScript("javascript:setMeaningContent(");
        // The escaped &lt;b&gt; reaches the page still escaped (the script writes "/" as "\/"),
        // and no real <b> tag appears.
        assertTrue(content.contains("&lt;b&gt; <\\/span>"));
        assertFalse(content.contains("<b>"));
    }

    @Test
    public void quickNavigationListsTheAnsweringDictionariesAndNeedsSome() throws Exception {
        start();
        // With no results, a double tap on the page opens no quick-navigation dialog; after
        // looking up "water", it does.
        activity.results = new ArrayList<>();
        activity.doubleTapOnWebView(null, "");
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("QuickNavigationDialog"));

        enter("water");
        activity.doubleTapOnWebView(null, "");
        idle();
        assertNotEquals(null, activity.getSupportFragmentManager().findFragmentByTag("QuickNavigationDialog"));
    }
}
