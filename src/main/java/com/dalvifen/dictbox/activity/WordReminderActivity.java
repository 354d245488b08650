/*
 * Settings screen for the word reminder. A switch turns it on or off, a row opens
 * NotificationDialog to pick the source list, and two rows open time pickers for the start and end
 * of the reminder hours. Every change stores its value, and then onSettingsChanged saves the
 * preferences, reloads WordListService with true and refreshes the labels.
 */
package com.dalvifen.dictbox.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.dialogs.NotificationDialog;
import com.dalvifen.dictbox.dialogs.WordListDialog;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictbox.service.WordListService;
import com.dalvifen.dictboxku.R;

import java.util.Locale;

/**
 * The word reminder's settings: on or off, the list its words come from (picked with the
 * NotificationDialog, as on the word lists screen) and the time of day the reminders may come.
 * Each change is saved and the reminder's alarm is set again.
 */
public class WordReminderActivity extends BannerAdActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, WordListDialog.WordListListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_reminder);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.word_reminder);
        CompoundButton enabled = (CompoundButton) findViewById(R.id.switchReminder);
        // Off when the key is missing; set before the listener is attached, so opening the screen
        // stores nothing.
        enabled.setChecked(DictBoxApp.getRootJson().optBoolean(WordListService.ENABLED_KEY, false));
        enabled.setOnCheckedChangeListener(this);
        findViewById(R.id.rowList).setOnClickListener(this);
        findViewById(R.id.rowStartTime).setOnClickListener(this);
        findViewById(R.id.rowEndTime).setOnClickListener(this);
        updateLabels();
        // the main screen's prompt may have turned the reminder on before opening this screen
        WordListService.getInstance().reload(false);
    }

    /**
     * Shows the stored list and hours. The key holds a list name: the two built-in names are shown
     * translated and any other as stored. Times are zero-padded 24-hour values in US digits, so 7
     * and 5 show as "07:05".
     */
    void updateLabels() {
        String list = DictBoxApp.getRootJson().optString(AppConstants.WORD_LIST_NOTIFICATION_KEY, "Bookmarks");
        if (list.equals("Bookmarks")) {
            list = getString(R.string.wordlist_bookmark);
        } else if (list.equals("Remembered")) {
            list = getString(R.string.wordlist_remember);
        }
        ((TextView) findViewById(R.id.tvList)).setText(list);
        ((TextView) findViewById(R.id.tvStartTime)).setText(
                String.format(Locale.US, "%02d:%02d", AppUtils.getReminderStartHour(), AppUtils.getReminderStartMinute()));
        ((TextView) findViewById(R.id.tvEndTime)).setText(
                String.format(Locale.US, "%02d:%02d", AppUtils.getReminderEndHour(), AppUtils.getReminderEndMinute()));
    }

    void onSettingsChanged() {
        DictBoxApp.savePreferences();
        // Comes after the save, so the reload follows the writing of the new value.
        WordListService.getInstance().reload(true);
        updateLabels();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the switch's new state directly as the enabled flag.
        DictBoxApp.setPref(WordListService.ENABLED_KEY, isChecked);
        onSettingsChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rowList) {
            NotificationDialog dialog = new NotificationDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "NotificationDialog");
        } else {
            // Every row other than the list row is one of the two time rows.
            pickTime(v.getId() == R.id.rowStartTime);
        }
    }

    /** The start (or end) of the reminder's hours, kept by AppUtils under the REMINDER_* keys. */
    void pickTime(final boolean start) {
        // Opens on the stored time, in 24-hour mode (the last argument).
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hour and minute are stored separately through AppUtils, before the shared save
                // in onSettingsChanged.
                if (start) {
                    AppUtils.setReminderStartHour(hourOfDay);
                    AppUtils.setReminderStartMinute(minute);
                } else {
                    AppUtils.setReminderEndHour(hourOfDay);
                    AppUtils.setReminderEndMinute(minute);
                }
                onSettingsChanged();
            }
        }, start ? AppUtils.getReminderStartHour() : AppUtils.getReminderEndHour(),
                start ? AppUtils.getReminderStartMinute() : AppUtils.getReminderEndMinute(), true).show();
    }

    @Override
    public void onListOpened(BookmarkGroup list) {
        // Stores the list's name, not its title, so updateLabels can match the built-in names.
        DictBoxApp.setPref(AppConstants.WORD_LIST_NOTIFICATION_KEY, list.name);
        onSettingsChanged();
    }

    /**
     * Only opening a list in the dialog picks it; this callback and the two below change nothing
     * here.
     */
    @Override
    public void onListSelected(BookmarkGroup list) {
    }

    @Override
    public void onListCopied(BookmarkGroup list, String copiedText) {
    }

    @Override
    public void onDismissed(String dialogTag) {
    }
}
