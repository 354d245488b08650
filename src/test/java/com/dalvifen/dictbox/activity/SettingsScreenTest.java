/*
 * Checks the settings screen under Robolectric in two ways. The first test starts from defaults,
 * moves each control, and reads back the label, the reader method in AppUtils and the preference
 * key in the root JSON. It also reads the preferences file on disk, since values must be written
 * as they change. The second test seeds keys with DictBoxApp.setPref before the screen is built,
 * and checks how the controls show them. The label and choose helpers read the activity field, so
 * each test sets it first; singletons are reset after every test.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.TestSupport;
import com.dalvifen.dictboxku.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Assigned by each test before label or choose is called; both dereference it.
     */
    PreferenceActivity activity;

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Reads the current text of a TextView on the screen, such as a setting's value label.
     */
    String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicking a row opens a list dialog; the item index is then clicked in the most recent
     * dialog, so the row must open one.
     */
    void choose(int row, int item) {
        activity.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void eachSettingChangesWhatItsReaderReads() throws Exception {
        activity = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)).setup().get();
        JSONObject prefs = DictBoxApp.getRootJson();
        // Defaults before any change: 120% font, 1.0x speech, American accent, Light theme,
        // Automatic sound.
        assertEquals("120%", label(R.id.tvFontSize));
        assertEquals("1.0x", label(R.id.tvSpeechRate));
        assertEquals("American English", label(R.id.tvAccent));
        assertEquals("Light", label(R.id.tvTheme));
        assertEquals("Automatic", label(R.id.tvSoundMode));

        ((SeekBar) activity.findViewById(R.id.seekFontSize)).setProgress(5);
        // Progress 5 is stored as a font size of 150.
        assertEquals(150, prefs.getInt(AppConstants.FONT_SIZE_KEY));
        ((SeekBar) activity.findViewById(R.id.seekSpeechRate)).setProgress(7);
        // Progress 7 is stored as 7 (see the file check below), and AppUtils.getSpeechRate turns
        // it into 1.4, shown as 1.4x.
        assertEquals(1.4f, AppUtils.getSpeechRate(), 0.001f);
        assertEquals("1.4x", label(R.id.tvSpeechRate));

        // Item 1 of the accent dialog is British English (LOCALE_EN_GB); item 1 of the sound
        // dialog turns automatic mode off; item 2 of the theme dialog is Dark, mode 2.
        choose(R.id.rowAccent, 1);
        assertEquals(AppConstants.LOCALE_EN_GB, AppUtils.getEnglishVariant());
        assertEquals("British English", label(R.id.tvAccent));
        choose(R.id.rowSoundMode, 1);
        assertFalse(AppUtils.isAutoEnabled());
        assertEquals("Offline First", label(R.id.tvSoundMode));
        choose(R.id.rowTheme, 2);
        assertEquals(2, AppUtils.getThemeMode(activity));
        assertEquals("Dark", label(R.id.tvTheme));

        // the switches: their readers count some keys by value, some by presence alone
        activity.findViewById(R.id.switchAutoPronounce).performClick();
        // optBoolean defaults to true here, so this passes only if the key was written as false,
        // not merely left out.
        assertFalse(prefs.optBoolean(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, true));
        activity.findViewById(R.id.switchClipboardLookup).performClick();
        // The clipboard key must be present and false, since its reader looks at both presence and
        // value.
        assertTrue(prefs.has(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY));
        assertFalse(prefs.optBoolean(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY));
        activity.findViewById(R.id.switchSuggestions).performClick();
        // Presence alone is checked for suggestions; the file check below shows it holds true.
        assertTrue(prefs.has(AppConstants.DISABLED_WORD_SUGGESTIONS_KEY));
        // Two clicks switch preview off and back on; the key is then removed, not stored as false.
        activity.findViewById(R.id.switchPreview).performClick();
        activity.findViewById(R.id.switchPreview).performClick();
        assertFalse(prefs.has(AppConstants.DISABLED_SHOW_PREVIEW_DEFINITION_KEY));
        activity.findViewById(R.id.switchQuickTranslate).performClick();
        // As with auto-pronounce, the default true makes the check require a stored false.
        assertFalse(prefs.optBoolean(AppConstants.DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY, true));

        // saved at once, as the next start reads them
        JSONObject saved = new JSONObject(FileUtils.readFileToString(
                new File(DictBoxApp.getInstance().getPreferencesFilePath()), "UTF-8"));
        // The speech rate is saved as the raw progress 7, not the derived 1.4.
        assertEquals(7, saved.getInt(AppConstants.SOUND_SPEED_RATE_KEY));
        assertEquals(AppConstants.LOCALE_EN_GB, saved.getString(AppConstants.ACCENT_KEY));
        assertTrue(saved.getBoolean(AppConstants.DISABLED_WORD_SUGGESTIONS_KEY));
        assertFalse(saved.getBoolean(AppConstants.DISABLED_QUICK_TRANSLATE_NOTIFICATION_KEY));
    }

    @Test
    public void storedValuesShowAsTheirReadersSeeThem() throws Exception {
        // Keys are set before the screen is built, so it reads them as it creates its controls.
        DictBoxApp.setPref(AppConstants.DISABLED_AUTO_CLIPBOARD_LOOKUP_KEY, true);
        DictBoxApp.setPref(AppConstants.DISABLED_SHOW_PREVIEW_DEFINITION_KEY, false);
        DictBoxApp.setPref(AppConstants.DISABLED_AUTO_PRONOUNCE_KEY, false);
        DictBoxApp.setPref(AppConstants.FONT_SIZE_KEY, 90);
        activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // the clipboard is looked up only for a present, false key; a preview key off even when false
        assertFalse(((android.widget.Switch) activity.findViewById(R.id.switchClipboardLookup)).isChecked());
        assertFalse(((android.widget.Switch) activity.findViewById(R.id.switchPreview)).isChecked());
        // A false disabled-pronounce key shows the switch on; the suggestions key is absent, so
        // its switch is on too.
        assertTrue(((android.widget.Switch) activity.findViewById(R.id.switchAutoPronounce)).isChecked());
        assertTrue(((android.widget.Switch) activity.findViewById(R.id.switchSuggestions)).isChecked());
        // A stored font size of 90 shows as progress 0.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekFontSize)).getProgress());
    }
}
