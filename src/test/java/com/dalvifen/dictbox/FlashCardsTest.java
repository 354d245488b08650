/*
 * Checks the flash card screens on the Bookmarks list, which setUp fills with three words and
 * saves before any screen loads it. An online handler answers every translator request with one
 * fixed translation and records each URL, and a text-to-speech engine is installed for the sound
 * button. open() sets the app's flashCardList, starts FlashCardActivity and keeps it in the
 * activity field. The helpers pager(), card() and view() read that field, so open must run first.
 * card() finds the fragment for the pager's current page and fires its page-finished callback, so
 * the card writes its meaning into the WebView, where pageScript reads it.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvifen.dictbox.activity.FlashCardActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.activity.FlashCardWordListPreviewActivity;
import com.dalvifen.dictbox.activity.OnlineImagesActivity;
import com.dalvifen.dictbox.dialogs.FlashCardFragment;
import com.dalvifen.dictboxku.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Flash cards of the Bookmarks list: "water" and "apple" are in the bundled dictionaries,
 * "heval" in none, so its meaning comes from the online translator (a hand-made answer).
 */
@RunWith(RobolectricTestRunner.class)
public class FlashCardsTest {
    /**
     * The URLs the translator handler was asked for, in order; the first test checks the query of
     * the first one.
     */
    final List<String> requested = new ArrayList<>();
    /**
     * Set by open(Intent) and read by every helper below, so a test has to open the screen before
     * using them.
     */
    FlashCardActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.installBundledDicts();
        TestSupport.answerOnlineRequests(url -> {
            requested.add(url);
            // Every online request gets this same body, so a word found in no bundled dictionary
            // shows "friend" as its meaning.
            return "{\"sentences\":[{\"trans\":\"friend\"}]}";
        });
        TestSupport.installTextToSpeech();
        WordList bookmarks = WordListManager.getInstance().bookmarksList;
        // The card order follows the order added: water is page 0, apple page 1, heval page 2, and
        // the tests page by these indexes.
        for (String word : new String[]{"water", "apple", "heval"}) {
            bookmarks.addWord(word);
        }
        // Saved so that the list loaded by name in open holds the three words.
        bookmarks.save(true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cards as the word lists screen's review action starts them. */
    FlashCardActivity open(String list) {
        // The card screen takes its words from the app's flashCardList, so it is filled before the
        // activity is built.
        DictBoxApp.getInstance().flashCardList = WordListManager.getInstance().loadList(list);
        Intent intent = new Intent(DictBoxApp.getInstance(), FlashCardActivity.class)
                .putExtra("wordlist", list).putExtra("wordlist_type", 1)
                .putExtra("HEADER_TITLE", list).putExtra("showBookMarkWordList", true);
        return open(intent);
    }

    FlashCardActivity open(Intent intent) {
        ActivityController<FlashCardActivity> controller = Robolectric.buildActivity(FlashCardActivity.class, intent);
        activity = controller.setup().get();
        // Lets the work the screen posts during setup run before the test looks at the cards.
        idle();
        return activity;
    }

    ViewPager pager() {
        return activity.findViewById(R.id.viewPagerFlashCard);
    }

    /** The card showing, its page loaded. */
    FlashCardFragment card() {
        // The pager keeps more than one card fragment alive, so the one whose cardIndex matches
        // the current page is the card being shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FlashCardFragment && ((FlashCardFragment) f).cardIndex == pager().getCurrentItem()) {
                WebView page = f.getView().findViewById(R.id.webViewMeaning);
                // Robolectric loads no real page, so the page-finished callback is called by hand.
                // This makes the card write its meaning and is done again on every call to card().
                shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/js/meaning_flashcard.html");
                return (FlashCardFragment) f;
            }
        }
        // Fails when no fragment matches the current page, for example when the pager has not yet
        // made that card.
        throw new AssertionError("no card");
    }

    static String pageScript(FlashCardFragment card) {
        // The last URL loaded into the meaning WebView; once the card is filled this is the
        // javascript: call that carries the meaning.
        return shadowOf((WebView) card.getView().findViewById(R.id.webViewMeaning)).getLastLoadedUrl();
    }

    static View view(FlashCardFragment card, int id) {
        return card.getView().findViewById(id);
    }

    static String picturePath(FlashCardFragment card) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view(card, R.id.imgViewFlashCard)).getDrawable();
        // Null when the card shows no picture; otherwise the file the bitmap was decoded from, as
        // the Robolectric shadow records it.
        return drawable == null ? null : shadowOf(drawable.getBitmap()).getCreatedFromPath();
    }

    static void savePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 by 4 PNG is enough for the card to decode a bitmap from the file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void cardsShowEachWordWithItsMeaningAndCachedPictureAndPagingMovesOn() throws Exception {
        // The picture is saved where the image cache keeps "water" before the screen opens, so the
        // first card finds it already cached.
        String picture = ImageSearchSource.getOriginPath("water");
        savePicture(new File(picture));
        open("Bookmarks");
        assertEquals("Bookmarks", activity.getTitle().toString());
        assertEquals("water", ((TextView) activity.findViewById(R.id.tv_flashcard_word)).getText().toString());
        FlashCardFragment water = card();
        // The meaning is filled later than the page callback, so the test waits for the script
        // call to appear.
        TestSupport.waitUntil(() -> pageScript(water).startsWith("javascript:setMeaningContent("));
        // "av" comes from the bundled dictionary entry for water.
        assertTrue(pageScript(water).contains("av"));
        assertEquals(picture, picturePath(water));

        // Page 2 is heval, the word found in no bundled dictionary.
        pager().setCurrentItem(2);
        idle();
        FlashCardFragment heval = card();
        assertEquals("heval", heval.word);
        // Its meaning comes from the online answer, which arrives asynchronously.
        TestSupport.waitUntil(() -> pageScript(heval).contains("friend"));
        // The first recorded request carries the source and target languages and the word heval.
        assertTrue(requested.get(0).contains("sl=ku&tl=en&tbb=1&q=heval"));
        assertEquals(null, picturePath(heval));
        assertEquals("heval", ((TextView) activity.findViewById(R.id.tv_flashcard_word)).getText().toString());
    }

    @Test
    public void changeImageTakesThePictureTheImagesScreenReturns() throws Exception {
        open("Bookmarks");
        // The change-image button starts the images screen for the card's word, which is water on
        // page 0.
        view(card(), R.id.imgChangeImage).performClick();
        Intent images = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnlineImagesActivity.class.getName(), images.getComponent().getClassName());
        assertEquals("water", images.getStringExtra("word"));

        File chosen = new File(DictBoxApp.getInternalFilesPath(), "chosen.png");
        savePicture(chosen);
        // This is the images screen's reply: the word and the path of the picture the user picked.
        shadowOf(activity).receiveResult(images, Activity.RESULT_OK, new Intent()
                .putExtra("word", "water").putExtra(AppConstants.IMAGE_URL_PATH_KEY, chosen.getPath()));
        idle();
        // After the result the picture is held under the cache path for water, and the card shows
        // that path rather than the chosen file's own path.
        assertTrue(ImageSearchSource.hasOriginal("water"));
        assertEquals(ImageSearchSource.getOriginPath("water"), picturePath(card()));
    }

    @Test
    public void tapSwitchesTheModeAndSettingsHideTheWordAndAutoPlayTheCards() {
        open("Bookmarks");
        // A tap on the card switches the screen into mode 2.
        view(card(), R.id.layout_flashcard_container).performClick();
        idle();
        assertEquals(2, activity.flashCardMode);
        pager().setCurrentItem(1);
        idle();
        FlashCardFragment apple = card();
        // In mode 2 the next card hides its word and its meaning page and shows only the content
        // area.
        assertEquals(View.GONE, view(apple, R.id.tv_Word).getVisibility());
        assertEquals(View.VISIBLE, view(apple, R.id.layout_flashcard_content).getVisibility());
        assertEquals(View.GONE, view(apple, R.id.webViewMeaning).getVisibility());
        // A second tap on that card shows its meaning page.
        view(apple, R.id.layout_flashcard_container).performClick();
        idle();
        assertEquals(View.VISIBLE, view(card(), R.id.webViewMeaning).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_flashcard_settings));
        idle();
        View settings = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FlashCardSettingsDialog")).getView();
        // The interval seek bar opens at 12.
        assertEquals(12, ((SeekBar) settings.findViewById(R.id.seekBarTimeInterval)).getProgress());
        // Ticking hide-word hides the header word at once and saves 1 under HIDE_WORD_FLASHCARD in
        // the app's JSON settings.
        settings.findViewById(R.id.checkBoxHideWord).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_flashcard_word).getVisibility());
        assertEquals(1, DictBoxApp.getRootJson().optInt("HIDE_WORD_FLASHCARD"));

        ((SeekBar) settings.findViewById(R.id.seekBarTimeInterval)).setProgress(2);
        // With the interval at 2, ticking this box starts automatic paging, and the random setting
        // reads true.
        settings.findViewById(R.id.checkBox).performClick();
        assertTrue(AppUtils.isRandomEnabled());
        // At 2900 ms the pager is still on page 1, and 100 ms later it is on page 2, so the step
        // takes exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, pager().getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, pager().getCurrentItem());
        // Three more seconds go past the last card, and paging goes round to page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, pager().getCurrentItem());

        // A second tap on the box stops the timer: thirty seconds pass and the page stays the
        // same.
        settings.findViewById(R.id.checkBox).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void aTapOnTheMeaningSwitchesTheModeAndLeavesPagingFree() {
        open("Bookmarks");
        WebView page = (WebView) view(card(), R.id.webViewMeaning);
        // Touching the meaning page locks paging, so a swipe that starts there does not turn the
        // card.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(pagingLocked());
        // An up event 50 ms after the down counts as a tap: it switches the mode and unlocks
        // paging.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(2, activity.flashCardMode);
        assertFalse(pagingLocked());
    }

    /** The pager's own flag that setPagingLocked sets. */
    boolean pagingLocked() {
        // Reads ViewGroup's private flags field through reflection; a nonzero result after masking
        // with this constant means the pager is locked.
        return ((int) ReflectionHelpers.getField(pager(), "mGroupFlags") & 0x80000) != 0;
    }

    @Test
    public void tickPutsTheWordInRememberedAndTakesItOut() {
        open("Bookmarks");
        // The tick adds the card's word to the Remembered list, both in memory and in the saved
        // list that loadList reads back.
        view(card(), R.id.imgBookMark).performClick();
        idle();
        assertTrue(WordListManager.getInstance().rememberedList.containsWord("water"));
        assertTrue(WordListManager.getInstance().loadList("Remembered").containsWord("water"));
        ImageView tick = (ImageView) view(card(), R.id.imgBookMark);
        // The ticked state shows as the green tick drawable.
        assertEquals(R.drawable.ic_action_tick_green, shadowOf(tick.getDrawable()).getCreatedFromResId());

        // Tapping the tick again takes the word out of the saved Remembered list.
        view(card(), R.id.imgBookMark).performClick();
        idle();
        assertFalse(WordListManager.getInstance().loadList("Remembered").containsWord("water"));
    }

    @Test
    public void soundButtonPlaysTheWordOrSaysThereIsNoSound() throws Exception {
        open("Bookmarks");
        FlashCardFragment water = card();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Opening the screen may already have spoken, so the last spoken text is cleared first and
        // only what the button says is checked.
        tts.clearLastSpokenText();
        view(water, R.id.imgSound).performClick();
        // While the word plays, the sound button is hidden and a progress bar is shown; the button
        // comes back when playback ends.
        TestSupport.waitUntil(() -> view(water, R.id.imgSound).getVisibility() == View.VISIBLE);
        assertEquals("water", tts.getLastSpokenText());
        assertEquals(View.GONE, view(water, R.id.soundProgressBar).getVisibility());

        pager().setCurrentItem(2);
        idle();
        view(card(), R.id.imgSound).performClick();
        // heval has no sound, so the button shows a toast that names the word and plays nothing.
        assertEquals(activity.getString(R.string.msg_no_sound, "heval"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCardPickedInTheListScreenIsShown() {
        open("Bookmarks");
        // The list action starts the word list screen, and the test then builds that screen from
        // the same intent.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_flashcard_list));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlashCardWordListActivity.class.getName(), pick.getComponent().getClassName());
        FlashCardWordListActivity list = Robolectric.buildActivity(FlashCardWordListActivity.class, pick).setup().get();
        idle();
        ListView rows = list.findViewById(R.id.listWords);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(activity.getString(R.string.wordlist_bookmark), list.getTitle().toString());
        // Tapping row 2 ends the list screen with that row's index under FLASHCARDINDEX.
        shadowOf(rows).performItemClick(2);
        assertTrue(list.isFinishing());
        assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("FLASHCARDINDEX", -1));

        // That result, sent back to the card screen, moves the pager to page 2.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        assertEquals(2, pager().getCurrentItem());
        assertEquals("heval", card().word);
    }

    @Test
    public void previewShowsTheListAndReviewOpensItsCardsAnEmptyListIsRefused() {
        Intent intent = new Intent(DictBoxApp.getInstance(), FlashCardWordListPreviewActivity.class)
                .putExtra("wordlist", "Bookmarks").putExtra("HEADER_TITLE", "Bookmarks")
                .putExtra("wordlist_type", 1).putExtra("word_fileNameSave", "Bookmarks");
        FlashCardWordListPreviewActivity preview = Robolectric.buildActivity(
                FlashCardWordListPreviewActivity.class, intent).setup().get();
        idle();
        // The preview lists the three saved words.
        assertEquals(3, ((ListView) preview.findViewById(R.id.listViewWords)).getAdapter().getCount());
        preview.findViewById(R.id.btnReviewWord).performClick();
        Intent cards = shadowOf(preview).getNextStartedActivity();
        assertEquals("Bookmarks", cards.getStringExtra("wordlist"));
        // Review starts the card screen with the list name and the bookmark flag, and the cards
        // match the preview's three words.
        assertTrue(cards.getBooleanExtra("showBookMarkWordList", false));
        open(cards);
        assertEquals(3, pager().getAdapter().getCount());

        // Remembered holds no words here, so starting review on it opens a card screen with
        // nothing to show.
        intent.putExtra("wordlist", "Remembered").putExtra("word_fileNameSave", "Remembered");
        preview = Robolectric.buildActivity(FlashCardWordListPreviewActivity.class, intent).setup().get();
        preview.findViewById(R.id.btnReviewWord).performClick();
        open(shadowOf(preview).getNextStartedActivity());
        // The card screen answers an empty list with this alert; pressing OK closes the screen.
        assertEquals(activity.getString(R.string.text_list_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
