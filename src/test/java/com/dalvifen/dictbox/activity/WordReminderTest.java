/*
 * Robolectric tests of the word reminder. The first test drives WordReminderActivity from end to
 * end. It fills the word lists and turns the reminder on. It picks a list in the
 * NotificationDialog and sets the start and end times through the screen's time pickers. Then it
 * fires the scheduled alarm and checks the notification that comes, including the intents behind
 * its tap and its first action. The second test shows WordReminderAlertDialog twice and records
 * what its positive button reports to the listener. The helpers share the activity field and the
 * shadowed notification and alarm managers, so setTime needs the activity built first.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.TestSupport;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialog.WordReminderAlertDialog;
import com.dalvifen.dictbox.dialogs.NotificationDialog;
import com.dalvifen.dictbox.service.WordListService;
import com.dalvifen.dictboxku.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordReminderTest {
    Context app = RuntimeEnvironment.getApplication();
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    WordReminderActivity activity;

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by clicks and by the fired alarm
     * has finished before the test looks at the result.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row must open a TimePickerDialog when clicked, since the latest dialog is cast to one.
     * Clicking its positive button is what hands the new time to the screen.
     */
    void setTime(int row, int hour, int minute) {
        activity.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The alarm fires; the reminder's word, or null when none came. */
    String fire() {
        // Clearing first means the list read below holds only what this firing posted. Without it,
        // a later call would read the earlier reminder at index 0 and never return null.
        notifications.cancelAll();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void reminderBringsAWordOfTheChosenListWithinTheChosenHours() throws Exception {
        WordListManager lists = WordListManager.getInstance();
        lists.bookmarksList.addWord("apple");
        lists.getOrCreateList("Verbs").addWord("run");
        lists.getOrCreateList("Verbs").addWord("go");
        lists.rememberedList.addWord("go");
        // the main screen's prompt turns the reminder on, then opens its screen
        DictBoxApp.setPref(WordListService.ENABLED_KEY, true);
        activity = Robolectric.buildActivity(WordReminderActivity.class,
                new Intent(app, WordReminderActivity.class)).setup().get();
        // The reminder pref is set before the activity is built, and the screen is then expected
        // to have an hourly repeating alarm scheduled.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().interval);

        activity.findViewById(R.id.rowList).performClick();
        idle();
        NotificationDialog dialog = (NotificationDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("NotificationDialog");
        ListView rows = (ListView) dialog.getView().findViewById(R.id.listWords);
        // Position 2 is expected to be the Verbs row of the dialog's list, as the assertion that
        // follows checks through the saved key.
        rows.performItemClick(null, 2, 2);
        assertEquals("Verbs", DictBoxApp.getRootJson().getString(AppConstants.WORD_LIST_NOTIFICATION_KEY));

        // The window runs from one hour back to one hour ahead, so it always holds now. At hour 10
        // it is 9:00 to 11:59; at hour 0 it is 23:00 to 1:59, across midnight.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        setTime(R.id.rowStartTime, (hour + 23) % 24, 0);
        setTime(R.id.rowEndTime, (hour + 1) % 24, 59);
        assertEquals((hour + 23) % 24, AppUtils.getReminderStartHour());
        assertEquals(59, AppUtils.getReminderEndMinute());

        // "go" is remembered already: the reminder brings "run", and opens the main screen on it
        assertEquals("run", fire());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("run", open.getStringExtra("word"));
        assertTrue(open.getBooleanExtra("open_from_notification", false));
        Intent settings = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(1, settings.getIntExtra("show_notification_list", 0));

        // outside the hours no reminder comes; off, the alarm is gone
        setTime(R.id.rowStartTime, (hour + 2) % 24, 0);
        setTime(R.id.rowEndTime, (hour + 3) % 24, 0);
        assertNull(fire());
        // The switch was on from the pref, so this click turns the reminder off.
        activity.findViewById(R.id.switchReminder).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void promptSendsRememberedOrUnlearnedWithTheWord() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> heard = new ArrayList<>();
        WordReminderAlertDialog.ReminderListener listener = new WordReminderAlertDialog.ReminderListener() {
            @Override
            public void onWordRemembered(String word) {
                heard.add("remembered " + word);
            }

            @Override
            public void onWordUnlearned(String word) {
                heard.add("unlearned " + word);
            }
        };
        // false goes first, so the expected list reads in loop order. A word not yet remembered
        // reports onWordRemembered, and a remembered one reports onWordUnlearned.
        for (boolean remembered : new boolean[]{false, true}) {
            WordReminderAlertDialog prompt = new WordReminderAlertDialog();
            prompt.setListener(listener);
            prompt.setWord("run");
            prompt.setRemembered(remembered);
            prompt.show(host.getSupportFragmentManager(), "WordReminderAlertDialog");
            idle();
            ((android.app.AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("[remembered run, unlearned run]", heard.toString());
    }
}
