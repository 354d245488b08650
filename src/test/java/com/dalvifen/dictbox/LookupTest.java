/*
 * Checks DictManager lookups against the two bundled dictionaries installed in setUp, en_ku and
 * en_en: prefix suggestions, definitions in dictionary order, a word form's child entry, and how
 * disabling and reordering change the results. The helpers run a full search and keep only
 * dictionaries that are not online, so results depend on the bundled files alone. Each test gets
 * its manager from the singleton, and tearDown resets it, so changes to order and enabled state
 * stay within one test.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    /**
     * The singleton manager, taken after the dictionaries are installed so that it sees them.
     */
    DictManager dicts;

    @Before
    public void setUp() throws Exception {
        TestSupport.installBundledDicts();
        dicts = DictManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Ids of the dictionaries with files that answered, in result order. */
    private List<String> offlineAnswers(String word) {
        List<String> ids = new ArrayList<>();
        // searchWord with false gives definitions in the manager's dictionary order; online
        // dictionaries are skipped so only file answers count.
        for (Definition def : dicts.searchWord(word, false)) {
            if (!def.dict.isOnline()) {
                ids.add(def.dict.getId());
            }
        }
        return ids;
    }

    /**
     * The definition from the dictionary with this id, or null when that dictionary gave no
     * answer.
     */
    private Definition answerOf(String id, String word) {
        for (Definition def : dicts.searchWord(word, false)) {
            if (def.dict.getId().equals(id)) {
                return def;
            }
        }
        return null;
    }

    @Test
    public void suggestionsAndDefinitionsComeFromEachEnabledDictionary() {
        // Called with a null language, this overload gives prefix suggestions: "ru" matches only
        // "run".
        List<WordItem> suggestions = dicts.searchWord("ru", null);
        assertEquals(1, suggestions.size());
        assertEquals("run", suggestions.get(0).word);

        // Both dictionaries answer "water", en_ku first because it comes first in the default
        // order.
        assertEquals(java.util.Arrays.asList("en_ku", "en_en"), offlineAnswers("water"));
        assertTrue(answerOf("en_ku", "water").text.contains("av"));
        assertTrue(answerOf("en_en", "water").text.length() > 10);

        // An unknown word gives no file answers, and lookupWordAll gives null; for a known word it
        // gives the first dictionary's answer.
        assertEquals(new ArrayList<String>(), offlineAnswers("xyzzy"));
        assertNull(dicts.lookupWordAll("xyzzy"));
        assertEquals("en_ku", dicts.lookupWordAll("water").dict.getId());
    }

    @Test
    public void aFormOfAWordBringsItsEntryAsChild() {
        Definition def = answerOf("en_en", "ran");
        // The form "ran" has no text of its own; its entry is the child "run", whose title becomes
        // an h3 heading in the HTML.
        assertEquals("", def.text);
        assertEquals("run", def.children.get(0).title);
        assertTrue(def.toHtml().contains("<h3>run</h3>"));
    }

    @Test
    public void disabledDictionaryIsLeftOutAndOrderFollowsMoves() {
        BaseDict english = dicts.getDictByName("en_en");
        english.setDisabled(true);
        assertTrue(english.isDisabled());
        // With en_en disabled, one enabled dictionary is left, and only en_ku answers.
        assertEquals(1, dicts.countEnabledDicts());
        assertEquals(java.util.Arrays.asList("en_ku"), offlineAnswers("water"));
        // Prefix suggestions for "en" still come while en_en is disabled.
        assertTrue(dicts.searchWord("wat", "en").isEmpty() == false);

        english.setDisabled(false);
        assertEquals(java.util.Arrays.asList("en_ku", "en_en"), offlineAnswers("water"));

        // Moving en_en to the top changes both the order of the results and the order of getDicts.
        dicts.moveDictToTop("en_en");
        assertEquals(java.util.Arrays.asList("en_en", "en_ku"), offlineAnswers("water"));
        assertEquals("en_en", dicts.getDicts().get(0).getId());
    }

    @Test
    public void setDictEnabledTakesTrueAsEnabled() {
        BaseDict english = dicts.getDictByName("en_en");
        // The flag means enabled, the opposite of setDisabled: false disables and true enables.
        dicts.setDictEnabled(english, false);
        assertTrue(english.isDisabled());
        assertEquals(java.util.Arrays.asList("en_ku"), offlineAnswers("water"));
        dicts.setDictEnabled(english, true);
        assertFalse(english.isDisabled());
        assertEquals(java.util.Arrays.asList("en_ku", "en_en"), offlineAnswers("water"));
    }
}
