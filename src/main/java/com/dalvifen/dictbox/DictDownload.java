/*
 * A single task per download: doInBackground fetches the zip into a shared temporary folder,
 * unpacks it through ZipExtractor with this task as the UnzipListener, and copies the unpacked
 * tree into the extra dictionaries folder. onPostExecute then loads that folder on the main thread
 * and tells the listener. Progress runs 0–90 for the transfer and 90–100 for the unzip, and both
 * reach the listener through onProgressUpdate.
 */
package com.dalvifen.dictbox;

import android.os.AsyncTask;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one dictionary zip, unpacks it into the extra dictionaries folder and loads it. A failed
 * download or an archive without a dictionary leaves nothing behind.
 */
public class DictDownload extends AsyncTask<String, Integer, Boolean> implements UnzipListener {

    public interface DictDownloadListener {
        void onDownloadProgress(DictDownload d, int percent);

        void onDownloadDone(DictDownload d, boolean success);
    }

    public DictDownloadListener listener;
    public boolean hideProgress;
    public String url;

    @Override
    protected Boolean doInBackground(String... params) {
        url = params[0];
        // Every download uses this same temporary path, which is wiped before and after the work.
        File tmpDir = new File(DictBoxApp.getInternalFilesPath() + "/tmp/download");
        File zipFile = new File(tmpDir, "dict.zip");
        File unpacked = new File(tmpDir, "dicts");
        try {
            // Clears leftovers from an earlier run, so the unzip and the .ifo check see only this
            // archive.
            FileUtils.deleteQuietly(tmpDir);
            tmpDir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 fails the task, and the finally block still clears the
            // folder.
            if (connection.getResponseCode() != 200) {
                return false;
            }
            // This is -1 when the server sends no length, and then no transfer progress is
            // published.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zipFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // The transfer fills 0–90: with total 1000 and done 500, 500*90/1000 gives
                        // 45. done is a long, so the product does not overflow int on large files.
                        publishProgress((int) (done * 90 / total));
                    }
                }
            }
            if (!new ZipExtractor().extract(zipFile, unpacked, this)) {
                return false;
            }
            Collection<File> ifoFiles = FileUtils.listFiles(unpacked, new String[]{"ifo"}, true);
            // An archive with no .ifo file anywhere in its tree is not taken as a dictionary, so
            // nothing is copied.
            if (ifoFiles.isEmpty()) {
                return false;
            }
            // The folder layout is kept, and onPostExecute loads this same
            // getExtraDictsDirFor(true) folder.
            FileUtils.copyDirectory(unpacked, new File(DictManager.getExtraDictsDirFor(true)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            FileUtils.deleteQuietly(tmpDir);
        }
    }

    @Override
    public void onUnzipProgress(int percent) {
        // The unzip fills 90–100: 50 percent unzipped gives 90 + 50/10 = 95.
        publishProgress(90 + percent / 10);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onDownloadProgress(this, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            // This runs on the main thread once the files are in place. The second argument is
            // true only when the app has no package dictionaries.
            DictManager.getInstance().loadDictsFromDir(DictManager.getExtraDictsDirFor(true),
                    !DictBoxApp.getInstance().hasPackageDicts(), true);
            DictBoxApp.savePreferences();
        }
        if (listener != null) {
            // The listener hears the outcome on failure too, and after any load on success.
            listener.onDownloadDone(this, success);
        }
    }
}
