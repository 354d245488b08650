/*
 * Robolectric tests of the dictionary manager screen: switching dictionaries off, reordering them,
 * deleting them, and listing, downloading and installing dictionaries from a server. Each test
 * starts with the bundled dictionaries installed and opens DictsManagerActivity through open. It
 * then checks both the adapter's rows and what a lookup returns, often again after restartApp to
 * prove the change was saved. Server tests point AppConstants.SERVER_URL at a local server over a
 * data folder; tearDown stops that server and puts the saved URL back.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvifen.dictbox.appserver.LocalAppServer;
import com.dalvifen.dictboxku.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictsManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    LocalAppServer server;
    /**
     * SERVER_URL is a static field that serve overwrites, so its value is kept here and restored
     * in tearDown.
     */
    final String serverUrl = AppConstants.SERVER_URL;
    ActivityController<DictsManagerActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.installBundledDicts();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        AppConstants.SERVER_URL = serverUrl;
        TestSupport.resetSingletons();
    }

    private DictsManagerActivity open(int showAs) {
        Intent intent = new Intent();
        if (showAs != 0) {
            // A nonzero SHOW_AS opens the screen in another mode; with 2 it shows the server's
            // languages, and hide_ads leaves the ad container empty.
            intent.putExtra("SHOW_AS", showAs).putExtra("hide_ads", true);
        }
        controller = Robolectric.buildActivity(DictsManagerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void serve(File root) {
        server = LocalAppServer.start(root);
        // From here on, requests built from SERVER_URL go to the local server.
        AppConstants.SERVER_URL = server.getBaseUrl();
    }

    /** The row of a dictionary as the screen's adapter makes it. */
    private View row(String id) {
        DictsManagerFragment fragment = controller.get().dictsFragment;
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            if (fragment.adapter.getItem(i).getId().equals(id)) {
                // getView with a null convertView builds a fresh row, so its switch and delete
                // button reflect the current state.
                return fragment.adapter.getView(i, null, fragment.listView);
            }
        }
        return null;
    }

    private List<String> rows() {
        List<String> ids = new ArrayList<>();
        DictsManagerFragment fragment = controller.get().dictsFragment;
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            ids.add(fragment.adapter.getItem(i).getId());
        }
        return ids;
    }

    /** Ids of the dictionaries with files that answered, in result order. */
    private List<String> answers(String word) {
        List<String> ids = new ArrayList<>();
        for (Definition def : DictManager.getInstance().searchWord(word, false)) {
            // Online sources are left out, so the list holds only dictionaries with files.
            if (!def.dict.isOnline()) {
                ids.add(def.dict.getId());
            }
        }
        return ids;
    }

    private void waitForDialog(final String text) throws Exception {
        // The message is compared as text through String.valueOf, which also copes with a dialog
        // that has no message.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    private void waitForList() throws Exception {
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
    }

    @Test
    public void switchingADictionaryOffKeepsItOutOfLookupsAcrossARestart() throws Exception {
        open(0);
        SwitchCompat english = row("en_en").findViewById(R.id.switchButton);
        assertTrue(english.isChecked());
        // Switching en_en off leaves only en_ku answering "water".
        english.performClick();
        assertEquals(Arrays.asList("en_ku"), answers("water"));

        controller.pause().stop().destroy();
        TestSupport.restartApp();
        assertEquals(Arrays.asList("en_ku"), answers("water"));
        open(0);
        assertFalse(((SwitchCompat) row("en_en").findViewById(R.id.switchButton)).isChecked());
        assertTrue(((SwitchCompat) row("en_ku").findViewById(R.id.switchButton)).isChecked());
    }

    @Test
    public void draggingADictionaryReordersLookupsAcrossARestart() throws Exception {
        open(0);
        List<String> ids = rows();
        // Moving en_en to en_ku's position pushes en_ku down by one; for example, with en_ku at 0
        // and en_en at 1, en_en ends at 0 and en_ku at 1.
        controller.get().dictsFragment.listView.moveItem(ids.indexOf("en_en"), ids.indexOf("en_ku"));
        assertEquals(ids.indexOf("en_ku"), rows().indexOf("en_en"));
        assertEquals(ids.indexOf("en_ku") + 1, rows().indexOf("en_ku"));
        // Lookup results follow the new list order.
        assertEquals(Arrays.asList("en_en", "en_ku"), answers("water"));

        controller.pause().stop().destroy();
        TestSupport.restartApp();
        assertEquals(Arrays.asList("en_en", "en_ku"), answers("water"));
    }

    @Test
    public void deletingADictionaryRemovesOnlyItsFiles() throws Exception {
        open(0);
        // online sources have no files to delete
        assertEquals(View.INVISIBLE, row("wikipedia_en").findViewById(R.id.buttonDelete).getVisibility());
        row("en_ku").findViewById(R.id.buttonDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 'English - Kurdish'?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(rows().contains("en_ku"));
        // Deleting empties en_ku's folder but keeps the folder itself, while en_en keeps its four
        // files.
        assertEquals(0, new File(DictManager.getPredictsDirFor(true), "en_ku").list().length);
        assertEquals(4, new File(DictManager.getPredictsDirFor(true), "en_en").list().length);
        assertEquals(Arrays.asList("en_en"), answers("water"));
        TestSupport.restartApp();
        assertFalse(DictManager.getInstance().hasDict("en_ku"));
    }

    @Test
    public void aLanguageFromTheServerListsItsDictionariesAndOneDownloadsAndInstalls() throws Exception {
        serve(new File("stubs/appserver-data"));
        // Mode 2 loads the language list from the server, and the list view's adapter is set once
        // the list arrives.
        DictsManagerActivity activity = open(2);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.viewAdsContainer)).getChildCount());
        ListView languages = activity.findViewById(R.id.listViewDicts);
        TestSupport.waitUntil(() -> languages.getAdapter() != null);
        assertEquals("German", ((LanguageItem) languages.getItemAtPosition(0)).englishName);
        // Clicking the first language fetches its dictionaries, which are shown in a list dialog
        // with name and size.
        languages.performItemClick(null, 0, 0);

        waitForList();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("German - English (1 KB)"),
                Arrays.asList((Object[]) shadowOf(list).getItems()));
        // Choosing the item downloads and unzips the dictionary into the extra dictionaries
        // folder, and its row appears.
        shadowOf(list).clickOnItem(0);

        TestSupport.waitUntil(() -> rows().contains("de_en"));
        assertTrue(new File(DictManager.getExtraDictsDirFor(true), "de_en/de_en.ifo").exists());
        assertEquals(Arrays.asList("de_en"), answers("Wasser"));
        assertTrue(activity.dictsFragment.isVisible());
    }

    @Test
    public void theLanguageListComesBackWhenItsViewIsMadeAgain() throws Exception {
        serve(new File("stubs/appserver-data"));
        DictsManagerActivity activity = open(2);
        TestSupport.waitUntil(() -> ((ListView) activity.findViewById(R.id.listViewDicts)).getAdapter() != null);
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment languages = fragments.findFragmentById(R.id.dictsContainer);
        // Detaching and re-attaching rebuilds the fragment's view; the list is read right away, so
        // it must be refilled from kept data without a new server answer.
        fragments.beginTransaction().detach(languages).commitNow();
        fragments.beginTransaction().attach(languages).commitNow();
        ListView list = activity.findViewById(R.id.listViewDicts);
        assertEquals("German", ((LanguageItem) list.getItemAtPosition(0)).englishName);
    }

    @Test
    public void serverErrorsAndABrokenZipShowTheirMessageAndInstallNothing() throws Exception {
        // Only offline_dicts.json and a zip cut to half its bytes are served, so the language list
        // request fails while the dictionary listing still answers.
        File data = new File(folder.getRoot(), "dictboxapp");
        FileUtils.copyFileToDirectory(new File("stubs/appserver-data/dictboxapp/offline_dicts.json"), data);
        byte[] zip = FileUtils.readFileToByteArray(new File("stubs/appserver-data/dictboxapp/dicts/de_en.zip"));
        FileUtils.writeByteArrayToFile(new File(data, "dicts/de_en.zip"), Arrays.copyOf(zip, zip.length / 2));
        serve(folder.getRoot());

        // no language list on the server
        DictsManagerActivity activity = open(2);
        waitForDialog(activity.getString(R.string.msg_connect_fail));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewDicts)).getAdapter().getCount());

        // the zip is cut short
        activity.onLanguageSelected("de");
        waitForList();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForDialog(activity.getString(R.string.msg_dict_download_fail));
        assertFalse(DictManager.getInstance().hasDict("de_en"));
        // The broken download leaves no file in the extra dictionaries folder.
        assertEquals(0, new File(DictManager.getExtraDictsDirFor(true)).list().length);

        // the server is gone when the dictionary's address is fetched
        activity.onLanguageSelected("de");
        waitForList();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The server stops after the list is shown, so the request for the dictionary's address
        // fails; reset drops the old dialog so waitForDialog sees only a new one.
        server.stop();
        server = null;
        ShadowAlertDialog.reset();
        shadowOf(list).clickOnItem(0);
        waitForDialog(activity.getString(R.string.msg_dict_download_fail));
        assertFalse(DictManager.getInstance().hasDict("de_en"));
    }
}
