package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.dictbox.admobnativeadsadvancelib.NativeAdsManager;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.camera.SnapToTranslateActivity;
import com.dalvifen.dictbox.dialogs.DialogMarker;
import com.dalvifen.dictbox.fragment.KeyFragment;
import com.dalvifen.dictbox.fragment.LoadFragment;
import com.dalvifen.dictbox.fragment.NativeAdsPopupDialog;
import com.dalvifen.dictbox.fragment.PageFragment;
import com.dalvifen.dictbox.fragment.QueryFragment;
import com.dalvifen.dictbox.fragment.RecordFragment;
import com.dalvifen.dictbox.fragment.TextFragment;
import com.dalvifen.dictbox.fragment.ViewFragment;
import com.dalvifen.dictbox.fragment.WordListFragment;
import com.dalvifen.dictbox.manager.FeatureManager;
import com.dalvifen.dictbox.manager.RatePrompt;
import com.dalvifen.dictboxku.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.greenrobot.eventbus.EventBus;

/**
 * Main screen. It implements the callback interfaces of its fragments and dialogs, so each of them
 * reports back to this one activity.
 */
public class MainActivity extends BannerAdActivity implements Runnable,
        View.OnClickListener, ResultCallback, View.OnFocusChangeListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener,
        RecordFragment.RecordListener,
        WordListFragment.WordListListener,
        KeyFragment.KeyListener,
        LoadFragment.LoadListener,
        PageFragment.PageListener,
        DialogMarker,
        ViewFragment.ViewListener,
        TextFragment.TextListener,
        QueryFragment.QueryListener,
        NativeAdsPopupDialog.JobListener {

    EditText searchInput2;
    WebView webView;
    MenuItem shareMenuItem;
    MenuItem searchMenuItem2;
    ImageButton nextButton;
    ImageButton btnClear;
    ImageView logoView;
    boolean clearButtonHidden;
    TabLayout.Tab
            selectedTab;
    List<SearchResult> results;
    MenuItem searchMenuItem;
    ListView listView;
    ImageButton speakButton;


    ViewGroup barBottomTools;

    Date endDate;

    float touchX;
    float touchY;

    public List<WordItem> wordItems;
    private GestureDetectorCompat gestureDetector;
    boolean isLoadingDictionaries;
    BottomSheetDialog bottomSheet;

    List<StarDict> dictionaries = new ArrayList<StarDict>();
    public boolean autoPlay = true;
    Toolbar toolbar;

    View headerView;
    String lastQuery = "";
    WordListAdapter wordAdapter;

    CheckBox checkBox;



    boolean isPaused;
    NativeAdsManager topNativeAd;
    NativeAdsManager bottomNativeAd;
    boolean hasOpenedDictManager = false;
    boolean forceReload = false;
    Handler handler = new Handler();

    boolean filterActive = false;
    private Long lastSearchId = null;

    /**
     * Posted through handler; unregisterListeners removes it, so a pending star refresh cannot run
     * after the listeners are dropped.
     */
    private Runnable delayedRefresh = new Runnable() {

        @Override
        public void run() {
            updateStarIcon();
        }
    };

    // Feeds touches to the gesture detector without consuming them
    private View.OnTouchListener webViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
    };
    String currentWord;

    /**
     * Fetches spelling suggestions off the UI thread. The word is kept in a field because
     * onPostExecute needs it to label the suggestions.
     */
    public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {

        String word;
        @Override
        protected List<String> doInBackground(String... params) {
            word = params[0];
            // Uri.encode escapes the word so spaces and reserved characters stay inside the query
            // value, e.g. "ice cream" becomes "ice%20cream".
            String url = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(word));
            // Starts empty, so a failed fetch or parse still passes a list to showSpellSuggestions
            // rather than null.
            List<String> result = new ArrayList<String>();
            try {
                String content = AppUtils.fetchText(url, true);
                result = parseSpellSuggestions(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            super.onPostExecute(strings);
            showSpellSuggestions(strings, word);
        }
    }

    /**
     * Launches the voice translator if it is installed, otherwise offers to open its store page.
     */
    private void openVoiceTranslator(){
        if(DictBoxApp.isPackageInstalled(getTranslateZPackage(), this)) {
            // getLaunchIntentForPackage gives null when the package has no launcher entry; in that
            // case nothing happens.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getTranslateZPackage());
            if(intent != null) {
                // CLEAR_TASK together with NEW_TASK drops any task the app already had, so it
                // opens at its start screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
        else
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getTranslateZPackage()));
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_ask_install_voice_translator)).setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                    .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();
        }
    }

    private void openBackupSync(){

        Intent intent = new Intent(this, BackupSyncActivity.class);
        startActivity(intent);
    }

    /**
     * Removes the first ad row (level 2) and rebuilds the adapter. A null or empty list, or one
     * with no ad row, is left unchanged.
     */
    private void removeAdResult(){
        WordItem itemAds = null;
        if(wordItems != null && wordItems.size()>0) {
            synchronized (wordItems) {
                // Seeded with the first item, so the level check below is what keeps a list
                // without an ad row from losing its first entry.
                itemAds = wordItems.get(0);
                for(int i=0; i<wordItems.size(); i++){
                    if(wordItems.get(i).level == 2) {
                        itemAds = wordItems.get(i);
                        break;
                    }
                }

                if (itemAds != null && itemAds.level == 2) {
                    wordItems.remove(itemAds);
                    wordAdapter = new WordListAdapter(this, wordItems.toArray(new WordItem2[0]));
                    listView.setAdapter(wordAdapter);
                }
            }
        }
    }

    /**
     * Stored in whole seconds, the same unit secondsSinceStart subtracts in. Stamps of 1000 and
     * 1042 give 42.
     */
    private void recordStartTime() {

        lastSearchId = System.currentTimeMillis() / 1000;
    }

    private void stopSpeech() {
        if (FeatureManager.getInstance().isActive())
            FeatureManager.getInstance().stop();
    }

    public enum ListMode {
        NORMAL, HISTORY, BOOKMARKS
    }

    /**
     * Writes a default only when the key is absent, so a choice the user already made is kept. On
     * first run, auto pronounce and the quick translate notification both start disabled.
     */
    private void initDefaultPrefs() {
        if (!DictBoxApp.getRootJson().has(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY)) {
            DictBoxApp.setPref(PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY, true);
        }

        if (!DictBoxApp.getRootJson().has(PrefKeys.DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY)) {
            DictBoxApp.setPref(PrefKeys.DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY, true);
        }
    }

    // Enabled in the settings and the overlay permission granted
    private boolean shouldShowCameraOption() {
        // A missing preference counts as off.
        return DictBoxApp.getRootJson().optBoolean(PrefKeys.LIVE_TRANSLATION_ENABLED_KEY, false)
                && hasOverlayPermission();
    }

    private boolean isTtsEnabled() {
        // A missing word-overlay preference counts as off.
        return DictBoxApp.getRootJson().optBoolean(PrefKeys.WORD_OVERLAY_ENABLED_KEY, false);
    }

    /**
     * Builds a new sheet on every call and replaces the bottomSheet field, so dismiss in the
     * handlers acts on the sheet most recently built.
     */
    private void buildCameraOptionSheet() {
        View sheetView = getLayoutInflater().inflate(R.layout.camera_option_sheet, null);
        bottomSheet = new BottomSheetDialog(this);
        bottomSheet.setContentView(sheetView);
        // Auto focus on, flash off
        final boolean autoFocus = true;
        final boolean useFlash = false;

        Button btnLive = (Button) sheetView.findViewById(R.id.btnWordScan);

        btnLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                intent.putExtra("AutoFocus", autoFocus);
                intent.putExtra("UseFlash", useFlash);
                // Started for a result. The reply comes back tagged with 9003. The on-screen
                // option below starts without a result.
                startActivityForResult(intent, 9003);
                bottomSheet.dismiss();
            }
        });

        Button btnOnScreen = (Button) sheetView.findViewById(R.id.btnSnapToTranslate);

        btnOnScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SnapToTranslateActivity.class);
                intent.putExtra("AutoFocus", autoFocus);
                intent.putExtra("UseFlash", useFlash);
                startActivity(intent);
                bottomSheet.dismiss();
            }
        });

        Button btnCancel = (Button) sheetView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismiss();
            }
        });

       bottomSheet.show();
    }

    /**
     * Opens the dictionary manager at most once. That needs the "asked" key to be absent, the app
     * language to be "en", no earlier opening in this instance, and preferencesFetchTask to be
     * null.
     */
    private void openDictManagerIfNeeded() {
        // try to open DictManager for the first time
        try {
            if (!DictBoxApp.getRootJson().has(PrefKeys.ASKED_TO_INSTALL_MORE_DICTS_KEY) &&
                   DictBoxApp.getInstance().getLanguageCode().equals("en") && !hasOpenedDictManager &&
                    DictBoxApp.getInstance().preferencesFetchTask==null) {
                Intent naxIntent = new Intent(MainActivity.this,
                        DictsManagerActivity.class);
                Bundle b = new Bundle();
                b.putInt("SHOW_AS", 2);
                b.putBoolean("hide_ads", true);
                naxIntent.putExtras(b);
                startActivity(naxIntent);
                // Set before the preference is saved, so a second call in this instance is blocked
                // even if the save fails.
                hasOpenedDictManager = true;
                // Only the presence of the key is ever checked, so an empty string is enough as
                // its value.
                DictBoxApp.setPref(PrefKeys.ASKED_TO_INSTALL_MORE_DICTS_KEY,
						(Object) "");
            }
        } catch (Exception e) {
        }
    }

    private void showKeyboardOnSearch() {
        searchInput2.requestFocus();

        // The 100 ms delay makes the keyboard request after the focus request has settled.
        // showSoftInput does not act on a view that does not have focus.
        searchInput2.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(searchInput2, 0);
            }
        }, 100);

    }

    private void refreshMenuIfVisible() {
        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            showMainMenu();
        }
    }

    /**
     * The exit popup uses the first loaded native ad. When no ad is loaded, back works as normal
     * through super.onBackPressed.
     */
    private void showExitDialog(){
        FragmentManager fm = getSupportFragmentManager();
        NativeAdsPopupDialog retryDialog = new NativeAdsPopupDialog();
        retryDialog.setListener(this);

            if(topNativeAd != null && topNativeAd.ads.size()>0) {
                retryDialog.setNativeAd(topNativeAd.ads.get(0).nativeAd);
                retryDialog.show(fm, "NativeAdsExitPopupDialog");
            }else{
                super.onBackPressed();
            }

    }

    /**
     * Dismisses any earlier resume popup first so two cannot stack. This popup uses the second ad,
     * so it needs at least two loaded ads; with fewer it shows nothing.
     */
    private void showResumeAdDialog(){
        try {
            DialogFragment frg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("NativeAdsExitPopupDialog_Resume");
            if (frg != null) frg.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
        FragmentManager fm = getSupportFragmentManager();
        NativeAdsPopupDialog retryDialog = new NativeAdsPopupDialog();
        retryDialog.setListener(this);
        retryDialog.setResumeMode(true);

        if(topNativeAd != null && topNativeAd.ads.size()>1) {
            DictBoxApp.logEvent("native_resume_show", 1.0);
            retryDialog.setNativeAd(topNativeAd.ads.get(1).nativeAd);
            retryDialog.show(fm, "NativeAdsExitPopupDialog_Resume");
        }
    }

    private void showRateDialogIfNeeded(){
        // The rate prompt appears only when the flag is explicitly false. A missing key counts as
        // true, and initDefaultPrefs writes true.
        if(!(DictBoxApp.getRootJson().optBoolean(PrefKeys.DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY, true))){
            RatePrompt.getInstance().show(this, false);
        }
    }


    /**
     * Builds the home menu rows, and only while the search box is empty or whitespace.
     */
    private void showMainMenu() {

        if(searchInput2 != null && searchInput2.getText().toString().trim().length()>0) return;

        ArrayList<WordItem2> arrayOfUsers = new ArrayList<WordItem2>();
        // The ad row (level 2) goes first, and only for non-pro users with a bottom ad loaded.
        // removeAdResult looks for this level.
        if(!DictBoxApp.isProUser() && bottomNativeAd != null && bottomNativeAd.ads.size()>0 )
        {
            WordItem itemAds = new WordItem("", null);
            itemAds.level = 2;
            arrayOfUsers.add(itemAds);
        }

        // Menu rows use level 3. priority holds the icon, pronunciation holds the intro text.
        WordItem wordbookWords = new WordItem(getString(R.string.wordbook), null);
        wordbookWords.priority = R.drawable.ic_action_bookmark_white;
        wordbookWords.level = 3;
        wordbookWords.count = 1;
        wordbookWords.pronunciation = getString(R.string.intro_wordbook);
        arrayOfUsers.add(wordbookWords);

        WordItem llQuickSwhHeaderView = new WordItem(getString(R.string.quick_search_window), null);
        llQuickSwhHeaderView.priority = R.drawable.ic_action_popup_window_white;
        llQuickSwhHeaderView.level = 3;
        llQuickSwhHeaderView.count = 4;
        llQuickSwhHeaderView.pronunciation = getString(com.dalvifen.dictboxku.R.string.intro_popup_window);
        arrayOfUsers.add(llQuickSwhHeaderView);

        WordItem flashCardsHeaderView = new WordItem(getString(R.string.review_words_pics), null);
        flashCardsHeaderView.priority = R.drawable.ic_action_wordlist_white;
        flashCardsHeaderView.level = 3;
        flashCardsHeaderView.count = 9;
        flashCardsHeaderView.pronunciation = getString(com.dalvifen.dictboxku.R.string.intro_flash_card);
        arrayOfUsers.add(flashCardsHeaderView);

        WordItem aRGameHeaderView = new WordItem(getString(R.string.word_reminder), null);
        aRGameHeaderView.priority = R.drawable.ic_action_reminder_white;
        aRGameHeaderView.level = 3;
        aRGameHeaderView.count = 10;
        aRGameHeaderView.pronunciation = getString(com.dalvifen.dictboxku.R.string.intro_word_reminder);
        arrayOfUsers.add(aRGameHeaderView);

        WordItem cameraHeaderView = new WordItem(getString(R.string.camera_lookup), null);
        cameraHeaderView.priority = R.drawable.ic_action_camera;
        cameraHeaderView.level = 3;
        cameraHeaderView.count = 17;
        cameraHeaderView.pronunciation = getString(com.dalvifen.dictboxku.R.string.intro_camera_translator);
        arrayOfUsers.add(cameraHeaderView);

            wordAdapter = new WordListAdapter(this, arrayOfUsers.toArray(new WordItem2[0]));
            showResults(wordAdapter, ListMode.NORMAL);

    }

    private void onCameraLookupClicked() {
        DictBoxApp.logEvent("camera_lookup", 1.0);
        DictBoxApp.bumpActionCount();
        showCameraOptions();

    }

    private void showCameraOptions() {
        buildCameraOptionSheet();
    }

    /**
     * Picks a translation direction between English and the user's language, then translates
     * online, or offline with the on-device translator. Example: with user language "fr", input
     * detected as "en" gives en→fr; other input gives fr→en.
     */
    final void translate() {

        final String input = searchInput2.getText().toString().trim();
        String fromLanguage;
        String toLanguage;

        fromLanguage = DictBoxApp.getInstance().getLanguageCode();
        toLanguage = "en";
        if (fromLanguage != null && !fromLanguage.equals("en")) {
            String detected = DictRepository.getInstance().pickMeaning(input, Arrays.asList("en", fromLanguage));
            // An undetected input is treated as the user's language, so it is translated into
            // English.
            if ((detected == null ? fromLanguage : detected).equals("en")) {
                // en - user language
                toLanguage = fromLanguage;
                fromLanguage = "en";
            }
        } else {
            String detected = DictRepository.getInstance().pickMeaning(input, Arrays.asList("en"));
            // With the user language "en" or null, input that is not English gets its source
            // picked from the installed dictionary languages plus "en", with "en" as the fallback,
            // and the target stays "en".
            if (detected == null || !detected.equals("en")) {
                List<String> languageCodes = DictRepository.getInstance().getLanguagesList(true);
                languageCodes.add("en");
                fromLanguage = DictRepository.getInstance().pickMeaning(input, languageCodes);
                if (fromLanguage == null) fromLanguage = "en";
            } else {
                // For English input, the target is the first installed dictionary language, or
                // "en" when there is none.
                List<String> languages = DictRepository.getInstance().getLanguages(true);
                if (languages != null && languages.size() > 0)
                    fromLanguage = languages.get(0);
                else
                    fromLanguage = "en";
                toLanguage = fromLanguage;
                fromLanguage = "en";
            }
        }
        // Empty codes fall back: an empty target becomes the user's language and an empty source
        // becomes "auto".
        if(toLanguage.equals("")) toLanguage = DictBoxApp.getInstance().getLanguageCode();

        if(fromLanguage.equals("")) fromLanguage = "auto";

        if (AppUtils.isNetworkAvailable()) {
            // translate
            AppUtils.executeParallel(new TranslateTask(),
                    new String[]{fromLanguage, toLanguage, input});
        } else {

            String languageCode1 = LanguageManager.getInstance().toTranslateCode(fromLanguage);
            String languageCode2 = LanguageManager.getInstance().toTranslateCode(toLanguage);
            // translate offline

            if(LanguageManager.getInstance().isSupportedPair(languageCode1, languageCode2))
            {
                int sourceLang = FirebaseTranslateLanguage.languageForLanguageCode(languageCode1);
                int targetLang = FirebaseTranslateLanguage.languageForLanguageCode(languageCode2);

                FirebaseTranslatorOptions.Builder builder =
                        new FirebaseTranslatorOptions.Builder();
                FirebaseTranslatorOptions options =
                        builder.setSourceLanguage(sourceLang)
                                .setTargetLanguage(targetLang)
                                .build();


                FirebaseTranslator translator =
                        FirebaseNaturalLanguage.getInstance().getTranslator(options);

                translator.translate(input).addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String translatedText) {
                        // Translation successful.
                        if(translatedText != null && translatedText.length()>0){
                            final WordItem translateWordItem = new WordItem(input, null);
                            translateWordItem.pronunciation = translatedText;
                            translateWordItem.flagged = true;
                            translateWordItem.translation = buildGoogleTranslateUrl(input);

                            if (wordItems != null && wordItems.size()>0){
                                int index = indexOfSpecialItem();
                                // An existing level-4 translation row at index 1 or later is
                                // updated in place. If index is at or past the end, or the row
                                // there is not a flagged level 4, nothing changes.
                                if(index > 0){
                                    if(index < wordItems.size()) {
                                        WordItem item = wordItems.get(index);
                                        if (item.flagged && item.level == 4) {
                                            item.pronunciation = translateWordItem.pronunciation;
                                            item.word = translateWordItem.word;
                                            item.flagged = true;
                                            item.translation = translateWordItem.translation;
                                            if (wordAdapter != null) {

                                                showSubtitle(index, translateWordItem);
                                            }
                                        }
                                    }
                                }else{
                                    // Any other index, 0 included, replaces the whole list with a
                                    // fresh two-item list.
                                    wordItems = new ArrayList<WordItem>();
                                    WordItem translateResult = new WordItem("", null);
                                    translateResult.pronunciation = translateWordItem.pronunciation;
                                    translateResult.word = translateWordItem.word;
                                    translateResult.flagged = true;
                                    translateResult.translation = translateWordItem.translation;
                                    translateResult.level = 4;

                                    // Both are inserted at 0, so the level-4 result row ends up
                                    // first and the plain word row second.
                                    wordItems.add(0, translateWordItem);
                                    wordItems.add(0, translateResult);

                                    refreshFilterAdapter();
                                }
                            }else
                            {
                                wordItems = new ArrayList<WordItem>();
                                WordItem translateResult = new WordItem("", null);
                                translateResult.pronunciation = translateWordItem.pronunciation;
                                translateResult.word = translateWordItem.word;
                                translateResult.flagged = true;
                                translateResult.translation = translateWordItem.translation;
                                translateResult.level = 4;

                                wordItems.add(0, translateWordItem);
                                wordItems.add(0, translateResult);

                                refreshFilterAdapter();
                            }
                        }

                    }
                }).addOnFailureListener(
                        new OnFailureListener() {
                            // Failures are ignored, so the list keeps whatever it showed before.
                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
            }
        }

    }

    private void unregisterListeners() {
        EventBus.getDefault().unregister(this);

        handler.removeCallbacks(delayedRefresh);
    }

    /**
     * Unmutes the music stream. Any failure is ignored.
     */
    private void unmuteAudio() {
        try {
            AudioManager amanager = (AudioManager) getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);

            amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } catch (Exception ex) {

        }
    }

    private void updateStarIcon() {
        // An empty word leaves the star icons as they are.
        if (currentWord.length() > 0) {
            // Show wordbook status
            if (WordListManager.getInstance().bookmarksList
                    .containsWord(currentWord)) {
                speakButton
                        .setImageResource(R.drawable.ic_action_star_10);
                if (searchMenuItem2 != null)
                    searchMenuItem2
                            .setIcon(R.drawable.ic_action_star_10);
            } else {
                speakButton
                        .setImageResource(R.drawable.ic_action_star_0_dark);
                if (searchMenuItem2 != null)
                    searchMenuItem2
                            .setIcon(R.drawable.ic_action_star_0_dark);
            }
        }
    }

    private void updateDictsHint() {

        if (dictionaries.size() > 0 ) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

    }

    /**
     * Adds an online translation result at the top, but only when no real (non-virtual) result
     * already involves a language other than English.
     */
    private void addTranslationIfNeeded() {
        boolean ExistDictionaries = false;
        for(SearchResult result: results)
        {
            if(result.source.isVirtual()) continue;
            if(!result.source.sourceLanguage.equals("en") || !result.source.targetLanguage.equals("en")) {
                ExistDictionaries = true;
                break;
            }
        }
        if (ExistDictionaries==false) {

            String fromLanguage;
            String toLanguage;

            toLanguage = DictBoxApp.getInstance().getLanguageCode();
            if (toLanguage != null && !toLanguage.equals("en")) {
                String detected = DictRepository.getInstance().pickMeaning(currentWord, Arrays.asList("en", toLanguage));
                // An undetected word counts as the user's language. Example: user language "de"
                // with "Haus" gives de→en.
                if ((detected == null ? toLanguage : detected).equals("en")) {
                    // en - user language
                    fromLanguage = "en";
                } else {
                    fromLanguage = toLanguage;
                    toLanguage = "en";
                }
            } else {
                String detected = DictRepository.getInstance().pickMeaning(currentWord, Arrays.asList("en"));
                if (detected != null && detected.equals("en")) {
                    List<String> languages = DictRepository.getInstance().getLanguages(true);
                    toLanguage = languages != null && languages.size() > 0 ? languages.get(0) : "en";
                    fromLanguage = "en";
                } else {
                    List<String> languageCodes = DictRepository.getInstance().getLanguagesList(true);
                    languageCodes.add("en");
                    fromLanguage = DictRepository.getInstance().pickMeaning(currentWord, languageCodes);
                    if (fromLanguage == null) fromLanguage = "en";
                    toLanguage = "en";
                }
            }

            // Nothing is added when both sides come out as "en".
            if (!fromLanguage.equals("en") || !toLanguage.equals("en")) {
                SearchResult sResult = new SearchResult();
                sResult.query = currentWord;
                OnlineTranslatorDict proxyDict = new OnlineTranslatorDict(this, fromLanguage, toLanguage, true);
                sResult.source = proxyDict;
                sResult.result = proxyDict.createResult(currentWord);

                results.add(0, sResult);
            }
        }
    }

    /**
     * Builds a web translate link from the GTSource and GTTarget preferences. optString gives ""
     * for a missing key, which falls back below. Example: no GTSource, GTTarget "vi", input "dog"
     * gives the fragment "#auto/vi/dog".
     */
    final String buildGoogleTranslateUrl(String input){
        String toLanguage;
        String fromLanguage;
        try {
            toLanguage = DictBoxApp.getRootJson().optString("GTTarget");
            fromLanguage = DictBoxApp.getRootJson().optString("GTSource");
        } catch (Exception e) {
            e.printStackTrace();
            toLanguage = "";
            fromLanguage = "";
        }

        if(toLanguage.equals("")) toLanguage = DictBoxApp.getInstance().getLanguageCode();

        if(fromLanguage.equals("")) fromLanguage = "auto";

       return  String.format("https://translate.google.com/#%s/%s/%s", fromLanguage, toLanguage, input);
    }

    /**
     * With text, both buttons are hidden and the logo shown. Without text, next is shown, clear is
     * shown unless clearButtonHidden, and the logo is hidden. Nothing changes unless both buttons
     * exist.
     */
    private void updateClearButton(String input) {
        if (input != null && input.length() > 0) {
            if (btnClear != null && nextButton != null) {
                btnClear.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                logoView.setVisibility(View.VISIBLE);
            }
        } else {
            if (btnClear != null && nextButton != null) {
                if (!clearButtonHidden)
                    btnClear.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                logoView.setVisibility(View.GONE);
            }
        }
    }

    private long secondsSinceStart(){
        Long now = System.currentTimeMillis()/1000;
        return now-lastSearchId;
    }

    /**
     * A NameNotFoundException means the package is not installed.
     */
    private boolean isPackageInstalled(String packagename) {

        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Handles a double tap on the WebView by recording the tap time and reacting. Returning true
     * marks the double tap as consumed.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // double tap
            lastTapTime = new Date();
            doubleTapOnWebView(null, "");
            return true;
        }

    }

}
