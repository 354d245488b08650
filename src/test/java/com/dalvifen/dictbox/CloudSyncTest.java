/*
 * Robolectric tests of the account screen and of word sync through the Firebase database: signing
 * in and out, backing up words, applying words from another device, restoring lists, and offering
 * pro to unpaid users. Tests set the signed-in state directly with signIn and then drive the
 * screens, FirebaseManager and WordListManager. Remote state is read back with remoteWords.
 * Because uploads wait out a debounce, tests advance the main looper and poll with waitUntil.
 * tearDown detaches the listeners, clears the database root, idles so that write lands, signs out
 * and then resets the singletons, so no test's words reach the next.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.activity.AccountActivity;
import com.dalvifen.dictbox.activity.BackupSyncActivity;
import com.dalvifen.dictboxku.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    static final String EMAIL = "ann.lee@example.com";
    /**
     * The user's words live under words/ plus the email turned into a key by toFirebaseKey, since
     * Firebase keys cannot contain '.'.
     */
    static final String WORDS = "words/" + FirebaseManager.toFirebaseKey(EMAIL);

    @After
    public void tearDown() throws Exception {
        FirebaseManager.getInstance().detachListeners();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        idle();
        FirebaseAuth.getInstance().signOut();
        TestSupport.resetSingletons();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Past the sync's 3 s wait for more changes. */
    static void waitOutDebounce() {
        // Four seconds covers the 3 s wait with one second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** What a successful Google sign-in leaves (it cannot succeed here): the stand-in's user and the stored account. */
    static void signIn() {
        FirebaseAuth.getInstance().signInForTest(EMAIL);
        DictBoxApp.setPref(AppConstants.GOOGLE_EMAIL_KEY, EMAIL);
        DictBoxApp.setPref(AppConstants.GOOGLE_NAME_KEY, "Ann Lee");
    }

    /** The user's words in the database, by key; empty when there are none. */
    static Map<String, Map> remoteWords() {
        final Map<String, Map> words = new HashMap<>();
        // A single-value read is delivered on the main looper, so idle() must run before the map
        // is returned; without it the map is still empty.
        FirebaseDatabase.getInstance().getReference().child(WORDS).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    // Keys join the list name and the word with "__", for example History__apple.
                    words.putAll((Map) snapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return words;
    }

    static BackupSyncActivity openBackupScreen() {
        return Robolectric.buildActivity(BackupSyncActivity.class).setup().get();
    }

    @Test
    public void accountScreenSignInCannotSucceedHereAndSignOutClearsTheAccount() throws Exception {
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // While signed out, topViewContainer, which holds the sign-in part, is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.topViewContainer).getVisibility());
        screen.findViewById(R.id.btnLogin).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        // Google's sign-in screen comes back without an account
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Sign In failed!", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseManager.getInstance().getEmailOrNull());

        signIn();
        // Auto sync is switched on so the test can see sign-out turn it off.
        DictBoxApp.setPref(AppConstants.AUTO_SYNC_ENABLED_KEY, true);
        AccountActivity signedIn = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(View.GONE, signedIn.findViewById(R.id.topViewContainer).getVisibility());
        signedIn.findViewById(R.id.btnLogout).performClick();
        idle();
        // the account goes at once; Google's own sign-out needs Play services, so this screen keeps
        // waiting for its answer, and the next one opens signed out
        assertFalse(FirebaseManager.getInstance().isSignedIn());
        assertFalse(DictBoxApp.getRootJson().optBoolean(AppConstants.AUTO_SYNC_ENABLED_KEY));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        screen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.topViewContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void aGoogleAccountWhoseCloudSignInFailsLeavesTheAppSignedOut() throws Exception {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity screen = controller.get();
        screen.findViewById(R.id.btnLogin).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // Google's sign-in screen comes back with an account; Firebase's sign-in then fails here
        controller.pause();
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("maya@example.com", "com.google"))));
        controller.resume();
        idle();
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.topViewContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnLogout).getVisibility());
        // After a restart the app still reads as signed out, so nothing from the failed sign-in
        // was kept.
        TestSupport.restartApp();
        assertFalse(FirebaseManager.getInstance().isSignedIn());
    }

    @Test
    public void afterSignInTheAccountScreenStillOffersSignOutOnReturnFromAutoBackup() throws Exception {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity screen = controller.get();
        screen.findViewById(R.id.btnLogin).performClick();
        shadowOf(screen).getNextStartedActivity();
        // what a successful sign-in leaves and reports (it cannot succeed here)
        signIn();
        // The success callback is called by hand; the positive button of the dialog it shows leads
        // on to BackupSyncActivity.
        FirebaseManager.getInstance().signInCallback.onSignInSuccess(EMAIL);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BackupSyncActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // A full pause, stop, restart and resume, as when coming back from the backup screen, must
        // still leave sign-out offered.
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void actionsNotYetSentAreStoredUnderTheirKey() throws Exception {
        signIn();
        FirebaseManager.getInstance().startListening(true);
        // With nothing pending, the value stored under "uncommittedactions" is the empty array,
        // and no key named "[]" appears, so the array is the value and not the key.
        FirebaseManager.getInstance().saveUncommittedActions();
        assertEquals("[]", DictBoxApp.getRootJson().getString("uncommittedactions"));
        assertFalse(DictBoxApp.getRootJson().has("[]"));
    }

    @Test
    public void autoBackupUploadsEveryLocalWordOnceThenEachAddedOrRemovedWord() throws Exception {
        // Backup needs pro; for an unpaid user the switch offers pro instead, as the last test
        // shows.
        TestSupport.setProUser();
        signIn();
        WordListManager lists = WordListManager.getInstance();
        lists.addToHistory("apple");
        lists.bookmarksList.addWordOnce("pear");
        BackupSyncActivity screen = openBackupScreen();

        ((SwitchCompat) screen.findViewById(R.id.switchAutoBackup)).setChecked(true);
        TestSupport.waitUntil(() -> remoteWords().size() == 2);
        Map apple = remoteWords().get("History__apple");
        assertEquals("apple", apple.get("word"));
        assertEquals("History", apple.get("list"));
        assertNotNull(apple.get("timestamp"));
        assertEquals("pear", remoteWords().get("Bookmarks__pear").get("word"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.restoreContainer).getVisibility());

        lists.addToHistory("cherry");
        // Adding cherry and removing apple within one debounce window gives one sync, and the
        // count stays at 2.
        lists.historyList.removeWordWithActions("apple", new HashMap());
        waitOutDebounce();
        TestSupport.waitUntil(() -> remoteWords().containsKey("History__cherry") && !remoteWords().containsKey("History__apple"));
        assertEquals(2, remoteWords().size());

        // a word looked up again stays, with its new count
        lists.addToHistory("cherry");
        waitOutDebounce();
        // sent as a removal, then an addition: read the words once per check
        TestSupport.waitUntil(() -> {
            Map cherry = remoteWords().get("History__cherry");
            return cherry != null && AppUtils.toIntValue(cherry.get("count")) == 2;
        });
    }

    @Test
    public void aWordWithASlashIsBackedUpUnderOneKey() throws Exception {
        TestSupport.setProUser();
        signIn();
        WordListManager.getInstance().addToHistory("and/or");
        BackupSyncActivity screen = openBackupScreen();
        ((SwitchCompat) screen.findViewById(R.id.switchAutoBackup)).setChecked(true);
        TestSupport.waitUntil(() -> remoteWords().size() == 1);
        // The slash is stored as %2F, so the word stays one key instead of becoming a nested path.
        assertEquals("and/or", remoteWords().get("History__and%2For").get("word"));
    }

    @Test
    public void wordsFromAnotherDeviceArriveAndThisDevicesOwnWritesAreNotAppliedTwice() throws Exception {
        TestSupport.setProUser();
        signIn();
        // Auto sync and the word are saved first, so the restart begins listening as a normal
        // launch would.
        DictBoxApp.setPref(AppConstants.AUTO_SYNC_ENABLED_KEY, true);
        WordListManager.getInstance().addToHistory("apple");
        DictBoxApp.savePreferences();
        TestSupport.restartApp();
        WordListManager lists = WordListManager.getInstance();
        TestSupport.waitUntil(() -> remoteWords().containsKey("History__apple"));
        waitOutDebounce();
        idle();
        // The echo of this device's own upload must not add apple again, so both the word count
        // and apple's count stay at 1.
        assertEquals(1, lists.historyList.getWordCount());
        assertEquals(1, lists.historyList.findWord("apple").count);

        // Written as if by another device: its added-to map names only that device.
        Map kiwi = new HashMap();
        kiwi.put("word", "kiwi");
        kiwi.put("list", "Bookmarks");
        kiwi.put("count", 1);
        kiwi.put("timestamp", 1700000000L);
        Map addedTo = new HashMap();
        addedTo.put("other-device", true);
        kiwi.put("added-to", addedTo);
        FirebaseDatabase.getInstance().getReference().child(WORDS + "/Bookmarks__kiwi").setValue(kiwi);
        idle();
        waitOutDebounce();
        TestSupport.waitUntil(() -> lists.bookmarksList.containsWord("kiwi"));
        // Once the word is applied here, this device adds itself to added-to, which makes two
        // entries.
        TestSupport.waitUntil(() -> ((Map) remoteWords().get("Bookmarks__kiwi").get("added-to")).size() == 2);
        assertEquals(1, lists.historyList.getWordCount());

        // Removing the remote word removes it from bookmarks, while history and the remote apple
        // stay.
        FirebaseDatabase.getInstance().getReference().child(WORDS + "/Bookmarks__kiwi").setValue(null);
        idle();
        waitOutDebounce();
        TestSupport.waitUntil(() -> !lists.bookmarksList.containsWord("kiwi"));
        assertTrue(remoteWords().containsKey("History__apple"));
    }

    @Test
    public void restoreRebuildsTheListsFromTheDatabaseAndTheRestoreButtonComesBack() throws Exception {
        TestSupport.setProUser();
        signIn();
        DictBoxApp.setPref(AppConstants.AUTO_SYNC_ENABLED_KEY, true);
        // The word belongs to a list, Verbs, that does not exist locally, so restore must create
        // the list along with the count and notes.
        Map run = new HashMap();
        run.put("word", "run");
        run.put("list", "Verbs");
        run.put("count", 2);
        run.put("notes", "to move fast");
        run.put("timestamp", 1700000000L);
        FirebaseDatabase.getInstance().getReference().child(WORDS + "/Verbs__run").setValue(run);
        BackupSyncActivity screen = openBackupScreen();
        View restore = screen.findViewById(R.id.btnRestore);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.restoreContainer).getVisibility());

        restore.performClick();
        // The button stays disabled while restoring and is enabled again when restore ends, so
        // polling isEnabled waits for the end.
        assertFalse(restore.isEnabled());
        TestSupport.waitUntil(restore::isEnabled);
        assertEquals("Restoring Done!", ShadowToast.getTextOfLatestToast());
        assertFalse(FirebaseManager.getInstance().restoring);
        WordEntry word = WordListManager.getInstance().findList("Verbs").findWord("run");
        assertEquals(2, word.count);
        assertEquals("to move fast", word.notes);
        // Restore writes the new list to its own file, Verbs.json.
        assertTrue(new File(WordListManager.getListPath("Verbs.json")).exists());
    }

    @Test
    public void anUnpaidUserIsOfferedProForBackupAndRestoreAndNothingIsUploaded() throws Exception {
        // Waits until billing has stored user_upgraded, so the user is settled as unpaid before
        // the screen opens.
        TestSupport.waitUntil(() -> DictBoxApp.getRootJson().has("user_upgraded"));
        signIn();
        WordListManager.getInstance().addToHistory("apple");
        // auto backup was switched on while the user was pro
        DictBoxApp.setPref(AppConstants.AUTO_SYNC_ENABLED_KEY, true);
        BackupSyncActivity screen = openBackupScreen();

        // For an unpaid user, restore shows the pro offer instead and does not set the restoring
        // flag.
        screen.findViewById(R.id.btnRestore).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.backup_sync_ask_install_pro_version), shadowOf(offer).getMessage().toString());
        assertFalse(FirebaseManager.getInstance().restoring);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        SwitchCompat autoBackup = (SwitchCompat) screen.findViewById(R.id.switchAutoBackup);
        autoBackup.setChecked(false);
        // Switching on is refused: the switch falls back off, the pref is cleared, and the offer's
        // positive button opens a view intent.
        autoBackup.setChecked(true);
        assertFalse(autoBackup.isChecked());
        assertFalse(DictBoxApp.getRootJson().optBoolean(AppConstants.AUTO_SYNC_ENABLED_KEY));
        offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // After the debounce nothing has been uploaded, although auto sync was on when the screen
        // opened.
        waitOutDebounce();
        idle();
        assertTrue(remoteWords().isEmpty());
    }
}
