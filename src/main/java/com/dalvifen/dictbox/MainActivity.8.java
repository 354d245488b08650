package com.dalvifen.dictbox;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.OnlineActivity;
import com.dalvifen.dictbox.dialogs.DialogMarker;
import com.dalvifen.dictbox.fragment.JobFragment.JobListener;
import com.dalvifen.dictbox.fragment.KeyFragment.KeyListener;
import com.dalvifen.dictbox.fragment.LoadFragment.LoadListener;
import com.dalvifen.dictbox.fragment.PageFragment.PageListener;
import com.dalvifen.dictbox.fragment.QueryFragment.QueryListener;
import com.dalvifen.dictbox.fragment.RecordFragment.RecordListener;
import com.dalvifen.dictbox.fragment.TextFragment.TextListener;
import com.dalvifen.dictbox.fragment.ViewFragment.ViewListener;
import com.dalvifen.dictbox.fragment.WordListFragment.WordListListener;
import com.dalvifen.dictboxku.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends BannerAdActivity implements Runnable, OnClickListener, ResultCallback,
        OnFocusChangeListener, OnKeyListener, OnItemClickListener,
        OnInitListener, OnTouchListener, OnCheckedChangeListener, RecordListener, WordListListener, KeyListener, LoadListener, PageListener, DialogMarker, ViewListener, TextListener, QueryListener, JobListener {

    List<SearchResult> results;
    View bottomArea;
    Date startDate;
    Date endDate;

    TabLayout tabLayout;
    TabLayout.h currentTab;
    android.view.ViewGroup filterPanel;
    ViewGroup bottomContainer;
    EditText searchInput;

    ImageButton nextButton;
    Toolbar toolbar;
    CheckBox checkBox;
    private GoogleNavigationDrawer navigationDrawer;
    WebView webView;
    WebView secondWebView;
    MenuItem searchMenuItem;

    ListView listView;
    RecyclerView recyclerView;
    MenuItem searchMenuItem2;
    com.dalvifen.dictbox.adapter.WordPresenter searchAdapter;
    MenuItem shareMenuItem;

    float touchX;
    float touchY;
    ImageButton btnSpeak;
    Date lastStartDate;
    Date lastEndDate;
    // page template with __DICT_ID__, __DISPLAY__, __DICT_NAME__, __DICT_WORD__ and __DICT_MEANING__ placeholders
    String currentText;
    // true once the meaning page is loaded and can take content through javascript
    boolean pageLoaded;
    String currentWord;
    private int currentTabIndex = 0;
    String lastText = "";
    Handler handler = new Handler();
    List<StarDict> dictionaries = new ArrayList<>();

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }


    /**
     * The query and error are ignored; the current word is reloaded without history or speech.
     */
    @Override
    public void onSearchRefresh(String query, String error) {
        // reload data
        loadWord(false, false, true, false);
    }


    /**
     * Builds one HTML block per result from the currentText template and joins them in result
     * order. For results whose dict.o() is true, the block starts hidden and an async search is
     * started. Its callback later shows or hides that block in every matching web view through
     * javascript, so the returned string is only the first state of the page.
     */
    public String buildMeaningHtml(List<SearchResult> results,
                                   String query, WebView dictWebview) {
        StringBuilder meaningBuilder = new StringBuilder();

        for (SearchResult sr : results) {

            Log.v("XDB", "strid: " + sr.dict.g());
            org.jsoup.nodes.Document htmlDoc = org.jsoup.Jsoup.parse(sr.toHtml());

            // processing for images
            Elements imgElements = htmlDoc.select("img");
            for (Element img : imgElements) {
                // When r is false, images are dropped unless their class starts with "db" (indexOf
                // == 0 is a prefix test). So "dbicon" is kept, while "icon db" or "xdb" is
                // removed. The continue skips the src rewrite for these images.
                if (!sr.dict.r) {

                    String strClass = img.attr("class");
                    if (strClass != null && strClass.indexOf("db") == 0) {
                        // keep it
                    } else {
                        img.remove();
                    }
                    continue;
                }
                String src = img.attr("src");
                if (src != null) {
                    // Otherwise the src is made relative to a "res/" folder under a prefix built
                    // from sr.dict.i. For example, src "a.png" becomes that prefix + "res/a.png".
                    String newSrc = org.apache.commons.io.c_2
                            .c(sr.dict.i) + "res/" + src;
                    img.attr("src", newSrc);
                }
            }

            // for shabdkosh, remove links, bold, br
            if (sr.dict.g().equals("shabdkosh")) {
                // Elements is a list captured by select, so removing nodes from the document while
                // looping over it does not skip any element.
                Elements bElements = htmlDoc.select("b");
                for (Element b : bElements) {
                    b.remove();
                }

                Elements aElements = htmlDoc.select("a");
                for (Element a : aElements) {
                    a.remove();
                }

                Elements brElements = htmlDoc.select("br");
                for (Element br : brElements) {
                    br.remove();
                }
            }

            String bodyHtml = htmlDoc.body().html();
            if (sr.dict.g().equals("shabdkosh")) {
                // Every occurrence is dropped together with both spaces, so "made by hand" becomes
                // "madehand".
                bodyHtml = bodyHtml.replace(" by ", "");
            }
            // currentText must be set before this runs, or replace throws a NullPointerException.
            // Strings are immutable, so each result gets its own copy and the template stays
            // intact for the next result.
            String mContent = currentText.replace("__DICT_ID__", sr.dict.g());

            // display

            boolean showDict = sr.dict.o();
            // A true o() hides the block at first. It only appears once the async callback below
            // calls showDictMeaning or showOnlineDict.
            if (showDict) {
                mContent = mContent.replace("__DISPLAY__", "display:none;");
            } else {
                mContent = mContent.replace("__DISPLAY__", "display:block;");
            }
            mContent = mContent.replace("__DICT_NAME__", sr.dict.f());
            mContent = mContent.replace("__DICT_WORD__", TextUtils.htmlEncode(sr.word));

            // The meaning is filled in last, so placeholder text that happens to appear inside a
            // dictionary body is never replaced. The word is HTML-encoded, but the meaning goes in
            // as raw HTML.
            mContent = mContent.replace("__DICT_MEANING__", bodyHtml);

            // Only blocks that are visible at once are linkified. addDirectionAttr is set when o
            // or p_2 equals "th" or "ja". Both fields must be non-null, or the check is skipped.
            if (!showDict) {
                // auto link text
                boolean addDirectionAttr = false;
                if (sr.dict.o != null && sr.dict.p_2 != null) {
                    if (sr.dict.o.equals(
                            "th")
                            || sr.dict.o.equals(
                            "ja")
                            || sr.dict.p_2.equals(
                            "th")
                            || sr.dict.p_2.equals(
                            "ja")) {
                        addDirectionAttr = true;
                    }
                }
                String linkedStr = linkifyMeaning(mContent, addDirectionAttr);
                // A null or empty linkify result keeps the unlinked content rather than blanking
                // the block.
                if (linkedStr != null && linkedStr.length() > 0) {
                    mContent = linkedStr;
                }
            }

            meaningBuilder.append(mContent);

            if (sr.dict.o()) {
                // o() being true is only expected on NullSource instances. Any other type throws
                // ClassCastException here.
                NullSource nullDict = (NullSource) sr.dict;

                // if main view => add to list

                if (dictWebview == webView) {
                    // Only the main web view tracks pending dictionaries; lookups for the second
                    // web view do not touch the hint.
                    addPendingDict(sr.dict);
                }
                nullDict.search(query, new NullSource.ResultListener() {
                    @Override
                    public void onResult(NullSource source, String word, Object result, boolean fromInternet) {
                        if (dictWebview == webView) {
                            // A pending entry is cleared only if the answer is still for the
                            // current word. A late answer for an earlier word leaves the new
                            // word's pending list alone.
                            if (query.equals(currentWord)) {
                                removeDictionary(source);
                            }
                        }
                        if (source == DictRepository.getInstance().builtinDict) {

                            String sourceURL = (String) result;


                            // This branch finds web views by the word passed to the callback,
                            // while the other branches use the original query.
                            List<WebView> webViews = findWebViewsFor(word);
                            for (WebView webView : webViews) {
                                if (result != null) {
                                    String js_showDict = String.format("javascript:showDictMeaning('%s');", "wikipic");

                                    webView.loadUrl(js_showDict);

                                    // For the value "abc", the block is shown but no picture URL
                                    // is pushed to the page.
                                    if (!(sourceURL.equals("abc"))) {
                                        String js = String.format(
                                                "javascript:updatePicDictWithURL('file:///%s');",
                                                org.apache.commons.lang3.c_2
                                                        .a(sourceURL));
                                        webView.loadUrl(js);
                                    }
                                } else {
                                    String js_hideDict = String.format("javascript:hideDictMeaning('%s');", "wikipic");

                                    webView.loadUrl(js_hideDict);

                                    // This runs once per matching web view. Later calls find sr
                                    // already gone and change nothing.
                                    MainActivity.this.results.remove(sr);
                                }
                            }

                        } else if (source == DictRepository.getInstance().wordListDict) {
                            List<WebView> webViews = findWebViewsFor(query);

                            for (WebView webView : webViews) {

                                // Only answers from the internet are shown. A null or local answer
                                // hides the block.
                                if (fromInternet && result != null) {
                                    String js_showDict = null;

                                    String content = (String) result;
                                    // The arguments are the block id "urbandict-def", the content,
                                    // the name, and the meaning element id "meaning-urbandict".
                                    js_showDict = String.format(
                                            "javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
                                            "urbandict-def",
                                            org.apache.commons.lang3.c_2.a(content),
                                            "urbandict", "urbandict"
                                    );

                                    webView.loadUrl(js_showDict);

                                } else {
                                    String js_hideDict = String.format("javascript:hideDictMeaning('%s');", "urbandict");
                                    webView.loadUrl(js_hideDict);
                                }
                            }
                        } else if (source != null && source == DictRepository.getInstance().englishDict) {
                            showMeaningForDict(query, fromInternet, result, DictRepository.getInstance().englishDict.g());
                        } else if (source != null && source instanceof OnlineTranslatorDict) {
                            showOnlineMeaning(source, query, fromInternet, result, source.g());
                        }
                    }

                    @Override
                    public void onLoading(NullSource source, String word) {
                    }
                });
            }

        }
        return meaningBuilder.toString();
    }

    /**
     * Adds the word to history and saves at once. Any exception is only printed, so a failing save
     * never stops the meaning from showing.
     */
    private void addToHistory(String query, String meaning, String sourceLang, String targetLang, boolean fromInternet, boolean incFreq) {
        try {
            WordList wordList = AppState.getInstance().historyList;
            wordList.addWordSimple(query);
            wordList.addOrUpdateWord(query, meaning, "", "", "", fromInternet, incFreq);
            wordList.save(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a translator answer in every web view that shows this word. A null result does nothing
     * at all: the block is neither shown nor hidden.
     */
    private void showOnlineMeaning(NullSource source, String word, boolean fromInternet, Object result, String strId) {
        List<WebView> webViews = findWebViewsFor(word);


        OnlineTranslatorDict otDict = (OnlineTranslatorDict) source;

        if (result != null) {
            String tabLabel = (String) result;
            // The original word appears in gray, and the translation is tagged with the target
            // language. Both are HTML-encoded before being placed in the markup.
            String content = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>", TextUtils.htmlEncode(word), otDict.targetLang, TextUtils.htmlEncode(tabLabel));

            // The word is URI-encoded so spaces and '&' in it cannot break the dbevent link.
            content = content + String.format("<br/><br/><a href='dbevent://openTranslatorApp&%s' style='font-size:14'> More Translations </a>", Uri.encode(word));

            for (WebView webView :
                    webViews) {
                String js_showDict = null;
                String js_hideDict = null;

                if (fromInternet) {
                    String encodedText = org.apache.commons.lang3.c_2.a(content);
                    js_showDict = String.format(
                            "javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
                            strId + "-def",
                            encodedText, strId, strId
                    );
                    webView.loadUrl(js_showDict);
                    // Runs once for each matching web view, with incFreq false so the word's
                    // frequency is not raised.
                    addToHistory(otDict.query, tabLabel, otDict.sourceLang, otDict.targetLang, true, false);

                } else {

                    js_hideDict = String.format("javascript:hideDictMeaning('%s');", strId);
                    webView.loadUrl(js_hideDict);
                }

            }
        }

    }


    /**
     * Element ids come from strId. For strId "x", the block is "x-def" and the meaning element is
     * "meaning-x".
     */
    private void showMeaningForDict(String word, boolean fromInternet, Object result, String strId) {
        List<WebView> webViews = findWebViewsFor(word);

        for (WebView webView : webViews) {
            String js_showDict = null;
            String js_hideDict = null;

            if (fromInternet && result != null) {
                String encodedText = org.apache.commons.lang3.c_2.a((String) result);


                js_showDict = String.format(
                        "javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
                        strId + "-def",
                        encodedText, strId, strId
                );
                webView.loadUrl(js_showDict);

            } else {
                js_hideDict = String.format("javascript:hideDictMeaning('%s');", strId);
                webView.loadUrl(js_hideDict);
            }

        }

    }

    /**
     * A null results list leaves the page unchanged. Content is set before scrolling so the scroll
     * applies to the new page.
     */
    public void showMeanings(List<SearchResult> results,
                             WebView dictWebview, String query, boolean sendToFirstTab) {

        if (results != null) {
            if (searchMenuItem != null) {
                this.searchMenuItem.setVisible(true);
            }

            final String strHTML = buildMeaningHtml(results, query, dictWebview);

            // The hidden list goes to the page as a JSON array literal, e.g. ["a","b"], inside a
            // quoted javascript argument.
            JSONArray hiddenDictionaries = new JSONArray(getHiddenDicts());

            String js = String.format(
                    "javascript:setMeaningContent('%s','%s');",
                    org.apache.commons.lang3.c_2.a(strHTML),
                    hiddenDictionaries.toString());
            dictWebview.loadUrl(js);
            String js_scrollTop = String.format(
                    "javascript:scrollToTopPage();");
            dictWebview.loadUrl(js_scrollTop);

        }


    }

    /**
     * Keeps dictionaries free of duplicates; indexOf compares with equals. The hint is refreshed
     * even when the entry was already there.
     */
    void addPendingDict(StarDict dict) {
        // add to dictionaries
        if (dictionaries.indexOf(dict) < 0) {
            dictionaries.add(dict);
        }
        updateDictsHint();
    }

    public void reloadWord(boolean addHistory, boolean speak) {
        loadWord(addHistory, speak, true, false);
    }

    /**
     * currentWord must be non-null; an empty word shows the empty state instead. The UI is reset
     * first, so every path starts from the main view with the keyboard hidden.
     */
    public void loadWord(boolean addHistory, boolean speak, boolean sendToFirstTab, boolean autoScroll) {
        this.hideKeyboard();
        this.showMainView();
        this.setSearchMode(false);
        this.setupTabs();

        if (this.currentWord.length() > 0) {
            resetStarDicts();
            setTitle(this.currentWord);

            if (addHistory) {
                AppState.getInstance().addToHistory(this.currentWord);
                // The new word was just appended, so its index is the count minus one. For
                // example, a 7-word history gives index 6.
                updateWordNavButtons(AppState.getInstance().historyList.getWordCount() - 1);
            }

            // The reminder prompt is checked on every load once history holds 10 or more words,
            // not only when a word is added.
            if (AppState.getInstance().historyList.getWordCount() >= 10) {
                askWordReminder();
            }
            updateStarIcon();

            // search all dicts
            results = DictRepository.getInstance().searchWordAll(currentWord);
            try {
                addTranslationIfNeeded();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Before the meaning page has loaded, javascript calls would have nowhere to go, so
            // only the page URL is loaded here.
            if (pageLoaded) {
                this.showMeanings(results,
                        webView, currentWord, sendToFirstTab);
            } else {
                webView.loadUrl(getMeaningPageUrl());
            }


            String lang = DictRepository.getInstance().getLanguageFor(currentWord);
            if (lang != null) {
                // Plain "en" is replaced by the chosen English variant. A null language is passed
                // on unchanged.
                if (lang.equals("en")) {
                    lang = AppUtils.getEnglishVariant();
                }
            }
            this.handleSoundRequest(currentWord, lang, autoScroll, false, 5, null);

            updateLayout(false, true, false);


            DictBoxApp.bumpActionCount();

            DictBoxApp.getInstance().addListener(this);
        } else {
            showEmptyState();
        }
    }

    public void setResultMode(ListMode mode, boolean showDict) {
        applyResultMode(mode, false, showDict, true);
    }

    /**
     * The layout is only updated when showDict or scroll is true.
     */
    public void applyResultMode(ListMode mode, boolean animate, boolean showDict, boolean scroll) {
        if (showDict || scroll) {
            updateLayout(animate, scroll, false);
        }
    }

    /**
     * When animate is true, the filter panel is shown and the tabs are hidden. Otherwise the panel
     * is hidden only while a word is set. showHidden also refreshes the list in NORMAL mode.
     */
    public void updateLayout(boolean animate, boolean scroll, boolean showHidden) {
        if (animate) {
            filterPanel.setVisibility(View.VISIBLE);
            if (tabLayout != null) {
                tabLayout.setVisibility(View.GONE);
            }
        } else {
            if (this.currentWord != null && this.currentWord != "") {
                filterPanel.setVisibility(View.GONE);
            }
        }

        if (showHidden) {
            showResults(getResultAdapter(), ListMode.NORMAL);
        }


    }

    /**
     * Entry order here is the drawer order. The position-2 insert below depends on the header and
     * the first settingItem being entries 0 and 1.
     */
    private void buildNavigationMenu(boolean flag,
                                     List<org.arasthel.googlenavdrawermenu.a.c_2> items) {
        List<org.arasthel.googlenavdrawermenu.a.c_2> menuItems = new ArrayList<org.arasthel.googlenavdrawermenu.a.c_2>();


        org.arasthel.googlenavdrawermenu.a.c_2 headerItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                -1, 0, "Dict Box", "", R.drawable.product_logo_144dp);


        String headerString = FirebaseManager.getInstance().getEmail();

        // The signed-in email goes into h of the header entry.
        headerItem.h = headerString;
        menuItems.add(headerItem);


        org.arasthel.googlenavdrawermenu.a.c_2 settingItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                -1, 3, "", "", R.drawable.ic_action_setting);
        menuItems.add(settingItem);

        if (!DictBoxApp.isProUser()) {
            org.arasthel.googlenavdrawermenu.a.c_2 removeADSItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                    3, 1, getString(R.string.remove_ads), "", R.drawable.ic_action_bank_blue);
            menuItems.add(removeADSItem);

            settingItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                    -1, 4, "", "", R.drawable.ic_action_setting);
            menuItems.add(settingItem);
        }

        // Exactly one sync entry appears: near the top when signed out, next to manage dicts when
        // signed in.
        if (!FirebaseManager.getInstance().isSignedIn()) {
            org.arasthel.googlenavdrawermenu.a.c_2 syncItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                    16, 1, getString(R.string.backup_sync), "", R.drawable.ic_action_sync);
            menuItems.add(syncItem);
        }
        org.arasthel.googlenavdrawermenu.a.c_2 cameraItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                17, 1, getString(R.string.camera_lookup), "", R.drawable.ic_action_camera_blue);
        menuItems.add(cameraItem);

        // ===COMMON ITEMS===


        org.arasthel.googlenavdrawermenu.a.c_2 wordReview = new org.arasthel.googlenavdrawermenu.a.c_2(
                9, 1, getString(R.string.review_words_pics), "", R.drawable.ic_action_wordlist);
        menuItems.add(wordReview);

        if (android.os.Build.VERSION.SDK_INT >= 16) {
            org.arasthel.googlenavdrawermenu.a.c_2 wordReminder = new org.arasthel.googlenavdrawermenu.a.c_2(
                    10, 1, getString(R.string.word_reminder), "", R.drawable.ic_action_reminder);
            menuItems.add(wordReminder);
        }
        org.arasthel.googlenavdrawermenu.a.c_2 quickSearchItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                4, 1, getString(R.string.quick_search_window), "", R.drawable.ic_action_quick_search_blue);
        menuItems.add(quickSearchItem);

        // The live translation entry is offered only below Android Q.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            org.arasthel.googlenavdrawermenu.a.c_2 liveTranslateItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                    14, 1, getString(R.string.live_translation), "", R.drawable.ic_action_live_translate);
            menuItems.add(liveTranslateItem);
        }

        settingItem = new org.arasthel.googlenavdrawermenu.a.c_2(-1,
                4, "", "", R.drawable.ic_action_setting);
        menuItems.add(settingItem);

        org.arasthel.googlenavdrawermenu.a.c_2 speechItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                22, 1, getString(R.string.voice_translator), "", R.drawable.ic_icon_voice_translator_blue);
        menuItems.add(speechItem);

        org.arasthel.googlenavdrawermenu.a.c_2 photoItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                21, 1, getString(R.string.photo_translator), "", R.drawable.ic_action_photo_blue);
        menuItems.add(photoItem);

        org.arasthel.googlenavdrawermenu.a.c_2 translateItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                12, 1, getString(R.string.translatebox), "", R.drawable.ic_action_translate_blue);
        menuItems.add(translateItem);



        settingItem = new org.arasthel.googlenavdrawermenu.a.c_2(-1,
                4, "", "", R.drawable.ic_action_setting);
        menuItems.add(settingItem);


        // manage dicts
        org.arasthel.googlenavdrawermenu.a.c_2 manageDictItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                7, 1, getString(R.string.manage_dicts), "", R.drawable.ic_action_managedict);
        menuItems.add(manageDictItem);
        if (FirebaseManager.getInstance().isSignedIn()) {
            org.arasthel.googlenavdrawermenu.a.c_2 syncItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                    16, 1, getString(R.string.backup_sync), "", R.drawable.ic_action_sync);
            menuItems.add(syncItem);
        }

        // menu items setting
        {
            org.arasthel.googlenavdrawermenu.a.c_2 settingItem2 = new org.arasthel.googlenavdrawermenu.a.c_2(
                    5, 1, getString(R.string.settings), "", R.drawable.ic_action_setting);
            menuItems.add(settingItem2);
        }

        // items from the given list, followed by a "more apps" entry when there are more than three
        {

            boolean needDivider = false;

            // At most three entries come from items: the first at position 2, the next two at the
            // end. With 5 items, items 0, 1 and 2 are added, followed by "more apps". With 1 item,
            // only item 0 is inserted and needDivider stays false.
            if (flag && !DictBoxApp.isProUser() && items.size() > 0) {

                menuItems.add(2, items.get(0));

                for (int i = 1; i < items.size(); i++) {
                    menuItems.add(items.get(i));
                    needDivider = true;
                    if (i == 2) {
                        break;
                    }
                }
                // more app
                if (items.size() > 3) {
                    org.arasthel.googlenavdrawermenu.a.c_2 moreAppItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                            11, 1, getString(R.string.more_app), "", R.drawable.ic_action_moreapp);
                    menuItems.add(moreAppItem);
                    needDivider = true;
                }
            }

            if (needDivider) {
                settingItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                        -1, 4, "", "", R.drawable.ic_action_setting);
                menuItems.add(settingItem);
            }
        }

        if (!DictBoxApp.isProUser()) {
            org.arasthel.googlenavdrawermenu.a.c_2 restoreIAPItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                    20, 1, getString(R.string.restore_iap), "", R.drawable.ic_action_restore);
            menuItems.add(restoreIAPItem);
        }




        org.arasthel.googlenavdrawermenu.a.c_2 policyItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                19, 1, getString(R.string.app_policy), "", R.drawable.ic_action_privacy);
        menuItems.add(policyItem);

        org.arasthel.googlenavdrawermenu.a.c_2 emailItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                13, 1, getString(R.string.email_developer), "", R.drawable.ic_action_message);
        menuItems.add(emailItem);

        org.arasthel.googlenavdrawermenu.a.c_2 shareItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                2, 1, getString(R.string.share_dictbox), "", R.drawable.ic_action_share);
        menuItems.add(shareItem);

        org.arasthel.googlenavdrawermenu.a.c_2 fbItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                15, 1, "Facebook Page", "", R.drawable.ic_action_facebook);
        menuItems.add(fbItem);

        org.arasthel.googlenavdrawermenu.a.c_2 rateItem = new org.arasthel.googlenavdrawermenu.a.c_2(
                6, 1, getString(R.string.rate_dictbox), "", R.drawable.ic_action_rating);
        menuItems.add(rateItem);

        org.arasthel.googlenavdrawermenu.a.a_2 adapter = new org.arasthel.googlenavdrawermenu.a.a_2(MainActivity.this, menuItems,
                isNightMode());

        navigationDrawer.setCustomAdapter(adapter);
    }

    /**
     * Below Android M, permissions are granted at install, so nothing is requested.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{permissionName}, permissionRequestCode);
        }
    }

    private void showSubtitle(int position, WordItem item) {
        try {

            // Converts the adapter position to a child index among the visible rows. Position 12
            // with first visible 10 gives child 2. An offscreen row yields null and nothing
            // changes.
            View v = (View) listView.getChildAt(position - listView.getFirstVisiblePosition());

            if (v != null) {

                TextView tv = (TextView) v.findViewById(R.id.textViewSub);
                if (tv != null) {
                    tv.setText(item.pronunciation);
                    tv.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Only shared text shorter than 50 characters is loaded, and text equal to the current word is
     * ignored.
     */
    void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            if (!sharedText.equals(currentWord) || currentWord == null) {
                if (sharedText.length() < 50) {
                    currentWord = sharedText;
                    // A missing disabled-auto-pronounce key counts as true, so autoScroll is false
                    // by default.
                    loadWord(true, true, true, !DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));

                }
            }


        }
    }

    /**
     * Types 1 to 3 reorder dictionaries and reload the word without adding history or speaking.
     * Unknown types are ignored.
     */
    @Override
    public void onDictAction(com.dalvifen.dictbox.model.DictAction action) {
        switch (action.actionType) {
            case 1:
                // move to top
                DictBoxApp.logSelectContent("dict_title", "id_item_move_to_first", "");
                DictRepository.getInstance().moveDictToTop(action.dictName);
                loadWord(false, false, true, false);
                break;
            case 2:
                // move up
                DictBoxApp.logSelectContent("dict_title", "id_item_move_up", "");
                // Moves are made relative to the current results, so they follow the order the
                // user sees.
                DictRepository.getInstance().moveDictBefore(action.dictName, this.results);
                loadWord(false, false, true, false);
                break;
            case 3:
                // move down
                DictBoxApp.logSelectContent("dict_title", "id_item_move_down", "");
                DictRepository.getInstance().moveDictDown(action.dictName, this.results);
                loadWord(false, false, true, false);
                break;
            case 4:
                // manage dicts
                onManageDictsRequested();
                break;
            case 5:
                try {
                    Intent i = new Intent(this,
                            DictsManagerActivity.class);
                    Bundle bundle = new Bundle();
                    // SHOW_AS 2 selects how DictsManagerActivity opens.
                    bundle.putInt("SHOW_AS", 2);
                    i.putExtras(bundle);
                    this.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                sendMeaningAsText(action.dictName);
                break;


            default:
                break;
        }
    }

    /**
     * A missing or unreadable index key falls back to 0. The word comes from the web view the
     * request came from. Any other web view sends no word extra.
     */
    private void openOnlineDict(WebView webView) {
        int onlineIndex = 0;
        try {
            onlineIndex = DictBoxApp.getRootJson().getInt(PrefKeys.ONLINE_DICT_INDEX_KEY);
        } catch (JSONException e) {

        }
        Intent intent = new Intent(MainActivity.this,
                OnlineActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", onlineIndex);
        if (webView == this.webView) {
            bundle.putString("word", this.currentWord);
        }
        if (webView == this.secondWebView) {
            bundle.putString("word",
                    searchInput.getText() != null ? searchInput
                            .getText().toString() : "");
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void searchWord(String pronunciation, String lang) {
        String str = pronunciation;
        this.handleSoundRequest(str, lang, true, false, 5, null);
    }

}
