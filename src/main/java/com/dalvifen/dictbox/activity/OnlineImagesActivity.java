/*
 * Shows an online image search for the passed word, and a long press on a result image saves that
 * image as the word's picture. onLongClick confirms with a dialog. SavePictureTask then downloads
 * on a background thread and copies the file to the thumbnail path. On success it returns the
 * saved path and the word to the caller with RESULT_OK and finishes. The progressDialog field is
 * shown in onPreExecute and dismissed in onPostExecute.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.ImageSearchSource;
import com.dalvifen.dictboxku.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * Picks another picture for the word the caller passes ("word"): an online image search for it;
 * a long press on a picture offers to use it. The picture is saved as the word's picture and its
 * path goes back with the word (IMAGE_URL_PATH_KEY, "word").
 */
public class OnlineImagesActivity extends BannerAdActivity implements View.OnLongClickListener {
    /**
     * %s takes the word after Uri.encode, so spaces and reserved characters reach the query
     * escaped.
     */
    static final String IMAGE_SEARCH_URL = "https://www.google.com/search?tbm=isch&q=%s";
    String word = "";
    WebView webView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_images);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getExtras() != null) {
            word = getIntent().getExtras().getString("word", "");
        }
        setTitle(word);
        webView = (WebView) findViewById(R.id.webViewImages);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setOnLongClickListener(this);
        webView.loadUrl(String.format(IMAGE_SEARCH_URL, Uri.encode(word)));
    }

    @Override
    public boolean onLongClick(View v) {
        WebView.HitTestResult result = webView.getHitTestResult();
        // Only a press on an image has a URL to save; returning false for anything else leaves the
        // press unconsumed, so the page's own long-press handling still runs.
        if (result == null || (result.getType() != WebView.HitTestResult.IMAGE_TYPE
                && result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
            return false;
        }
        // For the two image hit types, getExtra holds the image's URL.
        final String imageUrl = result.getExtra();
        new AlertDialog.Builder(this).setMessage(R.string.text_use_this_picture)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs off the UI thread, with the image URL as the task's only parameter.
                        AppUtils.executeParallel(new SavePictureTask(), imageUrl);
                    }
                })
                .setNegativeButton(R.string.no, null).show();
        return true;
    }

    /** Downloads the picture as the word's picture and its thumbnail; gives its path, or null on failure. */
    class SavePictureTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(OnlineImagesActivity.this, "", getString(R.string.text_please_wait));
        }

        @Override
        protected String doInBackground(String... urls) {
            File file = new File(ImageSearchSource.getOriginPath(word));
            try {
                // Uses ten-second connect and read timeouts. A source that java.net.URL can't
                // parse, such as a data URI, throws here and ends in the failure toast.
                FileUtils.copyURLToFile(new URL(urls[0]), file, 10000, 10000);
                // The thumbnail is a byte-for-byte copy of the downloaded file, not a scaled
                // image.
                FileUtils.copyFile(file, new File(ImageSearchSource.getThumbPath(word)));
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            progressDialog.dismiss();
            // Null means the download or the copy threw; the screen stays open, so another picture
            // can be tried.
            if (path == null) {
                Toast.makeText(OnlineImagesActivity.this, R.string.msg_connect_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            data.putExtra(AppConstants.IMAGE_URL_PATH_KEY, path);
            data.putExtra("word", word);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
