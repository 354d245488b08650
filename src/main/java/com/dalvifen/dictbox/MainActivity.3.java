package com.dalvifen.dictbox;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.ListFlashCardActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.activity.WordReminderActivity;
import com.dalvifen.dictbox.dialogs.DialogMarker;
import com.dalvifen.dictbox.dialog.JobDialog;
import com.dalvifen.dictbox.dialog.KeyDialog;
import com.dalvifen.dictbox.dialog.LoadDialog;
import com.dalvifen.dictbox.dialog.PageDialog;
import com.dalvifen.dictbox.dialog.QueryDialog;
import com.dalvifen.dictbox.dialog.QuickNavigationDialog;
import com.dalvifen.dictbox.dialog.ViewDialog;
import com.dalvifen.dictbox.dialog.VoiceLangDialog;
import com.dalvifen.dictbox.dialogs.WordListDialog;
import com.dalvifen.dictbox.manager.FeatureManager;
import com.dalvifen.dictbox.model.MoreApp;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxku.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BannerAdActivity implements Runnable,
        View.OnClickListener, DictionaryListener, View.OnFocusChangeListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        QuickNavigationDialog.RecordListener,
        WordListDialog.WordListListener,
        KeyDialog.KeyListener, LoadDialog.LoadListener,
        PageDialog.PageListener, DialogMarker, ViewDialog.ViewListener,
        VoiceLangDialog.TextListener, QueryDialog.QueryListener, JobDialog.JobListener {

    public List<WordItem> wordItems;
    TextToSpeech textToSpeech;

    ImageView autoSearchIndicator;

    ViewGroup bottomArea;

    View contentView;

    public boolean autoPlay = true;

    /**
     * Looks up spelling suggestions for one word off the UI thread. The word is kept in a field so
     * onPostExecute can pass it on with the results.
     */
    public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
        String word;

        @Override
        protected List<String> doInBackground(String... strings) {
            word = strings[0];
            // The word is URL-encoded so spaces and non-ASCII letters survive the query string.
            String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(word));
            List<String> suggestions = new ArrayList<>();
            try {
                String html = AppUtils.fetchText(url, true);
                suggestions = MainActivity.this.parseSpellSuggestions(html);
            } catch (Exception e) {
                // Network or parse failures are swallowed, so the caller gets an empty list rather
                // than an error.
                e.printStackTrace();
            }
            return suggestions;
        }

        @Override
        protected void onPostExecute(List<String> suggestions) {
            super.onPostExecute(suggestions);
            // Runs on the UI thread, so the suggestions can be shown directly.
            MainActivity.this.showSpellSuggestions(suggestions, word);
        }
    }

    public enum ListMode {
        NORMAL,
        HISTORY,
        BOOKMARKS
    }

    boolean isLoading;
    boolean clearButtonHidden;

    MenuItem shareMenuItem;
    private GoogleNavigationDrawer navigationDrawer;

    ViewGroup filterPanel, inputPanel;
    ViewGroup bottomContainer;
    boolean isPaused;
    CheckBox checkBox;
    ResultAdapter wordAdapter;
    /**
     * Lazily creates an empty adapter so callers never get null before the first search fills one
     * in.
     */
    public ResultAdapter getResultAdapter() {
        if (wordAdapter == null) {
            wordAdapter = new ResultAdapter(this, new BaseWordItem[]{});
        }
        return wordAdapter;
    }
    List<Definition> results;
    ListView listView;
    EditText searchInput;
    EditText searchInput2;
    boolean fromSuggestion;

    // request code of the text-to-speech data check
    private int ttsDataCheckCode = 0;

    Toolbar toolbar;
    WebView webView;
    WebView secondWebView;
    ImageButton searchButton;
    ImageButton btnClear;
    View headerView;
    ProgressBar progressBar;
    int selectedIndex;
    NativeAdsManager topNativeAd;
    NativeAdsManager bottomNativeAd;
    boolean lookupRequested = false;
    private Boolean pendingRefresh = false;
    List<StarDict> starDicts = new ArrayList<>();

    /**
     * Hide keyboard
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Both inputs are handled because either may be the one holding the keyboard.
        if (searchInput2!=null) {
            imm.hideSoftInputFromInputMethod(searchInput2.getWindowToken(), 0);
        }
        if (searchInput!=null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }

    }

    String currentQuery;
    String currentWord;
    Date lastActionTime;
    Date downTime;
    Date startDate;
    Date endDate;

    String lastQuery = "";

    // Hides the voice input controls when no speech recognizer is installed
    public void getAdSize(){
        clearButtonHidden = false;
        Intent i = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(i, 0);
        if (activities.size() == 0)
        {
            clearButtonHidden = true;
            if (shareMenuItem!=null) {
                shareMenuItem.setVisible(false);
            }
            if (btnClear!=null) {
                btnClear.setVisibility(View.GONE);
            }
        }
    }

    void refreshBanner() {
        loadBannerAd();
    }

    /**
     * Rebuilds the word list adapter and, when a bottom native ad has loaded, inserts a
     * placeholder row (level 2) for it. With 3 words it goes at index 2, just before the last
     * word. With 10 words it goes at index 3 and becomes the fourth row.
     */
    public void refreshFilterAdapter(){
        // bottomNativeAd stays null for pro users, since loadMainNativeAd never creates it, so
        // this check also skips the ad row for them.
        if (bottomNativeAd !=null && bottomNativeAd.loadedAds.size()>0) {
            Log.d("text", "updateFilterList");
            WordItem item = new WordItem("", null);
            item.level = 2;
            // No ad row is added while a filter is active or when the list is empty.
            if (!filterActive && wordItems.size() > 0) {
                if (wordItems.size() <= 4) {
                    wordItems.add(wordItems.size() - 1, item);
                } else {
                    wordItems.add(3, item);
                }
            }
        }

        wordAdapter = new ResultAdapter(this, wordItems.toArray(new BaseWordItem[]{}));

        showResults(wordAdapter, ListMode.NORMAL);

    }

    SoundPool soundPool;
    void checkClipboard(){

        // android.content.ClipboardManager exists only from API 11.
        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager cm = null;
            try {
                boolean isDisabled = DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY);
                // Lookup runs only when the pref key is present and false. A missing key counts
                // the same as disabled.
                if (!DictBoxApp.getRootJson().has(PrefKeys.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY) || isDisabled) return;
                cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm.getPrimaryClip() == null) return;
                String word = cm.getPrimaryClip().getItemAt(0).getText().toString().trim();
                // Only short clips (under 30 characters after trimming) that differ from the last
                // looked-up clip are used. The clip is recorded only after the lookup starts, so a
                // failed lookup before that line lets it be retried.
                if (word != null && word.length() < 30 && AppUtils.hasClipboardChanged(word)) {
                    currentWord = word;
                    reloadWord(true, true);
                    AppUtils.setLastClipboard(word);
                }

            } catch (Exception ex){
            }

        }

    }

    public void doubleTapOnWebView(WebView wv, String word){
        if (results == null || results.size()<0 ) return;
        FragmentManager fm = getSupportFragmentManager();
        QuickNavigationDialog dialog = new QuickNavigationDialog();
        dialog.setDefinitions(getUnselectedDicts());
        dialog.setListener(this);
        try {
            // show can throw if the activity state has already been saved. The dialog is then
            // dropped, but the event is still logged.
            dialog.show(fm, "QuickNavigationDialog");

        }catch (Exception ex){
            ex.printStackTrace();

        }
        DictBoxApp.logEvent("quick_jump_action", 1.0);

    }

    boolean filterActive;

    public boolean isSearchPanelVisible() {
        return bottomContainer.getVisibility() == View.VISIBLE;
    }

    Handler handler = new Handler();

    public void setupSearchInput() {
        String hintMessage = "Word, phrase or sentence";
        // Non-English locales get a hint naming both English and the local language.
        if (!DictBoxApp.getInstance().getLanguageCode().equals("en")) {
            String localLangName = AppUtils.getLocaleNameInLocale(DictBoxApp.getInstance().getLanguageCode());
            hintMessage = String.format("%s %s %s", AppUtils.getLocaleNameInLocale("en"), getResources().getString(R.string.or),
                    localLangName);
        }
        searchInput2.setHint(hintMessage);

        searchInput2.addTextChangedListener(new TextWatcher() {
            Runnable runnable;

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                if (searchInput2 == null) return;
                // One text change right after a suggestion is picked is ignored, and the flag is
                // cleared, so filling the box from a suggestion does not start a new search.
                if (fromSuggestion) {
                    fromSuggestion = false;
                    return;
                }
                updateClearButton(searchInput2.getText().toString());
                // updateClearButton runs before this return so that clearing the text still
                // updates the button.
                if (arg0.length() == 0) {
                    return;
                }
                final String text = searchInput2.getText().toString();
                // user typed: restart the timer
                if (runnable != null) {
                    // Debounce: each keystroke cancels the pending search and queued tasks, so
                    // only text left unchanged for 300 ms is searched.
                    searchInput2.removeCallbacks(runnable);
                }
                TaskQueue.getInstance().clearPending();

                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Check if the text hasn't changed during timer
                        if (text.equals(searchInput2.getText().toString())) {
                                if (text.trim().length() <=0) return;
                                searchWord(text, false);

                        }
                    }
                };
                searchInput2.postDelayed(runnable, 300);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // currentWord must be non-null here. With no current word the app opens on the focused
        // input and the main menu.
        if (currentWord.equals("")) {
            focusSearchInput();
            showMainMenu();

        }

    }

    public void showSearchPanel() {
        searchInput2.setVisibility(View.VISIBLE);
        inputPanel.setVisibility(View.VISIBLE);
        // setText fires the TextWatcher, so the current word is searched again after the 300 ms
        // delay unless fromSuggestion is set.
        searchInput2.setText(currentWord);
        focusSearchInput();
        setActionBarHidden(true);
    }

    private void updateSearchState(String query) {
        String word = currentWord;
        // addWordOnce keeps the remembered list free of duplicates. The change is saved and
        // flagged for sync straight away.
        BookmarkManager.getInstance().rememberedList.addWordOnce(word);
        BookmarkManager.getInstance().rememberedList.save(true);

        FeatureManager.getInstance().setNeedsSync(true);

    }

    /**
     * Failures such as no app to handle the URL are swallowed silently.
     */
    private void openUrl(String url){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }catch (Exception ex){
        }
    }

    void openWebsite(){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(DictBoxApp.getInstance().getProStoreUrl()));
            startActivity(i);
        }catch (Exception ex){
        }
    }

    /**
     * Produces for example "Version: 2.1\nAppId: <package>\nAndroid version: 12\n". Version falls
     * back to "1.0" when the package lookup fails.
     */
    private String buildVersionInfo() {
        Context context = DictBoxApp.getInstance().getApplicationContext();
        String packageName = context.getPackageName();
        String OSVersion = Build.VERSION.RELEASE;
        String version = "1.0";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return "Version: " + version +
                "\nAppId: " + packageName +
                "\nAndroid version: " + OSVersion + "\n";

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the superclass handler are swallowed so the request codes below are
        // still processed.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {}
        // ttsDataCheckCode is 0, so any result with request code 0 is treated as the TTS data
        // check, even when data is null.
        if (requestCode == ttsDataCheckCode) {
            // 1 is TextToSpeech.Engine.CHECK_VOICE_DATA_PASS. Google's engine is preferred when
            // installed, and any failure leaves textToSpeech null.
            if (resultCode == 1) {
                try {
                    if (DictBoxApp.isAppInstalled("com.google.android.tts", this)) {
                        textToSpeech = new TextToSpeech(this, this, "com.google.android.tts");
                    } else {
                        textToSpeech = new TextToSpeech(this, this);
                    }
                } catch (Exception ex) {
                    textToSpeech = null;
                }
            }
        } else if (data != null) {
            if (requestCode == 2 && data.getExtras().containsKey(PrefKeys.SEARCH_WORD_KEY)) {
                setSearchWord(data.getExtras().getString(PrefKeys.SEARCH_WORD_KEY));
                lookupRequested = true;
                // optBoolean defaults to true, so auto-pronounce is passed as false when the pref
                // key is missing. lookupRequested is set before loadWord so the load sees it.
                loadWord(false, false, true, !DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));
            }
            if (requestCode == 9003 && data.getExtras().containsKey(PrefKeys.SEARCH_WORD_KEY)) {
                setSearchWord(data.getExtras().getString(PrefKeys.SEARCH_WORD_KEY));
                lookupRequested = true;
                loadWord(true, false, true, !DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));
            }
            // -1 is Activity.RESULT_OK. The cases below that check it ignore cancelled results.
            if (requestCode == 9004 && resultCode == -1) {
                DictBoxApp.getInstance().handleRequestResult(true);
            }
            if (requestCode == 9005 && resultCode == -1) {
                DictBoxApp.getInstance().handleSignInResult(true, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        MainActivity.this.onPermissionGranted();
                    }

                    @Override
                    public void onFailure() {}
                });
            }
            if (requestCode == 1 && resultCode == -1 && data != null && data.getExtras() != null
                    && data.getBooleanExtra("RELOADBOOKMARK", false)) {
                applyResultMode(ListMode.BOOKMARKS, true, true, true);
            }
            if (requestCode == 4 && resultCode == -1) {
                // This key is RecognizerIntent.EXTRA_RESULTS. The first entry is the recognizer's
                // best match.
                ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
                if (searchInput2 != null && matches != null && matches.size() > 0) {
                    String spoken = matches.get(0);
                    searchInput2.setText(spoken);
                    setSearchWord(spoken);
                    lookupRequested = true;
                    loadWord(true, false, true, !DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));
                }
            }
            // Result of changePictureImage (request code 5). The "word" extra selects which web
            // views get the new picture, and their cache is cleared so the new file is loaded.
            if (requestCode == 5 && data.getExtras().containsKey(PrefKeys.PICTURE_PATH_KEY)) {
                String path = data.getExtras().getString(PrefKeys.PICTURE_PATH_KEY);
                String word = data.getExtras().getString("word");
                String script = String.format("javascript:updatePicDictWithURL('file:///%s');",
                        org.apache.commons.lang3.c_2.a(path));
                for (WebView view : findWebViewsFor(word)) {
                    view.clearCache(true);
                    view.loadUrl(script);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        DictBoxApp.logSelectContent("home_buttons", "backbutton", "");
        try {
            // When the search panel is showing, back closes it first. Otherwise non-pro users get
            // the exit dialog instead of leaving, and pro users leave normally.
            if (isSearchPanelVisible() == true) {
                if (bottomContainer.getVisibility() == View.VISIBLE) {
                    setSearchMode(false);
                } else if (filterPanel.getVisibility() != View.VISIBLE) {
                    if (!DictBoxApp.isProUser()) {
                        showExitDialog();
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    if (!DictBoxApp.isProUser()) {
                        showExitDialog();
                    }else {

                        super.onBackPressed();
                    }
                }
            } else {

                if (!DictBoxApp.isProUser()) {
                    showExitDialog();
                }else {

                    super.onBackPressed();
                }

            }
        }catch (Exception ex){}
    }

    public void clearAdShown() {
        DictBoxApp.getInstance().fullAdLoadPending = false;
    }

    /**
     * Requests two native ads for dialogs. Pro users load none, and topNativeAd stays null.
     */
    public void loadDialogNativeAd() {
        if (!DictBoxApp.isProUser()) {

            topNativeAd = new NativeAdsManager(this);
            topNativeAd.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {


                }

                @Override
                public void onAdsFailed() {

                }
            });
            topNativeAd.setAdCount(2);
            topNativeAd.loadAds(getString(R.string.admob_native_dialog));
        }

    }

    /**
     * Requests one native ad for the main list and shows it as soon as it loads.
     */
    public void loadMainNativeAd() {
        if (!DictBoxApp.isProUser()) {

            bottomNativeAd = new NativeAdsManager(this);
            bottomNativeAd.setListener(new NativeAdsManager.Listener() {
                @Override
                public void onAdsLoaded() {
                    MainActivity.this.showMainNativeAd();
                }

                @Override
                public void onAdsFailed() {

                }
            });
            bottomNativeAd.setAdCount(1);
            bottomNativeAd.loadAds(getString(R.string.admob_native_main));
        }

    }

    void toggleFavorite() {
        // The pref is read by presence, not value. This flips it between present and absent.
        boolean isDisabled = DictBoxApp.getRootJson().has(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY);
        DictBoxApp.setPref(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, isDisabled?null:"");

        clearSuggestions();

    }

    public void clearButtonClicked(View v){
        focusSearchInput();
        DictBoxApp.logSelectContent("home_buttons", "id_button_clear", "");
    }

    public void onButtonHideQuickLookupViewClicked(View v) {
        setSearchMode(false);

        hideKeyboard();
        DictBoxApp.logSelectContent("home_buttons", "id_button_hidequicklookupview", "");
    }

    public void onButtonQuickNavigateClicked(View v) {
        doubleTapOnWebView(null, "");
    }

    public void onButtonQuickSpeakerClicked(View v) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_quick_speaker", "");
        if (searchInput.getText() != null) {
            handleSoundRequest(searchInput.getText().toString(), null, true, false ,2 , null);
        }
    }

    public void onButtonFullLookupClicked(View v) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_full_lookup", "");
        if (searchInput.getText() != null) {
            currentWord = searchInput.getText().toString();
            reloadWord(false, false);
        }
    }

    void enableNotifications() {
        DictBoxApp.getInstance().getInAppHelper().setEnabled(true);
    }

    /**
     * Joins the words of all list rows, each followed by a newline. For example, "cat" and "dog"
     * give "cat\ndog\n", and an empty list gives "".
     */
    public String getAllItemsText() {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            BaseWordItem item = (BaseWordItem)listView.getAdapter().getItem(i);
             sb.append( item.getWord() + "\n");
        }
        return sb.toString();
    }
    List<String> hiddenDicts;
    /**
     * Cached after the first read. A missing or invalid "hidden-dicts" entry gives an empty list.
     * Callers change this list and then call saveHiddenDicts to persist it.
     */
    public List<String> getHiddenDicts() {
        if (hiddenDicts == null) {
            try {
                hiddenDicts = AppUtils.jsonArrayToStrings(DictBoxApp.getRootJson().getJSONArray("hidden-dicts"));
            }catch (Exception ex) {
                hiddenDicts = new ArrayList<>();
            }
        }
        return hiddenDicts;
    }

    public String getMeaningPageUrl() {
        if (isNightMode()) {
            return "file:///android_asset/js/meaning_night.html";
        }
        return "file:///android_asset/js/meaning.html";
    }


    /**
     * When the stored array is missing, a new empty array is returned, and changes to it are not
     * stored.
     */
    public JSONArray getHistoryArray() {
        try {
            return DictBoxApp.getRootJson().getJSONArray(PrefKeys.ONLINE_DICT_DATA_KEY);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return new JSONArray();
    }

    private void askWordReminder(){
        boolean askedToShowWordReminder = DictBoxApp.getRootJson().optBoolean("ASKED_TO_SHOW_WORD_REMINDER", false);
        // The flag is saved before the dialog is shown, so the prompt appears at most once even if
        // it is dismissed or the app closes.
        if (!askedToShowWordReminder) {
            DictBoxApp.setPref("ASKED_TO_SHOW_WORD_REMINDER", true);
            DictBoxApp.savePreferences();
        }else {
            return;
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(getString(R.string.text_word_reminder_guide));
        builder1.setCancelable(true);

        builder1.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //accept
                        DictBoxApp.setPref("NOTIFICATION_ENABLED", true);
                        DictBoxApp.savePreferences();
                        openWordReminder();
                    }
                });

        builder1.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //refuse
                    }
                });


        builder1.show();
    }
    public void updateHintFlag(){
        // As with the auto-pronounce pref, only the presence of the key matters, not its value.
        if (!DictBoxApp.getRootJson().has(PrefKeys.DISABLED_SHOW_PREVIEW_DEFINITION_KEY)) {
            autoPlay = true;
        }else {
            autoPlay = false;
        }

    }

    /**
     * Opens the picture chooser for the word shown in the given web view: the quick lookup input
     * for secondWebView, the current word otherwise. The result returns through onActivityResult
     * with request code 5.
     */
    public void changePictureImage(WebView wv, String curentPath) {
        Intent intent = new Intent(MainActivity.this,
                OnlineImagesActivity.class);

        Bundle bundle = new Bundle();
        if (wv==secondWebView) {
            String curWord = searchInput.getText().toString().trim();
            bundle.putString("word", curWord);
        }else {

            if (currentWord != null) {
                bundle.putString("word", currentWord);
            }
        }

        intent.putExtras(bundle);
        this.startActivityForResult(intent, 5);
    }

    float touchStartX;
    float touchStartY;

    /**
     * Adds store entries for listed apps that are not installed yet. If every listed app is
     * installed, the menu is still built with the more-apps flag set and an empty list. Any parse
     * error leaves the menu unbuilt.
     */
    void loadMoreApps() {
        try {
            JSONArray jsonArray = DictBoxApp.getPreferencesJson().optJSONArray("db-more-apps");
            if (jsonArray != null) {
                List<MoreApp> moreApps = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    MoreApp moreApp = new MoreApp();
                    moreApp.title = jsonObject.optString("title", "");
                    moreApp.bundleId = jsonObject.optString("bundleid", "");
                    moreApp.iconUrl = jsonObject.optString("icon-url", "");
                    moreApp.targetUrl = jsonObject.optString("targeturl", "");
                    moreApps.add(moreApp);
                }

                if (moreApps.size() > 0) {
                    List<org.arasthel.googlenavdrawermenu.a.c_2> moreMenus = new ArrayList<>();
                    for (int i = 0; i <moreApps.size(); i++) {
                        MoreApp app = (MoreApp)moreApps.get(i);
                        boolean installed = isPackageInstalled(app.bundleId);
                        if (!installed) {
                            org.arasthel.googlenavdrawermenu.a.c_2 navigationItem =
                            new org.arasthel.googlenavdrawermenu.a.c_2(8, 2,
                                            app.title, app.iconUrl, R.drawable.ic_action_android_app, app.bundleId, app.targetUrl);
                            moreMenus.add(navigationItem);
                        }
                    }
                    buildNavigationMenu(true, moreMenus);
                }else {
                    buildNavigationMenu(false, new ArrayList());
                }
            }else {
                buildNavigationMenu(false, new ArrayList());
            }
        }catch (Exception ex){}
    }

    /**
     * Starts from a new empty list so the dictionaries are loaded from scratch.
     */
    void resetStarDicts() {
        starDicts = new ArrayList<>();
        loadStarDicts();
    }

    /**
     * Writes the cached hidden list back, saves, then posts a dicts-changed event so listeners
     * reload.
     */
    public void saveHiddenDicts() {
        try {
            DictBoxApp.getRootJson().put("hidden-dicts", new JSONArray(getHiddenDicts()));
            DictBoxApp.savePreferences();
            SyncEvent event = new SyncEvent(PrefKeys.DICTS_CHANGED_KEY);
            EventBus.getDefault().post(event);
        } catch (Exception ex) {
            Log.e("", "err");
        }
    }

    public void trackAppView() {
        Tracker tracker = DictBoxApp.getInstance().getTracker(DictBoxApp.TrackerName.APP_TRACKER);
        tracker.j(getPackageName());
        tracker.a(new HitBuilders.AppViewBuilder().a());
    }

    void shareApp() {
        String shareText = String.format(PrefKeys.SHARE_APP_MESSAGE_FORMAT, getPackageName());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Dict Box App");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Share"));
    }

    public void hideFilterPanel() {
        filterPanel.setVisibility(View.GONE);
        webView.requestFocus();
        contentView.setVisibility(View.VISIBLE);
    }

    public void focusSearchInput() {
        applyResultMode(ListMode.NORMAL, true, true, false);
        if (navigationDrawer != null) {
            navigationDrawer.e();
        }
        searchInput2.requestFocus();
        // The keyboard is requested 100 ms later so the focus request has taken effect first. The
        // cursor is placed at the end of the text.
        searchInput2.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(MainActivity.this.searchInput2, 0);
            }
        }, 100);
        searchInput2.setSelection(searchInput2.getText().length());
    }

    public void startFloatingService() {
        DictBoxApp.initFloatingSettings();
        // The floating service starts only after the floating permission is granted. On failure
        // nothing starts.
        DictBoxApp.getInstance().requestFloatingPermission(false, false, new ResultCallback() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(MainActivity.this.getApplicationContext(), ServiceFloating.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean(PrefKeys.START_FLOATING_KEY, true);
                intent.putExtras(bundle);
                MainActivity.this.startService(intent);
            }

            @Override
            public void onFailure() {}
        }, this);
    }

    void showVoiceLangDialog(){
        FragmentManager fm = getSupportFragmentManager();
        VoiceLangDialog dialog = new VoiceLangDialog();
        dialog.setListener(this);
        dialog.show(fm, "VoiceLangDialog");
    }

    void openWordReminder(){
        startActivity(new Intent(this, WordReminderActivity.class));

    }

    void openFlashCards(){
        startActivity(new Intent(this, ListFlashCardActivity.class));

    }

    ProgressDialog progressDialog;

    TabLayout tabLayout;
    TabLayout.h allTab;
    TabLayout.h historyTab,bookmarksTab,fourthTab,fifthTab;

    private Long lastSearchId = null;
}
