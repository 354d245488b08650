/*
 * Two fragments take turns in R.id.dictsContainer: the installed list made in onCreate, and the
 * language list pushed on the back stack. A language choice starts LoadDictsTask, which fetches
 * the catalogue off the main thread. Back on the main thread, it filters the entries into parallel
 * id and name lists for a pick dialog. From onCreate until onDestroy the activity is registered
 * with DictBoxApp as a DictDownloadListener, so downloads drive one horizontal ProgressDialog.
 * When a download ends, the installed list is refreshed or a failure alert is shown.
 */
package com.dalvifen.dictbox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvifen.dictboxku.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The dictionary manager: the installed dictionaries (DictsManagerFragment), and from its menu the
 * languages of the server (DictsLanguageFragment). A chosen language lists its dictionaries from
 * the server's catalogue (one catalogue, each entry naming its language); a chosen dictionary is
 * downloaded through DictBoxApp.startDictDownload and installed.
 * Extras: "SHOW_AS" 2 opens the language list at once; "hide_ads" shows no banner.
 */
public class DictsManagerActivity extends BannerAdActivity
        implements DictsLanguageFragment.OnLanguageSelectedListener, DictDownload.DictDownloadListener {
    /**
     * Public so that another menu resource can be set before the menu is built;
     * onCreateOptionsMenu inflates whatever this holds.
     */
    public int menuResId = R.menu.activity_dicts_manager;
    DictsManagerFragment dictsFragment;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dicts_manager);
        // The fragment is kept so that onDownloadDone can refresh its list.
        dictsFragment = new DictsManagerFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.dictsContainer, dictsFragment).commit();
        // The language list is pushed after the installed list is put in place, so back returns to
        // the installed list.
        if (getIntent().getIntExtra("SHOW_AS", 0) == 2) {
            showLanguages();
        }
        // Paired with removeListener in onDestroy.
        DictBoxApp.getInstance().addListener(this);
    }

    @Override
    public void loadBannerAd() {
        // With hide_ads set no AdView is made; the container still stays visible unless the user
        // is pro (onResume hides it then).
        if (!getIntent().getBooleanExtra("hide_ads", false)) {
            super.loadBannerAd();
        }
    }

    @Override
    protected void onDestroy() {
        DictBoxApp.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, the up button among them, go to BannerAdActivity, which finishes the screen
        // on home.
        if (item.getItemId() == R.id.action_download_dicts) {
            showLanguages();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The language list goes over the installed list; choosing a language pops it off again. */
    void showLanguages() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dictsContainer, new DictsLanguageFragment()).addToBackStack(null).commit();
    }

    @Override
    public void onLanguageSelected(String language) {
        // A new task is made for each choice, since an AsyncTask can execute only once.
        new LoadDictsTask().execute(language);
    }

    /** The catalogue's dictionaries of one language, offered in a dialog; a tap downloads one. */
    class LoadDictsTask extends AsyncTask<String, Void, String> {
        String language;

        @Override
        protected String doInBackground(String... params) {
            language = params[0];
            // The URL is built for the language, but entries are still filtered by their own lang
            // field below.
            return AppUtils.httpGet(DictBoxApp.getOfflineDictUrl(language, false));
        }

        @Override
        protected void onPostExecute(String result) {
            // The fetch can outlast the screen, so no dialog is shown on an activity that is
            // finishing.
            if (isFinishing()) {
                return;
            }
            // ids and names grow in step, so the dialog position "which" picks the matching id.
            // ids is final so that the click listener can read it.
            final List<String> ids = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            try {
                // A response that does not parse as a JSON array ends in the catch with the
                // connection failure alert. An array with no matching entries still opens an empty
                // dialog.
                JSONArray dicts = new JSONArray(result);
                for (int i = 0; i < dicts.length(); i++) {
                    JSONObject dict = dicts.getJSONObject(i);
                    // getString throws when an entry lacks lang, id, name or size, and that drops
                    // the whole list.
                    if (dict.getString("lang").equals(language)) {
                        ids.add(dict.getString("id"));
                        // For example, name "English" with size "12 MB" shows as "English (12
                        // MB)".
                        names.add(dict.getString("name") + " (" + dict.getString("size") + ")");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showAlert(DictsManagerActivity.this, null, getString(R.string.msg_connect_fail));
                return;
            }
            new AlertDialog.Builder(DictsManagerActivity.this)
                    .setTitle(R.string.download_dicts)
                    .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // language is the task field set in doInBackground, read here on the
                            // main thread.
                            DictBoxApp.getInstance().startDictDownload(language, ids.get(which));
                        }
                    }).show();
        }
    }

    @Override
    public void onDownloadProgress(DictDownload d, int percent) {
        // Downloads marked hideProgress show no dialog, but onDownloadDone still reports how they
        // ended.
        if (d.hideProgress) {
            return;
        }
        // The dialog is made on the first report and reused after that; max 100 matches
        // DictDownload's 0–100 scale.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.text_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.show();
        }
        progressDialog.setProgress(percent);
    }

    @Override
    public void onDownloadDone(DictDownload d, boolean success) {
        // It is set back to null so that the next download builds a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (success) {
            // Only success refreshes the list; a failure leaves it as it was.
            dictsFragment.refreshDictList();
        } else {
            AppUtils.showAlert(this, null, getString(R.string.msg_dict_download_fail));
        }
    }
}
