/*
 * Drives BookmarkActivity under Robolectric: the fixed tabs plus the user's own lists, sorting and
 * keeping the sort choice, edit-mode delete, share, flashcard review, speech, creating lists and
 * copying words into them, returning a picked word, and managing lists through
 * WordListOrderActivity. setUp fills and saves WordListManager's lists before any screen exists.
 * open() builds the activity, takes the voice data check request it starts, and idles the main
 * looper. The helpers find the current tab's fragment by its "wordlist" argument, a row by the tag
 * on its text view, and dialogs as the latest one shown. Every action idles the looper because the
 * screen's work posts its results there.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictboxku.R;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WordListsScreenTest {
    /**
     * The controller is kept so that tests can pause, stop, resume or destroy the same activity.
     */
    ActivityController<BookmarkActivity> controller;
    BookmarkActivity activity;
    /**
     * The voice data check intent is kept so that a test can answer it later with a result.
     */
    Intent voiceDataCheck;

    @Before
    public void setUp() throws Exception {
        // the sort spinner tells its selection on layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // These lists exist before open(), so the screen builds its tabs from them.
        WordListManager lists = WordListManager.getInstance();
        add(lists.historyList, "apple", "banana", "kiwi");
        // Counts set by hand give the by-count order apple (3), kiwi (2), banana (1).
        lists.historyList.findWord("apple").count = 3;
        lists.historyList.findWord("kiwi").count = 2;
        add(lists.bookmarksList, "cherry");
        lists.notesList.addWordWithNotes("date", "a fruit");
        add(lists.rememberedList, "elder");
        // "run" is added before "go", so "go" is newer by date.
        add(lists.getOrCreateList("Verbs"), "run", "go");
    }

    /** Words added one a day, so that by date the last one comes first. */
    static void add(WordList list, String... words) {
        for (String w : words) {
            list.addWord(w);
            // The day is the list's word count after the add, so the first word gets day 1 and the
            // second day 2. A tenth word would append "10" after the "0" and break the fixed-width
            // pattern.
            list.findWord(w).creationDateExt = "2024-01-0" + list.getWordCount() + "-00-00-00-000";
        }
        // Saving writes the list file, which the delete test later reads back.
        list.save(true);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the property keeps the real spinner selection from leaking into other test
        // classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        TestSupport.resetSingletons();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as the main screen opens it; its voice data check is answered. */
    BookmarkActivity open() {
        controller = Robolectric.buildActivity(BookmarkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class)).setup();
        activity = controller.get();
        // Reading the next started activity for result uses up the voice data check, so later
        // checks for started activities see only what comes after it.
        voiceDataCheck = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, voiceDataCheck.getAction());
        idle();
        return activity;
    }

    ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    List<String> tabTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager().getAdapter().getCount(); i++) {
            titles.add(pager().getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    ListView shownList() {
        idle();
        // The current tab's list name comes from the adapter. Several fragments can have views at
        // once, so the right one is matched by its "wordlist" argument.
        String name = ((BookmarkActivity.WordListPagerAdapter) pager().getAdapter())
                .wordListItems.get(pager().getCurrentItem()).name;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view have no list to show and are skipped.
            if (f.getView() != null && name.equals(f.getArguments().getString("wordlist"))) {
                return (ListView) f.getView().findViewById(R.id.listViewWords);
            }
        }
        throw new AssertionError("no tab shows " + name);
    }

    List<String> shownWords() {
        ListView list = shownList();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are ListedWord objects, read in display order.
            words.add(((ListedWord) list.getAdapter().getItem(i)).getWord());
        }
        return words;
    }

    View row(String word) {
        ListView list = shownList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out children are searched, so the word must currently be on screen. Each
            // row is identified by the word stored as its text view's tag.
            if (word.equals(row.findViewById(R.id.textView).getTag())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + word);
    }

    void longPress(String word) {
        ListView list = shownList();
        int position = shownWords().indexOf(word);
        // The listener is called directly, with the word's adapter position passed as both
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(word), position, position);
        idle();
    }

    void click(int viewId) {
        ((View) shownList().getParent()).findViewById(viewId).performClick();
        idle();
    }

    /** Names the list in the latest name dialog and confirms. */
    static void enterName(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row with this title in the latest list picker. */
    static void pick(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listWords);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView builds a fresh row, whose tv_word text is compared with
            // the wanted title.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.tv_word)).getText().toString())) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no list " + title);
    }

    Spinner sortSpinner() {
        // The sort spinner sits in the action bar's custom view.
        return (Spinner) activity.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_spinner);
    }

    @Test
    public void opensWithTheFixedTabsAndOwnListsEachShowingItsWords() {
        open();
        // The four fixed lists come first, then the user's own lists.
        assertEquals(Arrays.asList("History", "Bookmarks", "Notes", "Remembered", "Verbs"), tabTitles());
        List<List<String>> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            pager().setCurrentItem(i);
            shown.add(shownWords());
        }
        // The default order is newest first by date, so kiwi, banana, apple and go, run, reversing
        // the order in which setUp added them.
        assertEquals(Arrays.asList(Arrays.asList("kiwi", "banana", "apple"), Arrays.asList("cherry"),
                Arrays.asList("date"), Arrays.asList("elder"), Arrays.asList("go", "run")), shown);
        pager().setCurrentItem(2);
        // On the Notes tab, the row's subtitle shows the note.
        assertEquals("a fruit", ((TextView) row("date").findViewById(R.id.textViewSub)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theSortChoiceReadsInFullOnA360dpWidePhone() {
        open();
        // Native graphics and the phone-sized qualifier make the label really measured, so an
        // ellipsis count of 0 means "By Count" fits in full.
        sortSpinner().setSelection(2);
        idle();
        TextView choice = (TextView) sortSpinner().getSelectedView();
        assertEquals("By Count", choice.getText().toString());
        assertEquals(0, choice.getLayout().getEllipsisCount(0));
    }

    @Test
    public void sortsByWordCountOrDateAndKeepsTheChoice() throws Exception {
        open();
        sortSpinner().setSelection(1);
        // Index 1 sorts alphabetically. Index 2 sorts by count, highest first, and appends the
        // count to each row's text.
        assertEquals(Arrays.asList("apple", "banana", "kiwi"), shownWords());
        sortSpinner().setSelection(2);
        assertEquals(Arrays.asList("apple", "kiwi", "banana"), shownWords());
        assertEquals("apple (3)", ((TextView) row("apple").findViewById(R.id.textView)).getText().toString());
        File prefs = new File(DictBoxApp.getInstance().getPreferencesFilePath());
        // The choice is written to the preferences file under SORTBY as its label.
        assertEquals("By Count", new JSONObject(FileUtils.readFileToString(prefs, "UTF-8")).getString("SORTBY"));

        // Destroying the screen and opening a new one checks that the choice is read back from the
        // preferences.
        controller.pause().stop().destroy();
        open();
        assertEquals(2, sortSpinner().getSelectedItemPosition());
        // the choice reads light on the dark bar
        assertTrue(Color.luminance(((TextView) sortSpinner().getSelectedView()).getCurrentTextColor()) > 0.5);
        assertEquals(Arrays.asList("apple", "kiwi", "banana"), shownWords());
    }

    @Test
    public void editModeDeletesTheSelectedWordsFromTheListFile() throws Exception {
        open();
        // Edit mode shows a check box on each row, and the test ticks banana and apple.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        idle();
        View checkBox = row("banana").findViewById(R.id.checkBoxSelection);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        checkBox.performClick();
        row("apple").findViewById(R.id.checkBoxSelection).performClick();
        click(R.id.tv_Delete);
        // Confirming the alert carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The deletion completes after the click returns, so the test waits until one word is
        // left.
        TestSupport.waitUntil(() -> shownWords().size() == 1);
        assertEquals(Arrays.asList("kiwi"), shownWords());
        // The History file on disk is rewritten without the removed words.
        String saved = FileUtils.readFileToString(new File(WordListManager.getListPath("History.json")), "UTF-8");
        assertTrue(saved.contains("kiwi"));
        assertFalse(saved.contains("apple") || saved.contains("banana"));
    }

    @Test
    public void sharesTheListOneWordPerLine() {
        open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // Share starts a chooser wrapping ACTION_SEND. Its text lists apple, banana, kiwi, each
        // followed by a newline, which is not the newest-first order the tab shows.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("apple\nbanana\nkiwi\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewStartsFlashcardsOnTheListAndAnEmptyListIsRefused() {
        open();
        // Tab 1 is Bookmarks.
        pager().setCurrentItem(1);
        idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reviewWord));
        Intent cards = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlashCardActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals("Bookmarks", cards.getStringExtra("wordlist"));
        assertEquals(1, cards.getIntExtra("wordlist_type", 0));
        assertEquals("Bookmarks", cards.getStringExtra("HEADER_TITLE"));
        assertTrue(cards.getBooleanExtra("showBookMarkWordList", false));
        // The app-level flashCardList is filled with the list's words, and FlashCardActivity reads
        // its words from there.
        assertNotNull(DictBoxApp.getInstance().flashCardList.findWord("cherry"));

        // Emptying Remembered in memory makes review show the empty-list alert instead of starting
        // the flashcards.
        WordListManager.getInstance().rememberedList.words.clear();
        pager().setCurrentItem(3);
        idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reviewWord));
        assertEquals(activity.getString(R.string.text_list_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void speaksAWordAskedToBeSpokenOnceTheVoiceDataIsThere() {
        // The US voice is registered before open(), so the engine created later finds it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        open();
        // A passing voice data result makes the activity create the engine, and the test then
        // reports a successful init itself.
        shadowOf(activity).receiveResult(voiceDataCheck, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        idle();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A TRY_PLAY_OFFLINE event carrying a word and a language makes the engine speak that
        // word.
        SyncEvent speak = new SyncEvent("TRY_PLAY_OFFLINE");
        speak.word = "kiwi";
        speak.language = "en-US";
        EventBus.getDefault().post(speak);
        idle();
        assertEquals("kiwi", shadowOf(engine).getLastSpokenText());
    }

    @Test
    public void addsAListAndCopiesSelectedWordsIntoAnotherOrANewList() throws Exception {
        open();
        // Naming a new list appends its tab at index 5, selects it, and creates its file.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        idle();
        enterName("Fruits");
        assertEquals("Fruits", tabTitles().get(5));
        assertEquals(5, pager().getCurrentItem());
        assertTrue(new File(WordListManager.getListPath("Fruits.json")).exists());
        // a blocked character refuses the name, in the first place too
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        idle();
        // A name containing "/" is refused with a toast and adds no tab.
        enterName("/Trip");
        assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
        assertEquals(6, tabTitles().size());

        pager().setCurrentItem(0);
        // A long press selects apple and shows the Copy action; picking Fruits copies it there,
        // and the test waits because the copy completes later.
        longPress("apple");
        click(R.id.tv_Copy);
        pick("Fruits");
        WordList fruits = WordListManager.getInstance().findList("Fruits");
        TestSupport.waitUntil(() -> fruits.containsWord("apple"));
        assertEquals(1, fruits.getWordCount());

        // "New list" asks for a name and copies the selection into it
        longPress("kiwi");
        click(R.id.tv_Copy);
        pick("New list");
        enterName("Snacks");
        TestSupport.waitUntil(() -> tabTitles().contains("Snacks"));
        WordList snacks = WordListManager.getInstance().findList("Snacks");
        assertTrue(snacks.containsWord("apple") && snacks.containsWord("kiwi"));
        assertEquals(2, snacks.getWordCount());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Creating a list through "New list" starts no other screen; one more voice data check is
        // allowed.
        assertTrue(started == null || TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(started.getAction()));
    }

    @Test
    public void aListMadeWithoutCopyingWordsGetsItsTab() {
        open();
        // Creating a list without copying words still adds its tab and writes its file.
        activity.onWordListCreated("Fruits", false, new ArrayList<>());
        idle();
        assertEquals("Fruits", tabTitles().get(5));
        assertTrue(new File(WordListManager.getListPath("Fruits.json")).exists());
    }

    @Test
    public void openingAWordReturnsItToTheCaller() {
        open();
        ListView list = shownList();
        int position = shownWords().indexOf("banana");
        // Tapping a word finishes the screen with RESULT_OK and the word in WORD_SELECTED_KEY.
        list.performItemClick(row("banana"), position, position);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("banana", shadowOf(activity).getResultIntent().getStringExtra(AppConstants.WORD_SELECTED_KEY));
    }

    @Test
    public void managesListsReorderRenameDeleteAndTheChangeSurvivesARestart() throws Exception {
        WordListManager lists = WordListManager.getInstance();
        // The own lists are now Verbs, Nouns, Adjectives at tabs 4 to 6.
        add(lists.getOrCreateList("Nouns"), "cat");
        add(lists.getOrCreateList("Adjectives"), "big");
        open();
        pager().setCurrentItem(6);
        assertEquals(Arrays.asList("big"), shownWords());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_manage));
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordListOrderActivity.class.getName(), manage.getComponent().getClassName());
        // The screen is paused and stopped so that resuming later acts like coming back from the
        // manage screen.
        controller.pause().stop();

        WordListOrderActivity order = Robolectric.buildActivity(WordListOrderActivity.class, manage).setup().get();
        order.drop(2, 0); // Adjectives, Verbs, Nouns
        ListView rows = (ListView) order.findViewById(R.id.dragSortListView);
        // Tapping row 1 (Verbs) and choosing item 0 leads to a name dialog, and "Actions" renames
        // the list.
        rows.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        enterName("Actions");
        // Tapping row 2 (Nouns), choosing item 1 and confirming removes that list.
        rows.performItemClick(null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        order.finish();

        // On resume the tabs are rebuilt to show the new order and names.
        controller.start().resume();
        idle();
        assertEquals(Arrays.asList("Adjectives", "Actions"), tabTitles().subList(4, tabTitles().size()));
        pager().setCurrentItem(5);
        assertEquals(new HashSet<>(Arrays.asList("go", "run")), new HashSet<>(shownWords()));

        // a new process reads the lists from the preferences and the list files
        DictBoxApp app = DictBoxApp.getInstance();
        // Resetting the singletons, clearing the preferences and running onCreate again plays a
        // new process reading the saved state.
        TestSupport.resetSingletons();
        app.preferencesJson = null;
        app.onCreate();
        List<String> names = new ArrayList<>();
        for (com.dalvifen.dictbox.model.BookmarkGroup g : WordListManager.getInstance().getWordListInfo()) {
            names.add(g.name);
        }
        assertEquals(Arrays.asList("Adjectives", "Actions"), names);
        assertNotNull(WordListManager.getInstance().findList("Actions").findWord("run"));
        // The removed list's file is gone from disk.
        assertFalse(new File(WordListManager.getListPath("Nouns.json")).exists());
    }
}
