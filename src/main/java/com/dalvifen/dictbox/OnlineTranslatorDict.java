/*
 * Treats translation between sourceLang and targetLang as a dictionary source. A search uses
 * LocalTranslator when it can handle the language pair; otherwise it goes to GoogleTranslator, or
 * to OnlineDictFetcher in searchOnline. Both translators get this object as their listener in the
 * constructor, and the callback methods pass results on to the current ResultListener. Each search
 * resets the shared query, lastResult and listener fields, so only the latest search is tracked.
 */
package com.dalvifen.dictbox;

import android.content.Context;

import com.dalvifen.dictbox.model.GoogleTranslator;
import com.dalvifen.dictbox.model.LocalTranslator;

public class OnlineTranslatorDict extends NullSource implements GoogleTranslator.TranslationListener  {
    ResultListener listener;
    GoogleTranslator translatorClient;
    public String sourceLang = "en";
    public String targetLang = "en";
    public String query = "";
    /**
     * Holds the last text sent to the listener. onTranslated compares against it to drop a repeat,
     * and each search clears it.
     */
    public String lastResult = "";

    LocalTranslator localDictionary;


    @Override
    public void onError(int requestId) {
        if (listener != null) {
            listener.onResult(this, query,null, false);
        }
    }


    @Override
    public String getId() {
        return "online_translator";
    }

    @Override
    public String getHtmlTemplate(String type) {
        // The type argument is ignored. __DICTID__ is replaced by this source's id, which makes
        // the div id online_translator-def.
        String css =
                "<div style='text-align:left' id='__DICTID__-def'> <img style='max-width:95%; max-height:300px'  class='db' /> </div>";

        css = css.replace("__DICTID__", getId());

        return css;
    }

    @Override
    public String getTitle() {

        // If either language is missing, the generic title is returned. Otherwise both codes are
        // turned into display names, giving a title of the form Translate <source> to <target>.
        if (sourceLang == null || targetLang == null) {
            return "Online Translator";
        }

        String sourceLangLongName = AppUtils.getLocaleDisplayName(this.sourceLang);
        String destLangLongName = AppUtils.getLocaleDisplayName(this.targetLang);

        return "Translate " + sourceLangLongName + " to " + destLangLongName;

    }

    public OnlineTranslatorDict(Context context, String sourceLang, String targetLang, boolean shouldUseInternet){
        super();
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        translatorClient = new GoogleTranslator(context);
        // Web fallback starts on, while webEnabled follows the caller's shouldUseInternet.
        // disableWebFallback can turn the fallback off later.
        translatorClient.fallbackToWeb = true;
        translatorClient.webEnabled = shouldUseInternet;
        translatorClient.setListener(this);

        localDictionary = new LocalTranslator(context);
        localDictionary.setListener(this);
    }

    public void setResultListener(ResultListener listener){
        this.listener = listener;
    }

    public void cancelRequests() {
        // Cancels by tag, so every request tagged GOOGLE_REQUEST in the shared fetcher queue is
        // dropped, whichever object started it.
        OnlineDictFetcher.getInstance().getRequestQueue().cancelAll("GOOGLE_REQUEST");
    }

    public void disableWebFallback() {
        translatorClient.fallbackToWeb = false;
    }

    @Override
    public void onLoading(int requestId) {
        if (listener != null) {
            listener.onLoading(this, query);
        }

    }

    public void searchOnline(final String query, final ResultListener listener){
        this.query = query;
        this.lastResult = "";
        this.listener = listener;

        if (localDictionary.canTranslate(this.sourceLang, this.targetLang)) {
            localDictionary.translate(query, this.sourceLang, this.targetLang);
        }
        else {
            // This path gives OnlineDictFetcher the caller's listener rather than this object, so
            // onTranslated and its repeat check do not sit between them.
            OnlineDictFetcher.getInstance().fetchGoogleTranslation(this.query, this.sourceLang, this.targetLang, listener);
        }
    }

    @Override
    public void onTranslated(int requestId, String result, boolean fromCache) {
        //avoiding to show the same text again
        if (result != null && result.length() > 0) {
            // A result equal to the previous one is dropped. For example, if "hola" arrives twice
            // for the same search, the listener hears it only once.
            if (lastResult.equals(result)) {
                return;
            } else {
                lastResult = result;
                if (listener != null) {
                    listener.onResult(this, query, result, result != null);
                }
            }

        } else if (listener != null) {
            // An empty translation reaches the listener as not found, like a failure.
            listener.onResult(this, query, null, false);
        }
    }

    /**
     * Translates on the calling thread, waiting for the online request; "" when no answer came.
     * The task's own onPostExecute still reports to the listener afterwards.
     */
    public String translate(String query) {
        this.query = query;
        this.lastResult = "";
        String result = null;
        try {
            // TranslateTask is an inner class of translatorClient, so it is created from that
            // instance. Both language codes are first passed through mapLanguageCode with argument
            // 1.
            result = translatorClient.new TranslateTask().execute(query,
                    translatorClient.mapLanguageCode(sourceLang, 1),
                    translatorClient.mapLanguageCode(targetLang, 1)).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result, whether from a caught exception or returned by the task, is turned into
        // an empty string.
        return result != null ? result : "";
    }

    @Override
    public void search(String query, ResultListener listener) {
        this.query = query;
        this.lastResult = "";
        this.listener = listener;
        // Makes the same local-first choice as searchOnline, but the online branch uses
        // translatorClient, whose listener is this object.
        if (localDictionary.canTranslate(this.sourceLang, this.targetLang)) {
            localDictionary.translate(query, this.sourceLang, this.targetLang);
        } else {
            translatorClient.translate(query, this.sourceLang, this.targetLang);
        }
    }
}
