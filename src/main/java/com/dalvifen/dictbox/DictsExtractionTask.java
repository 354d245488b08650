package com.dalvifen.dictbox;

import android.os.AsyncTask;

/**
 * First run: extracts the dictionaries bundled in the assets (dicts/dicts.zip), reporting progress
 * to the listener, and marks the install finished. With no listener it loads the new dictionaries
 * itself.
 */
public class DictsExtractionTask extends AsyncTask<Void, Integer, Void> implements UnzipListener {
    public DictionaryListener listener;
    boolean install;

    public DictsExtractionTask(boolean install) {
        this.install = install;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DictManager.installFromAssets(DictBoxApp.getInstance(), this, install);
        return null;
    }

    @Override
    public void onUnzipProgress(int percent) {
        publishProgress(percent);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onExtractProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        DictBoxApp.setPref(AppConstants.FINISHED_INSTALL_DICTS_FROM_ASSETS_KEY, true);
        DictBoxApp.savePreferences();
        if (listener != null) {
            listener.onDictsExtracted();
        } else {
            DictManager.getInstance().resetDictPriorities();
            DictManager.getInstance().loadDicts();
            DictBoxApp.savePreferences();
            DictBoxApp.getInstance().dictsExtractionTask = null;
        }
    }
}
