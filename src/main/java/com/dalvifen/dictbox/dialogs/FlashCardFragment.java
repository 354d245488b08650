/*
 * Shows one flash card of a pager: the word, a cached or searched picture and a meaning page in a
 * WebView, switched between three layouts by taps. The WebView loads a local asset page, and when
 * it finishes, onPageReady marks the JavaScript side ready and starts the image. Each time the
 * card becomes visible, MeaningLoadTask builds a script from offline dictionaries, and when none
 * match, loadMeaning asks an online translator instead. jsReady and pendingScript join the two
 * paths, so whichever of page load and meaning finishes last injects the script. Paging locks,
 * mode changes, bookmarks and missing sound are reported to the hosting FlashCardActivity.
 */
package com.dalvifen.dictbox.dialogs;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.ImageSearchSource;
import com.dalvifen.dictbox.NullSource;
import com.dalvifen.dictbox.NullSource.ResultListener;
import com.dalvifen.dictbox.SoundPlayer;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.OnlineTranslatorDict;
import com.dalvifen.dictbox.model.SoundItemCompleted;
import com.dalvifen.dictboxku.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class FlashCardFragment extends Fragment implements ResultListener, View.OnClickListener {
    /**
     * Position of this card, also used in the tag "pic_dict_<cardIndex>" under which image
     * requests are made and cancelled.
     */
    public int cardIndex;
    public String word;
    /**
     * Receives image search results: it shows the picture from disk, unlocks paging and hides the
     * progress bar. Nulled in onDestroy.
     */
    NullSource.ResultListener loadCallback;
    /**
     * HTML read once from assets, whose placeholders __DICT_ID__, __DICT_NAME__, __DICT_WORD__ and
     * __DICT_MEANING__ are replaced for each definition.
     */
    String template;
    ImageSearchSource cache;
    ImageView imageView, soundButton, bookmarkButton, changeImageButton;
    ProgressBar loadingProgress, soundProgress;
    WebView meaningView;
    ViewGroup rootView;
    ViewGroup container;
    /**
     * Layout mode 1, 2 or 3 as handled by applyModeLayout. Starts at 1 and is overwritten from the
     * activity in onCreateView.
     */
    int mode;
    TextView wordView;
    OnlineTranslatorDict meaningLoader;
    /**
     * Set once the asset page has loaded and setFlashCardMode was called. Until then, scripts are
     * only stored in pendingScript.
     */
    boolean jsReady;
    /**
     * javascript: URL that fills in the meaning. Empty means no meaning has been built yet, which
     * onPostExecute takes as the cue to go online.
     */
    String pendingScript;
    private GestureDetector gestureDetector;
    /**
     * Last task started by setUserVisibleHint. Only this one is cancelled in onDestroy.
     */
    MeaningLoadTask meaningTask;
    /**
     * Entry for the online translation, set by loadMeaning and read by fillTemplate.
     */
    com.dalvifen.dictbox.Definition currentEntry;
    /**
     * While false, becoming visible also plays the word.
     */
    public boolean meaningLoaded;
    ConstraintLayout contentLayout;
    RelativeLayout imageContainer;
    /**
     * Timestamp passed to SoundPlayer.playWord on a manual play. A SoundItemCompleted carrying the same
     * value restores the sound button.
     */
    long lastSoundTime;
    protected boolean nightMode = false;

    public FlashCardFragment() {
        cache = new ImageSearchSource(false);
        jsReady = false;
        pendingScript = "";
        meaningLoaded = false;
        this.template = AppUtils.readAssetText("js/meaning_template_flashcard.html");
        mode = 1;
        // onResult ignores data and reloads the picture from its original path on disk through
        // loadCachedImage.
        loadCallback = new ResultListener() {
            @Override
            public void onLoading(NullSource src, String query) {

            }

            @Override
            public void onResult(NullSource src, String query, Object data, boolean forced) {

                loadCachedImage();
                setPagingLocked(false);

                if (loadingProgress != null)
                    loadingProgress.setVisibility(View.GONE);

            }


        };


    }

    /**
     * Guesses the spoken language of the word. A non-English app language limits detection to
     * English and that language. Otherwise English is tried alone first, then the dictionary
     * languages plus English. May return null, which onClick treats as no sound.
     */
    private String pickLanguage(String word) {
        String lang = DictBoxApp.getInstance().getLanguageCode();
        if (lang != null && !lang.equals("en"))
            return DictManager.getInstance().detectLanguage(word, Arrays.asList("en", lang));
        String meaning_lang = DictManager.getInstance().detectLanguage(word, Arrays.asList("en"));
        if (meaning_lang != null && meaning_lang.equals("en")) {
            return meaning_lang;
        } else {

            List<String> languages = DictManager.getInstance().getLanguagesList(true);
            // Adds to the returned list in place, so getLanguagesList must return a modifiable
            // list.
            languages.add("en");
            return DictManager.getInstance().detectLanguage(word, languages);
        }


    }

    /**
     * Needs currentEntry and its dict set, as loadMeaning does. The meaning goes in last,
     * so placeholder text inside it is not replaced again.
     */
    private String fillTemplate(String meaning) {
        String t = template.replace("__DICT_ID__", currentEntry.dict.getId());
        t = t.replace("__DICT_NAME__", currentEntry.dict.getTitle());
        t = t.replace("__DICT_WORD__", TextUtils.htmlEncode(currentEntry.title));
        t = t.replace("__DICT_MEANING__", meaning);
        return t;
    }

    /**
     * Cycles 1, 2, 3 and back: from 3 the increment gives 4, which wraps to 1. The layout is
     * applied first, then the activity is told the new mode.
     */
    private void nextMode() {
        mode = mode + 1;
        if (mode > 3)
            mode = 1;
        applyModeLayout();
        FlashCardActivity activity = ((FlashCardActivity) getActivity());
        if (activity != null)
            activity.onModeChanged(mode);
    }

    /**
     * Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report a single tap,
     * which the WebView touch listener treats as a mode change.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * Calls WebView.onPause through reflection. Each reflection failure is printed, and the method
     * returns without pausing.
     */
    private void pauseWebView() {
        if (meaningView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                        .invoke(meaningView, (Object[]) null);
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * A picture already saved under the word's original path is shown at once. Otherwise paging is
     * locked while the search runs and loadCallback unlocks it. The tag lets onDestroy cancel just
     * this card's request.
     */
    private void loadImage() {
        if (ImageSearchSource.hasOriginal(word)) {
            loadCachedImage();
        } else {
            setPagingLocked(true);

            cache.requestTag = "pic_dict_" + cardIndex;
            cache.search(word, loadCallback);
            if (loadingProgress != null)
                loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Not used by this fragment's own loads: image results go to loadCallback, and translation
     * results go to the listener made in loadMeaning.
     */
    @Override
    public void onLoading(NullSource src, String query) {

    }

    @Override
    public void onResult(NullSource src, String query, Object data, boolean forced) {

    }

    /**
     * Switches the page into flash card mode and marks JavaScript as ready. A script built before
     * the page loaded is injected here, after the loading indicator is hidden. Later scripts are
     * injected by whoever produces them.
     */
    private void enableFlashCardMode() {
        meaningView.loadUrl("javascript:setFlashCardMode()");
        jsReady = true;
        if (!pendingScript.equals("")) {
            String indicatorScript = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
            meaningView.loadUrl(indicatorScript);
            meaningView.loadUrl(pendingScript);
        }
    }

    /**
     * Green tick when the remembered word list contains the word. A null or empty word leaves the
     * icon from the layout.
     */
    private void updateBookmarkIcon() {
        if(word!=null && word.length()>0) {
            WordListManager wordListManager = WordListManager.getInstance();
            if (wordListManager.rememberedList.containsWord(word))
                bookmarkButton.setImageResource(R.drawable.ic_action_tick_green);
            else
                bookmarkButton.setImageResource(R.drawable.ic_action_tick);
        }

    }

    /**
     * Mode 1 shows only the word text. Mode 2 hides the meaning and pins the image container's
     * bottom to the content layout's bottom so the image fills it. Mode 3 drops that constraint,
     * gives the image a height of 180 dp and shows the meaning too. Any other value changes
     * nothing.
     */
    private void applyModeLayout() {
        switch (mode) {
            case 1:
                contentLayout.setVisibility(View.GONE);
                wordView.setVisibility(View.VISIBLE);
                break;
            case 2: {
                wordView.setVisibility(View.GONE);
                meaningView.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                ConstraintSet set = new ConstraintSet();
                set.clone(contentLayout);
                set.connect(R.id.imageViewContainer, ConstraintSet.BOTTOM, R.id.layout_flashcard_content, ConstraintSet.BOTTOM, 0);
                set.applyTo(contentLayout);
                ConstraintLayout.LayoutParams childLp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
                imageContainer.setLayoutParams(childLp);
            }
            break;
            case 3: {
                meaningView.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                wordView.setVisibility(View.GONE);
                ConstraintSet set = new ConstraintSet();
                set.clone(contentLayout);
                set.clear(R.id.imageViewContainer, ConstraintSet.BOTTOM);
                set.applyTo(contentLayout);
                ConstraintLayout.LayoutParams childLp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (int) AppUtils.dpToPx(180));
                imageContainer.setLayoutParams(childLp);

            }
            break;


        }
    }

    /**
     * Reads the night bits of uiMode. UNDEFINED keeps the last value, which is false at start.
     * getResources throws when the fragment is not attached, and that exception is only printed.
     */
    public void updateNightMode() {
        try {
            int nightMode = getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    this.nightMode = true;
                    break;

                case Configuration.UI_MODE_NIGHT_NO:
                    this.nightMode = false;
                    break;

                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Both page names contain "meaning_flashcard", the text MeaningWebViewClient matches before
     * calling onPageReady.
     */
    public String getPageUrl() {
        if (isNightMode())
            return "file:///android_asset/js/meaning_flashcard_night.html";
        else
            return "file:///android_asset/js/meaning_flashcard.html";
    }

    public boolean isNightMode() {
        return nightMode;
    }

    /**
     * Runs on MeaningLoadTask's background thread. Offline definitions become a setMeaningContent
     * call, with the HTML escaped for a JavaScript string literal. When no HTML results,
     * pendingScript is left as it was.
     */
    void buildMeaningScript() {
        List<com.dalvifen.dictbox.Definition> defs = DictManager.getInstance().searchWord(word, false);
        String html = this.buildMeaningHtml(defs, word);
        if (!html.equals(""))
            pendingScript = String.format("javascript:setMeaningContent('%s','%s');", StringEscapeUtils.escapeEcmaScript(html), "");
    }

    /**
     * Picks a source and a target language, then requests an online translation, whose result
     * arrives in onMeaningLoaded. With an English or unset app language, an English word goes into
     * the first dictionary language, and any other word goes from its detected language into
     * English. With app language fr, a word detected as en goes en to fr, and anything else goes
     * fr to en.
     */
    void loadMeaning() {

        String  language=null;
        String meaning_lang = null;
        String lang = DictBoxApp.getInstance().getLanguageCode();
        if (lang == null || lang.equals("en")) {
            meaning_lang = DictManager.getInstance().detectLanguage(word, Arrays.asList("en"));
            if (meaning_lang != null && meaning_lang.equals("en")) {
                language = "en";
                meaning_lang = language;
                List<String> languages = DictManager.getInstance().getLanguages(true);
                // With no dictionary languages, meaning_lang stays en, and the check below skips
                // the translation.
                if (languages != null && languages.size() > 0)
                    meaning_lang = languages.get(0);
            } else {
                List<String> languages = DictManager.getInstance().getLanguagesList(true);
                languages.add("en");
                language = DictManager.getInstance().detectLanguage(word, languages);
                meaning_lang = "en";
                // An undetected language falls back to en to en, which the check below turns into
                // no request.
                if (language == null) {
                    language = "en";
                    meaning_lang = "en";
                }
            }

        } else {
            language = lang;
            meaning_lang = DictManager.getInstance().detectLanguage(word, Arrays.asList("en", language));
            // An undetected word is treated as being in the app language, so it is translated into
            // English.
            if (meaning_lang == null)
                meaning_lang = language;
            String fromLanguage = lang;
            String toLanguage = "en";
            if (meaning_lang.equals("en")) {
                fromLanguage = "en";
                toLanguage = lang;
            }
            language = fromLanguage;
            meaning_lang = toLanguage;

        }

        // English to English needs no translation, so only the indicator shown by onPreExecute is
        // hidden.
        if(language.equals("en")&& meaning_lang.equals("en")) {
            if (jsReady) {
                String indicatorScript = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                meaningView.loadUrl(indicatorScript);
            }
            return;
        }

        List<String> defs = new ArrayList<String>();
        currentEntry = new com.dalvifen.dictbox.Definition();
        currentEntry.title = word;


        meaningLoader = new OnlineTranslatorDict(getContext(), language, meaning_lang, true);
        meaningLoader.cancelRequests();
        // fillTemplate later reads the dictionary id and name from the loader through
        // dict.
        currentEntry.dict = meaningLoader;
        currentEntry.text = meaningLoader.getHtmlTemplate(word);
        meaningLoader.searchOnline(word, new ResultListener() {
            @Override
            public void onLoading(NullSource src, String query) {

            }

            @Override
            public void onResult(NullSource source, String query, Object result, boolean forced) {
                onMeaningLoaded(source, query, forced, result,null);

            }
        });

    }


    /**
     * Nothing is shown when the file is missing. decodeFile returns null when decoding fails, and
     * that null goes to setImageBitmap.
     */
    void loadCachedImage() {
        File file = new File(ImageSearchSource.getOriginPath(word));
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(myBitmap);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles the sound and bookmark buttons by id. The container and the change-image button have
     * their own listeners.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.imgSound) {
            // A language stored for the word wins, and pickLanguage is the fallback.
            String tts_lang =  DictManager.getInstance().getLanguageFor(word);
            if(tts_lang==null)
                tts_lang = pickLanguage(word);

            if(tts_lang==null) {
                FlashCardActivity mActivity = (FlashCardActivity) getActivity();
                if (mActivity != null) {
                    mActivity.onSoundUnavailable(word);
                }
            }
            else {
                if (soundButton != null && soundProgress != null) {
                    soundButton.setVisibility(View.GONE);
                    soundProgress.setVisibility(View.VISIBLE);
                }
                // The timestamp doubles as the request id, so onMessageEvent restores the button
                // only when this play completes and not an older one.
                lastSoundTime = System.currentTimeMillis();
                SoundPlayer.getInstance().playWord(word, false, lastSoundTime);
            }
        }

        if (view.getId() == R.id.imgBookMark) {
            // Marks the word lists as changed before handing the card index and word to the
            // activity.
            DictBoxApp.getInstance().wordListsChanged = true;
            FlashCardActivity mActivity = (FlashCardActivity) getActivity();
            if (mActivity != null) {
                mActivity.onBookmark(cardIndex, word);
            }

        }
    }

    /**
     * Sets the image source's flags before any search, which only starts from onPageReady once the
     * view exists. The gesture detector needs a context, so it is made here and not in the
     * constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cache.skipLocalCache = true;
        cache.cachedOnly = true;
        cache.synchronous = true;

        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Builds the views, starts loading the asset page and applies the activity's current mode. The
     * page load starts the chain: page finished, then onPageReady, then the image and any waiting
     * meaning script.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.flashcard_adapter, container, false);
        this.container = (ViewGroup) rootView.findViewById(R.id.layout_flashcard_container);
        contentLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_flashcard_content);
        imageContainer = (RelativeLayout) rootView.findViewById(R.id.imageViewContainer);
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMode();
            }
        });
        imageView = (ImageView) rootView.findViewById(R.id.imgViewFlashCard);
        soundButton = (ImageView) rootView.findViewById(R.id.imgSound);
        soundButton.setOnClickListener(this);
        soundProgress = (ProgressBar) rootView.findViewById(R.id.soundProgressBar);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.loadingProgressBar);
        bookmarkButton = (ImageView) rootView.findViewById(R.id.imgBookMark);
        bookmarkButton.setOnClickListener(this);
        updateBookmarkIcon();

        meaningView = ((WebView) rootView.findViewById(R.id.webViewMeaning));
        meaningView.setWebChromeClient(new WebChromeClient());
        meaningView.getSettings().setAllowFileAccess(true);
        MeaningWebViewClient client = new MeaningWebViewClient();
        meaningView.setWebViewClient(client);
        meaningView.getSettings().setJavaScriptEnabled(true);

        // Paging is locked on press and unlocked on release, and returning false lets the WebView
        // still scroll. A single tap (its release) also changes the mode and consumes the event.
        meaningView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (gestureDetector.onTouchEvent(event)) {
                    setPagingLocked(false);
                    nextMode();
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        setPagingLocked(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        setPagingLocked(false);
                        break;
                    }
                }
                return false;

            }
        });

        updateNightMode();
        // Fully transparent, so whatever lies beneath the WebView shows through.
        meaningView.setBackgroundColor(0x00000000);
        meaningView.loadUrl(getPageUrl());

        wordView = ((TextView) rootView.findViewById(R.id.tv_Word));
        wordView.setText(word);
        // Hidden here; applyModeLayout shows it again in mode 1.
        wordView.setVisibility(View.GONE);
        FlashCardActivity activity = (FlashCardActivity) getActivity();
        // Keeps each new card in the activity's current mode. Without an activity, mode stays 1.
        if (activity != null)
            mode = activity.flashCardMode;
        applyModeLayout();
        changeImageButton = (ImageView)  rootView.findViewById(R.id.imgChangeImage);
        if(activity!=null) {
            if (activity.isChangeImageDisabled())
                changeImageButton.setVisibility(View.GONE);
            else
                changeImageButton.setVisibility(View.VISIBLE);

        }
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlashCardActivity mActivity = (FlashCardActivity) getActivity();
                if (mActivity != null) {
                    mActivity.changeImage(word);
                }
            }
        });
        return rootView;
    }

    /**
     * meaningView is nulled so that the task and page callbacks that check it skip it afterwards.
     * The image request is cancelled with the same tag loadImage set, and so is the translation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pauseWebView();
        if (meaningView != null)
            meaningView.destroy();
        meaningView = null;
        loadCallback = null;
        if (cache != null)
            cache.cancelRequests("pic_dict_" + cardIndex);
        if (meaningTask != null)
            meaningTask.cancel(true);
        if (meaningLoader != null) {
            meaningLoader.cancelRequests();
            meaningLoader.setResultListener(null);
        }
    }

    /**
     * Delivered on the main thread while registered, between onStart and onStop. Auto-play in
     * playWord uses request id 0, which equals lastSoundTime only before any manual play.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SoundItemCompleted event) {
        if(lastSoundTime == event.requestId && soundButton != null && soundProgress != null){
            soundButton.setVisibility(View.VISIBLE);
            soundProgress.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Shows the loading indicator, builds the offline meaning off the main thread, then either
     * injects it or falls back to loadMeaning. The returned string carries nothing; the result
     * travels through pendingScript.
     */
    private class MeaningLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            buildMeaningScript();
            return "";
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String indicatorScript = String.format("javascript:showFlashCardIndicator('%s');", "img-loading");
            if(meaningView!=null)
                meaningView.loadUrl(indicatorScript);
        }


        @Override
        protected void onPostExecute(String dummy) {
            if (jsReady) {
                String indicatorScript = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                // No offline meaning, so go online. loadMeaning hides the indicator itself when it
                // skips the request.
                if (pendingScript.equals("")) {
                    loadMeaning();

                }
                else if(meaningView!=null) {
                    meaningView.loadUrl(indicatorScript);
                    meaningView.loadUrl(pendingScript);
                }
            } else {
                // The page is not ready yet. A built script waits for enableFlashCardMode;
                // otherwise the online request starts now and its result is injected once both
                // sides are ready.
                if (pendingScript.equals("")) {
                    loadMeaning();
                }
            }

        }
    }

    /**
     * Keeps every link inside the WebView and reports only the flash card asset page as loaded.
     */
    public class MeaningWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            if (url.contains("meaning_flashcard")) {
                onPageReady(true, false);
            }
        }
    }

    /**
     * Each time the pager makes this card visible, a new MeaningLoadTask starts, so meanings are
     * loaded only for cards that are shown. The word is also played unless meaningLoaded is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            meaningTask = new MeaningLoadTask();
            meaningTask.execute("");
            if (!meaningLoaded) {
                playWord("setUserVisibleHint");
            }

        }
    }

    /**
     * Locks or unlocks paging in the activity.
     */
    private void setPagingLocked(boolean locked) {
        FlashCardActivity activity = (FlashCardActivity) getActivity();
        if (activity != null) {
            activity.setPagingLocked(locked);

        }
    }

    /**
     * Plays the word with request id 0; the message argument is not passed on.
     */
    private void playWord(String message) {
        SoundPlayer.getInstance().playWord(word, false, 0);
    }

    /**
     * Run from onPageFinished. The WebView step is skipped once onDestroy has nulled meaningView.
     */
    public void onPageReady(boolean success, boolean forced) {
        if (meaningView != null)
            enableFlashCardMode();
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            loadImage();
        }

    }

    /**
     * Hidden (online) dictionaries are skipped. Every img is removed except those whose class starts with
     * "db". One filled template per definition is appended, and an empty list gives "". jsoup's
     * doc.html() returns the whole parsed document, html and body wrapper included.
     */
    public String buildMeaningHtml(List<com.dalvifen.dictbox.Definition> defs, String word) {
        Document doc;
        Elements imgs;
        String html = "";
        for (com.dalvifen.dictbox.Definition def : defs) {

            if (def.dict.isOnline())
                continue;
            doc = Jsoup.parse(def.toHtml());
            imgs = doc.select("img");
            for (Element element : imgs) {
                // images whose class starts with "db" are kept
                if (element.attr("class") != null && element.attr("class").indexOf("db") == 0)
                    continue;
                element.remove();
            }

            String merged = doc.html();


            html += template.replace("__DICT_ID__", def.dict.getDictId())
                    .replace("__DICT_NAME__", def.dict.getTitle())
                    .replace("__DICT_WORD__", TextUtils.htmlEncode(def.title))
                    .replace("__DICT_MEANING__", merged);
        }
        return html;
    }

    /**
     * The translation is HTML-escaped and wrapped in a gray span, so it shows as plain text. Only
     * a forced result is filled into the template and injected, either now or by
     * enableFlashCardMode if the page is not ready. Non-forced and null results only hide the
     * loading indicator once the page is ready.
     */
    private void onMeaningLoaded(NullSource source, String query, boolean forced, Object result, String dummy) {
        if (result != null) {
            String html = (String) result;
            html = String.format("<span style='color:gray'>%s</span>", Entities.escape(html));
            if (forced) {
                String merged = fillTemplate(html);
                pendingScript = String.format("javascript:setMeaningContent('%s','%s');", StringEscapeUtils.escapeEcmaScript(merged), "");
                if (meaningView != null && jsReady) {
                    String indicatorScript = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                    meaningView.loadUrl(indicatorScript);
                    meaningView.loadUrl(pendingScript);
                }
            } else {
                if (jsReady) {
                    String indicatorScript = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                    meaningView.loadUrl(indicatorScript);
                }
            }

        } else {
            if (jsReady) {
                String indicatorScript = String.format("javascript:hideFlashCardIndicator('%s');", "img-loading");
                meaningView.loadUrl(indicatorScript);
            }
        }
    }
}
