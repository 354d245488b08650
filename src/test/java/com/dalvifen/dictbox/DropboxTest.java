/*
 * Runs the Dropbox backup, restore and import screens against a local server that serves a
 * temporary folder. setUp starts the server, points DropboxClient's static host and request config
 * at it, and stores the token the server accepts, so every client call made by the screens reaches
 * the local server. Each test writes files into the served folder, opens DropboxListActivity
 * through openFolder, and picks a file through choose. It then restarts the app to check what the
 * word lists kept on disk. tearDown stops the server, puts the statics back to the default host
 * and a fresh config, and resets the app's singletons.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.activity.BookmarkActivity;
import com.dalvifen.dictbox.activity.DropboxListActivity;
import com.dalvifen.dictbox.dropboxserver.LocalDropboxServer;
import com.dalvifen.dictbox.model.DropboxClient;
import com.dalvifen.dictboxku.R;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.Metadata;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so no test sees another
     * test's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The root the local server serves: a file written under it is what the Dropbox screens list
     * and download.
     */
    File dropbox;
    /**
     * Started in setUp and stopped in tearDown; its host and request config must reach
     * DropboxClient before any screen is opened.
     */
    LocalDropboxServer server;

    @Before
    public void setUp() throws Exception {
        dropbox = folder.newFolder("dropbox");
        // The token given here has to match the one stored in the preferences below, or the server
        // would refuse the screens' calls.
        server = LocalDropboxServer.start(dropbox, "token-1");
        // These statics are read when the screens build their client, so they must be set before
        // openFolder runs.
        DropboxClient.host = server.host();
        DropboxClient.requestConfig = server.requestConfig();
        // the token as the app stores it when Dropbox's sign-in comes back
        DictBoxApp.setPref("DROPBOX_TOKEN_V2", "token-1");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Restored so that a later test does not reach a server that has already stopped.
        DropboxClient.host = DbxHost.DEFAULT;
        DropboxClient.requestConfig = DbxRequestConfig.newBuilder("dictbox").build();
        // Clears the word lists and other singletons that the restore and import steps filled.
        TestSupport.resetSingletons();
    }

    /**
     * Runs everything queued on the main looper, such as the work a dialog button posts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Dropbox screen as the lists screen opens it, once its folder is listed. */
    static ListView openFolder(boolean restore) throws Exception {
        // The extra picks the mode: true lists the backups to restore, false lists the exported
        // text files to import.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DropboxListActivity.class);
        intent.putExtra("RESTORE_WORDLIST", restore);
        ListView list = (ListView) Robolectric.buildActivity(DropboxListActivity.class, intent).setup().get()
                .findViewById(R.id.listWords);
        // The listing arrives after setup returns, and the adapter is only set once it does, so
        // the list is read only after that.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** Taps a file and answers Yes, then waits for the task's toast. */
    static void choose(ListView list, int position, String question) throws Exception {
        // A null view is enough here, because the screen's click handler is given only the
        // position.
        list.performItemClick(null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text pairs the action with the file name, which shows that the tapped
        // row's file was chosen.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The download and merge run in the background and end with a toast, so the test waits for
        // that toast before it checks the result.
        TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void restoreScreenListsAutobackupAndMergesTheChosenBackupIntoTheLists() throws Exception {
        // A backup of two lists: Notes holds "kiwi" with a note, and Verbs holds two words.
        FileUtils.writeStringToFile(new File(dropbox, "autobackup/2024-05-01.json"),
                "{\"word-lists\":[{\"name\":\"Notes\",\"file-name\":\"Notes\",\"list\":[{\"word\":\"kiwi\",\"notes\":\"a fruit\"}]},"
                        + "{\"name\":\"Verbs\",\"file-name\":\"Verbs\",\"list\":[{\"word\":\"run\"},{\"word\":\"jump\"}]}]}", "UTF-8");
        FileUtils.writeStringToFile(new File(dropbox, "exports/Other.txt"), "apple", "UTF-8");
        WordListManager.getInstance().notesList.addWordWithNotes("date", "a fruit");

        ListView list = openFolder(true);
        assertEquals(1, list.getAdapter().getCount());
        choose(list, 0, "Restore File :2024-05-01.json");
        assertEquals("Restore Succeeded", ShadowToast.getTextOfLatestToast());

        // The restart reloads the lists from storage, so the checks below prove that the restore
        // was saved and not just held in memory.
        TestSupport.restartApp();
        WordListManager lists = WordListManager.getInstance();
        assertEquals("a fruit", lists.notesList.findWord("kiwi").getNotes());
        assertTrue(lists.notesList.containsWord("date"));
        assertEquals(2, lists.findList("Verbs").getWordCount());
        assertEquals("Verbs", lists.getWordListInfo().get(0).title);
    }

    @Test
    public void importScreenListsExportsAndReadsATextFileIntoAListNamedAfterIt() throws Exception {
        // A tab separates a word from its note: "hotel" gets "take a room", and "ticket" gets no
        // note, which makes 2 words.
        FileUtils.writeStringToFile(new File(dropbox, "exports/Travel Words.txt"), "hotel\ttake a room\nticket\n", "UTF-8");

        ListView list = openFolder(false);
        assertEquals("Travel Words.txt", ((Metadata) list.getAdapter().getItem(0)).getName());
        choose(list, 0, "Import File :Travel Words.txt");
        assertEquals("Imported as Travel Words", ShadowToast.getTextOfLatestToast());

        TestSupport.restartApp();
        WordList travel = WordListManager.getInstance().findList("Travel Words");
        assertEquals(2, travel.getWordCount());
        assertEquals("take a room", travel.findWord("hotel").getNotes());
        // An imported note also lands in the shared Notes list, not only in the new list.
        assertEquals("take a room", WordListManager.getInstance().notesList.findWord("hotel").getNotes());
    }

    @Test
    public void backupNowWritesABackupThatTheRestoreScreenFinds() throws Exception {
        WordListManager.getInstance().addToHistory("harbour");
        BookmarkActivity lists = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        lists.onOptionsItemSelected(new RoboMenuItem(R.id.action_old_backup));
        idle();
        // The backup dialog is a fragment tagged "BackupDialog" that the menu action shows once
        // the looper has run.
        DialogFragment dialog = (DialogFragment) lists.getSupportFragmentManager().findFragmentByTag("BackupDialog");
        dialog.getDialog().findViewById(R.id.btnBackupNow).performClick();
        // The toast comes at once, before the upload has finished, which is why the test then
        // polls the folder.
        assertEquals("Backup started in background", ShadowToast.getTextOfLatestToast());

        File backups = new File(dropbox, "autobackup");
        // The upload writes one file into the autobackup folder, and its arrival marks the end of
        // the backup.
        TestSupport.waitUntil(() -> backups.list() != null && backups.list().length == 1);
        assertTrue(FileUtils.readFileToString(backups.listFiles()[0], "UTF-8").contains("harbour"));
        ListView list = openFolder(true);
        // The restore screen shows the same file name the upload wrote, so a backup made on the
        // device can be restored from it.
        assertEquals(backups.list()[0], ((Metadata) list.getAdapter().getItem(0)).getName());
    }
}
