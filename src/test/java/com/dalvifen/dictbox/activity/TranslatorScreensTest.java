/*
 * Exercises the translator's history and bookmarks pager, the offline language list, the
 * live-translation switch, and the two camera screens. The save helper writes a named WordList
 * file, which the pager screen reads at creation. shownList idles the main looper, then reads the
 * list from the current page's fragment. Together they let each test seed lists, build the screen
 * and inspect rows. Most checks go through shadows: result intents, started services, dialogs, and
 * the root preferences JSON. Singletons are reset after each test.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.TestSupport;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;
import com.dalvifen.dictbox.camera.SnapToTranslateActivity;
import com.dalvifen.dictbox.model.LocalTranslator;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxku.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TranslatorScreensTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Runs every task queued on the main looper, such as fragment work posted after a page change.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Words are added in argument order and saved; the translator screen shows them newest first.
     */
    static void save(String name, String... texts) {
        WordList list = new WordList(name);
        for (String text : texts) {
            list.addWord(text);
        }
        list.save(true);
    }

    /**
     * Idles first, so the fragment for the current page exists and has a view before its list is
     * read.
     */
    static ListView shownList(BMSpeakAndTranslateActivity activity) {
        idle();
        return (ListView) ((Fragment) activity.currentFragment).getView().findViewById(R.id.listViewWords);
    }

    @Test
    public void translationHistoryAndBookmarksTabs() throws Exception {
        save("dbsHistory", "good morning", "thank you");
        save("dbsBookmark", "see you");
        BMSpeakAndTranslateActivity activity = Robolectric.buildActivity(BMSpeakAndTranslateActivity.class).setup().get();
        // Two pages, History then Bookmarks, when bookmarks are not hidden.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        assertEquals("History", activity.viewPager.getAdapter().getPageTitle(0));
        ListView history = shownList(activity);
        assertEquals(2, history.getAdapter().getCount());
        // Saved as good morning, thank you, the newest word is at row 0.
        assertEquals("thank you", ((TextView) history.getAdapter().getView(0, null, history)
                .findViewById(R.id.textView)).getText().toString());
        // the translator's lists are its own files, not word lists
        assertNull(WordListManager.getInstance().findList("dbsHistory"));

        // Moving to page 1 saves its index under WORD_LIST_TRANS_INDEX_KEY.
        activity.viewPager.setCurrentItem(1);
        idle();
        assertEquals(1, DictBoxApp.getRootJson().getInt(AppConstants.WORD_LIST_TRANS_INDEX_KEY));
        // The edit action turns on edit mode, which shows a delete button on each row.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        ListView bookmarks = shownList(activity);
        View row = bookmarks.getAdapter().getView(0, null, bookmarks);
        row.findViewById(R.id.buttonDelete).performClick();
        // loadListOrNew reads the saved file, so a count of 0 shows the delete was written
        // through, not just removed from the view.
        assertEquals(0, WordListManager.getInstance().loadListOrNew("dbsBookmark").getWordCount());

        // leaving the page ends editing; a tap gives the text back
        activity.viewPager.setCurrentItem(0);
        idle();
        // Changing page ends edit mode.
        assertFalse(activity.editMode);
        history = shownList(activity);
        // Row 1 of the history page is good morning; tapping it returns that text with RESULT_OK.
        history.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("good morning", shadowOf(activity).getResultIntent().getStringExtra(AppConstants.WORD_SELECTED_KEY));
    }

    @Test
    public void withBookmarksHiddenOnlyHistoryShowsReadOnly() throws Exception {
        save("dbsHistory", "hello");
        BMSpeakAndTranslateActivity activity = Robolectric.buildActivity(BMSpeakAndTranslateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BMSpeakAndTranslateActivity.class)
                        .putExtra("hideBookmarks", true)).setup().get();
        // With hideBookmarks only the history page exists.
        assertEquals(1, activity.viewPager.getAdapter().getCount());
        // Edit mode is forced on here; the history rows must still hide their delete button.
        activity.editMode = true;
        activity.updateMenuTitle();
        ListView history = shownList(activity);
        assertEquals(View.GONE, history.getAdapter().getView(0, null, history)
                .findViewById(R.id.buttonDelete).getVisibility());
    }

    @Test
    public void offlineTranslationScreenShowsAndChangesTheInstalledLanguages() throws Exception {
        // The installed languages are a JSON array of codes; the list shows their names in the
        // same order, each checked.
        DictBoxApp.setPref(LocalTranslator.INSTALLED_LANGUAGES_KEY, new JSONArray("[\"en\",\"de\"]"));
        OfflineTranslationActivity activity = Robolectric.buildActivity(OfflineTranslationActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listLanguages);
        assertEquals("English", list.getAdapter().getItem(0));
        assertEquals("German", list.getAdapter().getItem(1));
        assertTrue(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));
        // A LocalTranslator built on the activity reads the same key, so its answers follow the
        // list.
        LocalTranslator translator = new LocalTranslator(activity);
        assertTrue(translator.canTranslate("en", "de"));

        // Unchecking German drops de, so en to de fails; checking it again brings back both
        // directions.
        list.performItemClick(null, 1, 1);
        assertFalse(translator.canTranslate("en", "de"));
        list.performItemClick(null, 1, 1);
        assertTrue(translator.canTranslate("de", "en"));
    }

    @Test
    public void liveTranslationNeedsTheOverlayPermissionThenStartsTheBubble() throws Exception {
        // With overlay drawing refused, turning the switch on must leave it off, show a dialog and
        // leave live translation disabled.
        ShadowSettings.setCanDrawOverlays(false);
        LiveTranslationActivity activity = Robolectric.buildActivity(LiveTranslationActivity.class).setup().get();
        SwitchCompat live = activity.liveSwitch;
        // the title reads light on the dark bar
        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.tvText);
        // A luminance above 0.5 means a light text color.
        assertTrue(Color.luminance(title.getCurrentTextColor()) > 0.5);
        live.performClick();
        assertFalse(live.isChecked());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(DictBoxApp.isLiveTranslationEnabled());

        ShadowSettings.setCanDrawOverlays(true);
        live.performClick();
        ((CompoundButton) activity.findViewById(R.id.checkOneStep)).performClick();
        // Once overlays are allowed, the switch enables live translation, and the one-step box is
        // stored as true.
        assertTrue(DictBoxApp.isLiveTranslationEnabled());
        assertTrue(DictBoxApp.getRootJson().getBoolean(AppConstants.SHOW_LIVE_TRANSLATION_ONE_STEP_KEY));
        // after billing's bind at the start
        Intent started = shadowOf(activity).getNextStartedService();
        // Started services without a component, such as the bind named above, are skipped until
        // the first explicit one, which must be ServiceFloating.
        while (started.getComponent() == null) {
            started = shadowOf(activity).getNextStartedService();
        }
        assertEquals(ServiceFloating.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withNoCameraBothCameraScreensEndCancelledWithNoText() {
        // Both camera screens get the same extras; with no camera in this environment each
        // finishes at once, cancelled and with no result intent.
        for (Class<? extends Activity> screen : new Class[]{OcrCaptureActivity.class, SnapToTranslateActivity.class}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("AutoFocus", true).putExtra("UseFlash", false);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertNull(shadowOf(activity).getResultIntent());
        }
    }
}
