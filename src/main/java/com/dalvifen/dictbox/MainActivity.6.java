package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.InHouseAdsActivity;
import com.dalvifen.dictbox.dialogs.DialogMarker;
import com.dalvifen.dictbox.dialog.JobDialog;
import com.dalvifen.dictbox.dialog.KeyDialog;
import com.dalvifen.dictbox.dialog.ListPopupDialog;
import com.dalvifen.dictbox.dialog.LoadDialog;
import com.dalvifen.dictbox.dialogs.PronunciationDialog;
import com.dalvifen.dictbox.dialog.QuickDictOrderDialog;
import com.dalvifen.dictbox.dialog.RecordDialog;
import com.dalvifen.dictbox.dialog.TextDialog;
import com.dalvifen.dictbox.dialogs.WordListDialog;
import com.dalvifen.dictbox.dialog.WordReminderAlertDialog;
import com.dalvifen.dictbox.model.DictMenuItem;
import com.dalvifen.dictbox.model.LanguageInfo;
import com.dalvifen.dictbox.model.MoreApp;
import com.dalvifen.dictboxku.R;

import java.io.File;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends BannerAdActivity implements Runnable,
        View.OnClickListener, DictionaryListener, View.OnFocusChangeListener,
        View.OnKeyListener, AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
        RecordDialog.RecordListener, WordListDialog.WordListListener, KeyDialog.KeyListener,
        LoadDialog.LoadListener, PronunciationDialog.PageListener, DialogMarker,
        WordReminderAlertDialog.ViewListener, TextDialog.TextListener,
        QuickDictOrderDialog.QueryListener, JobDialog.JobListener {

    TabLayout.h allTab;
    WebView webView;
    WebView secondWebView;
    CheckBox checkBox;
    TextView actionBarTitle;

    SoundPool soundPool;

    EditText searchInput;
    EditText searchInput2;
    Date downTime;
    int currentIndex;

    Date lastTapTime;
    boolean isPaused;
    View bottomArea;
    ViewGroup inputPanel;
    ImageButton btnClear;
    ImageButton btnSpeak;
    ViewGroup bottomContainer;
    ImageButton nextButton;
    ImageButton toolButton;
    Toolbar toolbar;
    ProgressDialog progressDialog;
    String lastQuery = "";
    float touchStartX, touchStartY;
    Date lastActionTime;
    boolean filterActive;
    MenuItem shareMenuItem;
    Date endDate;
    ListView listView;
    RecyclerView recyclerView;
    public boolean autoPlay = true;
    boolean forceReload = false;
    ImageView logoView;
    private GoogleNavigationDrawer navigationDrawer;
    List<StarDict> dictionaries = new ArrayList<StarDict>();
    List<Definition> results;
    String currentWord;
    String currentText;

    public void refreshViews() {
        applyFontSize();
        updateHintFlag();
    }

    public void applyFontSize() {
        try {
            int defaultSize = DictBoxApp.getRootJson().getInt(AppConstants.DEFAULT_FONT_SIZE_KEY);
            int fontSize = DictBoxApp.getRootJson().getInt(AppConstants.FONT_SIZE_KEY);
            // Any stored scale below 100 is replaced by 110. Integer math then applies, e.g.
            // default 14 at 120 gives 14 * 120 / 100 = 16, and default 12 with scale 90 gives 12 *
            // 110 / 100 = 13, clamped up to 16.
            if (fontSize < 100)
                fontSize = 110;
            defaultSize = defaultSize * fontSize / 100;
            // The result is always kept within 16..30.
            if (defaultSize < 16)
                defaultSize = 16;
            if (defaultSize > 30)
                defaultSize = 30;
            webView.getSettings().setDefaultFontSize(defaultSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        actionBarTitle.setText(title);
        // Setting a title always hides the search inputs; the null checks let this run before
        // those views are assigned.
        if (searchInput2 != null)
            searchInput2.setVisibility(View.GONE);
        if (inputPanel != null)
            inputPanel.setVisibility(View.GONE);
    }

    List<Definition> getUnselectedDicts() {
        List<Definition> absentDicts = new ArrayList<>();
        // Precondition: results is non-null. Each result not found in dictionaries is collected,
        // in results order.
        for (Definition d : this.results) {
            if (this.dictionaries.indexOf(d) < 0)
                absentDicts.add(d);
        }
        return absentDicts;
    }

    public void upgradeToUnlock(WebView view, String payload) {
        refreshResults();
    }

    public void webview_installMoreDictionaries(WebView view, String payload) {
        try {
            Intent i = new Intent(this, DictsManagerActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("SHOW_AS", 2);
            i.putExtras(extras);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void webview_onDictTitleClicked(final WebView view, String payload) {
        // Online translator dictionaries and clicks from the second view get no menu.
        if (payload == null) return;
        String dictName = payload;
        BaseDict dict = DictManager.getInstance().getDictByName(dictName);
        if (dict == null) return;
        if (dict instanceof OnlineTranslatorDict) {
            return;
        }
        if (view == this.secondWebView)
            return;
        DictBoxApp.logEvent("dict_title", 1.0);
        boolean isNew = DictManager.getInstance().isNewDict(dictName, this.results);
        List<DictMenuItem> menus = new ArrayList<>();
        // Menu ids: 1 move to first (only for a new dictionary), 2 up, 3 down, 4 manage, 6 share
        // (only for non-builtin dictionaries).
        DictMenuItem moveToFirst = new DictMenuItem("Move to First", 1, dictName);
        if (isNew)
            menus.add(moveToFirst);
        if (DictManager.getInstance().isNotFirstSelected(dictName, this.results))
            menus.add(new DictMenuItem("Move Up", 2, dictName));
        if (DictManager.getInstance().isNotLastSelected(dictName, this.results))
            menus.add(new DictMenuItem("Move Down", 3, dictName));
        menus.add(new DictMenuItem("Manage Dictionaries", 4, dictName));
        if (DictManager.getInstance().isNotBuiltin(dict))
            menus.add(new DictMenuItem("Share", 6, dictName));
        FragmentManager fm = getSupportFragmentManager();
        QuickDictOrderDialog dialog = new QuickDictOrderDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
        dialog.setMenuItems(menus);
        dialog.setDictTitle(dict.getTitle());
        dialog.setListener(this);
        // show() can throw once the activity state has been saved; the click is then ignored.
        try {
            dialog.show(fm, "QuickDictOrderDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void webview_onExSpeakerClicked(final WebView view, String payload) {
        String lang = null;
        try {
            // The payload is URI-encoded JSON. optString returns "" rather than null for a missing
            // key, so lang is null only when parsing fails.
            JSONObject object = new JSONObject(Uri.decode(payload));
            lang = object.optString("lang");
        } catch (Exception ex) {
            Log.v("", "exc: " + ex.toString());
        }
        if (lang == null) return;
        // The word in the main view is spoken, or the search box text when the click came from the
        // second view.
        String currentText = this.currentWord;
        if (view == this.secondWebView) {
            currentText = this.searchInput.getText().toString();
        }
        JSONObject params = new JSONObject();
        try {
            params.put(AppConstants.SOUND_EXT_CLICK_SOUND_KEY, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleSoundRequest(currentText, lang, true, false, 4, params);
        DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
    }

    public void webview_onTranslatorSpeakerClicked(final WebView view, String payload) {
        String lang = null;
        String text = null;
        try {
            JSONObject object = new JSONObject(Uri.decode(payload));
            lang = object.optString("lang");
            text = object.optString("sentences");
            // Bullet characters are stripped so they are not read aloud; text stays null only when
            // parsing fails.
            text = text.replace("•", "").trim();
        } catch (Exception ex) {
            Log.v("", "exc: " + ex.toString());
        }
        if (lang == null || text == null) return;
        JSONObject params = new JSONObject();
        try {
            params.put(AppConstants.SOUND_EXT_CLICK_SOUND_KEY, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handleSoundRequest(text, lang, true, false, 7, params);
        DictBoxApp.logSelectContent("home_buttons", "id_button_ex_speaker", "");
    }

    public void webview_onWLinkClicked(final WebView view, final String payload) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_wordlink", "");
        Date now = new Date();
        long diff = 0;
        if (lastActionTime != null)
            diff = now.getTime() - lastActionTime.getTime();
        // Taps closer than one second apart are dropped, and lastActionTime is refreshed even for
        // a dropped tap, so a steady stream of fast taps keeps being ignored until a one-second
        // pause.
        boolean skip = lastActionTime != null && Math.abs(diff) < 1000;
        lastActionTime = new Date();
        if (skip)
            return;
        // The lookup runs 500 ms later and is abandoned if lastTapTime was set within the last
        // second, so a tap recorded elsewhere in that window takes precedence over this link.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lastTapTime != null) {
                    Date now = new Date();
                    long diff = now.getTime() - lastTapTime.getTime();
                    Log.v("", "diff: " + diff);
                    if (Math.abs(diff) < 1000)
                        return;
                }
                final List<String> mArray = new ArrayList<String>();
                try {
                    JSONArray jArray = new JSONArray(Uri.decode(payload));
                    Log.d("text", "webview_onWLinkClicked:" + jArray.toString());
                    for (int i = 0; i < jArray.length(); i++) {
                        String text = jArray.optString(i);

                        if (text != null) {
                            text = org.apache.commons.lang3.d_2.a(text, ".,?'\";:!|/()[]{}-_");
                            mArray.add(text);
                        }
                    }
                } catch (Exception ex) {
                    Log.v("", "exc: " + ex.toString());
                }
                // The payload must decode to a JSON array of exactly three entries, read as the
                // word before, the tapped word and the word after; any other size, or a parse
                // failure, does nothing.
                if (mArray.size() != 3) return;
                // Candidates for ["ice","cream","cone"] are "cream", "ice cream", "cream cone",
                // "ice cream cone", "icecream", "creamcone" and "icecreamcone". The set keeps that
                // order and drops duplicates, and trim() makes an empty neighbour such as
                // ["","cream",""] collapse to "cream".
                LinkedHashSet<String> array = new LinkedHashSet<String>();
                array.add(mArray.get(1));
                array.add(String.format("%s %s", mArray.get(0), mArray.get(1)).trim());
                array.add(String.format("%s %s", mArray.get(1), mArray.get(2)).trim());
                array.add(String.format("%s %s %s", mArray.get(0), mArray.get(1), mArray.get(2)).trim());

                array.add(String.format("%s%s", mArray.get(0), mArray.get(1)).trim());
                array.add(String.format("%s%s", mArray.get(1), mArray.get(2)).trim());
                array.add(String.format("%s%s%s", mArray.get(0), mArray.get(1), mArray.get(2)).trim());

                final List<String> listArray = new ArrayList<String>();
                listArray.addAll(array);
                // Walks backwards so that removing an entry does not shift the indices still to be
                // visited.
                for (int i = listArray.size() - 1; i >= 0; i--) {
                    if (DictManager.getInstance().lookupWordAll(listArray.get(i)) == null) {
                        listArray.remove(i);
                    }
                }
                // The picker appears only when two or more candidates have an entry; otherwise the
                // tapped word is searched even if no dictionary knows it.
                if (listArray.size() > 1) {
                    // show list to search
                    FragmentManager fm = getSupportFragmentManager();
                    final ListPopupDialog listDialog = new ListPopupDialog();
                    listDialog.words = listArray;
                    listDialog.setItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            String tmp = listArray.get(position);
                            searchInput.setText(tmp);
                            // Pronunciation is automatic only when the disable flag is stored as
                            // false; a missing key counts as disabled.
                            search(!DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true));
                            listDialog.dismiss();
                        }
                    });
                    try {
                        listDialog.show(fm, "ListPopup");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String word = mArray.get(1);
                    word = org.apache.commons.lang3.d_2.a(word, ".,?'\";:!|/");
                    searchInput.setText(word);
                    search(!DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true));
                }
            }
        }, 500);
    }

    public void webview_openComboTranslator(final WebView view, String payload) {
        String text = this.currentWord;
        if (text != null) {
            openTranslatorApp(null, text);
        }
    }

    public void webview_openGoogle(final WebView view, String payload) {
        String text = this.currentWord;
        if (text != null) {
            openUrl(String.format("https://www.google.com/search?q=%s", text));
        }
    }

    public void webview_openWebDictionaries(final WebView view, String payload) {
        openOnlineDict(view);
    }

    public void webview_switchToTapModeDone(final WebView view, final String payload) {
        Log.d("text", "webview_switchToTapModeDone:" + payload);
    }

    private void processIntent(int requestCode) {
        // A non-empty "word" extra wins; selected text arriving through EXTRA_PROCESS_TEXT is only
        // used when that extra is missing or empty.
        if (getIntent().getExtras() != null) {
            currentWord = getIntent().getExtras().getString("word");
            boolean fromNotification = getIntent().getExtras().getBoolean("open_from_notification", false);
            if (currentWord == null)
                currentWord = "";
            if (!currentWord.isEmpty()) {
                // forceReload is set before each reloadWord call so the word is shown again even
                // if it matches what is already loaded.
                forceReload = true;
                reloadWord(false, true);
            } else {
                try {
                    CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                    if (text != null) {
                        currentWord = text.toString().trim();
                        forceReload = true;
                        reloadWord(true, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A notification opens the reminder dialog even when currentWord is empty, and it is
            // flagged when the word is already in the remembered list.
            if (fromNotification) {
                forceReload = true;
                FragmentManager fm = getSupportFragmentManager();
                WordReminderAlertDialog dialog = new WordReminderAlertDialog();
                dialog.setListener(this);
                dialog.setWord(currentWord);

                if (WordListManager.getInstance().rememberedList.containsWord(currentWord)) {
                    dialog.setRemembered(true);
                }
                dialog.show(fm, "WordReminderAlertDialog");
            }
            int showNotificationList = getIntent().getExtras().getInt("show_notification_list", 0);
            if (showNotificationList > 0) {
                openWordReminder();
            }
        }
    }

    private ArrayList<String> splitWords(String word) {
        ArrayList<String> matches = new ArrayList<String>();
        String pattern = ".,?'\";:!|/()[]{}-_";
        String testString = org.apache.commons.lang3.d_2.a(word, pattern);
        // Returns null at once when d_2.a changes the length of the word.
        if (testString.length() != word.length()) return null;
        String finalString = "";

        try {
            BreakIterator wordIterator = BreakIterator.getWordInstance();
            wordIterator.setText(word);
            int start = wordIterator.first();
            int end = wordIterator.next();
            while (end != BreakIterator.DONE) {
                String matchedWord = word.substring(start, end);
                if (matchedWord != null && matchedWord.length() > 0) {
                    matches.add(matchedWord);
                    String tmp = matchedWord.trim();
                    finalString += tmp;
                }
                start = end;
                end = wordIterator.next();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each segment is trimmed before joining, so whitespace never survives: "hello world"
        // joins to "helloworld", which differs from the input, and null is returned. Only input
        // with no whitespace and no characters that change d_2.a's result yields a list.
        if (finalString != null && finalString.equals(word))
            return matches;
        return null;
    }

    private String detectLanguage(String word) {
        String lang = DictBoxApp.getInstance().getLanguageCode();
        if (lang != null && !lang.equals("en")) {
            // For a non-English app language, English and that language are tried together;
            // otherwise English is tried alone first and the full list, with English appended, is
            // only used when that fails.
            return DictManager.getInstance().pickMeaning(word, Arrays.asList("en", lang));
        } else {
            String detectedLang = DictManager.getInstance().pickMeaning(word, Arrays.asList("en"));
            if (detectedLang != null && detectedLang.equals("en")) {
                return detectedLang;
            }
            List<String> languages = DictManager.getInstance().getLanguagesList(true);
            // The list returned by getLanguagesList is modified here, so it must be mutable.
            languages.add("en");
            return DictManager.getInstance().pickMeaning(word, languages);
        }
    }

    public void updateWordNavButtons(int currentIndex) {
        this.currentIndex = currentIndex;
        WordList wordList = WordListManager.getInstance().historyList;
        // Clamped into 0..count-1; an empty history gives -1, then 0. With 5 words and index 7 the
        // index becomes 4 and Next is disabled; with one or no words both buttons are disabled.
        if (this.currentIndex > wordList.getWordCount() - 1) {
            this.currentIndex = wordList.getWordCount() - 1;
        }
        if (this.currentIndex < 0)
            this.currentIndex = 0;
        ImageButton previousButton = (ImageButton) this.findViewById(R.id.buttonPreviousWord);
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.buttonNextWord);
        AppUtils.setButtonEnabled(this, this.currentIndex < wordList.getWordCount() - 1, nextButton, R.drawable.ic_action_next_item);
        AppUtils.setButtonEnabled(this, this.currentIndex > 0, previousButton, R.drawable.ic_action_previous_item);

    }

    @Override
    public void onDictsExtracted() {
        // Positions are cleared before reloading so the newly extracted dictionaries are ordered
        // from scratch, and preferences are saved after the reload.
        DictManager.getInstance().clearPositions();
        DictManager.getInstance().reloadDicts();
        DictBoxApp.savePreferences();
        DictBoxApp.getInstance().preferencesFetchTask = null;
        showMainMenu();
        openDictManagerIfNeeded();
        try {
            // Dismisses the dialog from onExtractionStarted; wrapped because the dialog's window
            // may already be gone.
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExtractionStarted() {
        progressDialog = ProgressDialog.show(this, getString(R.string.text_extracting),
                getString(R.string.text_extract_first_time));
    }

    @Override
    public void onDictSwitched(String name) {
        Toast.makeText(this, "Switched to " + new LanguageInfo(name).name, Toast.LENGTH_SHORT).show();
        DictBoxApp.setPref(AppConstants.VOICE_LANG_DETECTION_KEY, (Object) name);
        DictBoxApp.savePreferences();
    }

    @Override
    public void onDictSelected(String name) {
        if (allTab != null)
            allTab.h();
        // Two scripts run in this order: jump to the dictionary, then show its meaning.
        String js = String.format("javascript:jumpToSelectDict('%s');", org.apache.commons.lang3.c_2.a(name));
        this.webView.loadUrl(js);
        js = String.format("javascript:showDictionaryMeaningWithId('%s');",
                org.apache.commons.lang3.c_2.a(name));
        this.webView.loadUrl(js);
    }

    @Override
    public void onWordUnlearned(String word) {
        if (WordListManager.getInstance().rememberedList.containsWord(word)) {
            WordListManager.getInstance().rememberedList.addWordSimple(word);
        }
        DictBoxApp.logSelectContent("wordreminder", "unlearned", "");
    }

    public String getSoundUrl(String sound) {
        return DictBoxApp.getInstance().getInternalFilesPath() + "/sounds/" + sound;
    }

    List<String> parseSpellSuggestions(String payload) {
        List<String> result = new ArrayList<String>();
        try {
            // Removes the JavaScript assignment wrapper so that only the HTML is left to parse.
            payload = payload.replace("document.getElementById('spellSug').innerHTML = '", "");
            payload = payload.replace("';", "");
            Document doc = Jsoup.parse(payload);
            Elements links = doc.select("a[href]");
            for (Element element : links) {
                String text = element.text();
                // Only link texts starting with an ASCII letter are kept; a null payload or any
                // parse error yields whatever was collected so far, possibly an empty list.
                if (text.length() > 0 && ((text.charAt(0) >= 'a' && text.charAt(0) <= 'z') || (text.charAt(0) >= 'A' && text.charAt(0) <= 'Z'))) {
                    result.add(element.text());
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public void setSearchWord(String word) {
        currentWord = word;
    }


    public void sendMeaningAsText(String currentWord) {
        webView.evaluateJavascript(String.format("getDictMeaningAsText('%s');", org.apache.commons.lang3.c_2.a(currentWord)), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String payload) {
                // The callback reads the activity's currentWord at delivery time, not the
                // argument, and sends nothing while that word is empty.
                if (payload == null) return;
                String word = MainActivity.this.currentWord;
                if (word == null || word.length() == 0) return;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String text = "";
                try {
                    text = org.apache.commons.lang3.c_2.b(payload);
                    text = text.replaceAll("\n", "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Send to"));
            }
        });
    }

    public List<WebView> findWebViewsFor(String word) {
        List<WebView> result = new ArrayList<WebView>();
        // Both views can match. The word and currentWord must be non-null.
        if (word.trim().equals(searchInput.getText().toString().trim())) {
            result.add(secondWebView);
        }
        if (word.trim().equals(currentWord.trim())) {
            result.add(webView);
        }
        return result;
    }

    private void showInHouseAd(MoreApp app) {
        try {
            Intent intent = new Intent(this, InHouseAdsActivity.class);
            Bundle args = new Bundle();
            args.putString("title", app.title);
            args.putString("bundleid", app.bundleId);
            args.putString("description", app.description);
            args.putString("icon-url", app.iconUrl);
            args.putString("imgurl", app.imageUrl);
            args.putString("targeturl", app.targetUrl);
            intent.putExtras(args);
            // Storing the key, even with an empty value, is what maybeShowAppPopup checks to avoid
            // showing this app again, and the date feeds its one-day gap.
            DictBoxApp.setPref(app.key, (Object) "");
            DictBoxApp.setDatePref(new Date(), AppConstants.LAST_APP_POPUP_DATE_KEY);
            startActivity(intent);
            DictBoxApp.logEvent("popup_show", 1.0);
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setActionBarHidden(boolean hide) {
        if (hide) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    public void search(boolean autoPronounce) {
        if (searchInput.getText() != null) {
            setSearchMode(true);

            secondWebView.loadUrl(getMeaningPageUrl());
            // The word is added to history before the nav buttons are refreshed so the count
            // includes it.
            WordListManager.getInstance().addToHistory(searchInput.getText().toString());
            updateWordNavButtons(currentIndex);

            if (autoPronounce) {
                // Sound request source code 5 is used for searches, 4 for example speakers and 7
                // for translator text.
                handleSoundRequest(searchInput.getText().toString(), null, autoPronounce, false, 5, null);
            }
            DictBoxApp.bumpActionCount();
            DictBoxApp.getInstance().addListener(this);
        }
    }

    public void setSearchMode(boolean search) {
        if (search) {
            bottomContainer.setVisibility(View.VISIBLE);

            bottomArea.setVisibility(View.GONE);
            // The speak button is only made visible for non-pro users in search mode, and always
            // hidden otherwise.
            if (!DictBoxApp.isProUser()) {
                btnSpeak.setVisibility(View.VISIBLE);
            }
        } else {
            bottomContainer.setVisibility(View.GONE);
            bottomArea.setVisibility(View.VISIBLE);
            btnSpeak.setVisibility(View.GONE);
        }
    }

    @Override
    public void onManageDictsRequested() {
        Intent i = new Intent(this, DictsManagerActivity.class);
        startActivity(i);
    }

    @Override
    public void onMeaningRequested() {
        openOnlineDict(this.webView);
    }

    @Override
    public void onUpgradeRequested() {
        refreshResults();
    }

    @Override
    public void hideAdsIfPremium() {
        DictBoxApp.getInstance();
        filterActive = DictBoxApp.isProUser();
        DictBoxApp.getInstance();
        if (DictBoxApp.isProUser()) {
            try {
                boolean update = false;
                LinearLayout adView = (LinearLayout) this.findViewById(R.id.viewAdsContainer);
                // The navigation menu is rebuilt only when the ad container was visible, so later
                // calls for a pro user do not rebuild it again.
                if (adView != null && adView.getVisibility() == View.VISIBLE)
                    update = true;
                if (adView != null)
                    adView.setVisibility(View.GONE);
                DictBoxApp.getInstance().purchased = true;
                if (update)
                    buildNavigationMenu(false, new ArrayList<>());
                removeAdResult();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Every gate must pass: an app, at least three app opens, a non-pro user, the app not
     * installed, a day since the last popup, and a readable image not shown before.
     */
    private void maybeShowAppPopup(MoreApp app) {
        if (app == null)
            return;
        if (DictBoxApp.getInstance().getAppOpenCount() < 3)
            return;
        if (DictBoxApp.isProUser())
            return;
        String url = app.bundleId;
        if (url != null && DictBoxApp.isPackageInstalled(url, this)) {
            DictBoxApp.logEvent("skip_app_popup__app_installed", 1.0);
            return;
        }
        Date inhouseDate = DictBoxApp.getDateFromPrefs(AppConstants.LAST_APP_POPUP_DATE_KEY);
        long diff = 0;
        if (inhouseDate != null) {
            diff = (new Date().getTime() - inhouseDate.getTime());
            // 24 * 3600 * 1000 = 86,400,000 ms, one day, which still fits in an int. A stored date
            // in the future gives a negative diff and also skips the popup.
            if (diff < 24 * 3600 * 1000) {
                DictBoxApp.logEvent("skip_app_popup__timespan_toosmall", 1.0);
                return;
            }
        }

        try {
            File file = new File(DictBoxApp.getPopupImagePath(app.key));
            // app.key being present in the root JSON marks the popup as already shown, because
            // showInHouseAd stores that key; each app is therefore shown at most once.
            if (file.exists() && app.showPopup && !DictBoxApp.getRootJson().has(app.key)) {
                DictBoxApp.getInstance().popupBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // The ad opens only when the image decodes, so a corrupt file silently suppresses
                // it.
                if (DictBoxApp.getInstance().popupBitmap != null) {
                    showInHouseAd(app);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onExitRequested() {
        // The task moves to the background instead of the activity finishing, so its state is
        // kept.
        moveTaskToBack(true);
    }
}
