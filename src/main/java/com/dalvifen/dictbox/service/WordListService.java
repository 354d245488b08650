package com.dalvifen.dictbox.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * The word reminder. While "NOTIFICATION_ENABLED" is set, an hourly alarm brings a notification
 * with a word of the reminder's list (WORD_LIST_NOTIFICATION_KEY) that is not remembered yet, but
 * only within the chosen time window (start and end hour and minute, kept by AppUtils). Tapping it
 * opens the main screen on the word with the reminder prompt; its action opens the reminder's
 * settings.
 */
public class WordListService {
    public static final String ENABLED_KEY = "NOTIFICATION_ENABLED";
    static final String CHANNEL_ID = "word_reminder";
    static final int NOTIFICATION_ID = 7;
    static WordListService instance;

    public static synchronized WordListService getInstance() {
        if (instance == null) {
            instance = new WordListService();
        }
        return instance;
    }

    PendingIntent alarmIntent(Context context, int flags) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules the hourly alarm after a change of the reminder's settings, or cancels it when
     * the reminder is off. Without force an alarm already scheduled is kept.
     */
    public void reload(boolean force) {
        Context context = DictBoxApp.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!DictBoxApp.getRootJson().optBoolean(ENABLED_KEY, false)) {
            alarmManager.cancel(alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
            return;
        }
        if (!force && alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Whether the time of day falls in the window; an end before the start spans midnight. */
    public static boolean isInTimeWindow(Calendar time) {
        int now = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        int start = AppUtils.getReminderStartHour() * 60 + AppUtils.getReminderStartMinute();
        int end = AppUtils.getReminderEndHour() * 60 + AppUtils.getReminderEndMinute();
        if (start <= end) {
            return now >= start && now <= end;
        }
        return now >= start || now <= end;
    }

    /** A word of the reminder's list not in Remembered (any word of Remembered itself), or null. */
    public WordEntry pickWord() {
        WordListManager lists = WordListManager.getInstance();
        WordList list = lists.findList(DictBoxApp.getRootJson().optString(
                AppConstants.WORD_LIST_NOTIFICATION_KEY, "Bookmarks"));
        if (list == null) {
            return null;
        }
        List<WordEntry> words = new ArrayList<WordEntry>();
        for (WordEntry entry : list.getWords()) {
            if (list == lists.rememberedList || !lists.rememberedList.containsWord(entry.word)) {
                words.add(entry);
            }
        }
        return words.isEmpty() ? null : words.get(new Random().nextInt(words.size()));
    }

    void showReminder(Context context) {
        WordEntry entry = pickWord();
        if (entry == null || !isInTimeWindow(Calendar.getInstance())) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.word_reminder), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("word", entry.word);
        open.putExtra("open_from_notification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent settings = new Intent(context, MainActivity.class);
        settings.putExtra("show_notification_list", 1);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_action_reminder)
                .setContentTitle(entry.word)
                .setContentText(entry.meaning != null ? entry.meaning : context.getString(R.string.text_reminder_tap))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 1, open, flags))
                .addAction(0, context.getString(R.string.word_reminder), PendingIntent.getActivity(context, 2, settings, flags));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** The alarm's receiver: one reminder each time it fires. */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WordListService.getInstance().showReminder(context);
        }
    }
}
