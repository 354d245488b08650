/*
 * Settings screen: onCreate loads each stored value into a seek bar, switch or label, and each
 * change goes back through store, which saves the preferences JSON and refreshes the labels. Both
 * seek bars run from 0 to 10: the font size maps to 100–200 % in steps of 10, and the speech rate
 * is stored as the raw step. Accent, theme and sound mode open single-choice dialogs, where the
 * picked position selects the stored value. Listeners are attached only after the initial value is
 * set, so filling in the controls writes nothing back.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxku.R;

import java.util.Locale;

/**
 * The settings: each control shows and changes the stored value the app reads. Most live in the
 * preferences JSON (saved at once), the theme in the "DICTBOX" shared preferences. Some keys count
 * by their value and some only by their presence, as their readers check them.
 */
public class PreferenceActivity extends BannerAdActivity implements SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Same order as the accent dialog's labels, so the picked position indexes this array.
     */
    static final String[] ACCENTS = {AppConstants.LOCALE_EN_US, AppConstants.LOCALE_EN_GB};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);

        // the main screen stores 120 (%) before its first page when the key is missing
        int fontSize = DictBoxApp.getRootJson().optInt(AppConstants.FONT_SIZE_KEY, 120);
        // Maps a percentage to a step: 120 gives (120-100)/10 = 2, and any value under 100 is
        // clamped to step 0.
        bindSeekBar(R.id.seekFontSize, (Math.max(fontSize, 100) - 100) / 10);
        // The speech rate step is used as stored, or 5 when the key is missing.
        bindSeekBar(R.id.seekSpeechRate, DictBoxApp.getRootJson().optInt(AppConstants.SOUND_SPEED_RATE_KEY, 5));

        // A missing key counts as disabled here, so the switch is on only when the key holds
        // false.
        bindSwitch(R.id.switchAutoPronounce,
                !DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true));
        // the clipboard is looked up only when the key is there and false
        bindSwitch(R.id.switchClipboardLookup,
                DictBoxApp.getRootJson().has(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY)
                        && !DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY));
        // Suggestions and preview count by presence only: the switch is off whenever the key
        // exists, whatever its value.
        bindSwitch(R.id.switchSuggestions, !DictBoxApp.getRootJson().has(AppConstants.DISABLED_WORD_SUGGESTIONS_KEY));
        bindSwitch(R.id.switchPreview, !DictBoxApp.getRootJson().has(AppConstants.DISABLED_SHOW_PREVIEW_DEFINITION_KEY));
        // As for auto pronounce, a missing key leaves the switch off.
        bindSwitch(R.id.switchQuickTranslate,
                !DictBoxApp.getRootJson().optBoolean(AppConstants.DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY, true));

        findViewById(R.id.rowAccent).setOnClickListener(this);
        findViewById(R.id.rowTheme).setOnClickListener(this);
        findViewById(R.id.rowSoundMode).setOnClickListener(this);
        updateLabels();
    }

    void bindSeekBar(int id, int progress) {
        SeekBar seekBar = (SeekBar) findViewById(id);
        // Both bars get ten steps, which the font size mapping here and the formula in
        // onProgressChanged depend on.
        seekBar.setMax(10);
        // Set before the listener is attached, so this does not call onProgressChanged and store
        // the value again.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    void bindSwitch(int id, boolean checked) {
        CompoundButton button = (CompoundButton) findViewById(id);
        // Also set before the listener is attached, so initial values are not written back.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
    }

    /**
     * Reads the values back from storage after each change, so the labels show what was stored;
     * font size uses the same 120 default as onCreate.
     */
    void updateLabels() {
        ((TextView) findViewById(R.id.tvFontSize)).setText(
                DictBoxApp.getRootJson().optInt(AppConstants.FONT_SIZE_KEY, 120) + "%");
        ((TextView) findViewById(R.id.tvSpeechRate)).setText(String.format(Locale.US, "%.1fx", AppUtils.getSpeechRate()));
        ((TextView) findViewById(R.id.tvAccent)).setText(AppUtils.getEnglishVariantName());
        ((TextView) findViewById(R.id.tvTheme)).setText(AppUtils.getThemeName(this));
        ((TextView) findViewById(R.id.tvSoundMode)).setText(AppUtils.getSoundModeLabel());
    }

    /** Stores a value (null removes the key), saves, and shows the new labels. */
    void store(String key, Object value) {
        DictBoxApp.setPref(key, value);
        DictBoxApp.savePreferences();
        updateLabels();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekFontSize) {
            // Step 2 stores 120. Each move while dragging saves at once.
            store(AppConstants.FONT_SIZE_KEY, 100 + progress * 10);
        } else {
            // Any bar other than the font size bar is the speech rate bar.
            store(AppConstants.SOUND_SPEED_RATE_KEY, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int id = button.getId();
        if (id == R.id.switchAutoPronounce) {
            store(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, !isChecked);
        } else if (id == R.id.switchClipboardLookup) {
            store(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY, !isChecked);
        } else if (id == R.id.switchSuggestions) {
            // Enabling removes the key, since these two settings are read by presence; disabling
            // stores true.
            store(AppConstants.DISABLED_WORD_SUGGESTIONS_KEY, isChecked ? null : true);
        } else if (id == R.id.switchPreview) {
            store(AppConstants.DISABLED_SHOW_PREVIEW_DEFINITION_KEY, isChecked ? null : true);
        } else if (id == R.id.switchQuickTranslate) {
            store(AppConstants.DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY, !isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rowAccent) {
            // Any variant other than EN_GB shows as the first choice.
            int checked = AppUtils.getEnglishVariant().equals(AppConstants.LOCALE_EN_GB) ? 1 : 0;
            choose(R.string.pref_accent, new String[]{"American English", "British English"}, checked,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            store(AppConstants.ACCENT_KEY, ACCENTS[which]);
                            // Single-choice dialogs don't close when an item is picked, so each
                            // listener dismisses its own dialog.
                            dialog.dismiss();
                        }
                    });
        } else if (v.getId() == R.id.rowTheme) {
            // Positions 0, 1 and 2 (System, Light, Dark) go straight to setThemeMode, outside the
            // preferences JSON.
            choose(R.string.pref_theme, new String[]{"System", "Light", "Dark"}, AppUtils.getThemeMode(this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // the application reads it when it starts
                            AppUtils.setThemeMode(PreferenceActivity.this, which);
                            updateLabels();
                            dialog.dismiss();
                        }
                    });
        } else if (v.getId() == R.id.rowSoundMode) {
            // The ticked row is 0 when AppUtils reports automatic mode, and 1 otherwise.
            choose(R.string.pref_sound_mode, new String[]{"Automatic", "Offline First"},
                    AppUtils.isAutoEnabled() ? 0 : 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores true when the first row is picked and false for the second.
                            store(AppConstants.OFFLINE_SOUND_FIRST_KEY, which == 0);
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Cancel closes the dialog without calling the listener, so the stored value stays as it was.
     */
    void choose(int title, String[] labels, int checked, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(labels, checked, listener)
                .setNegativeButton(R.string.cancel, null).show();
    }
}
