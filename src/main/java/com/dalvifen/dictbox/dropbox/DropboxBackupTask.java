/*
 * Uploads every word list as one JSON file to Dropbox on a background thread, then shows a toast
 * on the main thread if that failed. The result is false when there is no Dropbox client or when
 * any exception occurs during the upload; a successful backup shows nothing.
 */
package com.dalvifen.dictbox.dropbox;

import android.os.AsyncTask;
import android.widget.Toast;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.BackupData;
import com.dalvifen.dictbox.model.DropboxClient;
import com.dropbox.core.v2.DbxClientV2Base;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * "Backup now" with Dropbox: every word list goes, as one JSON file (BackupData), to
 * /autobackup/<date>.json, the folder the restore screen lists.
 */
public class DropboxBackupTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
        // getClient returns null when no token is stored, so there is nothing to upload to.
        DbxClientV2Base client = DropboxClient.getClient();
        if (client == null) {
            return false;
        }
        BackupData data = new BackupData();
        data.wordLists = WordListManager.getInstance().getAllLists();
        GsonBuilder builder = new GsonBuilder();
        // Gson then writes only fields marked @Expose, such as BackupData's wordLists under
        // "word-lists".
        builder.excludeFieldsWithoutExposeAnnotation();
        String json = builder.create().toJson(data);
        // The name is the local time down to the second, so the backups sort by name in time
        // order.
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        try {
            client.files().uploadBuilder("/autobackup/" + name + ".json")
                    .uploadAndFinish(new ByteArrayInputStream(json.getBytes("UTF-8")));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // Runs on the main thread, which showing a toast needs.
        if (!done) {
            Toast.makeText(DictBoxApp.getInstance(), "Backup failed", Toast.LENGTH_SHORT).show();
        }
    }
}
