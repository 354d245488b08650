package com.dalvifen.dictbox;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks a dictionary up in the server's catalogue of a language and starts its download.
 * Parameters: language code, dictionary id.
 */
public class UrlFetchTask extends AsyncTask<String, Void, String> {
    public AppEventListener listener;

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onDownloadStarted();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String catalogue = AppUtils.httpGet(DictBoxApp.getOfflineDictUrl(params[0], false));
            JSONArray dicts = new JSONArray(catalogue);
            for (int i = 0; i < dicts.length(); i++) {
                JSONObject dict = dicts.getJSONObject(i);
                if (dict.optString("id").equals(params[1])) {
                    return dict.optString("url", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String url) {
        if (url != null) {
            DictBoxApp.getInstance().startDownload(url, true);
        } else {
            // No catalogue or no such dictionary: the download listeners hear of a failed download.
            DictBoxApp.getInstance().onDownloadDone(null, false);
        }
        if (listener != null) {
            listener.onDownloadFinished();
        }
    }
}
