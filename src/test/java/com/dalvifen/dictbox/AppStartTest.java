/*
 * Robolectric tests of app start-up: preferences, history and the dictionary list are loaded,
 * billing reports an unpaid user, and the bundled dictionaries are installed on first run. Each
 * test changes something, calls restartApp and checks that the saved state is loaded again, while
 * tearDown resets the singletons so the next test starts fresh.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void startLoadsPreferencesListsDictionariesAndBillingUnpaid() throws Exception {
        // getInstance brings the app up, and the asserts then read what start-up loaded.
        DictBoxApp app = DictBoxApp.getInstance();
        assertNotNull(app.getInAppHelper());
        assertFalse(DictBoxApp.isProUser());
        assertNotNull(WordListManager.getInstance().historyList);
        // the built-in sources are there before any dictionary is installed
        assertTrue(DictManager.getInstance().hasDict("wikipedia_en"));
        assertTrue(DictManager.getInstance().hasDict("urbandict"));

        DictBoxApp.setPref(AppConstants.FONT_SIZE_KEY, 27);
        // The font size is saved explicitly, while the history word is only added, yet both are
        // read back after the restart.
        DictBoxApp.savePreferences();
        WordListManager.getInstance().addToHistory("water");

        TestSupport.restartApp();
        assertEquals(27, DictBoxApp.getRootJson().optInt(AppConstants.FONT_SIZE_KEY));
        assertNotNull(WordListManager.getInstance().historyList.findWord("water"));
    }

    @Test
    public void firstRunInstallsBundledDictionariesAndLoadsThem() throws Exception {
        // The count is 0 here even though the online sources already exist.
        assertEquals(0, DictManager.getInstance().countEnabledDicts());

        TestSupport.installBundledDicts();

        assertTrue(new File(DictManager.getPredictsDirFor(true) + "/en_ku/en_ku.ifo").exists());
        // This saved flag is checked before the restart; after the restart, startDictsExtraction
        // starts no task.
        assertTrue(DictBoxApp.getRootJson().has(AppConstants.FINISHED_INSTALL_DICTS_FROM_ASSETS_KEY));
        assertEquals(2, DictManager.getInstance().countEnabledDicts());
        List<String> ids = new ArrayList<>();
        for (BaseDict d : DictManager.getInstance().getDicts()) {
            ids.add(d.getId());
        }
        // the installed dictionaries come before the online sources
        assertTrue(ids.indexOf("en_ku") < ids.indexOf("wikipedia_en"));

        // a later start does not extract again but loads what is installed
        TestSupport.restartApp();
        // With the flag saved, extraction leaves dictsExtractionTask null, and the two installed
        // dictionaries load anyway.
        DictBoxApp.getInstance().startDictsExtraction();
        assertEquals(null, DictBoxApp.getInstance().dictsExtractionTask);
        assertEquals(2, DictManager.getInstance().countEnabledDicts());
    }
}
