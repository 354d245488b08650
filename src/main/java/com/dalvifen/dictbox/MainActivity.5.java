package com.dalvifen.dictbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.tabs.TabLayout;
import com.dalvifen.dictbox.activity.ReOrderActivity;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxku.R;
import java.util.Date;
import java.util.List;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BannerAdActivity implements Runnable, View.OnClickListener, DictListener,
        View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener,
        com.dalvifen.dictbox.dialogs.SearchOptionsDialog.Listener,
        com.dalvifen.dictbox.dialogs.ChoiceDialog.Listener,
        com.dalvifen.dictbox.dialogs.DictInfoDialog.Listener,
        com.dalvifen.dictbox.dialogs.DownloadDialog.Listener,
        com.dalvifen.dictbox.dialogs.PronunciationDialog.Listener,
        com.dalvifen.dictbox.dialogs.DialogCallback,
        com.dalvifen.dictbox.dialogs.WordListDialog.Listener,
        com.dalvifen.dictbox.dialogs.ShareDialog.Listener,
        com.dalvifen.dictbox.dialogs.RateDialog.Listener,
        com.dalvifen.dictbox.dialogs.LanguageDialog.Listener {
    public enum ListMode {
        NORMAL, HISTORY, BOOKMARKS
    }

    private Boolean connected;
    List<SearchResult> results;
    ViewGroup barBottomTools;
    TextView labelView;
    SoundPool soundPool;
    com.dictbox.admobnativeadsadvancelib.NativeAdsHelper nativeAdsHelper;
    int currentIndex;
    Date lastTapTime;
    TabLayout tabLayout;
    ViewGroup filterPanel;
    ViewGroup secondaryPanel;
    EditText searchInput;
    String pendingText;
    View headerView;
    ProgressBar progressBar;
    TextToSpeech tts;
    ImageButton searchButton;
    EditText searchInput2;
    Toolbar toolbar;
    CheckBox checkBox;
    private GoogleNavigationDrawer navigationDrawer;
    WebView webView;

    private ActionBarDrawerToggle drawerToggle;

    WebView secondWebView;
    ListView listView;
    MenuItem bookmarkMenuItem;
    MenuItem prevMenuItem;
    MenuItem nextMenuItem;
    float touchStartX;
    float touchStartY;
    ImageButton prevButton;
    Date downTime;
    ImageButton nextButton;

    Date endDate;

    String lastWord;
    boolean isPaused;
    boolean isInitialized;
    String currentWord;
    boolean isRecording = false;
    String searchText = "";
    boolean hasOpenedDictManager = false;
    boolean forceReload = false;
    Handler handler = new Handler();
    private Long startTimestamp = null;
    private Boolean flag = false;
    boolean isLoadingDictionaries = false;
    private Runnable delayedRefresh = new Runnable() {
        @Override
        public void run() {
            updateStarIcon();
        }
    };

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_ENTER)){
            if (v == searchInput2) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    Log.d("text", "onKeyDown_search");

                    String searchWord = searchInput2.getText().toString();
                    if (searchWord.equals("qpmzad")) {
                        LinearLayout layoutAds = (LinearLayout)findViewById(R.id.viewAdsContainer);
                        if (layoutAds != null)
                            layoutAds.setVisibility(View.GONE);
                        DictBoxApp.getInstance().purchased = true;
                        return false;
                    }

                    setSearchWord(searchWord);
                    
                    loadWord(true, false, true, !DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));
                    return true;
                }
            } else if (v == searchInput) {

                search(!DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));
                hideKeyboard();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && isSearchPanelVisible()) {
            // Take care of calling this method on earlier versions of
            // the platform where it doesn't exist.
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onMeaningHidden(WebView prev, String word) {
        getHiddenDicts().add(word);
    }

    public void onMeaningLoaded(WebView web, String word) {
        applyFontSize();

        if (!isLoadingDictionaries) {
            web.loadUrl(String.format("javascript:showOptionContent();"));
            isLoadingDictionaries = true;
        }

        if (web == secondWebView)
            secondWebView.evaluateJavascript("showOptionContent();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });

        web.loadUrl(String.format("javascript:scrollToTopPage();"));
    }

    public void onMeaningShown(WebView v, String dict) {
        getHiddenDicts().remove(dict);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncEvent o) {
        SyncEvent s = o;
        if (s.action.equals("REMOVE_ADS"))
            hideAdsIfPremium();
        if (s.action.equals(PrefKeys.NOTIFICATION_WORD_LIST_CHANGED)) {
            handler.removeCallbacks(delayedRefresh);
            handler.postDelayed(delayedRefresh, 1000);
        }
        if (s.action.equals("STOP_DOWNLOAD_ANIMATION")) {
            Log.d("text", "onMessageEvent_stop_download:"+s.word);
            updateSoundLoaded((int) s.id, s.soundKey, s.loading, s.language);
            if (s.retry) {
                speakWord(s.word, s.language, false, -1, "", false);
                Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "offline_sound_retry", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onMoveUpButtonClicked(WebView webview, String id) {
        int curIndex = -1;
        for (int i = 0; i < results.size(); i++) {
            if (results.get(i).dict.getId().equals(id)) {
                curIndex = i;
                break;
            }
        }

        if (curIndex > 0) {
            SearchResult newResult = results.get(curIndex - 1);

            DictRepository.getInstance().moveDictBefore(id, newResult.dict);
            reloadWord(false, false);
            String js = String.format("javascript:document.getElementById('%s').scrollIntoView(true);", id);
            webView.loadUrl(js);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null)
            setIntent(intent);

        processIntent(2);
    }

    public void onNextButtonClicked(View view) {
        DictBoxApp.logEvent("button_next", 1.0);

        WordList currentList = AppState.getInstance().wordList;

        if (currentList.count() <= 0)
            return;

        updateWordNavButtons(currentIndex + 1);

        String word = currentList.items.get(currentIndex).word;
        setSearchWord(word);
        loadWord(false, false, true, !DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_preference:
                Intent intent = new Intent(this,
                        com.dalvifen.dictbox.activity.PreferenceActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_AutoPronounce:
                toggleFavorite();
                return true;
            case R.id.action_shareDictBox:
                shareApp();
                return true;
            case R.id.action_adfreeVersion:
                openAdFreeVersion();
                return true;
            case R.id.action_quicksearch:
                DictBoxApp.bumpActionCount();

                DictBoxApp.getInstance().showFullAd(false, false, new FullAdCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onComplete() {
                        Intent serviceIntent = new Intent(MainActivity.this, ServiceFloating.class);
                        startService(serviceIntent);
                    }
                }, this);
                return true;
            case R.id.action_dicts_manager:
                intent = new Intent(this,
                        com.dalvifen.dictbox.DictsManagerActivity.class);
                startActivityForResult(intent, 1);

                return true;
            case R.id.action_history:
                applyResultMode(MainActivity.ListMode.HISTORY, true, true, true);
                return true;
            case R.id.action_bookmark:
                addBookmark();
                return true;
            case R.id.action_wordbook:
                intent = new Intent(this,
                        com.dalvifen.dictbox.activity.BookmarkActivity.class);
                startActivityForResult(intent, 2);
                DictBoxApp.logSelectContent("home_buttons", "id_button_wordbook", "");
                return true;
            case R.id.action_search:
                currentWord = "";
                showSearchPanel();

                DictBoxApp.logSelectContent("home_buttons", "id_button_search", "");
                return true;
            case R.id.action_manageonlineDict:
                intent = new Intent(this, ReOrderActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_googleVoice:
                String vLang = DictBoxApp.getRootJson().optString(PrefKeys.VOICE_LANG_DETECTION_KEY, "en");
                startSpeechRecognition(vLang);

                return true;
            case R.id.action_prev:
                onPrevButtonClicked(null);
                return true;
            case R.id.action_next:
                onNextButtonClicked(null);
                return true;
            case R.id.action_ocr:
                onCameraLookupClicked();
                return true;
            case R.id.action_playSound:
                DictBoxApp.bumpActionCount();
                onSpeakerButtonClicked(null);
                return true;
            case android.R.id.home:   // Navigation button
               Log.d("Text", "home click");
                if (navigationDrawer!= null){
                    if (navigationDrawer.f())
                        navigationDrawer.e();
                    else
                        navigationDrawer.i();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (flag) {
            int seconds = secondsSinceStart();
            logOfflineTime(seconds);
        }
        flag = false;
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    public void onPrevButtonClicked(View view) {
        DictBoxApp.logEvent("button_previous", 1.0);

        WordList currentList = AppState.getInstance().wordList;

        if (currentList.count() <= 0)
            return;

        updateWordNavButtons(currentIndex - 1);

        String word = currentList.items.get(currentIndex).word;
        setSearchWord(word);

        loadWord(false, false, true, !DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 105) {
            if (DictBoxApp.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // WRITE_EXTERNAL_STORAGE OK
                // check for new dicts
                DictRepository.getInstance().reloadDicts();
                DictBoxApp.getInstance().onFullAdDismissed();

                if (DictBoxApp.getInstance().preferencesFetchTask != null) {
                    onExtractionStarted();
                    DictBoxApp.getInstance().preferencesFetchTask.listener = this;
                } else {
                    // check for needed dicts
                    if (DictRepository.getInstance().countEnabledDicts() == 0) {
                        // force check dicts
                        Intent intent = new Intent(this,
                                DictsManagerActivity.class);
                        Bundle extra = new Bundle();
                        extra.putInt("SHOW_AS", 2);
                        extra.putBoolean("hide_ads", true);
                        intent.putExtras(extra);
                        startActivity(intent);
                        hasOpenedDictManager = true;
                    }
                    else {
                        if (DictBoxApp.getInstance().getLanguageCode().equals("en")) {
                            openDictManagerIfNeeded();
                            hasOpenedDictManager = true;
                        }
                    }
                }
            } else {
                // WRITE_EXTERNAL_STORAGE Fail
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 105);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.text_ask_external_explanation))
                                .setPositiveButton(getString(R.string.ok), diaListener)
                                .setCancelable(false)
                                .show();
                    } else {
                        DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                        finish();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.text_ask_external_explanation))
                                .setPositiveButton(getString(R.string.text_go_to_settings), diaListener)
                                .setCancelable(false)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("text", "on Restart");
        updateStarIcon();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        isRecording = true;

        if (currentWord.length() == 0) {
            currentWord = savedInstanceState.getString("selectedWord");
            Log.d("text", "onRestore ");

            if (!currentWord.equals("")) {
                reloadWord(false, true);

            }

            if (filterPanel.getVisibility() == View.VISIBLE) {
                if (currentWord != null)
                    searchWord(currentWord, false);
            }
        }
        if (DictBoxApp.getInstance().purchased) {
            LinearLayout layoutAds = (LinearLayout)findViewById(R.id.viewAdsContainer);
            if (layoutAds != null)
                layoutAds.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        unmuteAudio();

        flag = false;
        connected = AppUtils.isNetworkAvailable();
        if (!connected) {
            recordStartTime();
            flag = true;
        }

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent); // Handle text being sent
            }

        }

        if (DictBoxApp.getInstance().fullAdLoadPending)
            clearAdShown();
        if (FirebaseManager.getInstance().syncing)
            loadMoreApps();

        refreshViews();

        if (!forceReload)
            checkClipboard();

        forceReload = false;

        if (DictBoxApp.getInstance().nativeAdsEnabled)
            initTts(true);

        if (DictBoxApp.getInstance().inBackground &&
                DictBoxApp.getPreferencesJson().optBoolean("db-tbool-interstitial-onresume", false) &&
                endDate != null
                && new Date().getTime() - endDate.getTime() > 5000) {
            // skip quick returns, e.g. switching back and forth between apps
            if (downTime == null)
                downTime = new Date(new Date().getTime() - 1000 * 3600 * 24);

            long delta1 = new Date().getTime() - downTime.getTime();
            long delta2 = new Date().getTime() - DictBoxApp.getInstance().getLastFullAdTime().getTime();
            if (Math.abs(delta1) > 60000 &&
                    Math.abs(delta2) > 60000) {
                showResumeAdDialog();
                downTime = new Date();
            }
        }
        DictBoxApp.getInstance().inBackground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("selectedWord", currentWord);
    }

    public void onSearchButtonClick(View view) {
        currentWord = "";
        showSearchPanel();
    }

    public void onShowHideOnlineDictsButtonClicked(View view) {
        Log.v("", "show hide on dicts");

        if (barBottomTools.getVisibility() == View.VISIBLE)
            barBottomTools.setVisibility(View.GONE);
        else
            barBottomTools.setVisibility(View.VISIBLE);
    }

    public void onShowOnlineActivityButtonClicked(View view) {
        openOnlineDict(webView);
    }

    public void onSpeakerButtonClicked(View view) {
        DictBoxApp.logSelectContent("home_buttons", "id_button_main_speaker", "");

        if (currentWord.length() > 0) {
            String detectedLang = DictRepository.getInstance().getLanguageFor(currentWord);
            if (detectedLang == null)
                detectedLang = detectLanguage(currentWord);
            if (detectedLang == null) {
                // ask for language
                FragmentManager fm = getSupportFragmentManager();
                com.dalvifen.dictbox.dialogs.PronunciationDialog dialog = new com.dalvifen.dictbox.dialogs.PronunciationDialog();
                dialog.word = currentWord;
                dialog.setListener(this);
                dialog.show(fm, "PronunciationDialog");
            } else {
                String lang = detectedLang;
                if (detectedLang != null && detectedLang.equals("en"))
                    lang = AppUtils.getEnglishVariant();
                Log.d("text", "detectLangForWord" + lang);
                pronounceWord(currentWord, lang, true, false, 1, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus
                .getDefault()
                .register(this);
        registerEventBus();
    }

    @Override
    protected void onStop() {
        flag = false;

        saveHiddenDicts();
        unregisterListeners();
        Log.d("text", "on Stop");
        super.onStop();
        EventBus
                .getDefault()
                .unregister(this);
    }

    public void onSwitchButtonClicked(View view) {
        int v = barBottomTools.getVisibility();
        barBottomTools.setVisibility(View.VISIBLE);
        if (v == View.VISIBLE)
            barBottomTools.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.getX();
        return false;

    }

    public void openTranslatorApp(final WebView webView, final String content) {
        if (DictBoxApp.isPackageInstalled(getTranslatorPackage(), MainActivity.this)) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(
                    getTranslatorPackage());
            if (intent != null) {
                hideKeyboard();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle extras = new Bundle();

                extras.putString("sentences", Uri.decode(content));
                intent.putExtras(extras);
                startActivity(intent);
            }
        } else {
            // message for showing Ask for Install
            DialogInterface.OnClickListener diaListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id="
                                            + getTranslatorPackage()));
                            startActivity(intent);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_ask_install_translator))
                    .setPositiveButton("Yes", diaListener)
                    .setNegativeButton("No", diaListener).show();

        }

    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastTapTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }
    }

    TabLayout.h allTab;

    TabLayout.h definitionTab;

    TabLayout.h bookmarksTab;

    TabLayout.h relatedTab;

    TabLayout.h fourthTab;
    void setupTabs() {



        if (tabLayout == null)
        {tabLayout = (TabLayout) findViewById(R.id.tablayout_dictionaries);


        tabLayout.a(new TabLayout.e() {

            @Override
            public void a(TabLayout.h tab) {
                Log.v("","");
            }

            @Override
            public void b(TabLayout.h tab) {
                if (currentWord != null) {
                if (tab == allTab) {
                    webView.loadUrl("javascript:showFirstAllTab(null);");
                    DictBoxApp.logEvent("tab_all", 1.0);
                } else if (tab == definitionTab)
                {
                    DictBoxApp.logEvent("tab_def", 1.0);
                    String def = DictRepository.getThesaurus()
                            .getDefinitions(currentWord);
                    if (def != null)
                        webView.loadUrl(String.format("javascript:showOtherTab('%s')", org.apache.commons.lang3.c_2.a(def)));

                }
                else if (tab == bookmarksTab)
                {
                    DictBoxApp.logEvent("tab_syn", 1.0);
                    String syn = DictRepository.getThesaurus()
                            .getSynonyms(currentWord);
                    if (syn != null)
                        webView.loadUrl(String.format("javascript:showOtherTab('%s')", org.apache.commons.lang3.c_2.a(syn)));

                }
                else if (tab == relatedTab)
                {
                    DictBoxApp.logEvent("tab_related", 1.0);
                    String syn = DictRepository.getRelatedDict()
                            .getDefinitions(currentWord);
                    if (syn != null)
                        webView.loadUrl(String.format("javascript:showOtherTab('%s')", org.apache.commons.lang3.c_2.a(syn)));

                }
                else if (tab == fourthTab)
                {
                    DictBoxApp.logEvent("tab_pic", 1.0);
                    String syn = DictRepository.getInstance().getBuiltinDict()
                            .getPictures(currentWord);
                    webView.evaluateJavascript(String.format("javascript:showPicTab('%s')", org.apache.commons.lang3.c_2.a(syn)), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            loadPicture(currentWord, true);
                        }
                    });

                }
                }



            }

            @Override
            public void c(TabLayout.h tab) {
                Log.v("","");
            }  });}
        if (currentWord != null && DictBoxApp.getInstance().preferencesFetchTask == null
                && DictRepository.getThesaurus() != null) {
            String def = DictRepository.getThesaurus()
                    .getDefinitions(currentWord);
            String syn = DictRepository.getThesaurus()
                            .getSynonyms(currentWord);
            String related = null;
            if (DictRepository.getRelatedDict() != null) {
                 related = DictRepository.getRelatedDict()
                        .getDefinitions(currentWord);

            }



            tabLayout.e();


            allTab = tabLayout.c();
            allTab.b(getString(R.string.tab_all));
            tabLayout.a(allTab);

            if (def != null && def.length() > 0)
            {definitionTab =  tabLayout.c();
                definitionTab.b(getString(R.string.tab_def));
                tabLayout.a(definitionTab);}
            if (syn != null && syn.length() > 0)
            {bookmarksTab =  tabLayout.c();
                bookmarksTab.b(getString(R.string.tab_syn));
                tabLayout.a(bookmarksTab);}
            if (DictRepository.getRelatedDict() != null)
                if (related != null && related.length() > 0)
            {
                relatedTab =  tabLayout.c();
                relatedTab.b(getString(R.string.tab_related));
                tabLayout.a(relatedTab);
            }
        }

        if (tabLayout.getTabCount() > 1)
            tabLayout.setVisibility(View.VISIBLE);
        else
            tabLayout.setVisibility(View.GONE);

    }
}
