/*
 * Fetches short definitions from Urban Dictionary and Wikipedia, and translations from a Google
 * translate endpoint, through one shared Volley request queue. Results reach a
 * NullSource.ResultListener asynchronously. Each fetch first cancels pending requests carrying its
 * own tag, so only the newest term per service gets answered, while the three services never
 * cancel one another. A request that completes makes at most one listener call: the text and true
 * on success, or null and false on empty data, a parse failure or a network error. A translation
 * asked for while offline gets its null answer at once. Callers reach the class through the lazily
 * created singleton.
 */
package com.dalvifen.dictbox;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineDictFetcher {
    /**
     * Created by the first getInstance call and reused afterwards, so every caller shares one
     * queue and therefore one set of cancel tags.
     */
    protected static OnlineDictFetcher instance = null;

    private RequestQueue requestQueue;

    /**
     * The queue is built from the application context, so it can outlive any single screen.
     */
    private OnlineDictFetcher() {
        requestQueue = Volley.newRequestQueue(DictBoxApp.getInstance().getApplicationContext());
    }

    public static OnlineDictFetcher getInstance() {
        if (instance == null) {
            instance = new OnlineDictFetcher();

        }
        return (instance);
    }

    /**
     * Rebuilds the queue if it is null. The fetch methods read the field directly and rely on the
     * constructor having set it.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(DictBoxApp.getInstance().getApplicationContext());
        }

        return requestQueue;
    }


    /**
     * Looks up term on Urban Dictionary and hands the listener an HTML string holding up to three
     * definitions and a "More" link. Uri.encode escapes the term for the query, so "hello world"
     * is sent as hello%20world.
     */
    public void fetchUrbanDefinition(final NullSource.ResultListener listener, final NullSource source, final String term) {
        String urlFormat = "http://api.urbandictionary.com/v0/define?term=%s";
        String url = String.format(urlFormat, Uri.encode(term));
        // Drops any pending Urban lookup, so a fast typist only gets an answer for the last term;
        // Volley delivers no callback for cancelled requests.
        requestQueue.cancelAll("URBAN_REQUEST");
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // Risposta ricevuta
                    String definition = "";
                    boolean defFound = false;
                    JSONObject responseJson = null;

                    try {
                        responseJson = new JSONObject(response);
                        JSONArray entries = responseJson.getJSONArray("list");
                        // At most three entries are shown: a list of 10 yields 3, and an empty
                        // list leaves definition as "" so the listener gets null and false.
                        int count = Math.min(3, entries.length());

                        if (count > 0) {
                            String tmp = "";
                            for (int i = 0; i < count; i++) {
                                JSONObject entry = (JSONObject) entries.get(i);
                                // htmlEncode escapes characters such as < and & so that text from
                                // the service shows as text, not markup, in the HTML that is built
                                // up here.
                                String def = TextUtils.htmlEncode(entry.getString("definition"));
                                String ex = TextUtils.htmlEncode(entry.getString("example"));

                                // The example is appended only when both the definition and the
                                // example are non-empty.
                                if (def.length() > 0 && ex.length() > 0) {
                                    def = def + String.format("<br/>Ex: <i>%s</i>", ex);
                                }

                                // The doubled %% yields a literal percent sign, so each entry
                                // becomes "- text" followed by a rule 60% wide.
                                def = String.format("- %s<hr width='60%%'/>", def);

                                tmp = tmp + def;
                            }

                            definition = tmp;

                            // The "More" link is only added when at least one entry exists, so an
                            // empty list never produces a link-only result.
                            definition = definition + String.format("<br/><a href='http://www.urbandictionary.com/define.php?term=%s'> More </a>", Uri.encode(term));
                        }

                        if (definition != null && definition.length() > 0) {
                            defFound = true;
                            // has definition
                            if (listener != null) {
                                listener.onResult(source, term, definition, defFound == true);
                            }
                        } else {
                            if (listener != null) {
                                listener.onResult(source, term, null, false);
                            }
                        }


                    } catch (Exception e) {
                        // getString throws when an entry lacks "definition" or "example", so a
                        // single malformed entry fails the whole response and the listener gets
                        // null and false.
                        if (listener != null) {
                            listener.onResult(source, term, null, false);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(source, term, null, false);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onResult(source, term, null, false);
                }
            }

        });

        // The tag must match the one passed to cancelAll above, or older Urban requests would no
        // longer be superseded.
        request.setTag("URBAN_REQUEST");

        requestQueue.add(request);
    }

    /**
     * Asks the Wikipedia API for the plain-text introduction of the page titled term, following
     * redirects, and reports it HTML-escaped with a link appended.
     */
    public void fetchWikiExtract(final NullSource.ResultListener listener, final NullSource source, final String term) {
        String urlFormat = "https://en.wikipedia.org/w/api.php?format=json&action=query&prop=extracts&exintro=&explaintext=&redirects=1&titles=%s";
        String url = String.format(urlFormat, Uri.encode(term));
        requestQueue.cancelAll("WIKI_REQUEST");
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // Risposta ricevuta
                    String definition = "";
                    JSONObject responseJson = null;
                    JSONObject pagesJson = null;
                    String pageId = "";
                    try {
                        responseJson = new JSONObject(response);
                        responseJson = responseJson.getJSONObject("query");
                        pagesJson = responseJson.getJSONObject("pages");

                        // The loop leaves pageId holding the last key in "pages"; with a single
                        // page, as a one-title query returns, that is the only page.
                        Iterator<String> iterator = pagesJson.keys();
                        while (iterator.hasNext()) {
                            pageId = iterator.next();
                        }

                        JSONObject firstPageJson = null;
                        if (pageId != null && pageId.length() > 0) {
                            firstPageJson = pagesJson.getJSONObject(pageId);
                        }


                        if (firstPageJson != null) {
                            definition = firstPageJson.getString("extract");
                            // Extracts ending in "may refer to:" are treated as empty, so such
                            // pages report no definition.
                            if (definition != null && definition.endsWith("may refer to:")) {
                                definition = "";
                            }
                        }

                        if (definition != null && definition.length() > 0) {

                            // Escaping comes before the link is appended, so the link's own markup
                            // stays intact.
                            definition = TextUtils.htmlEncode(definition);
                            definition += String.format("<br/><a href='http://en.wiktionary.org/wiki/%s'> wikipedia.com </a>", Uri.encode(term));

                            if (listener != null) {
                                boolean defFound = true;
                                listener.onResult(source, term, definition, defFound == true);
                            }
                        } else {
                            if (listener != null) {
                                listener.onResult(source, term, null, false);
                            }
                        }


                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onResult(source, term, null, false);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(source, term, null, false);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onResult(source, term, null, false);
                }
            }

        });

        request.setTag("WIKI_REQUEST");

        requestQueue.add(request);
    }

    /**
     * Requests a translation of term from language sl to tl and passes the joined translated
     * sentences to the listener, always with a null source. sl and tl go into the URL unencoded,
     * while the term is form-encoded, so a space becomes "+" here rather than %20.
     */
    public void fetchGoogleTranslation(final String term, String sl, String tl, final NullSource.ResultListener listener) {
        String urlFormat = "https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s";
        String encodedTerm = "";
        try {
            encodedTerm = URLEncoder.encode(term, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = String.format(urlFormat, sl, tl, encodedTerm);
        // Pending translations are cancelled before the network check, so even a call made while
        // offline still silences an older request.
        requestQueue.cancelAll("GOOGLE_REQUEST");

        // When offline, the listener is called synchronously on the calling thread before the
        // method returns, not later from the queue.
        if (AppUtils.isNetworkAvailable() == false) {

            if (listener != null) {
                listener.onResult(null, term, null, false);
            }
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // Risposta ricevuta
                    String translation = "";
                    JSONObject responseJson = null;
                    JSONArray sentences = null;
                    try {
                        responseJson = new JSONObject(response);
                        // optJSONArray returns null rather than throwing when "sentences" is
                        // missing, so that case ends with null and false without reaching the
                        // catch.
                        sentences = responseJson.optJSONArray("sentences");


                        if (sentences != null) {
                            if (sentences.length() > 0) {
                                String joinTrans = "";
                                // Every "trans" piece is concatenated in order with no separator
                                // added; entries that are not objects or have an empty "trans" are
                                // skipped.
                                for (int i = 0; i < sentences.length(); i++) {
                                    JSONObject entry = sentences.optJSONObject(i);
                                    if (entry != null) {
                                        String tr = entry.optString("trans");
                                        if (tr != null && tr.length() > 0) {
                                            joinTrans += tr;
                                        }

                                    }
                                }

                                if (joinTrans != null) {
                                    translation = joinTrans;
                                }
                            }
                        }

                        if (translation != null && translation.length() > 0) {
                            if (listener != null) {
                                // Inside this branch translation is non-empty, so defFound is
                                // always true.
                                boolean defFound = (translation == null) ? false : true;
                                listener.onResult(null, term, translation, defFound == true);
                            }
                        } else {
                            if (listener != null) {
                                listener.onResult(null, term, null, false);
                            }
                        }


                    } catch (Exception e) {
                        if (listener != null) {
                            listener.onResult(null, term, null, false);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(null, term, null, false);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onResult(null, term, null, false);
                }
            }

        }) {
            // Overrides Volley's headers so that the request carries a desktop-browser User-Agent
            // string.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String userAgent = "\"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0\"";
                params.put("User-Agent", userAgent);
                return params;
            }
        };

        request.setTag("GOOGLE_REQUEST");

        requestQueue.add(request);
    }


}
