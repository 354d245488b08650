/*
 * Keeps the local word lists in step with a per-account Firebase Realtime Database node,
 * words/<encoded email>, and signs the user in to Firebase Auth through Google. Local edits arrive
 * as EventBus SyncEvents and are debounced for 3 seconds into uncommittedActions.
 * pushPendingActions then writes or deletes one child per list and word pair, keeping each write
 * in uncommittedAdds until the server confirms it. Remote additions and removals arrive through
 * one cached ChildEventListener, are queued and debounced the same way, and are applied to
 * WordListManager on background tasks tagged with sender "remote", the marker QueueEventsTask
 * skips. A per-installation syncer id stamped into added-to and remover lets the listener drop
 * echoes of this device's own writes, and enqueueEvent accepts events only after startListening
 * has set wordsRef and built the queues and handlers.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictboxku.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronizes word lists with the Firebase database.
 */
public class FirebaseManager {
    /**
     * Lazily created by getInstance; one shared manager holds the queues, handlers and database
     * listener for the whole app.
     */
    private static FirebaseManager instance = null;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    private GoogleApiClient googleClient;

    private DatabaseReference rootRef;
    /**
     * Points at words/<encoded email> while listening; it is null before startListening and after
     * detachListeners, and enqueueEvent drops events while it is null.
     */
    private DatabaseReference wordsRef;

    /**
     * Local actions stay uncommitted until they are pushed to remote.
     * Incoming remote adds and removals are first put in a queue
     * and then applied on a background task.
     */

    private List<Map> uncommittedAdds;
    /**
     * Read together with uncommittedAdds above: actions here are local changes not yet sent, while
     * uncommittedAdds holds those sent and awaiting the server's confirmation. Both are guarded by
     * the lock on this manager, and saveUncommittedActions stores both.
     */
    private List<Map> uncommittedActions;

    /**
     * Remote children reported by onChildAdded, waiting for applyIncomingAdds; an entry leaves the
     * queue only when its write-back completes.
     */
    private List<Map> incomingAdds;
    /**
     * Remote children reported by onChildRemoved, waiting for ApplyIncomingWordsTask to delete
     * those words locally.
     */
    private List<Map> incomingWords;
    /**
     * Local word-list change events waiting for QueueEventsTask; each of these three queues is
     * guarded by locking the list object itself.
     */
    private List<SyncEvent> incomingEvents;
    /**
     * Each handler debounces one queue: a new item cancels the pending runnable and reposts it
     * 3000 ms later. The handlers are created in loadUncommittedActions on the calling thread's
     * looper and are null until then.
     */
    Handler addHandler;
    Handler eventHandler;
    Handler applyHandler;
    SignInCallback signInCallback;

    ProgressDialog progressDialog;
    String logTag = "FirebaseManager";

    Context appContext;

    /**
     * Set true by RestoreTask while it runs and false when it finishes; fetchRemoteWords also
     * resets it when no restore can start.
     */
    public boolean restoring = false;
    public boolean syncing = false;

    /**
     * Receives sign-in outcomes, called only when a callback has been set; onSignInError and
     * onSignOut always get an empty message, and onSignInSuccess gets the stored email.
     */
    public interface SignInCallback {
        void onSignInSuccess(String message);
        void onSignInError(String message);
        void onSignOut(String message);
    }

    /**
     * The first call builds the instance, so that call also registers it with EventBus and sets up
     * Firebase; later calls return the same object.
     */
    public static FirebaseManager getInstance() {
        if(instance == null) {
            instance = new FirebaseManager();
        }
        return instance;
    }

    /**
     * True only when a non-empty email is stored; getEmail yields "" when the key is absent, and
     * any exception counts as signed out.
     */
    public boolean isSignedIn() {
        try {
            if (getEmail().length()>0) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * EventBus delivers this on the main thread. List-change events are debounced into the upload
     * queue, and a prepare-for-saving event persists pending actions on a background task; other
     * messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncEvent event) {
        Log.d(logTag, "onMessageEvent" + event.message);
        if (event.message.equals(AppConstants.NOTIFICATION_WORD_LIST_CHANGED)) {
            enqueueEvent(event);
        }

        if (event.message.equals(AppConstants.NOTIFICATION_PREPARE_FOR_SAVING)) {
            handleSyncRequest(event);
        }
    }

    /**
     * Starts SaveActionsTask, which stores pending and in-flight actions off the main thread.
     */
    void handleSyncRequest(SyncEvent event) {
        AppUtils.executeParallel(new SaveActionsTask(), new String[]{});
    }

    /**
     * Posted by addHandler once 3000 ms pass without a new remote addition; starts the background
     * pass over incomingAdds.
     */
    private Runnable processAddedRunnable = new Runnable() {
        public void run() {
            AppUtils.executeParallel(new ProcessIncomingTask(), new Integer[]{});
        }
    };

    /**
     * Posted by eventHandler after the quiet period; starts QueueEventsTask over the collected
     * change events.
     */
    private Runnable processEventsRunnable = new Runnable() {
        public void run() {
            AppUtils.executeParallel(new QueueEventsTask(), new SyncEvent[]{});
        }
    };

    /**
     * Posted by applyHandler after the quiet period; starts ApplyIncomingWordsTask over the queued
     * remote removals.
     */
    private Runnable applyIncomingRunnable = new Runnable() {
        public void run() {
            AppUtils.executeParallel(new ApplyIncomingWordsTask(), new Integer[]{});
        }
    };

    /**
     * Applies queued remote additions off the main thread.
     */
    public class ProcessIncomingTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer ...params) {
            applyIncomingAdds();
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }

    /**
     * Persists pending actions off the main thread; started by handleSyncRequest and
     * detachListeners.
     */
    public class SaveActionsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String ...params) {
            saveUncommittedActions();
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Writes preferences off the main thread after clearLocalState has removed its keys.
     */
    public class SaveSettingsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String ...params) {
            DictBoxApp.savePreferences();
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Applies queued remote removals. It works on a snapshot of incomingWords so onChildRemoved
     * can keep adding while it runs, and it removes each handled entry from the live queue
     * afterwards; entries whose list is not found are still dropped.
     */
    public class ApplyIncomingWordsTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer ...params) {
            List incomingWordsCopy;
            synchronized (incomingWords) {
                incomingWordsCopy = (List<Map>) ((ArrayList) incomingWords).clone();
            }

            if (incomingWordsCopy != null && incomingWordsCopy.size() > 0) {
                for(Map info : (List<Map>) incomingWordsCopy) {
                    // Entries that are not maps, including a null snapshot value, are only removed
                    // from the queue.
                    if (info instanceof Map) {
                        WordList list = WordListManager.getInstance().findList((String) info.get("list"));
                        if (list != null) {
                            // apply the remote removal locally
                            Map action = new HashMap();
                            // The sender tag "remote" marks this removal as coming from the
                            // database, which is the marker QueueEventsTask checks before queueing
                            // an upload.
                            action.put("sender", "remote");
                            list.removeWordWithActions((String)info.get("word"), action);
                        }
                    }
                    synchronized (incomingWords) {
                        incomingWords.remove(info);
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }
    }

    //Since we could create event a lot during editing
    //so we insert logic to queue events and process them later
    public class QueueEventsTask extends AsyncTask<SyncEvent, Void, String> {
        @Override
        protected String doInBackground(SyncEvent ...params) {
            // Drains a snapshot of incomingEvents; events added while it runs stay queued for the
            // next debounced run.
            List incomingEventsCopy;
            synchronized (incomingEvents) {
                incomingEventsCopy = (List<SyncEvent>) ((ArrayList) incomingEvents).clone();
            }

            for(SyncEvent event : (List<SyncEvent>) incomingEventsCopy) {
                Map info = event.userInfo;
                WordList wordList = (WordList) event.sender;
                List<Map> wordActions = (List<Map>) info.get("word-actions");

                //process word actions
                for(Map action : wordActions) {
                    // Actions tagged sender "remote" were applied from the database, so uploading
                    // them again would send them straight back.
                    if(action.get("sender") != null && action.get("sender").equals("remote")) {
                        continue;
                    }
                    // A copy is queued so the event's own map is not altered; the list name is
                    // added because pushPendingActions builds the database path from it.
                    Map newAction = new HashMap();
                    newAction.putAll(action);
                    newAction.put("list", wordList.name);

                    addItem(newAction, uncommittedActions);
                }

                synchronized (incomingEvents) {
                    incomingEvents.remove(event);
                }
            }
            //apply queued actions
            pushPendingActions();

            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Uploads every local word once per sign-in, guarded by the first-sync flag that
     * detachListeners and clearLocalState remove. It then pushes whatever is pending and, back on
     * the main thread, re-registers for EventBus.
     */
    public class FirstSyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String ...params) {
            if (DictBoxApp.getRootJson().optBoolean(AppConstants.ADDED_LOCAL_WORDS_FIRST_SYNC_KEY, false) == true) {
                Log.d(logTag, "first sync done before");
            } else {
                List<WordList> listCopy;
                synchronized (WordListManager.getInstance()) {
                    listCopy = WordListManager.getInstance().getAllLists();
                }

                for(WordList list : listCopy) {
                    List<WordEntry> wordsCopy;
                    synchronized (list) {
                        // The words are cloned under the list's lock, so the loop below sees a
                        // fixed set while the list itself keeps changing.
                        wordsCopy = (List<WordEntry>)((ArrayList)list.words).clone();
                    }
                    for(WordEntry entry : wordsCopy) {
                        Map action = new HashMap();
                        action.put("word-info", entry.toMap());
                        // Each entry becomes an ACTION_ADD with the keys pushPendingActions reads:
                        // word-info, word_action and list.
                        action.put("word_action", AppConstants.ACTION_ADD);
                        action.put("list", list.name);
                        addItem(action, uncommittedActions);

                    }
                }

                // The flag is saved before any write has been confirmed, so a later FirstSyncTask
                // skips the bulk queueing; writes that fail stay in uncommittedAdds.
                DictBoxApp.setPref(AppConstants.ADDED_LOCAL_WORDS_FIRST_SYNC_KEY, true);
                DictBoxApp.savePreferences();
            }


            // Runs on both branches, so it also sends the actions loadUncommittedActions read back
            // from preferences.
            pushPendingActions();

            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            startListeningAfterAuth();
        }
    }

    /**
     * Rebuilds local lists from a full snapshot of words/<key>, turning each child into a word
     * with its stored timestamp and remaining fields and creating lists on demand. The lists are
     * saved once at the end, even if a child threw midway.
     */
    public class RestoreTask extends AsyncTask<DataSnapshot, Void, String> {
        @Override
        protected String doInBackground(DataSnapshot ...params) {
            restoring = true;
            DataSnapshot snapshot = params[0];
            try {
                Iterable<DataSnapshot> items = snapshot.getChildren();
                Iterator<DataSnapshot> iterator = items.iterator();

                while (iterator.hasNext()) {
                    DataSnapshot child = iterator.next();

                    Map info = (Map) child.getValue();
                    // Children without a map value or without a word are skipped.
                    if ( !(info instanceof Map) || info.get("word") == null) {
                        continue;
                    }
                    WordList list = WordListManager.getInstance().getOrCreateList((String) info.get("list"));
                    String word = (String)info.get("word");
                    // Stored timestamps are in seconds; for example, 1000 becomes a Date of
                    // 1000000 ms after the epoch.
                    Date timestamp = new Date(AppUtils.toLongValue(info.get("timestamp"))*1000L);

                    // What is left after dropping word, list, added-to and timestamp is passed on
                    // as the entry's extra data, so the sync bookkeeping in added-to never reaches
                    // the local entry.
                    Map actionInfo = new HashMap();
                    actionInfo.putAll(info);
                    actionInfo.remove("word");
                    actionInfo.remove("list");
                    actionInfo.remove("added-to");
                    actionInfo.remove("timestamp");

                    Map action = new HashMap();
                    action.put("sender", "remote");

                    list.addWordAtDate(word, timestamp, false, false, actionInfo, action);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Saved once on the background thread after all children, rather than once per word.
            WordListManager.getInstance().saveListsNow(true);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context appContext = DictBoxApp.getInstance().getApplicationContext();
            Toast.makeText(appContext, "Restoring...Please wait!", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Context appContext;

            appContext = DictBoxApp.getInstance().getApplicationContext();
            Toast.makeText(appContext, "Restoring Done!", Toast.LENGTH_SHORT).show();
            restoring = false;
            SyncEvent event = new SyncEvent("BACKUP_FINISH");
            EventBus.getDefault().post(event);
        }
    }

    private void runRestore(DataSnapshot snapshot) {
        AppUtils.executeParallel(new RestoreTask(), new DataSnapshot[]{snapshot});
    }

    /**
     * Unregistering first keeps register from failing, since EventBus rejects a second
     * registration of a subscriber that is already registered.
     */
    public FirebaseManager() {
        appContext = DictBoxApp.getInstance().getApplicationContext();
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register( this);

        initFirebase();
    }

    /**
     * Caches the FirebaseAuth instance used by sign-in and sign-out, and the database root that
     * getWordRef and startListening build paths on.
     */
    public void initFirebase() {
        firebaseAuth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();

        FirebaseAuth.AuthStateListener authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    // User is signed in
                    Log.d(logTag, "onAuthStateChanged:signed_in:" + currentUser.getEmail());
                } else {
                    // User is signed out
                    Log.d(logTag, "onAuthStateChanged:signed_out");
                }
            };
        };
    }

    /**
     * Resets every queue and creates the three handlers, then fills uncommittedActions from the
     * "uncommittedactions" array in the root JSON, parsing each element with Gson into a Map, and
     * starts the sync. A missing or non-array value leaves the queue empty, and calling this again
     * discards anything still queued in memory.
     */
    void loadUncommittedActions() {
        uncommittedAdds = new ArrayList<>();
        uncommittedActions = new ArrayList<>();
        incomingAdds = new ArrayList<>();
        incomingWords = new ArrayList<>();
        incomingEvents = new ArrayList<>();

        // new Handler() binds to the current thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        addHandler = new Handler();
        eventHandler = new Handler();
        applyHandler = new Handler();

        JSONArray actionNames = null;
        try {
            actionNames = DictBoxApp.getRootJson().getJSONArray("uncommittedactions");
        } catch (Exception ex) {}

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        if (actionNames !=null) {
            for(int i = 0; i< actionNames.length(); i++) {
                Map actionInfo = gson.fromJson(actionNames.opt(i).toString(), Map.class);
                uncommittedActions.add(actionInfo);
            }
        }
        startSync();
    }

    /**
     * Percent-encodes the bytes of str in the given charset. Visible ASCII from 0x21 to 0x7E is
     * kept, except the listed characters (among them '#', '$', '/', '[' and ']', which database keys
     * may not hold); every other byte becomes %XX. For example, "é" in UTF-8 is the bytes 0xC3 0xA9
     * and comes out as "%C3%A9". A '.' (0x2E) is not in the list, so it passes through unchanged
     * here.
     */
    public static String urlEncode(String str, String enc) throws UnsupportedEncodingException {
        byte[] strBytes = str.getBytes(enc);

        StringBuilder builder = new StringBuilder(strBytes.length);

        // add byte at a time to string builder
        for(int i = 0; i < strBytes.length; i++){
            int b;
            // Java bytes are signed, so values above 0x7F arrive negative; adding 256 maps them
            // back, so the byte 0xC3 arrives as -61 and becomes 195.
            if(strBytes[i] < 0){
                b = 256 + strBytes[i];
            } else {
                b = strBytes[i];
            }

            // Control bytes, space, DEL and every byte from 0x80 up fail the range test and are
            // escaped along with the listed characters.
            if(b > 0x20
                    && b < 0x7F
                    && b != 0x22
                    && b != 0x23
                    && b != 0x24
                    && b != 0x25
                    && b != 0x2F
                    && b != 0x3C
                    && b != 0x3E
                    && b != 0x20
                    && b != 0x5B
                    && b != 0x5C
                    && b != 0x5D
                    && b != 0x5E
                    && b != 0x60
                    && b != 0x7B
                    && b != 0x7C
                    && b != 0x7D) {
                builder.append((char) b);
            } else {
                // Writes '%' and two uppercase hex digits, so a space (0x20) becomes "%20".
                builder.append(String.format("%%%02X", b));
            }
        }
        return builder.toString();
    }

    public static String toFirebaseKey(String key) {
        try {
            key = urlEncode(key, "UTF-8");
            key  = key.replace(".", "%2E");
            return key;

        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void setSignInCallback(SignInCallback callback) {
        signInCallback = callback;
    }

    /**
     * Publishes the profile under users/<encoded email>; both values must be non-empty, or nothing
     * is written.
     */
    void submitUserInfo(String email, String name) {
        Log.d(logTag, "Submit User Info:" + email + "-" + name);
        if (email!= null && name!=null && email.length() != 0 && name.length()!=0) {
            String key = toFirebaseKey(email);
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            database.getReference().child("users").child(key).child("email").setValue(email);
            database.getReference().child("users").child(key).child("name").setValue(name);
        }
    }

    /**
     * Must run before signInWithGoogle or signOut, which both use googleClient. The ID token
     * requested with the web client id is what authenticateWithGoogle exchanges for a Firebase
     * credential, and enableAutoManage ties the client's connection to the activity's lifecycle.
     */
    public void configureGoogleSignIn(FragmentActivity activity) {
        // Configure sign-in options with the web client id.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage( activity , new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d(logTag, "onConnectionFailed:" + result);
                        Toast.makeText(appContext, "Google Play Services Error.", Toast.LENGTH_SHORT).show();
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected( Bundle connectionHint) {

                    }
                    @Override
                    public void onConnectionSuspended(int cause) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Request code 9001 is what handleSignInResult checks for, so the activity must forward its
     * result there.
     */
    public void signInWithGoogle(FragmentActivity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        activity.startActivityForResult(signInIntent, 9001);
    }

    /**
     * Locks the manager rather than the list, matching the lock pushPendingActions and
     * saveUncommittedActions take when they copy uncommittedActions and uncommittedAdds.
     */
    void addItem(Map item, List<Map> list) {
        synchronized (this) {
            list.add(item);
        }
    }

    void removeItem(Map item, List<Map> list) {
        synchronized (this) {
            list.remove(item);
        }
    }

    /**
     * Starts saving pending actions, stops the database listener and clears wordsRef so
     * enqueueEvent stops queueing. It then removes the first-sync flag so the next sync uploads
     * all local words again.
     */
    void detachListeners() {
        AppUtils.executeParallel(new SaveActionsTask(), new String[]{});

        if (wordsRef!=null && getWordsListener()!=null) {
            wordsRef.removeEventListener(getWordsListener());
            wordsRef = null;
        }
        DictBoxApp.removePref(AppConstants.ADDED_LOCAL_WORDS_FIRST_SYNC_KEY);
    }

    /**
     * Drops the syncer id, the stored actions and the first-sync flag, then saves preferences off
     * the main thread; getSyncerId makes a new id on next use.
     */
    void clearLocalState() {
        //Reset
        DictBoxApp.removePref("syncerid");
        DictBoxApp.removePref("uncommittedactions");
        DictBoxApp.removePref(AppConstants.ADDED_LOCAL_WORDS_FIRST_SYNC_KEY);

        AppUtils.executeParallel(new SaveSettingsTask(), new String[]{});
    }

    /**
     * Detaches and saves first, then signs out of Firebase and Google. It cancels the debounced
     * runnables and empties the queues so nothing queued for the old account runs, blanks the
     * stored email and name, and finally clears sync state.
     */
    public void signOut(FragmentActivity activity) {
        detachListeners();

        firebaseAuth.signOut();

        try {
            Auth.GoogleSignInApi.signOut(googleClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (signInCallback!=null) {
                        signInCallback.onSignOut("");
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The three handlers are created together in loadUncommittedActions, so checking one
        // covers all three.
        if (addHandler != null) {
            addHandler.removeCallbacks(processAddedRunnable);
            applyHandler.removeCallbacks(applyIncomingRunnable);
            eventHandler.removeCallbacks(processEventsRunnable);
        }

        // The queues are also created together, so one null check covers all three.
        if (incomingAdds != null) {
            incomingAdds.clear();
            incomingWords.clear();
            incomingEvents.clear();
        }

        try {
            DictBoxApp.getRootJson().put(AppConstants.GOOGLE_EMAIL_KEY, "");
            DictBoxApp.getRootJson().put(AppConstants.GOOGLE_NAME_KEY, "");
            DictBoxApp.savePreferences();
        } catch (Exception ex) {}
        clearLocalState();
    }

    /**
     * Returns "" when no email is stored; signOut stores "" rather than removing the key, so
     * callers test the length too.
     */
    public String getEmail() {
        if (DictBoxApp.getRootJson().has(AppConstants.GOOGLE_EMAIL_KEY)) {
            return DictBoxApp.getRootJson().optString(AppConstants.GOOGLE_EMAIL_KEY, "");
        }
        return "";
    }

    /**
     * Like getEmail but null when the key is absent; a stored "" comes back as "", so callers
     * check both cases.
     */
    public String getEmailOrNull() {
        if (DictBoxApp.getRootJson().has(AppConstants.GOOGLE_EMAIL_KEY)) {
            return DictBoxApp.getRootJson().optString(AppConstants.GOOGLE_EMAIL_KEY, null);
        }
        return null;
    }

    String getDisplayName() {
        if (DictBoxApp.getRootJson().has(AppConstants.GOOGLE_NAME_KEY)) {
            return DictBoxApp.getRootJson().optString( AppConstants.GOOGLE_NAME_KEY , null);
        }
        return null;
    }


    /**
     * Replaces any dialog already shown. Nothing is shown for a finishing activity, and the user
     * cannot dismiss the dialog.
     */
    public void showProgress(Activity activity, String title) {
        if (progressDialog!= null) {
            progressDialog.dismiss();
        }

        if (activity.isFinishing()) return;

        progressDialog = ProgressDialog.show(activity, title, activity.getString(R.string.text_please_wait));
        progressDialog.setCancelable(false);
    }

    /**
     * The field is cleared even when the activity is finishing and the dialog is left alone.
     */
    public  void hideProgress(Activity activity) {
        if (progressDialog!= null && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Without a stored email this ends in startListeningAfterAuth, which then does nothing; with
     * one, FirstSyncTask uploads local words once and pushes pending actions.
     */
    void startSync() {

        String email = getEmailOrNull();
        if (email==null || email.length() == 0) {
            startListeningAfterAuth();
            return;
        }

        // queue the local words once, then push the pending actions
        AppUtils.executeParallel(new FirstSyncTask(), new String[]{});
    }

    /**
     * Debounces: each call cancels the pending run and reschedules it 3000 ms out, so edits at 0,
     * 1 and 2 s trigger one QueueEventsTask at 5 s covering all three. Events are dropped while
     * signed out or before startListening has set wordsRef.
     */
    public void enqueueEvent(SyncEvent event) {
        String email = getEmailOrNull();
        if (email==null || email.length() == 0) return;

        if (wordsRef == null) {
            return;
        }

        eventHandler.removeCallbacks(processEventsRunnable);
        synchronized (incomingEvents) {
            incomingEvents.add(event);
        }
        eventHandler.postDelayed(processEventsRunnable, 3000);
    }

    // push queued add/remove actions to the remote database
    void pushPendingActions() {
        // Takes a snapshot of uncommittedActions under the manager lock, then moves each action to
        // uncommittedAdds as it is sent. The completion listener drops an action from there only
        // when the server reports no error, so failed writes stay in uncommittedAdds for
        // saveUncommittedActions.
        List uncommitedActionsCopy;
        synchronized (this) {
            uncommitedActionsCopy = (List<Map>) ((ArrayList) uncommittedActions).clone();
        }

        for(Map action: (List<Map>)uncommitedActionsCopy) {
            try {
                removeItem(action, uncommittedActions);

                String word_action = (String) action.get("word_action");
                String listName = (String) action.get("list");
                Map wordInfo = (Map) action.get("word-info");

                // toTimestampMap converts the stored word info into the database form; when it
                // gives null, the action is skipped after having already left uncommittedActions.
                Map info = WordListManager.toTimestampMap(wordInfo);
                if (info == null) continue;

                addItem(action, uncommittedAdds);

                info.put("list", listName);

                // Stamps this device's syncer id into added-to so that onChildAdded and
                // applyIncomingAdds skip the echo of this write.
                markAsSent(info);

                DatabaseReference wordref = getWordRef( (String) info.get("word"), listName);

                if (word_action.equals(AppConstants.ACTION_ADD)) {
                    wordref.setValue(info, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            if (error == null) removeItem(action, uncommittedAdds);
                        }
                    });
                } else if (word_action.equals(AppConstants.ACTION_REMOVE)){
                    // The remover field is written before the delete so that the snapshot
                    // onChildRemoved receives names this device, and the listener skips it.
                    wordref.child("remover").setValue(getSyncerId());
                    wordref.removeValue(new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            if (error == null) removeItem(action, uncommittedAdds);
                        }
                    });
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Re-registers with EventBus only when an email is stored; unregistering first avoids the
     * duplicate-registration error.
     */
    void startListeningAfterAuth() {
        String email = getEmailOrNull();
        if (email != null && email.length() > 0) {
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().register( this);
        }
    }

    /**
     * Listen for changes
     */
    public boolean startListening(boolean force) {
        // Unless forced, listening requires the auto-sync preference to be on.
        if (force == false) {
            if (DictBoxApp.getRootJson().optBoolean(AppConstants.AUTO_SYNC_ENABLED_KEY, false) == false) {
                return false;
            }
        }
        String email = getEmailOrNull();
        if ( email == null || email.length() <= 0) return false;
        String key = toFirebaseKey(getEmailOrNull());
        if (key == null) {
            return false;
        }

        String path = String.format("words/%s", key);
        wordsRef  = rootRef.child(path);
        // Queues and handlers must exist before the listener is attached, because its first
        // callbacks use incomingAdds and addHandler.
        loadUncommittedActions();
        // On attach, onChildAdded fires once for every existing child, so remote words not yet
        // stamped with this device's id are queued for import.
        wordsRef.addChildEventListener(getWordsListener());
        return true;
    }

    /**
     * Adds this device's syncer id to added-to in a copied map, leaving the original nested map
     * untouched, so {A=true} becomes {A=true, <id>=true}; info itself is changed.
     */
    void markAsSent(Map info) {
        //Mark as sent
        Map addedTo = (Map) info.get("added-to");
        if (addedTo == null) addedTo = new HashMap();
        Map added = new HashMap();
        added.putAll(addedTo);
        added.put(getSyncerId(), true);
        info.put("added-to", added);
    }

    /**
     * Each word lives at words/<email key>/<list key>__<word key>; list "Verbs" and word "go on"
     * give the child "Verbs__go%20on".
     */
    DatabaseReference getWordRef(String word, String listName) {
        String wordName = String.format("%s__%s", toFirebaseKey( listName), toFirebaseKey(word));
        String sub_path = String.format("words/%s/%s", toFirebaseKey(getEmailOrNull()), wordName);
        return rootRef.child(sub_path);
    }

    ChildEventListener wordsListener;
    /**
     * Built once and cached so detachListeners can remove the same instance that startListening
     * attached.
     */
    ChildEventListener getWordsListener() {
        if (wordsListener != null) {
            return wordsListener;
        }

        wordsListener = new ChildEventListener() {
            @Override
            public void onChildRemoved(final DataSnapshot snapshot) {
                if (snapshot == null) return;

                try {
                    Map info;
                    info = (Map) snapshot.getValue();

                    // skip removals made by ourself
                    if (info instanceof Map  && info.get("remover") != null && ((String) info.get("remover")).equals(getSyncerId()) ) {
                        return;
                    }
                    // Removals by other devices are debounced like local edits: 3000 ms after the
                    // last one, ApplyIncomingWordsTask runs.
                    applyHandler.removeCallbacks(applyIncomingRunnable);
                    synchronized (incomingWords) {
                        incomingWords.add( info );
                    }
                    applyHandler.postDelayed(applyIncomingRunnable, 3000);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                if (snapshot == null) return;

                try {
                    addHandler.removeCallbacks(processAddedRunnable);

                    Map info;
                    info = (Map) snapshot.getValue();

                    if (info instanceof Map  && info.get("added-to") != null) {
                        Map addedTo = (Map) info.get("added-to");
                        //skip if we ourself have sent this before
                        if ( addedTo.get(getSyncerId()) != null && ((Boolean) addedTo.get(getSyncerId())) == true) {
                            return;
                        }
                    }

                    // A child not stamped by this device is queued, and processing is pushed to
                    // 3000 ms after the latest child.
                    synchronized (incomingAdds) {
                        incomingAdds.add( info );
                    }
                    addHandler.postDelayed(processAddedRunnable, 3000);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }
        };
        return wordsListener;
    }

    /**
     * Runs on a background task. For each queued remote child it re-checks the added-to stamp and
     * adds the word to its list, created if missing, with sender "remote". It then writes the
     * child back with this device's id added, so later attaches skip it, and the completion
     * listener removes the entry from incomingAdds whether or not the write failed.
     */
    void applyIncomingAdds() {
        List incomingAddsCopy;
        synchronized (incomingAdds) {
            incomingAddsCopy = (List<Map>) ((ArrayList) incomingAdds).clone();
        }

        if (incomingAddsCopy != null && incomingAddsCopy.size() > 0) {
            for(final Map action : (List<Map>)incomingAddsCopy) {
                try {
                    if (action instanceof Map  && action.get("added-to") != null) {
                        Map addedTo = (Map) action.get("added-to");
                        //skip if we ourself have sent this before
                        if ( addedTo.get(getSyncerId()) != null && ((Boolean) addedTo.get(getSyncerId())) == true) {
                            Log.d(logTag, "skip this item");
                            continue;
                        }
                    }

                    WordList list = WordListManager.getInstance().getOrCreateList((String) action.get("list"));
                    String word = (String)action.get("word");
                    // Timestamps are stored in seconds and multiplied into milliseconds for Date.
                    Date timestamp = new Date( AppUtils.toLongValue(action.get("timestamp"))*1000L);

                    Map actionInfo = new HashMap();
                    actionInfo.putAll(action);
                    actionInfo.remove("word");
                    actionInfo.remove("list");
                    actionInfo.remove("added-to");
                    actionInfo.remove("timestamp");

                    Map updateObject = new HashMap();
                    updateObject.put("sender", "remote");
                    list.addWordWithDateAndMaps( word, timestamp,false, false, actionInfo, updateObject );

                    //Mark as resent
                    Map info = new HashMap();
                    info.putAll(action);
                    markAsSent(info);

                    // The write-back uses the resolved list's name, so the path matches the list
                    // the word was added to.
                    DatabaseReference wordref = getWordRef((String)info.get("word"), list.name);
                    wordref.setValue(info, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            synchronized (incomingAdds) {
                                incomingAdds.remove(action);
                            }
                        }
                    });
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Identifies this installation in added-to and remover. It is created on first use from the
     * current time in milliseconds (1234567 gives "1234567", which toFirebaseKey leaves unchanged)
     * and kept in the syncerid preference until clearLocalState removes it. Locking the manager
     * keeps two threads from making different ids.
     */
    String getSyncerId() {
        synchronized (this) {
            JSONObject rootJson = DictBoxApp.getRootJson();
            String syncerId = rootJson.optString("syncerid");
            if (syncerId == null || syncerId.length() == 0) {
                syncerId = String.format("%d", (new Date()).getTime());
                syncerId = toFirebaseKey(syncerId);
                DictBoxApp.setPref("syncerid", syncerId);
            }
            return syncerId;
        }
    }

    /**
     * Combines in-flight and pending actions, in that order, under the manager lock and stores
     * them as one Gson JSON string in the uncommittedactions preference. Nothing is stored while
     * signed out or before loadUncommittedActions has created the lists.
     */
    void saveUncommittedActions() {
        //save all uncommitted actions
        if (getEmailOrNull() == null || getEmailOrNull().length() <= 0) return;
        if (uncommittedAdds == null || uncommittedActions == null) return;
        List localActions;
        synchronized (this) {
            localActions = new ArrayList();
            localActions.addAll(uncommittedAdds);
            localActions.addAll((List<Map>) ((ArrayList) uncommittedActions).clone());
        }
        Gson gson = new Gson();
        DictBoxApp.setPref("uncommittedactions", gson.toJson(localActions));
        DictBoxApp.savePreferences();
    }

    /**
     * Email and name are stored before Firebase authentication, because the success path of
     * authenticateWithGoogle reads them back through getEmailOrNull and getDisplayName; its
     * failure path removes and saves them again.
     */
    public void handleSignInResult(final Activity activity, int requestCode, Intent data) {
        // Result returned from launching the sign-in intent
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                Log.d(logTag ,"GoogleSignInResult success");
                GoogleSignInAccount acct = result.getSignInAccount();
                String email = acct.getEmail();
                String name = acct.getDisplayName();

                Log.d(logTag, "my name:" + name);
                try {
                    DictBoxApp.getRootJson().put(AppConstants.GOOGLE_EMAIL_KEY, email);
                    DictBoxApp.getRootJson().put(AppConstants.GOOGLE_NAME_KEY, name);
                    DictBoxApp.savePreferences();
                } catch (Exception ex) {}

                authenticateWithGoogle(acct, activity);
            } else {
                // Google Sign In failed, update UI appropriately
                Toast.makeText(appContext, "Sign In failed!", Toast.LENGTH_SHORT).show();
                Log.d("text", "handleOnResultActivity" +  result.getStatus() + "-" + result.toString() );

                if (signInCallback!=null) {
                    signInCallback.onSignInError("");
                }
            }
        }
    }

    /**
     * Shows a progress dialog, exchanges the Google ID token for a Firebase credential and reports
     * the outcome. A failed task reaches both listeners, so a callback can get onSignInError
     * twice; hideProgress tolerates the second call because the dialog field is already null by
     * then.
     */
    private void authenticateWithGoogle(GoogleSignInAccount acct, final Activity activity) {

        Log.d(logTag, "firebaseAuthWithGoogle:" + acct.getId());
        showProgress(activity, "Login with Google");
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d(logTag, "signInWithCredential:onComplete:" + task.isSuccessful());
                        // If sign in fails, display a message to the user.
                        if (!task.isSuccessful()) {
                            Log.w(logTag, "signInWithCredential", task.getException());
                            Toast.makeText(appContext, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            // Undoes what handleSignInResult stored, so isSignedIn goes back to
                            // false.
                            DictBoxApp.removePref(AppConstants.GOOGLE_EMAIL_KEY);
                            DictBoxApp.removePref(AppConstants.GOOGLE_NAME_KEY);
                            DictBoxApp.savePreferences();

                            if (signInCallback!=null) {
                                signInCallback.onSignInError("");
                            }
                        } else {
                            // Reads back the email and name that handleSignInResult stored before
                            // this call.
                            submitUserInfo(getEmailOrNull(), getDisplayName());
                            if (signInCallback!=null) {
                                signInCallback.onSignInSuccess(getEmailOrNull());
                            }
                        }
                        hideProgress(activity);
                    }
                }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure( Exception e) {
                if (signInCallback!=null) {
                    signInCallback.onSignInError("");
                }

                hideProgress(activity);
            }
        });
    }

    /**
     * Reads words/<key> once for the given email, or for the stored one when null, and hands the
     * snapshot to RestoreTask. Every path that cannot start a restore resets restoring to false.
     */
    public void  fetchRemoteWords(String email) {
        if (email == null) {
            email = getEmailOrNull();
        }
        if (email == null || email.length() == 0) {
            restoring = false;
            return;
        };

        String key = toFirebaseKey(email);
        if (key == null) {
            restoring = false;
            return;
        };

        String path = String.format("words/%s", key);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        try {
            database.getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot != null) {
                        runRestore(snapshot);
                    }
                    else {
                        restoring = false;
                    }

                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    restoring = false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            restoring = false;
        }
    }
}
