package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxku.R;

/**
 * Live translation: while it is on, a word copied in any app is looked up by the floating quick
 * search (its bubble, or straight away its dialog when "one step" is ticked). It needs the overlay
 * permission; the main screen starts the floating service again at its start while it is on.
 */
public class LiveTranslationActivity extends BannerAdActivity implements CompoundButton.OnCheckedChangeListener {
    SwitchCompat liveSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_translation);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        View customActionbar = getLayoutInflater().inflate(R.layout.actionbar_live_translation, null);
        ((TextView) customActionbar.findViewById(R.id.tvText)).setText(R.string.live_translation);
        liveSwitch = (SwitchCompat) customActionbar.findViewById(R.id.switchButton);
        liveSwitch.setChecked(DictBoxApp.isLiveTranslationEnabled());
        liveSwitch.setOnCheckedChangeListener(this);
        actionBar.setCustomView(customActionbar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        CompoundButton oneStep = (CompoundButton) findViewById(R.id.checkOneStep);
        oneStep.setChecked(DictBoxApp.getRootJson().optBoolean(AppConstants.SHOW_LIVE_TRANSLATION_ONE_STEP_KEY, false));
        oneStep.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.checkOneStep) {
            DictBoxApp.setPref(AppConstants.SHOW_LIVE_TRANSLATION_ONE_STEP_KEY, isChecked);
        } else if (isChecked && !DictBoxApp.canDrawOverlays()) {
            buttonView.setChecked(false);
            askOverlayPermission();
            return;
        } else {
            DictBoxApp.setPref(AppConstants.LIVE_TRANSLATION_ENABLED_KEY, isChecked);
            if (isChecked) {
                startService(new Intent(getApplicationContext(), ServiceFloating.class));
            }
        }
        DictBoxApp.savePreferences();
    }

    void askOverlayPermission() {
        new AlertDialog.Builder(this).setMessage(R.string.text_ask_live_translation_permission)
                .setPositiveButton(R.string.text_go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
