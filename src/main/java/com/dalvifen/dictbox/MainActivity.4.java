package com.dalvifen.dictbox;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.WebBrowserActivity;
import com.dalvifen.dictbox.dialogs.PronunciationDialog;
import com.dalvifen.dictbox.service.OverlayService;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxku.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.arasthel.googlenavdrawermenu.views.GoogleNavigationDrawer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BannerAdActivity
        implements
        Runnable,
        View.OnClickListener,
        DictionaryListener,
        View.OnFocusChangeListener,
        View.OnKeyListener,
        AdapterView.OnItemClickListener,
        TextToSpeech.OnInitListener,
        View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        com.dalvifen.dictbox.dialogs.RecordDialog.RecordListener,
        com.dalvifen.dictbox.dialogs.WordListDialog.WordListListener,
        com.dalvifen.dictbox.dialogs.KeyDialog.KeyListener,
        com.dalvifen.dictbox.dialogs.LoadDialog.LoadListener,
        com.dalvifen.dictbox.dialogs.PronunciationDialog.PageListener,
        com.dalvifen.dictbox.dialogs.DialogMarker,
        com.dalvifen.dictbox.dialogs.ViewDialog.ViewListener,
        com.dalvifen.dictbox.dialogs.TextDialog.TextListener,
        com.dalvifen.dictbox.dialogs.QueryDialog.QueryListener,
        com.dalvifen.dictbox.dialogs.JobDialog.JobListener {

    private Boolean connected;
    List<LookupResult> results;
    View bottomArea;
    ViewGroup barBottomTools;
    com.google.android.material.bottomsheet.a_2 dialog;
    ImageButton backButton;
    ImageButton speakButton;
    TextView actionBarTitle;
    com.dictbox.admobnativeadsadvancelib.NativeAdsLoader nativeAdsLoader;
    SoundPool soundPool;
    com.dictbox.admobnativeadsadvancelib.NativeAdsLoader secondNativeAdsLoader;
    ImageButton btnSpeak;
    boolean isLoading;
    private GestureDetectorCompat gestureDetector;
    Date lastUpdateTime;
    TabLayout tabLayout;
    TabLayout.h firstTab;
    TabLayout.h secondTab;
    TabLayout.h thirdTab;
    Menu optionsMenu;
    ViewGroup filterPanel;
    ViewGroup bottomContainer;
    EditText searchInput;
    boolean isRetryConfirm;
    String currentQuery;
    View headerView;
    ProgressBar loadingBar;
    ProgressBar progressBar;
    ResultAdapter resultAdapter;
    TextToSpeech textToSpeech;
    ImageButton topNativeAd;
    EditText searchInput2;
    Toolbar toolbar;
    ViewGroup inputPanel;
    CheckBox checkBox;
    private GoogleNavigationDrawer navigationDrawer;
    WebView webView;
    private ActionBarDrawerToggle drawerToggle;
    WebView secondWebView;
    MenuItem favoriteMenuItem;
    ListView listView;
    MenuItem searchMenuItem;
    RecyclerView recyclerView;
    MenuItem shareMenuItem;
    MenuItem searchMenuItem2;
    float touchStartX;
    float touchStartY;
    ImageButton nextButton;
    ImageButton btnClear;
    Date lastActionTime;
    ImageView clearButton;
    String currentText;
    boolean pendingReload;
    String currentWord;
    public boolean isFirstLoad = true;
    boolean isRecording = false;
    String lastQuery = "";
    boolean retryPending = false;
    private Long lastTimestamp = null;
    private Boolean isRefreshing = false;
    private View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
    };

    public void onButtonShareListClicked(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getAllItemsText());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Send to"));
    }

    public void onCheckboxFilterClicked(final View v) {
        searchWord(this.searchInput2.getText().toString(), false);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.buttonBookmarkAddRemove: {
                showBookmarkDialog();

                break;
            }

        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        setTheme(R.style.AppThemeToolBar);
        super.onCreate(savedInstanceState);
        DictBoxApp.getInstance().startPreferencesFetch();
        setContentView(R.layout.activity_main_new);
        initViews();
        this.lastActionTime = new Date();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.navigationDrawer = (GoogleNavigationDrawer) findViewById(R.id.navigation_drawer_container);
        this.navigationDrawer.setOnNavigationSectionSelected(drawerItemListener);
        buildNavigationMenu(false, new ArrayList<>());

        drawerToggle = new ActionBarDrawerToggle(this, navigationDrawer, R.string.app_name, R.string.app_name);
        navigationDrawer.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ActionBar action = getSupportActionBar();
        if (action != null) {
            action.setDisplayShowTitleEnabled(false);
            action.setDisplayShowCustomEnabled(true);
            final LayoutInflater li = getLayoutInflater();
            final View view = li.inflate(R.layout.actionbar_title, null);

            this.actionBarTitle = (TextView) view.findViewById(R.id.actionbarTitle);
            this.actionBarTitle.setText("");

            this.actionBarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    showSearchPanel();
                }
            });

            action.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        this.nextButton = ((ImageButton) findViewById(R.id.fabCamera));
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onCameraLookupClicked();
            }
        });
        this.btnClear = ((ImageButton) findViewById(R.id.fabVoiceSearch));
        this.btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String langCode = DictBoxApp.getRootJson().optString(AppConstants.VOICE_LANG_DETECTION_KEY, "en");
                startSpeechRecognition(langCode);
            }
        });
        this.btnClear.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showVoiceLangDialog();
                return true;
            }
        });

        this.inputPanel = ((ViewGroup) findViewById(R.id.editTextInputViewGroup));
        this.searchInput2 = ((EditText) findViewById(R.id.editTextInput));
        this.searchInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setActionBarHidden(true);
                } else {
                    setActionBarHidden(false);
                }
            }
        });
        this.searchInput2.setOnKeyListener(this);
        this.searchInput2.setRawInputType(InputType.TYPE_CLASS_TEXT);
        this.searchInput2.setImeActionLabel(getResources().getString(R.string.action_done), EditorInfo.IME_ACTION_DONE);
        this.searchInput2.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.searchInput2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        final String text = searchInput2.getText().toString().trim();
                        if (text.length() > 0 || results != null)
                        {
                            // Hidden code that hides the ads
                            if (text.equals("qpmzad")) {
                                LinearLayout a = (LinearLayout) findViewById(R.id.viewAdsContainer);
                                if (a != null) {
                                    a.setVisibility(View.GONE);
                                }
                                DictBoxApp.getInstance().purchased = true;
                                return false;
                            }

                            setSearchWord(text);
                            loadWord(true, false, true, !DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true));
                        }
                    } else if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {

                    } else {
                        return false; // pass on to other listeners
                    }

                } else if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    }
                } else {
                    return false; // pass on to other listeners
                }
                return true;
            }
        });
        this.clearButton = ((ImageView) findViewById(R.id.btnClear));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.searchInput2.setText("");
                MainActivity.this.showKeyboardOnSearch();
            }
        });
        clearButton.setVisibility(View.GONE);
        this.filterPanel = ((ViewGroup) findViewById(R.id.layoutListView));
        this.listView = ((ListView) findViewById(R.id.listViewWords));

        this.recyclerView = ((RecyclerView) findViewById(R.id.listViewWordSuggestion));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setVisibility(View.GONE);

        this.bottomArea = findViewById(R.id.layoutBottomArea);
        this.backButton = ((ImageButton) findViewById(R.id.buttonSound));
        this.backButton.setEnabled(true);
        this.speakButton = (ImageButton) findViewById(R.id.buttonQuickSpeaker);
        this.loadingBar = ((ProgressBar) findViewById(R.id.soundProgressBar));
        this.progressBar = ((ProgressBar) findViewById(R.id.soundProgressBarQuickSpeaker));

        this.btnSpeak = ((ImageButton) findViewById(R.id.buttonBookmarkAddRemove));
        this.btnSpeak.setOnClickListener(this);

        this.barBottomTools = ((ViewGroup) findViewById(R.id.barBottomTools));
        this.headerView = findViewById(R.id.loadingIndicator);
        checkBox = (CheckBox) findViewById(R.id.checkbox_filter);

        checkBox.setChecked(false);
        checkBox.setText(AppUtils.getLocaleNameInLocale(DictBoxApp.getInstance().getLanguageCode()) + " only");
        if (Locale.getDefault().getLanguage().equals("vi"))
            checkBox.setText("Chỉ hiện Tiếng Việt");
        checkBox.setVisibility(View.GONE);
        ImageButton quickNavigateButton = (ImageButton) findViewById(R.id.buttonQuickNavigate);
        this.bottomContainer = ((ViewGroup) findViewById(R.id.layoutQuickLookupView));
        this.topNativeAd = (ImageButton) findViewById(R.id.btnUpgradeToPremium);
        topNativeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAdmobNativeAds();
            }
        });

        topNativeAd.setVisibility(View.GONE);

        this.currentWord = "";
        trackScreenView();

        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final float density = getResources().getDisplayMetrics().density;
        final float dpHeight = metrics.heightPixels / density;
        final float dpWidth = metrics.widthPixels / density;
        this.touchStartY = dpHeight;
        this.touchStartX = dpWidth;
        showResults(getResultAdapter(), ListMode.NORMAL);
        if (DictBoxApp.getInstance().getAppOpenCount() > 1) {
            org.codechimp.apprater.a_2.a(!DictBoxApp.isProUser());
            org.codechimp.apprater.a_2.a(20);
            org.codechimp.apprater.a_2.b(20);
            org.codechimp.apprater.a_2.a(this);
        }
        initDefaultPrefs();

        try {
            this.registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (DictBoxApp.getInstance().preferencesFetchTask != null) {
            onExtractionStarted();
            DictBoxApp.getInstance().preferencesFetchTask.listener = this;
        } else {
            resetState();
        }
        int toolbar_width = ((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, this.touchStartX, getResources().getDisplayMetrics()));

        ViewGroup.LayoutParams params = filterPanel
                .getLayoutParams();
        params.width = toolbar_width;
        filterPanel.setLayoutParams(params);

        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        currentText = AppUtils.readAssetText("js/meaning_template.html");

        this.webView = ((WebView) findViewById(R.id.webViewMeanings));
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.setWebViewClient(new DictWebViewClient());
        gestureDetector =
                new GestureDetectorCompat(this,
                        new MainActivity.DoubleTapListener());
        webView.setOnTouchListener(gestureTouchListener);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "Android");
        webView.loadUrl(getMeaningPageUrl());

        this.secondWebView = ((WebView) findViewById(R.id.webViewQuickLookup));
        this.secondWebView.setWebChromeClient(new WebChromeClient());
        this.secondWebView.getSettings().setAllowFileAccess(true);
        this.secondWebView.setWebViewClient(new DictWebViewClient());
        this.secondWebView.getSettings().setJavaScriptEnabled(true);
        if (!DictBoxApp.getRootJson().has(AppConstants.DEFAULT_FONT_SIZE_KEY)) {
            try {
                DictBoxApp.getRootJson().put(AppConstants.FONT_SIZE_KEY, 120);
                DictBoxApp.getRootJson().put(AppConstants.DEFAULT_FONT_SIZE_KEY, webView.getSettings().getDefaultFontSize());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initTts(true);
        this.searchInput = ((EditText) findViewById(R.id.editTextQuickLookup));
        this.searchInput.setOnKeyListener(this);
        this.listView.setOnItemClickListener(this);

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisibleItem;

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                if (lastFirstVisibleItem < firstVisibleItem) {
                    recyclerView.setVisibility(View.GONE);
                }
                lastFirstVisibleItem = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int i) {
            }
        });
        setResultMode(ListMode.NORMAL, true);
        final View rootView = findViewById(R.id.viewRoot);
        // Detects the soft keyboard from the height difference of the root view
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                final boolean oldState = isLoading;
                isLoading = pxToDp(heightDiff) > 130;

                Log.v("", "showing: " + isLoading + " oldstate: " + oldState);

                if (oldState != isLoading) {
                    if (!isLoading) {

                        if (searchInput2 != null) {
                            searchInput2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (webView != null)
                                        webView.invalidate();
                                }
                            }, 500);

                        }
                    }
                }
            }
        });


        this.focusSearchInput();
        this.stopSpeech();
        this.processIntent(1);

        AppUtils.executeAsyncTask(new AppConfigTask(), new Void[0]);
        DictBoxApp.getInstance().wordviewCount++;

        if (this.shouldShowCameraOption()) {
            Intent svc = new Intent(getApplicationContext(), ServiceFloating.class);
            startService(svc);

        }
        if (this.isTtsEnabled()) {
            Intent intent = new Intent(this, OverlayService.class);
            startService(intent);
        }

        showRateDialogIfNeeded();

        if (DictBoxApp.getInstance().preferencesFetchTask == null) {
            maybeShowAppPopup(getPopupMoreApp());
        }

        setupTabs();
        setupSearchInput();

        LanguageManager.getInstance().load();

        logThemeSetting();
        observeSoundWork();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadMainAd();
                resetSearch();
                syncLanguage();
                DictBoxApp.getInstance().initAdmobNativeAds();
            }
        }, 500);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.optionsMenu = menu;

        getMenuInflater().inflate(R.menu.activity_main, menu);
        this.searchMenuItem = optionsMenu.findItem(R.id.action_playSound);
        this.searchMenuItem.setVisible(false);
        this.favoriteMenuItem = this.optionsMenu.findItem(R.id.action_wordbook);
        this.favoriteMenuItem.setVisible(true);
        this.shareMenuItem = this.optionsMenu.findItem(R.id.action_googleVoice);
        this.searchMenuItem2 = this.optionsMenu.findItem(R.id.action_bookmark);
        this.optionsMenu.findItem(R.id.action_ocr);

        getAdSize();

        if (this.isRecording) {
            if (this.results != null) {
                this.favoriteMenuItem.setVisible(true);
            }
            this.updateStarIcon();
        }
        this.isRecording = false;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(this.networkReceiver);
        super.onDestroy();
    }

    public void onDictSpeakerClicked(final WebView source, final String dictName) {

        DictBoxApp.logSelectContent("home_buttons", "id_button_dict_speaker", "");

        final String word = (source == this.secondWebView) ? this.searchInput.getText().toString()
                : this.currentWord;
        final StarDict dict = DictManager.getInstance().getDictByName(dictName);
        if (dict != null) {
            String languageCode = DictManager.getInstance().getLanguageFor(word);
            if (languageCode == null) {
                final FragmentManager fm = getSupportFragmentManager();

                final PronunciationDialog alertDialog = new PronunciationDialog();
                alertDialog.word = word;
                alertDialog.setListener(this);
                alertDialog.show(fm, "PronunciationDialog");
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(AppConstants.DICT_ID_SOUND_KEY, dictName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.handleSoundRequest(word, dict.o, true, false, 3, jsonObject);
            }
        }
    }

    @Override
    public void onInit(final int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (this.textToSpeech != null)
                    this.textToSpeech.setLanguage(Locale.US);
            } else if (status == TextToSpeech.ERROR) {
                this.textToSpeech = null;
            }
        } catch (final Exception e) {
            this.textToSpeech = null;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> v, final View arg1, final int position,
                            final long arg3) {
        final MainActivity _this = this;
        if (v == this.listView) {
            final WordItem2 wordItem = (WordItem2) v.getItemAtPosition(position);
            if (wordItem.getRowType() == 1
                    || wordItem.getRowType() == 4) {
                this.currentWord = wordItem.getWord();
                this.loadWord(v.getAdapter() == this.getResultAdapter(), false, true, !DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true));

            }
            if (wordItem.getRowType() == 3) {
                final int actionId = wordItem.getActionId();
                if (actionId == 1) {
                    MainActivity.this.startActivityForResult(new Intent(_this, BookmarkActivity.class),
                            2);
                    DictBoxApp.logEvent("home_word_list", 1.0);
                } else if (actionId == 4) {

                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!Settings.canDrawOverlays(this)) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //Yes button clicked

                                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:" + MainActivity.this.getPackageName()));
                                            MainActivity.this.startActivityForResult(intent, 106);
                                            break;


                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.text_ask_quick_search_permission)).setTitle("").setPositiveButton(getString(R.string.text_go_to_settings), dialogClickListener)
                                    .setCancelable(true)
                                    .show();
                        } else {
                            startFloatingService();
                        }

                    } else {
                        startFloatingService();
                    }
                    DictBoxApp.logEvent("home_popup_window", 1.0);
                } else if (actionId == 17) {
                    DictBoxApp.logEvent("home_camera_lookup", 1.0);
                    onCameraLookupClicked();
                } else if (actionId == 9) {
                    DictBoxApp.logEvent("home_flashcard", 1.0);
                    openFlashCards();
                } else if (actionId == 10) {
                    DictBoxApp.logEvent("home_word_reminder", 1.0);
                    try {
                        openWordReminder();
                    } catch (final Exception ex) {
                        Crashlytics.logException(ex);
                    }
                } else if (actionId == 24) {
                    MainActivity.this.startActivity(new Intent(_this, WebBrowserActivity.class));
                }
                this.hideKeyboard();
            }
        }
        this.recyclerView.setVisibility(View.GONE);
        if (this.searchInput2 != null) {
            this.currentQuery = this.searchInput2.getText().toString().trim();
        }
    }


    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            MainActivity.this.lastTapTime = new Date();
            MainActivity.this.doubleTapOnWebView(null, "");
            return true;
        }


    }

    public enum ListMode {NORMAL, HISTORY, BOOKMARKS}


}
