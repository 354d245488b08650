package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.Definition;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.NullSource;
import com.dalvifen.dictbox.OnlineTranslatorDict;
import com.dalvifen.dictbox.SoundPlayer;
import com.dalvifen.dictbox.SpeechController;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapter.SiteListAdapter;
import com.dalvifen.dictbox.model.SiteComparator;
import com.dalvifen.dictbox.model.SiteInfo;
import com.dalvifen.dictbox.model.SiteItem;
import com.dalvifen.dictbox.model.SiteList;
import com.dalvifen.dictbox.model.SiteStore;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictboxku.R;
import com.googlecode.toolkits.stardict.StarDict;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebBrowserActivity extends BannerAdActivity implements TextToSpeech.OnInitListener {

    /**
     * Created in onCreate and shut down in onDestroy; every use checks for null, so callbacks that
     * arrive outside that window are ignored.
     */
    SpeechController speechHelper;

    /**
     * Holds the latest text-selection action mode so the browsing fragment can close it through
     * finishActionMode after it reads the selection.
     */
    ActionMode actionMode;

    /**
     * Closes the selection toolbar once the selected text has been read; does nothing before any
     * action mode has started.
     */
    public void finishActionMode() {        
        if(actionMode!=null){
            actionMode.finish();
        }
    }

    public void registerEventBus()
    {
        // Unregistering first means a repeated call, for example on a second onStart, does not
        // register this subscriber twice with EventBus.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    public void showSelectTextSnackbar()
    {
        // Requires the layout to contain a CoordinatorLayout with this id; the cast fails on any
        // other view type.
        Snackbar.make((CoordinatorLayout)findViewById(R.id.coordinatorLayout), "Select a text to translate", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Fills the history only when it has no entries, so sites the user removed or added are not
     * overwritten by the preset list on later launches.
     */
    private void loadDefaultSites()
    {
        SiteList history = SiteStore.getInstance().history;
        // The preset list is found under the "pre_sites/" prefix followed by a name derived from
        // the bundled file name, and findOrCreateSite yields a list even when none is stored yet.
        String presetName = SiteStore.getInstance().stripJsonExtension("english_sites.json");
        SiteList sites = SiteStore.getInstance().findOrCreateSite("pre_sites/" + presetName);
        if(history.getCount() == 0){
            for (int i = 0; i < sites.sites.size(); i ++ ) {
                SiteItem site = sites.sites.get(i);
                history.addSite(site.name(), site.url());
            }
        }
    }

    /**
     * MeaningFragment receives this while it is started and reacts by reading the current WebView
     * selection.
     */
    private void postTranslateEvent()
    {
        EventBus.getDefault().post(new SyncEvent("TRANSLATE_NOW"));
    }

    public void unregisterEventBus()
    {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        Menu menu = mode.getMenu();
        actionMode = mode;
        // Adds one always-visible item, id 0, to the system text-selection menu before the default
        // items are built by super.
        menu.add(0, 0, 0, "DB Translate")
                .setEnabled(true).setVisible(true)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem item) {
                        // Compares the title against the same literal used to create the item, so
                        // only this item posts the translate event.
                        if(item!=null && item.getTitle()!=null && item.getTitle().equals("DB Translate"))
                        {
                            postTranslateEvent();
                        }
                        // Returning false leaves the click unconsumed, so the menu's normal item
                        // handling still runs after the event is posted.
                        return false;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onActionModeStarted(mode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception from the superclass result handling is swallowed so that the speech
        // controller below still receives the result.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
        }

        // tts
        if (speechHelper != null)
        {
            // Passes the activity both as context and as the TextToSpeech init listener, so onInit
            // below is where engine status arrives.
            speechHelper.handleActivityResult(requestCode, resultCode, data, this, this);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fr = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        // Back first walks the browsing WebView's own page history; only when it has none does the
        // fragment back stack or the activity handle it.
        if(fr != null && fr instanceof MeaningFragment && ((MeaningFragment)fr).canGoBack())
        {
            MeaningFragment mf = (MeaningFragment)fr;
            mf.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init tts
        speechHelper = new SpeechController();
        // The activity is passed as the init listener, so engine readiness comes back through
        // onInit.
        speechHelper.init(true, this, this);

        // Runs on every create, but it only seeds the history when it is empty.
        loadDefaultSites();

        // a recreated screen gets its fragments back from the saved state
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_content, new WebBrowserActivity.HistoryFragment());
            transaction.commit();
        }
    }

    /**
     * The speech engine is released before the activity is torn down; a null controller is
     * skipped.
     */
    @Override
    protected void onDestroy() {
        if(speechHelper!=null)
            speechHelper.shutdown();
        super.onDestroy();
    }

    /**
     * Forwards the TextToSpeech engine status to the controller so it knows whether offline speech
     * can be used.
     */
    @Override
    public void onInit(int status) {
        if(speechHelper!=null){
            speechHelper.onEngineInit(status);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncEvent event) {
        // Only TRY_PLAY_OFFLINE is handled here; TRANSLATE_NOW events posted on the same bus are
        // handled by MeaningFragment.
        if (event.message.equals("TRY_PLAY_OFFLINE")) {
            if (speechHelper != null) {
                speechHelper.speak(event.word, event.language, true);
            }
        }
    }

    /**
     * The toolbar up arrow acts like the back key, so it also steps back inside the browsed pages
     * first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId() ){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the site lists on every stop; failures are ignored so the bus is still
        // unregistered after a failed save.
        try {
            SiteStore.getInstance().saveSites();
        }
        catch (Exception ex)
        {

        }
        unregisterEventBus();
    }

    /**
     * Lists visited sites sorted by SiteComparator, opens them in a MeaningFragment and switches
     * between normal and edit mode, where entries can be deleted.
     */
    public static class HistoryFragment extends Fragment implements SiteListAdapter.OnSiteClickListener {

        ListView listView;
        /**
         * Copied into every adapter built here, so toggling it only shows once the list is
         * rebuilt.
         */
        boolean editMode = false;
        MenuItem editMenuItem;
        SearchView searchView;

        public HistoryFragment() {
        }

        /**
         * Called by the adapter in edit mode; removes the entry from the History list and rebuilds
         * the adapter with the same steps as reloadHistory.
         */
        @Override
        public void onDeleteSiteClicked(String title, String url) {
            SiteList listSite = SiteStore.getInstance().findOrCreateSite("History");
            listSite.removeSite(title, url);
            // Sorting a clone keeps the stored list in its own order; the cast requires the stored
            // list to be an ArrayList at runtime.
            ArrayList<SiteItem> sites = (ArrayList<SiteItem>)((ArrayList<SiteItem>)listSite.sites).clone();
            Collections.sort(sites, new SiteComparator());
            // The adapter takes a SiteInfo array, so the sorted SiteItem list is copied into one.
            SiteListAdapter adapter = new SiteListAdapter(getContext(), sites.toArray(new SiteInfo[0]));
            adapter.editMode = editMode;
            adapter.setOnSiteClickListener(this);
            listView.setAdapter(adapter);
        }

        /**
         * Every tap on a history entry passes through this dialog; only the positive button opens
         * the page and the negative button just dismisses it.
         */
        void showAdultWarning(String url)
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            openUrl(url);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("This site may contain the contents which may not suitable for teen or teenager. Make sure you are over 17+ age!").setPositiveButton("Sure", dialogClickListener)
                    .setNegativeButton("Not yet", dialogClickListener).show();
        }

        /**
         * Replaces whatever is in the content container with a new MeaningFragment for this
         * address, and the address reaches it through the "url" argument.
         */
        void openUrl(String url)
        {
            Fragment fr = new MeaningFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            fr.setArguments(args);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_content, fr);
            // Putting the replace on the back stack makes back, once the WebView has no earlier
            // pages, return to the history list.
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without this the fragment's edit action would not be added to the activity's
            // toolbar.
            setHasOptionsMenu(true);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.fragment_history_site, menu);
            editMenuItem = menu.findItem(R.id.action_edit);
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_web_favourite, container, false);
            listView = (ListView) rootView.findViewById(R.id.listWords);
            // Item clicks are ignored while the adapter is in edit mode only if the adapter itself
            // stops them; here each click opens the confirmation dialog.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    SiteItem site = (SiteItem)listView.getAdapter().getItem(i);
                    showAdultWarning(site.url());
                }
            });
            searchView = (SearchView) rootView.findViewById(R.id.searchView);
            // Keeps the search box from taking focus when the fragment appears.
            searchView.setFocusable(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if(query!=null && query.length() > 0)
                    {
                        // An address typed without a scheme gets the http one prepended; one that
                        // already starts with http or https is opened unchanged.
                        if(!query.startsWith("http://") && !query.startsWith("https://")) {
                            query = "http://" + query;
                        }
                        openUrl(query);
                    }
                    // Returning true marks the submission as handled; an empty query opens
                    // nothing.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does not filter the history; only submission acts.
                    return false;
                }
            });

            return rootView;
        }

        /**
         * Edit toggles between the edit and done titles, hides the search box while editing and
         * rebuilds the list so the adapter sees the new mode.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            boolean result = true;

            switch (id) {
                case R.id.action_edit:
                    editMode = !editMode;
                    if(editMenuItem!=null){
                        if(editMode)
                        {
                            editMenuItem.setTitle(getString(R.string.action_done));
                            if(searchView != null)
                            {
                                searchView.setVisibility(View.GONE);
                            }
                        }
                        else
                        {
                            editMenuItem.setTitle(getString(R.string.action_edit));
                            if(searchView != null)
                            {
                                searchView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    reloadHistory();
                    break;
                default:
                    // Returning false for other items lets the activity handle them, such as the
                    // up arrow.
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * Reloading on every resume picks up sites added by the browser while this fragment was in
         * the back stack.
         */
        @Override
        public void onResume() {
            super.onResume();
            reloadHistory();
        }

        private void reloadHistory()
        {
            SiteList listSite = SiteStore.getInstance().findOrCreateSite("History");
            ArrayList<SiteItem> sites = (ArrayList<SiteItem>)((ArrayList<SiteItem>)listSite.sites).clone();
            // sort
            Collections.sort(sites, new SiteComparator());
            SiteListAdapter adapter = new SiteListAdapter(getContext(), sites.toArray(new SiteInfo[0]));
            adapter.editMode = editMode;
            adapter.setOnSiteClickListener(this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Shows one web page and a quick lookup panel for selected or tapped words; both WebViews
     * share the MeaningWebClient logic and are told apart by identity.
     */
    public static class MeaningFragment extends Fragment {


        /**
         * The browsed page; it is set to null in onDestroy, after which canGoBack and goBack do
         * nothing.
         */
        WebView meaningView;

        RelativeLayout progressView;

        /**
         * Overwritten in onCreate by the "url" argument, so the initial value is only used if that
         * argument is absent.
         */
        String url = "https://vnexpress.net";

        /**
         * Last finished address of the browsed page; comparing against it keeps a page from being
         * recorded in history twice in a row.
         */
        String currentUrl = "";

            // Tap to search word
        ViewGroup quickLookupLayout;

        ImageButton hideQuickLookupButton;

        WebView quickLookupView;

        EditText quickLookupEdit;

        /**
         * Read from assets in onCreateView; buildMeaningHtml fills its placeholders once per
         * definition, so it must be loaded before any lookup.
         */
        String meaningTemplate;

        ViewGroup middleBar;

        ImageButton bookmarkButton;

        /**
         * Filled from a full dictionary search each time the lookup page finishes loading;
         * addQuickLookupResult may put a translator result at index 0.
         */
        List<Definition> quickLookupResults;

        public MeaningFragment() {
        }

        /**
         * Used by the activity's back handling to decide whether to step back inside the page or
         * pop the fragment.
         */
        public boolean canGoBack()
        {
            if(meaningView != null)
            {
                return meaningView.canGoBack();
            }
            return false;
        }

        /**
         * Builds one HTML block per definition by cleaning its HTML with Jsoup and filling the
         * template; online definitions also start an asynchronous search whose result is injected
         * later.
         */
        public String buildMeaningHtml(List<Definition> listDefinition, String keyword, final WebView targetMeaningView) {
            String html = "";

            for (Definition definition : listDefinition) {
                String tmpString = definition.toHtml();

                Document doc = Jsoup.parse(tmpString);
                Elements elements = doc.select("img");

                for (Element e : elements) {
                    // With a resource folder, each image src is rewritten to that folder; for
                    // example an ifo path of /sd/dicts/a.ifo and src pic.png give
                    // /sd/dicts/res/pic.png.
                    if (definition.dict.hasResFolder) {

                        String src = e.attr("src");
                        if(src!=null)
                        {
                            e.attr("src", org.apache.commons.io.FilenameUtils.getFullPath(definition.dict.ifoBasePath) + "res/" + src);
                        }
                    } else {
                        // Without a resource folder, images are dropped unless their class starts
                        // with "db"; Jsoup returns an empty string for a missing attribute, so
                        // images without a class are removed.
                        if (!(e.attr("class") != null && e.attr("class").indexOf("db") == 0)) {
                            e.remove();
                        }

                    }
                }

                // For this one dictionary id the bold, link and line-break elements are removed,
                // and the " by " text is deleted from the result below.
                if(definition.dict.getId().equals("shabdkosh")){
                    for (Element b: doc.select("b")) {
                        b.remove();
                    }
                    for (Element a: doc.select("a")) {
                        a.remove();
                    }
                    for (Element br: doc.select("br")) {
                        br.remove();
                    }
                }

                tmpString = doc.body().html();

                if(definition.dict.getId().equals("shabdkosh")){
                    tmpString = tmpString.replace(" by ", "");
                }

                String tmpTemplate = meaningTemplate.replace("__DICT_ID__", definition.dict.getId());
                if (definition.dict.isOnline()) {
                    // Online blocks start hidden and are shown only when their asynchronous result
                    // arrives through updateDictionaryMeaning.
                    tmpTemplate = tmpTemplate.replace("__DISPLAY__", "display:none;");
                } else {
                    tmpTemplate = tmpTemplate.replace("__DISPLAY__", "display:block;");
                }

                tmpTemplate = tmpTemplate.replace("__DICT_NAME__", definition.dict.getTitle());
                tmpTemplate = tmpTemplate.replace("__DICT_WORD__", TextUtils.htmlEncode(definition.title));
                tmpTemplate = tmpTemplate.replace("__DICT_MEANING__", tmpString);
                // Blocks are concatenated in the order of the definition list, which is why a
                // result inserted at index 0 appears first.
                html += tmpTemplate;

                // The online dictionary is cast to NullSource, so every online dictionary must be
                // one.
                if(definition.dict.isOnline()){
                    NullSource nullSource = (NullSource)definition.dict;

                    final String word = keyword;

                    // The search runs with the keyword passed in, not the definition's title, and
                    // its result is always injected into the quick lookup view.
                    nullSource.search(word, new NullSource.ResultListener() {
                            @Override
                            public void onLoading(NullSource dict, String query) {
                            }

                            @Override
                            public void onResult(NullSource dict, String query, Object result, boolean show)
                            {

                                // Only results from OnlineTranslatorDict instances are shown, and
                                // never from the manager's builtin, word-list or English
                                // dictionaries.
                                if( dict != DictManager.getInstance().builtinDict &&
                                        dict != DictManager.getInstance().wordListDict &&
                                        (dict == null || dict != DictManager.getInstance().englishDict) &&
                                        dict != null &&  dict instanceof OnlineTranslatorDict) {
                                    updateDictionaryMeaning(dict, word, show, result, dict.getId());
                                }
                            }
                        });
                    }
                }

            return html;
        }

        /**
         * Injects one online result into the quick lookup page; a null result leaves the hidden
         * block unchanged.
         */
        private void updateDictionaryMeaning(NullSource dict, String word, boolean show, Object result, String dictId)
        {
            OnlineTranslatorDict translatorDict = (OnlineTranslatorDict)dict;
            if(result != null)
            {
                // The result must be a String; the word and meaning are HTML-encoded before they
                // go into the markup.
                String meaning = (String)result;
                String meaingHtml = String.format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>",
                        TextUtils.htmlEncode(word), translatorDict.targetLang,
                        TextUtils.htmlEncode(meaning));
                if(show)
                {
                    // For dictId "x" this calls showOnlineDict('x-def', html, 'x', 'meaning-x'),
                    // with the HTML escaped so it cannot end the single-quoted JavaScript string.
                    String javascript = String.format(
                            "javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
                            dictId + "-def",
                            org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(meaingHtml),
                            dictId,
                            dictId
                    );

                    quickLookupView.loadUrl(javascript);

                }
                else
                {
                    // When show is false the dictionary's block is hidden by id instead.
                    String javascript = String.format("javascript:hideDictMeaning('%s');", dictId);
                    quickLookupView.loadUrl(javascript);
                }

            }
        }

        /**
         * Renders a definition list into the given WebView by injecting JavaScript; the page must
         * already have finished loading so that its functions exist.
         */
        public void showMeanings(List<Definition> listDefinition, WebView targetMeaningView, String keyword, boolean playAudio) {
            // A null list leaves the view and history untouched, while an empty list still clears
            // the page content.
            if (listDefinition == null) {
                return;

            }
            // always save recent
            if(keyword != null && keyword.length()>0) {
                WordListManager.getInstance().addToHistory(keyword);

            }

            // Refreshes the star to match the text now in the lookup box.
            updateBookmarkIcon();

            String html = buildMeaningHtml(listDefinition, keyword, targetMeaningView);

            JSONArray listPronouceUrl = new JSONArray();

            // Escaping turns quotes and line breaks into JavaScript escapes so the HTML can sit
            // inside the single-quoted argument below.
            html = org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(html);

            // The pronunciation argument is always an empty JSON array here.
            String javascript = String.format("javascript:setMeaningContent('%s','%s');", html, listPronouceUrl.toString());
            // Three javascript: loads run in order: set the content, return the page to tap mode,
            // then scroll to the top.
            targetMeaningView.loadUrl(javascript);
            // reset back to tap mode
            targetMeaningView.loadUrl(String.format("javascript:switchToTapMode(null);"));
            targetMeaningView.loadUrl(String.format("javascript:scrollToTopPage();"));
        }

        /**
         * Only the visibility changes; the lookup page and its content stay loaded while hidden.
         */
        private void setQuickLookupVisible(final boolean visible) {
            if(visible)
            {
                quickLookupLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                quickLookupLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Adds an online translation at the front of the results when no offline dictionary in
         * them translates anything other than English to English.
         */
        private void addQuickLookupResult(String keyword)
        {
            // Does nothing before the first search has set the results or without a keyword.
            if(quickLookupResults == null || keyword == null) return;
            boolean existNoEn = false;
            for (Definition definition : quickLookupResults) {
                if(!definition.dict.isOnline()) {
                    if(!definition.dict.sourceLanguage.equals("en") ||
                            !definition.dict.targetLanguage.equals("en"))
                    {
                        existNoEn = true;
                    }
                }
            }

            // Picks the translation direction from the app language and the detected language of
            // the keyword.
            if(!existNoEn){
                String current_lang = DictBoxApp.getInstance().getLanguageCode();
                String fromLang = "en";
                String toLang = "en";
                if(current_lang != null && !current_lang.equals("en")) {
                    // try find meaning in english
                    String meaningLang = DictManager.getInstance().detectLanguage(keyword, Arrays.asList("en", current_lang));
                    // With app language vi, a keyword detected as English translates en to vi;
                    // anything else, including no detection, translates vi to en.
                    if(meaningLang == null) meaningLang = current_lang;
                    if(meaningLang.equals("en")){
                        fromLang = "en";
                        toLang = current_lang;
                    } else {
                        fromLang = current_lang;
                        toLang = "en";
                    }
                }
                else
                {
                    // With an English app language, English keywords go to the first language
                    // reported by getLanguages(true), or stay English when that list is empty.
                    String meaningLang = DictManager.getInstance().detectLanguage(keyword, Arrays.asList("en"));
                    if(meaningLang != null && meaningLang.equals("en"))
                    {
                        fromLang = "en";
                        List<String> languages = DictManager.getInstance().getLanguages(true);

                        toLang =  languages != null && languages.size() > 0 ? languages.get(0) : "en";
                    }
                    else
                    {
                        // Otherwise the keyword is detected against the installed languages plus
                        // English, and a match translates from that language into English.
                        List<String> languages = DictManager.getInstance().getLanguagesList(true);
                        languages.add("en");
                        meaningLang = DictManager.getInstance().detectLanguage(keyword, languages);
                        if(meaningLang != null) {
                            toLang = "en";
                            fromLang = meaningLang;
                        } else {
                            fromLang = "en";
                            toLang = "en";
                        }
                    }
                }
                // When the direction ends up English to English nothing is added.
                if(fromLang != null && toLang != null && !fromLang.equals("en") || !toLang.equals("en"))
                {
                    // The translation runs on the calling thread, and the HTML-encoded result
                    // becomes a definition titled with the keyword.
                    Definition definition = new Definition();
                    definition.title = keyword;
                    OnlineTranslatorDict translatorDict = new OnlineTranslatorDict(getContext(), fromLang, toLang, true);
                    definition.dict = translatorDict;
                    String meaning = translatorDict.translate(keyword);
                    definition.text = TextUtils.htmlEncode(meaning);
                    // Index 0 puts the translation first in the rendered meanings.
                    quickLookupResults.add(0, definition);
                }
            }
        }

        /**
         * Serves both WebViews: the browsed page records history and shows progress, while the
         * lookup page triggers the search when it finishes loading.
         */
        private class MeaningWebClient extends WebViewClient {
            /**
             * Pages with an empty or missing title are not recorded.
             */
            private void saveHistory(String url) {
                if (meaningView != null && meaningView.getTitle() != null
                        && meaningView.getTitle().length() > 0) {
                    SiteStore.getInstance().history.addSite(meaningView.getTitle(), url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Save history
                if (view == meaningView) {
                    // Reloads and repeated finish callbacks for the same address do not add
                    // history entries or show the hint again.
                    if(!currentUrl.equals(url)) {
                        saveHistory(url);
                        currentUrl = url;

                        // The activity may already be detached when a late callback arrives, hence
                        // the check before the cast.
                        if(getActivity() != null)
                        {
                            ((WebBrowserActivity)getActivity()).showSelectTextSnackbar();
                        }
                    }
                    // Hidden after every finished load of the browsed page, including repeats of
                    // the same address.
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }
                }
                else if(view == quickLookupView)
                {
                    if(quickLookupEdit.getText() != null) {
                        String currentQuery = quickLookupEdit.getText().toString();
                        // Runs only after the lookup page has loaded, because showMeanings calls
                        // JavaScript functions defined in that page.
                        quickLookupResults = DictManager.getInstance().searchWordAll(currentQuery);
                        try {
                            addQuickLookupResult(currentQuery);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        // Passing false means no sound is requested for results shown by this
                        // path.
                        showMeanings(quickLookupResults, quickLookupView, currentQuery, false);
                    }
                    if(middleBar != null)
                    {
                        middleBar.invalidate();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("dbevent://")) {
                    // Such links coming from the browsed page are consumed without being
                    // dispatched.
                    if (view != quickLookupView) {
                        return true;
                    }
                    String[] args = url.replace("dbevent://", "").split("&");
                    String method = args[0];
                    String strArgs = args.length > 1 ? args[1] : null;
                    try {
                        // getMethod finds only public methods taking a WebView and a String, so
                        // speakWord cannot be reached this way; a missing name is printed and
                        // ignored.
                        Method eventHandler = MeaningFragment.class
                                .getMethod(method, WebView.class, String.class);
                        eventHandler.invoke(MeaningFragment.this, view, strArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dbevent link is always consumed so the WebView never tries to open it.
                    return true;
                }
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }

                // Returning the default result lets the WebView load the address in place.
                return super.shouldOverrideUrlLoading(view, url);

            }
        }

        /** Speaks the word shown in the quick lookup box. */
        public void speakWord(final String lang) {
            // Blank text plays nothing; a null language is passed straight to the player.
            String word = "";
            if(quickLookupEdit != null)
            {
                word = quickLookupEdit.getText().toString().trim();
            }
            if (word.length() > 0) {
                SoundPlayer.getInstance().playWordInLanguage(word, lang,
                        true, false, 0);
            }
        }

        /** The quick lookup page's events, named as it sends them: a tapped word is looked up. */
        public void webview_onWLinkClicked(WebView view, String payload) throws JSONException {
            // The payload is URI-decoded into a JSON array whose second element is the tapped
            // word; a missing element gives an empty lookup.
            lookUpInQuickLookup(new JSONArray(Uri.decode(payload)).optString(1));
        }

        /**
         * Speaks the lookup box's word in the named dictionary's source language; an unknown name
         * does nothing.
         */
        public void onDictSpeakerClicked(WebView view, String dictName) {
            StarDict dict = DictManager.getInstance().getDictByName(dictName);
            if (dict != null) {
                speakWord(dict.sourceLanguage);
            }
        }

        /**
         * The payload is a URI-encoded JSON object, and only its "lang" field is used; the word
         * comes from the lookup box.
         */
        public void webview_onExSpeakerClicked(WebView view, String payload) throws JSONException {
            speakWord(new JSONObject(Uri.decode(payload)).optString("lang"));
        }

        /**
         * Plays the payload's "sentences" text instead of the lookup box's word.
         */
        public void webview_onTranslatorSpeakerClicked(WebView view, String payload) throws JSONException {
            JSONObject row = new JSONObject(Uri.decode(payload));
            SoundPlayer.getInstance().playWordInLanguage(row.optString("sentences"), row.optString("lang"),
                    true, false, 0);
        }

        /**
         * Reads the browsed page's selection asynchronously and then closes the selection toolbar,
         * whether or not any text was selected.
         */
        private void translateSelection()
        {
            // send js to get selected value

            meaningView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // evaluateJavascript hands back the result JSON-encoded, so the
                            // selection arrives wrapped in double quotes, which the stripping in
                            // lookUpInQuickLookup removes.
                            if (value != null && value.trim().length() > 0) {
                                lookUpInQuickLookup(value);
                            }
                            if(getActivity() != null)
                            {
                                ((WebBrowserActivity)getActivity()).finishActionMode();
                            }
                        }
                    });
        }

        /**
         * Loads the cleaned word into the read-only lookup box and reloads the lookup page, whose
         * load completion runs the actual search.
         */
        private void lookUpInQuickLookup(String value) {
            // Only leading and trailing characters from this set are removed: a value of
            // "\"(word),\"" becomes word, while inner punctuation stays.
            String text = org.apache.commons.lang3.StringUtils.strip(
                    value, ".,?'\";:!|/()[]{}-_");
            quickLookupEdit.setText(text.trim());
            // A missing setting counts as disabled, so auto pronunciation is off unless the stored
            // value is explicitly false.
            boolean disableAutoPronounce = DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true);
            updateQuickLookup(!disableAutoPronounce);
        }

        public void goBack() {
            if (meaningView != null) {
                meaningView.goBack();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The arguments must contain the address; HistoryFragment.openUrl always sets them.
            url = getArguments().getString("url");
        }

        /**
         * Shows the panel and reloads the local lookup page each time; the results are filled in
         * when the page finishes loading.
         */
        public void updateQuickLookup(boolean bAutoPron) {
            if (quickLookupEdit.getText() == null) {
                return;
            }

            setQuickLookupVisible(true);

            // Both rendering and events depend on this asset page and the functions it defines.
            quickLookupView.loadUrl(getMeaningUrl());
        }

        public String getMeaningUrl() {
            return "file:///android_asset/js/meaning.html";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup)inflater.inflate(
                    R.layout.fragment_web_browser, container, false);
            progressView = (RelativeLayout) rootView.findViewById(R.id.progressView);
            meaningView = (WebView) rootView.findViewById(R.id.webViewMeaning);
            // Both WebViews get a default chrome client, file access for the asset pages and
            // JavaScript for the injected calls.
            meaningView.setWebChromeClient(new WebChromeClient());
            meaningView.getSettings().setAllowFileAccess(true);
            meaningView.setWebViewClient(new MeaningWebClient());

            meaningView.getSettings().setJavaScriptEnabled(true);
            meaningView.loadUrl(url);

            // init quick lookup
            quickLookupLayout = (ViewGroup)rootView.findViewById(R.id.layoutQuickLookupView);
            // The lookup panel starts hidden until a word is looked up.
            quickLookupLayout.setVisibility(View.GONE);

            hideQuickLookupButton = (ImageButton)rootView.findViewById(R.id.buttonHideQuickLookupView);
            hideQuickLookupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setQuickLookupVisible(false);
                }
            });

            quickLookupView = (WebView) rootView.findViewById(R.id.webViewQuickLookup);
            quickLookupView.setWebChromeClient(new WebChromeClient());
            quickLookupView.getSettings().setAllowFileAccess(true);
            quickLookupView.setWebViewClient(new MeaningWebClient());

            quickLookupView.getSettings().setJavaScriptEnabled(true);

            ImageButton speakButton = (ImageButton) rootView.findViewById(R.id.buttonQuickSpeaker);
            speakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speakWord(null);
                }
            });

            quickLookupEdit = (EditText) rootView.findViewById(R.id.editTextQuickLookup);
            // Disabled so the box only shows text set by lookups, and every lookup goes through
            // lookUpInQuickLookup.
            quickLookupEdit.setEnabled(false);


            // Read once for each created view, before any lookup can render.
            meaningTemplate = AppUtils.readAssetText("js/meaning_template.html");

            middleBar = (ViewGroup) rootView.findViewById(R.id.layoutMiddleBar);
            bookmarkButton = (ImageButton) rootView.findViewById(R.id.buttonBookmarkAddRemove);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBookmark();
                }
            });
            return rootView;
        }


        /**
         * Adds or removes the lookup box's word in the bookmarks, saves immediately and refreshes
         * the star; empty text does nothing.
         */
        private void toggleBookmark() {
            String strText = quickLookupEdit.getText().toString();
            if(strText.length() <= 0) return;

            if (WordListManager.getInstance().bookmarksList.containsWord(strText)) {
                WordListManager.getInstance().bookmarksList.removeWord(strText);
                WordListManager.getInstance().bookmarksList.save(true);
                updateBookmarkIcon();
            } else {
                WordListManager.getInstance().bookmarksList.addWord(strText);
                WordListManager.getInstance().bookmarksList.save(true);
                updateBookmarkIcon();
            }
        }

        /**
         * Calls WebView.onPause on the browsed page through reflection; any lookup or call failure
         * is printed and otherwise ignored.
         */
        private void pauseWebView() {
            if (meaningView != null) {
                Class webViewClass;
                Method m;
                try{
                    webViewClass = Class.forName("android.webkit.WebView");
                    m = webViewClass.getMethod("onPause", (Class[]) null);
                    m.invoke(meaningView, (Object[]) null);
                }
                catch (IllegalAccessException e){
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                catch (NoSuchMethodException e){
                    e.printStackTrace();
                }
                catch (ClassNotFoundException e){
                    e.printStackTrace();
                }
            }
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pausing needs the WebView reference, so it runs before the field is cleared.
            pauseWebView();
            meaningView = null;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Subscribed only while started, so TRANSLATE_NOW reaches the visible browsing
            // fragment and not those waiting in the back stack.
            EventBus.getDefault().register(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            EventBus.getDefault().unregister(this);
        }

        /**
         * Translate requests come from the activity's action-mode item; other messages are ignored
         * here.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(SyncEvent event) {
            if (event != null) {
                if (event.message.equals("TRANSLATE_NOW")) {
                    translateSelection();
                }
            }
        }

        /**
         * Sets the filled or empty star depending on whether the lookup box's word is bookmarked;
         * with empty text the icon keeps its previous state.
         */
        private void updateBookmarkIcon() {
            String strText = quickLookupEdit.getText().toString();
            if(strText.length() <= 0) return;
            if (strText.length() > 0) {
                if (WordListManager.getInstance().bookmarksList.containsWord(strText)) {
                    bookmarkButton
                            .setImageResource(R.drawable.ic_action_star_10);
                } else {
                    bookmarkButton
                            .setImageResource(R.drawable.ic_action_star_0_dark);
                }
            }
        }
    }

}
