/*
 * Checks WordList's rules: how repeats are counted, how empty words are handled, how changes are
 * reported as SyncEvents, how history is trimmed, and how notes and counts round-trip through the
 * list files. The test object is itself the EventBus subscriber and records every SyncEvent in
 * events. Each test registers only after its setup adds, so those earlier changes are never
 * recorded. tearDown unregisters and resets the singletons, so the lists held by WordListManager
 * start empty in the next test.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvifen.dictbox.model.SyncEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordListRulesTest {
    /**
     * onListChanged fills this list. EventBus's default thread mode delivers on the posting
     * thread, so the events are here as soon as the list call returns.
     */
    final List<SyncEvent> events = new ArrayList<>();

    @Subscribe
    public void onListChanged(SyncEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering first stops this instance from receiving events that the next test posts.
        EventBus.getDefault().unregister(this);
        TestSupport.resetSingletons();
    }

    @Test
    public void addingCountsRepeatsAndRemovingPostsOneChangeAGroup() {
        WordList list = new WordList("Verbs");
        list.addWord("run");
        list.addWord("run");
        list.addWord("");
        // Adding "run" twice and "" leaves one entry: a repeat adds no second entry, and the empty
        // word is not added.
        assertEquals(1, list.getWordCount());

        // a word copied in again counts one more and moves to the end
        list.addWord("go");
        // Re-adding "run" after "go" moves it to index 1, raises its count to 2 and replaces its
        // meaning.
        list.addWordWithMeaning("run", "to move fast", false);
        assertEquals("run", list.words.get(1).getWord());
        assertEquals(2, list.words.get(1).getCount());
        assertEquals("to move fast", list.words.get(1).getMeaning());

        // Registering only now keeps the adds above out of events.
        EventBus.getDefault().register(this);
        list.beginGroup();
        list.removeMatchingWord("run", true);
        list.removeMatchingWord("go", true);
        // While the group is open, the removals post nothing.
        assertTrue(events.isEmpty());
        // Closing the group posts one SyncEvent whose "word-actions" holds both removals, in call
        // order.
        list.endGroup();
        assertEquals(0, list.getWordCount());
        assertEquals(1, events.size());
        assertEquals(AppConstants.NOTIFICATION_WORD_LIST_CHANGED, events.get(0).message);
        List<Map> actions = (List<Map>) events.get(0).userInfo.get("word-actions");
        assertEquals(2, actions.size());
        assertEquals(AppConstants.ACTION_REMOVE, actions.get(0).get("word_action"));
    }

    /** The word actions of the posted changes, in the order receivers get them. */
    List<Object> postedActions() {
        List<Object> actions = new ArrayList<>();
        for (SyncEvent event : events) {
            for (Map action : (List<Map>) event.userInfo.get("word-actions")) {
                actions.add(action.get("word_action"));
            }
        }
        return actions;
    }

    @Test
    public void aWordCopiedInAgainIsSentRemovedThenAddedAlsoWhileAGroupIsOpen() {
        WordList list = new WordList("Verbs");
        list.addWordWithMeaning("run", "to move", false);
        EventBus.getDefault().register(this);
        list.addWordWithMeaning("run", "to move fast", false);
        // Outside a group, a word copied in again is reported as a removal followed by an
        // addition.
        assertEquals(Arrays.asList(AppConstants.ACTION_REMOVE, AppConstants.ACTION_ADD), postedActions());

        events.clear();
        list.beginGroup();
        // Inside a group, the same remove-then-add pair comes out on endGroup, in the same order.
        list.addWordWithMeaning("run", "to hurry", false);
        list.endGroup();
        assertEquals(Arrays.asList(AppConstants.ACTION_REMOVE, AppConstants.ACTION_ADD), postedActions());
    }

    @Test
    public void historyCountsLookupsAndKeepsAtMostTenThousandWords() {
        // Looking up "water" again moves it behind "fire" with count 2, while "fire" keeps count
        // 1.
        WordList history = WordListManager.getInstance().historyList;
        WordListManager.getInstance().addToHistory("water");
        WordListManager.getInstance().addToHistory("fire");
        WordListManager.getInstance().addToHistory("water");
        assertEquals("water", history.words.get(1).getWord());
        assertEquals(2, history.findWord("water").getCount());
        assertEquals(1, history.findWord("fire").getCount());

        // Generated words fill the history to exactly 10000 entries, with fire at index 0 and
        // water at index 1.
        for (int i = history.getWordCount(); i < 10000; i++) {
            history.words.add(new WordEntry("w" + i));
        }
        // Adding at the limit drops the oldest entry, fire, so the size stays 10000 and earth
        // lands at index 9999.
        WordListManager.getInstance().addToHistory("earth");
        assertEquals(10000, history.getWordCount());
        assertNull(history.findWord("fire"));
        assertEquals("earth", history.words.get(9999).getWord());
    }

    @Test
    public void notesAndCountsSurviveSavingAndLoading() {
        WordListManager lists = WordListManager.getInstance();
        // A second note for the same word replaces the first, keeps a single entry and raises its
        // count to 2.
        lists.notesList.addWordWithNotes("date", "a fruit");
        lists.notesList.addWordWithNotes("date", "a day");
        assertEquals(1, lists.notesList.getWordCount());
        assertEquals("a day", lists.notesList.findWord("date").getNotesOrMeaning());
        lists.notesList.save(true);
        WordList custom = lists.getOrCreateList("Verbs");
        custom.addWordWithMeaning("run", "to move fast", false);
        custom.save(true);

        // loadList reads the saved file into a new WordList, so these assertions test what was
        // written to disk, not the objects in memory.
        WordEntry note = lists.loadList("Notes").findWord("date");
        assertEquals("a day", note.getNotes());
        assertEquals(2, note.getCount());
        WordEntry run = lists.loadList("Verbs").findWord("run");
        assertEquals("to move fast", run.getMeaning());
        // The creation date read back from the file matches the one held in memory.
        assertEquals(custom.findWord("run").getSortableDate(), run.getSortableDate());
        // Words added to a custom list do not appear in the Remembered list.
        assertFalse(lists.loadList("Remembered").containsWord("run"));
    }
}
