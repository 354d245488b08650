/*
 * Checks WordEntry's ordering, equality, notes-or-meaning choice and date helpers, plus
 * SiteComparator's order. Each test builds plain objects in memory and asserts on them directly,
 * with no app state or looper involved.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvifen.dictbox.model.SiteComparator;
import com.dalvifen.dictbox.model.SiteItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordEntryTest {

    @Test
    public void wordsSortByWordAndEqualOnWordAndLanguages() {
        List<WordEntry> words = new ArrayList<>(Arrays.asList(
                new WordEntry("pear"), new WordEntry("apple"), new WordEntry("fig")));
        // The natural order of WordEntry sorts by word here, so the three words come out as apple,
        // fig, pear.
        Collections.sort(words);
        assertEquals("apple", words.get(0).getWord());
        assertEquals("pear", words.get(2).getWord());

        WordEntry english = new WordEntry("gift");
        WordEntry german = new WordEntry("gift");
        // Only the source language differs between the two entries, so the inequality shows that
        // equality takes the languages into account, not just the word.
        german.sourceLang = "de";
        assertNotEquals(english, german);
        assertEquals(english, new WordEntry("gift"));
    }

    @Test
    public void notesWinOverMeaningAndDatesSortAsTime() {
        WordEntry entry = new WordEntry("run");
        entry.meaning = "to move fast";
        assertEquals("to move fast", entry.getNotesOrMeaning());
        entry.notes = "line one\nline two";
        assertEquals("line one\nline two", entry.getNotesOrMeaning());
        // The formatted notes begin with a tab, and the newline becomes a <br/> tag.
        assertEquals("\tline one<br/>line two", entry.getFormattedNotes());

        // With creationDateExt cleared, the sortable date falls back to creationDate and returns
        // it unchanged.
        entry.creationDateExt = null;
        entry.creationDate = "2020-01-02-03-04-05";
        assertEquals("2020-01-02-03-04-05", entry.getSortableDate());
        // An unparsable string yields null rather than an exception.
        assertTrue(WordEntry.parseCreationDate("not a date") == null);
    }

    @Test
    public void sitesSortNewestFirst() {
        SiteItem older = new SiteItem("Old", "http://old.example");
        older.creationDateExt = "2020-01-01-00-00-00-000";
        SiteItem newer = new SiteItem("New", "http://new.example");
        newer.creationDateExt = "2021-01-01-00-00-00-000";
        List<SiteItem> sites = new ArrayList<>(Arrays.asList(older, newer));
        // The later creationDateExt must sort first, so "New" comes before "Old".
        Collections.sort(sites, new SiteComparator());
        assertEquals("New", sites.get(0).name());
    }
}
