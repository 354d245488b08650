package com.dalvifen.dictbox.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictboxku.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class GoogleTranslator extends Translator {

    public interface TranslationListener {
        void onLoading(int translationMode);

        void onTranslated(int translationMode, String result, boolean isSentence);

        void onError(int translationMode);
    }


    /**
     * Cached script text read by getObserverScript; null means not yet read.
     */
    String observerScript;
    String baseUrl = "https://translate.google.com";
    String observerScriptPath = "js/observer_google.js";
    /**
     * Mode 1 selects Google's Chinese codes in mapLanguageCode, and it is the only mode in which
     * useWebTranslate can return true.
     */
    int translationMode = 1;
    /**
     * When true, a failed TranslateTask retries the same text through translateWithWebView instead
     * of calling onError.
     */
    public boolean fallbackToWeb = false;
    public boolean webEnabled;

    TranslationListener listener;
    WebView webView;
    Context context;

    TranslationState state;

    TranslateTask translateTask;

    public GoogleTranslator(Context context) {
        this.context = context;
        baseUrl = "https://translate.google.com";
        observerScriptPath = "js/observer_google.js";
        translationMode = 1;
        // Together with mode 1, this makes translate take the TranslateTask path.
        webEnabled = true;
        initState();

    }


    void initState() {
        state = new TranslationState("Google Translate", 1, R.drawable.ic_icon_google);
    }


    public void setListener(TranslationListener translationListener) {
        this.listener = translationListener;
    }

    public void translate(String text, String sourceLang, String targetLang) {


        if (useWebTranslate(text)) {
            translateTask = new TranslateTask();
            // Codes are mapped before the task runs, so doInBackground puts them straight into the
            // query string.
            AppUtils.executeParallel(translateTask, new String[]{text, mapLanguageCode(sourceLang, translationMode), mapLanguageCode(targetLang, translationMode)});
        } else {
            // This path gets the raw codes; buildTranslateUrl maps them.
            translateWithWebView(text, sourceLang, targetLang);
        }

    }


    private void translateWithWebView(String text, String sourceLang, String targetLang) {
        Log.d("text", "translateWithWebTranslate");

        // Any exception in this block is caught and dropped, so neither onTranslated nor onError
        // follows it.
        try {
            // In mode 1 the WebView is destroyed and rebuilt on every call; in other modes one
            // instance is built once and then reused.
            if (webView == null || translationMode == 1) {
                if (webView != null) {
                    webView.destroy();
                }
                webView = new WebView(context);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0";
                webSettings.setUserAgentString(userAgent);

                webView.setWebChromeClient(new WebChromeClient());

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // about:blank, which is loaded before each translation, fails this check,
                        // so the script is injected only into the translate page.
                        if (url.startsWith(baseUrl)) {

                            // Wrapping the script text in "(...)()" makes it an expression that is
                            // called at once.
                            webView.loadUrl("javascript:(" + getObserverScript() + ")()");
                        }
                    }

                    // Newer error callback, for the page itself only; super is not called, as it
                    // would pass the error on to the int overload further down, which serves older
                    // API levels. Both mark the state failed before calling onError.
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        if (listener != null && request.isForMainFrame()) {
                            state.status = 1;
                            state.message = context.getString(R.string.msg_translate_fail);
                            state.kind = 2;
                            listener.onError(translationMode);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("dbevent://onLoaded")) {
                            String html = url.replace("dbevent://onLoaded&", "");
                            handleTranslatedHtml(html, true);
                            return true;
                        }

                        if (url.contains("dbevent://onDivContentChange")) {
                            String html = url.replace("dbevent://onDivContentChange&", "");
                            handleTranslatedHtml(html, false);
                            return true;
                        }

                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        if (listener != null) {
                            state.status = 1;
                            state.message = context.getString(R.string.msg_translate_fail);
                            state.kind = 2;
                            listener.onError(translationMode);
                        }
                    }
                });

            }

            String url = buildTranslateUrl(sourceLang, targetLang, text);

            if (listener != null) {
                // Both the busy status and onLoading happen only when a listener is set.
                state.status = 2;
                listener.onLoading(translationMode);
            }

            webView.stopLoading();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }

            webView.loadUrl(url);
        } catch (Exception e) {

        }
    }


    /**
     * Only "zh", "zh_CN" and "zh_TW" are changed. For example, ("zh_TW", 1) gives "zh-TW",
     * ("zh_TW", 2) gives "zh-CHT" and ("zh_CN", 4) gives "zh". Every other pair, including "zh" in
     * mode 4, returns the input unchanged, and a null language throws NullPointerException.
     */
    public String mapLanguageCode(String language, int translationMode) {
        if (language.equals("zh")) {
            if (translationMode == 1) {
                return "zh-CN";
            } else if (translationMode == 2) {
                return "zh-CHS";
            }
        }

        if (language.equals("zh_CN")) {
            if (translationMode == 1) {
                return "zh-CN";
            } else if (translationMode == 2) {
                return "zh-CHS";
            } else if (translationMode == 4) {
                return "zh";
            }
        }

        if (language.equals("zh_TW")) {
            if (translationMode == 1) {
                return "zh-TW";
            } else if (translationMode == 2) {
                return "zh-CHT";
            } else if (translationMode == 4) {
                return "zh";
            }
        }

        return language;
    }

    String getObserverScript() {
        // The cache is set to "" before reading, so a failed read leaves a non-null value and the
        // asset is not read again.
        if (observerScript == null) {
            observerScript = "";
            try {
                InputStream is = context.getAssets().open(observerScriptPath);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                String line;

                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the asset must still parse when all its lines
                    // are joined into one.
                    observerScript += line;
                }
                is.close();
            } catch (Exception e) {

            }

        }

        return observerScript;
    }

    /**
     * Joins the URL-decoded text of every non-blank span, each with a leading space. Example:
     * spans "Hello" and "world" give " Hello world". The listener gets that string, while
     * state.message gets the trimmed one. A malformed "%" escape throws and ends in onError.
     */
    public void handleTranslatedHtml(String html, boolean isSentence) {
        try {
            org.jsoup.nodes.Document doc = Jsoup.parse(html);
            String result = "";
            ArrayList<org.jsoup.nodes.Element> spans = doc.select("span");
            for (org.jsoup.nodes.Element span : spans) {
                if (span.text().trim().length() > 0) {
                    // URLDecoder also turns "+" into a space, so span text "a+b" comes out as "a
                    // b".
                    result = result + " " + URLDecoder.decode(span.text(), "UTF-8");
                }
            }

            // Without a listener the state is left unchanged too, on this path and on the error
            // path below.
            if (listener != null) {
                state.status = 1;
                state.kind = 1;
                state.message = result.trim();
                listener.onTranslated(translationMode, result, isSentence);
            }

        } catch (Exception e) {
            if (listener != null) {
                state.status = 1;
                state.message = context.getString(R.string.msg_translate_fail);
                state.kind = 2;
                listener.onError(translationMode);
            }
        }
    }

    /**
     * The encoded text goes after "#", with spaces as "+". For example, ("en", "zh", "hi there")
     * in mode 1 gives ".../#en/zh-CN/hi+there".
     */
    public String buildTranslateUrl(String sourceLang, String targetLang, String text) throws UnsupportedEncodingException {
        return String.format("https://translate.google.com/#%s/%s/%s",
                mapLanguageCode(sourceLang, translationMode),
                mapLanguageCode(targetLang, translationMode),
                URLEncoder.encode(text, "UTF-8"));
    }


    /**
     * The text argument has no effect. The result is true only when translationMode is 1 and
     * webEnabled is set.
     */
    public boolean useWebTranslate(String data) {

        boolean useWeb;

        if (translationMode == 1 && webEnabled) {
            useWeb = true;
        } else {
            useWeb = false;
        }

        return useWeb;
    }


    /**
     * params are expected in the order text, mapped source code, mapped target code. They are kept
     * in fields so onPostExecute can retry with the same input.
     */
    public class TranslateTask extends AsyncTask<String, Void, String> {
        String result = "";
        String sourceText;
        String sourceLang, targetLang;

        @Override
        protected String doInBackground(String... params) {
            sourceText = params[0];
            sourceLang = params[1];
            targetLang = params[2];

            String resultString = null;
            String encodeQuery = "";
            try {
                encodeQuery = URLEncoder.encode(sourceText, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String url = String.format("https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s", sourceLang, targetLang, encodeQuery);

            try {
                // A null or empty response leaves resultString null, and any exception (network or
                // JSON) also yields null; onPostExecute treats null as failure.
                String responseString = AppUtils.postJson(url, "", true);
                String finalResult = "";
                if (responseString != null && !responseString.equals("")) {
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONArray jsonArray = jsonObject.optJSONArray("sentences");

                    // Joins the "trans" value of each sentence in order, so [{"trans":"Hola.
                    // "},{"trans":"Adiós."}] gives "Hola. Adiós.". A response with no sentences
                    // array returns "", which counts as success with empty text.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            if (object != null) {
                                String temp = object.optString("trans");
                                if (temp != null && temp.length() > 0) {
                                    finalResult = finalResult + temp;
                                }

                            }
                        }

                        if (finalResult != null) {
                            result = finalResult;
                        }
                    }

                    resultString = result;
                }

            } catch (Exception e) {
                resultString = null;
            }
            return resultString;
        }


        @Override
        protected void onPreExecute() {
            state.status = 2;
            if (listener != null) {
                listener.onLoading(translationMode);
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String finalResult) {
            // Done is set before any fallback, and translateWithWebView may set it back to busy if
            // a listener is set.
            state.status = 1;
            if (finalResult != null) {
                state.message = finalResult;
                state.kind = 1;
                if (listener != null) {
                    listener.onTranslated(translationMode, finalResult, true);
                }
            } else {
                if (fallbackToWeb) {
                    // The codes here are already mapped. Mapping them again in buildTranslateUrl
                    // leaves them unchanged, since values like "zh-CN" match no case.
                    translateWithWebView(sourceText, sourceLang, targetLang);
                } else {
                    // kind and message are set even when no listener will hear about the failure.
                    state.kind = 2;
                    state.message = context.getString(R.string.msg_translate_fail);
                    if (listener != null) {
                        listener.onError(translationMode);
                    }
                }
            }

            super.onPostExecute(finalResult);
        }
    }


}
