/*
 * Tests how each online source turns a service reply into a meaning, with no network. setUp has
 * TestSupport answer every online request: the url is recorded in requested and the current reply
 * field is returned. Each test sets reply before a search and changes it between searches. The
 * shared listener stores the last result, its source and found flag, and counts the answers.
 * search() clears answered and waits for the next one.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.model.GoogleTranslator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The services' hosts are unreachable here: each source's request goes to a queue whose network
 * answers with a reply of the service's shape, made by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSourcesTest {
    /**
     * The urls in the order they were requested, so get(0) is the first request of the test.
     */
    final List<String> requested = new ArrayList<>();
    String reply;
    NullSource answerSource;
    Object answer;
    boolean found;
    boolean answered;
    /**
     * Never reset, so it counts every answer in a test; the page-error test uses it to check that
     * exactly one answer came.
     */
    int answers;

    final NullSource.ResultListener listener = new NullSource.ResultListener() {
        @Override
        public void onResult(NullSource source, String word, Object result, boolean isFound) {
            answerSource = source;
            answer = result;
            found = isFound;
            answered = true;
            answers++;
        }

        @Override
        public void onLoading(NullSource source, String word) {
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.answerOnlineRequests(url -> {
            requested.add(url);
            return reply;
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private void search(NullSource source, String word) throws Exception {
        // Cleared first, or waitUntil would return at once on the previous search's answer.
        answered = false;
        source.search(word, listener);
        TestSupport.waitUntil(() -> answered);
    }

    @Test
    public void wikipediaExtractBecomesTheMeaning() throws Exception {
        // englishDict is the source queried here; its request goes to the English Wikipedia API
        // with the word as the last parameter, titles=tea.
        WikipediaDict wikipedia = DictManager.getInstance().englishDict;
        reply = "{\"query\":{\"pages\":{\"12\":{\"title\":\"Tea\",\"extract\":\"Tea is a drink & more.\"}}}}";
        search(wikipedia, "tea");
        assertTrue(requested.get(0).startsWith("https://en.wikipedia.org/w/api.php?"));
        assertTrue(requested.get(0).endsWith("&titles=tea"));
        assertEquals(wikipedia, answerSource);
        assertTrue(found);
        // The extract is HTML-escaped, so & becomes &amp;, and it is followed by <br/>.
        assertTrue(((String) answer).startsWith("Tea is a drink &amp; more.<br/>"));

        reply = "{\"query\":{\"pages\":{\"5\":{\"extract\":\"Mercury may refer to:\"}}}}";
        // A reply whose extract is "… may refer to:" counts as not found, and its result is null.
        search(wikipedia, "mercury");
        assertFalse(found);
        assertNull(answer);
    }

    @Test
    public void urbanDictionaryEntriesBecomeTheMeaning() throws Exception {
        NullSource urban = DictManager.getInstance().wordListDict;
        reply = "{\"list\":[{\"definition\":\"very <good>\",\"example\":\"that was lit\"},"
                + "{\"definition\":\"on fire\",\"example\":\"\"}]}";
        search(urban, "lit");
        assertEquals("http://api.urbandictionary.com/v0/define?term=lit", requested.get(0));
        assertEquals(urban, answerSource);
        String html = (String) answer;
        // Each entry becomes "- definition", with its markup escaped. A non-empty example adds
        // "<br/>Ex: <i>…</i>", and entries are separated by <hr width='60%'/>. The html also links
        // to the service's define.php page for the term.
        assertTrue(html.startsWith("- very &lt;good&gt;<br/>Ex: <i>that was lit</i><hr width='60%'/>- on fire<hr"));
        assertTrue(html.contains("define.php?term=lit"));

        // An empty list answers not found.
        reply = "{\"list\":[]}";
        search(urban, "qqq");
        assertFalse(found);
    }

    @Test
    public void translatorJoinsTheTranslatedSentences() throws Exception {
        OnlineTranslatorDict translator = new OnlineTranslatorDict(DictBoxApp.getInstance(), "en", "ku", true);
        assertEquals("online_translator", translator.getId());
        reply = "{\"sentences\":[{\"trans\":\"Ez \"},{\"trans\":\"av vedixwim\"}]}";
        answered = false;
        translator.searchOnline("I drink water", listener);
        TestSupport.waitUntil(() -> answered);
        assertEquals("https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=en&tl=ku&tbb=1&q=I+drink+water",
                requested.get(0));
        // The trans parts of the sentences are joined as they are: "Ez " + "av vedixwim".
        assertEquals("Ez av vedixwim", answer);
        assertTrue(found);
    }

    @Test
    public void translatePageAnswersEachQueryEvenAnEmptyOrUnreadableTranslation() throws Exception {
        // With false, answers come from the GoogleTranslator page client: handleTranslatedHtml
        // stands in for the page returning its translated HTML.
        OnlineTranslatorDict translator = new OnlineTranslatorDict(DictBoxApp.getInstance(), "en", "ku", false);
        GoogleTranslator page = translator.translatorClient;
        translator.search("hi", listener);
        page.handleTranslatedHtml("<span>silav</span>", true);
        assertEquals("silav", ((String) answer).trim());
        // a new query with the same translation
        answered = false;
        // The same translation for a different query still produces an answer, not a skipped
        // repeat.
        translator.search("hello", listener);
        page.handleTranslatedHtml("<span>silav</span>", true);
        assertTrue(answered);
        // A blank span and this text each still give an answer, with found false.
        for (String html : new String[]{"<span> </span>", "<span>100% rast</span>"}) {
            answered = false;
            translator.search("xyzzy", listener);
            page.handleTranslatedHtml(html, true);
            assertTrue(html, answered);
            assertFalse(found);
        }
    }

    @Test
    public void aTranslatePageThatFailsToLoadIsOneErrorAndAFailedPartOfItNone() throws Exception {
        OnlineTranslatorDict translator = new OnlineTranslatorDict(DictBoxApp.getInstance(), "en", "ku", false);
        translator.search("hi", listener);
        // The page's WebView is a private field; reflection reaches it so its client can be sent
        // errors.
        Field field = GoogleTranslator.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView view = (WebView) field.get(translator.translatorClient);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
        // a picture of the page, then the page itself
        for (boolean mainFrame : new boolean[]{false, true}) {
            // A dynamic proxy stands in for WebResourceRequest: isForMainFrame returns the loop
            // value, and every other method returns the page Uri.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame")
                            ? (Object) mainFrame : Uri.parse("https://translate.google.com/"));
            shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        }
        assertEquals(1, answers);
        assertFalse(found);
    }
}
