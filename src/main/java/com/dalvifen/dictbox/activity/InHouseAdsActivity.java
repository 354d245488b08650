package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxku.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-screen popup for another app of the maker (an in-house ad). The extras are the app's entry
 * of app-config's "db-more-apps" (title, bundleid, description, icon-url, imgurl, targeturl); the
 * popup image was downloaded before and decoded into DictBoxApp.popupBitmap. The image and the
 * button open targeturl, or the app's store page when the entry has none.
 */
public class InHouseAdsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_house_ads);
        final Bundle args = getIntent().getExtras();
        ((TextView) findViewById(R.id.textTitle)).setText(args.getString("title"));
        ((TextView) findViewById(R.id.textDescription)).setText(args.getString("description"));
        ImageView image = (ImageView) findViewById(R.id.imagePopup);
        image.setImageBitmap(DictBoxApp.getInstance().popupBitmap);
        ImageLoader.getInstance().displayImage(args.getString("icon-url"), (ImageView) findViewById(R.id.imageIcon));

        View.OnClickListener openApp = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = args.getString("targeturl", "");
                if (url.length() == 0) {
                    url = "market://details?id=" + args.getString("bundleid");
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        };
        image.setOnClickListener(openApp);
        findViewById(R.id.buttonInstall).setOnClickListener(openApp);
        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
