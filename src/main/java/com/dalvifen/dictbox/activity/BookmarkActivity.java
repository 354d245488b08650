/*
 * Shows the user's word lists as tabbed pages, four fixed lists first and then those from
 * WordListManager, and lets the user sort, edit, share, review, copy and back them up. Most
 * actions end by rebuilding the pager: wordLists is reloaded, a new WordListPagerAdapter is built
 * from it and set on the ViewPager and tab strip, and the page at currentPosition is shown again.
 * The sort choice is written to the app's root JSON from the toolbar spinner, the radio group or a
 * dialog, and the pager is rebuilt after each change. The open page index and edit mode are shared
 * state that the adapter and the menu read, and a Dropbox backup requested before sign-in is
 * finished in onResume. Sync events arrive over EventBus only while the screen is started, and the
 * bus is switched off while a new list's words are copied on a background task.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.dropbox.core.android.Auth;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.SpeechController;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.model.DropboxClient;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictbox.model.TextPair;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialogs.NotificationDialog;
import com.dalvifen.dictbox.dialogs.SortDialog;
import com.dalvifen.dictbox.dialogs.WordListActionDialog;
import com.dalvifen.dictbox.dialogs.WordListFragment;
import com.dalvifen.dictbox.ListedWord;
import com.dalvifen.dictbox.dialogs.BackupDialog;
import com.dalvifen.dictbox.dialogs.WordListDialog;
import com.dalvifen.dictbox.dialogs.SafeFragmentPagerAdapter;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.dropbox.DropboxSession;
import com.dalvifen.dictboxku.R;
import com.dalvifen.dictbox.adapter.SortOptionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * The activity itself listens for its dialogs, the pager, the sort controls, the backup dialog and
 * the speech engine, so every one of these callbacks works on the activity's own fields.
 */
public class BookmarkActivity extends BannerAdActivity implements
        WordListActionDialog.Callback, ViewPager.OnPageChangeListener,
        WordListDialog.WordListListener, RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener, BackupDialog.BackupListener, TextToSpeech.OnInitListener {

    /**
     * Index of the open page in pagerAdapter.wordListItems, where 0 is the History page. It is
     * read from and written back to WORD_LIST_INDEX_KEY in the root JSON.
     */
    int currentPosition = 0;

    /**
     * The tab fragment that updateEditMenu tells about edit mode changes. The tab sets itself here
     * through setEditListener.
     */
    WordListFragment editListener;

    /**
     * Set when edit mode is toggled from the menu, so that the next page change rebuilds the
     * pager. It is cleared once that rebuild has run.
     */
    boolean pendingRefresh = false;

    /**
     * True while edit mode is on. The adapter passes EDITING only to the fragment at
     * currentPosition, so only the open page is built in edit mode.
     */
    boolean editing = false;
    BackupDialog backupDialog;
    /**
     * Set when a backup is requested before Dropbox sign-in. onResume then starts the backup or
     * shows a failure toast, and clears the flag in both cases.
     */
    private boolean pendingBackup;

    Spinner sortSpinner;

    /**
     * Reads the key SORTBY from the root JSON. When the key is absent it stores "By Date" there,
     * without calling savePreferences, and returns "By Date", so every path returns a non-null
     * value.
     */
    public static String getSortOrder() {
    	if(DictBoxApp.getRootJson().has("SORTBY"))
    		return DictBoxApp.getRootJson().optString("SORTBY");
    	else
		{
			try {
				DictBoxApp.getRootJson().put("SORTBY",
						"By Date");
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			
		}
    	return "By Date";
    }

    /**
     * Does nothing to the menu until onCreateOptionsMenu has set editMenuItem. The upgrade button
     * is hidden while editing and shown again afterwards only for non-pro users. editListener
     * hears the new state even when the menu is not yet built.
     */
    private void updateEditMenu() {
        if (editMenuItem != null) {
            if (editing) {
                editMenuItem.setTitle(getString(R.string.action_done));
                if(upgradeButton!=null)
                	upgradeButton.setVisibility(View.GONE);
            } else {
                editMenuItem.setTitle(getString(R.string.action_edit));
                if(!DictBoxApp.isProUser())
                {
                	if(upgradeButton!=null)
                		upgradeButton.setVisibility(View.VISIBLE);
                }
            }
        }
        if (editListener != null) {
            editListener.setEditing(editing);

        }
    }

    /**
     * Any dialog left from an earlier call is dismissed first, so only one BackupDialog is on
     * screen. Its enabled flag mirrors whether a Dropbox session is already logged in at the
     * moment the dialog opens.
     */
    private void showOldBackupDialog() {
        if (backupDialog != null) {
            backupDialog.dismiss();
            backupDialog = null;
        }

        FragmentManager fm = getSupportFragmentManager();
        backupDialog = new BackupDialog();
        backupDialog.setCancelable(true);
        backupDialog.enabled = DropboxSession.getInstance().isLoggedIn();


        backupDialog.setListener(this);
        backupDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
        backupDialog.show(fm, "BackupDialog");
    }

    /**
     * Posted with a delay by onMessageEvent and removed in onStop, so a reload never runs on a
     * stopped screen.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            reloadWordLists();
        }
    };


    WordListPagerAdapter pagerAdapter;

    
    SortOptionAdapter sortAdapter;
    
    
    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;

    /**
     * User lists from WordListManager. This field must be refreshed before each new
     * WordListPagerAdapter is built, because the constructor appends it after the four fixed
     * pages.
     */
    List<BookmarkGroup> wordLists;

    
    RadioGroup sortGroup;
    
    ImageButton upgradeButton;

    SpeechController ttsHelper;
    MenuItem editMenuItem;

    ProgressDialog progressDialog;

    /**
     * One slot shared by this activity's own copy task and by tasks that tabs hand over through
     * setCopyTask, so onDestroy and cancelRunningTask can cancel whichever task is running.
     */
    AsyncTask copyTask;

    /**
     * Created on the main thread, so the delayed reloadRunnable also runs on the main thread and
     * may touch the views.
     */
    Handler handler = new Handler();

    /**
     * Pro status captured at creation. hideAdsIfPremium compares against it and reloads the lists
     * only when the user became pro after this screen was created.
     */
    boolean premium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_bookmark);
        updateNightMode();

        DictBoxApp.logEvent("bookmark_activity_create", 1.0);
        
        
        
        // getInt throws JSONException when the key is missing or not a number, and the catch then
        // starts on page 0, the History page.
        try {
            currentPosition = DictBoxApp.getRootJson().getInt(AppConstants.WORD_LIST_INDEX_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
            currentPosition = 0;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            LayoutInflater inflator = getLayoutInflater();

            View v = inflator.inflate(R.layout.toolbar_spinner, null);
            sortAdapter = new SortOptionAdapter();
            sortAdapter.clear();
            // The stored page decides the first option set: "By Count" is offered only when the
            // screen opens on page 0, otherwise the spinner gets just two entries.
            if (currentPosition > 0) {
                sortAdapter.add(new TextPair(getString(R.string.by_date), "By Date"));
                sortAdapter.add(new TextPair(getString(R.string.by_word), "By Word"));
            } else {
                sortAdapter.add(new TextPair(getString(R.string.by_date), "By Date"));
                sortAdapter.add(new TextPair(getString(R.string.by_word), "By Word"));
                sortAdapter.add(new TextPair(getString(R.string.by_count), "By Count"));
            }
            sortSpinner = (Spinner) v.findViewById(R.id.toolbar_spinner);

            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setOnItemSelectedListener(this);


            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.WRAP_CONTENT);

            actionBar.setCustomView(v, params);
        }


        sortGroup = (RadioGroup) this.findViewById(R.id.radioGroup);
        sortGroup.setOnCheckedChangeListener(this);

        RadioButton radioByName = (RadioButton) this.findViewById(R.id.radioByName);
        RadioButton radioByCount = (RadioButton) this.findViewById(R.id.radioByCount);
        RadioButton radioByDate = (RadioButton) this.findViewById(R.id.radioByDate);

        // Initialize the tab strip and the ViewPager
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setIndicatorColor(0xff2196f3);
        tabStrip.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
        viewPager = (ViewPager) findViewById(R.id.viewPager);


        // The pager is not built on this path. Setting a selection makes the spinner call
        // onItemSelected once its layout is done, and that handler stores the sort and builds the
        // pager.
        if (sortSpinner != null) {
            int entriesTotal = sortAdapter.getCount();
            if(getSortOrder().equals("By Date"))
            {
            	if (entriesTotal > 0) {
                    sortSpinner.setSelection(0);
            	} else {
                    sortSpinner.setSelection(0);
            	}	
            }
            if(getSortOrder().equals("By Word"))
            {
            	// Each order falls back to index 0 when the adapter is too short. For example,
            	// opening on page 3 with "By Count" stored gives entriesTotal 2, which is not
            	// above 2, so "By Date" at index 0 is selected.
            	if (entriesTotal > 1) {
                    sortSpinner.setSelection(1);
            	} else {
                    sortSpinner.setSelection(0);
            	}	
            }
            if(getSortOrder().equals("By Count"))
            {
            	if (entriesTotal > 2) {
                    sortSpinner.setSelection(2);
            	} else {
                    sortSpinner.setSelection(0);
            	}	
            }             
        }
        else
        {
            // Without a toolbar spinner nothing would trigger onItemSelected, so the pager is
            // built directly here.
            wordLists = WordListManager.getInstance().getWordListInfo();

            pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);
            viewPager.setCurrentItem(currentPosition);        	
        }


        pendingBackup = false;


        // This activity is passed as the TextToSpeech.OnInitListener, and onInit forwards the
        // engine status back to the helper.
        ttsHelper = new SpeechController();
        ttsHelper.init(true, this, this);

        upgradeButton = (ImageButton) findViewById(R.id.btnUpgradeToPremium);

        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	onUpgradeClicked();

            }
        });

        // The button is hidden once here for pro users. updateEditMenu and hideAdsIfPremium change
        // its visibility later.
        if (DictBoxApp.isProUser()) {
        	upgradeButton.setVisibility(View.GONE);
        }

        premium = DictBoxApp.isProUser();

    }

    void onUpgradeClicked()
    {   	
    	openUpgrade();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_wordlist, menu);
        editMenuItem = menu.findItem(R.id.action_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (id == R.id.action_backup) {
            startActivity(new Intent(this, BackupSyncActivity.class));
            return true;
        }
        else if (id == R.id.action_old_backup) {
            showOldBackupDialog();
            return true;
        }
        else if (id == R.id.action_manage) {
            Intent intent = new Intent(this, WordListOrderActivity.class);

            startActivity(intent);
            return true;
        }
        else if (id == R.id.action_sort) {
            FragmentManager fm = getSupportFragmentManager();
            SortDialog dialog = new SortDialog();
            dialog.setListener(this);
            dialog.show(fm, "SortDialog");
            return true;
        }
       else if (id == R.id.action_edit) {
            // Toggling only flips the flag and updates the menu and the listening tab. The full
            // rebuild is deferred through pendingRefresh until the page changes.
            editing = !editing;
            pendingRefresh = true;

            updateEditMenu();
            return true;
        }
        else if (id == R.id.action_share) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Send to"));
            return true;
        }
        else if (id == R.id.action_add) {
            FragmentManager fm = getSupportFragmentManager();
            WordListActionDialog wordListActionDialog = new WordListActionDialog();
            wordListActionDialog.setMode(0);
            wordListActionDialog.setListener(this);
            wordListActionDialog.show(fm, "WordListActionDialog");
            return true;
        }
        else if (id == R.id.action_reviewWord) {

            Intent intent = null;
            intent = new Intent(this, FlashCardActivity.class);

            // The review always uses the open page, looked up by currentPosition in the live
            // adapter's item list.
            BookmarkGroup listInfo = pagerAdapter.wordListItems.get(currentPosition);
            WordList wordList = null;


            if (listInfo.type == 10)
                wordList = WordListManager.getInstance().getOrCreateList(listInfo.name);
            else
                wordList = WordListManager.getInstance().getOrCreateList(listInfo.name);

            // Flash cards start only for a list with at least one word. An empty list gets an
            // alert whose OK button just closes it.
            if (wordList.getWordCount() > 0) {


                Bundle b = new Bundle();
                b.putString("wordlist", listInfo.name);
                b.putInt("wordlist_type", listInfo.type);
                b.putString("HEADER_TITLE", listInfo.title);

                // Only the fixed Bookmarks list, found by its internal name rather than its
                // translated title, sets showBookMarkWordList to true.
                if (listInfo.name.equals("Bookmarks")) {
                    b.putBoolean("showBookMarkWordList", true);
                } else {
                    b.putBoolean("showBookMarkWordList", false);
                }

                intent.putExtras(b);

                // The loaded list is handed to FlashCardActivity through a field on the app
                // instance, in addition to the name in the extras.
                DictBoxApp.getInstance().flashCardList = WordListManager.getInstance().loadList(listInfo.name);

                startActivity(intent);

            } else {
                AlertDialog.Builder build = new AlertDialog.Builder(this);
                build.setMessage(getString(R.string.text_list_empty));
                build.setCancelable(true);

                build.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                build.show();
            }

            return true;

        }


        else if (id == R.id.action_setnotification) {
            FragmentManager fm = getSupportFragmentManager();
            NotificationDialog notiDialog = new NotificationDialog();
            notiDialog.setListener(this);
            notiDialog.show(fm, "NotificationDialog");
            return true;

        }


        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * Rebuilds the spinner entries for the page being entered and keeps the selected index
     * whenever it still fits. Calling setSelection can trigger onItemSelected, which stores the
     * sort and rebuilds the pager.
     */
    private void updateSortOptions(boolean hasAllOption) {
        if (sortSpinner == null) {
            return;
        }
        int sortIndex = sortSpinner.getSelectedItemPosition();

        if (hasAllOption) {
            sortAdapter.clear();
            sortAdapter.add(new TextPair(getString(R.string.by_date), "By Date"));
            sortAdapter.add(new TextPair(getString(R.string.by_word), "By Word"));
            sortAdapter.add(new TextPair(getString(R.string.by_count), "By Count"));
            sortAdapter.notifyDataSetChanged();
            if (sortAdapter.getCount() > sortIndex) {
                sortSpinner.setSelection(sortIndex);
            } else {
                sortSpinner.setSelection(0);
            }
            
        } else {
            sortAdapter.clear();
            sortAdapter.add(new TextPair(getString(R.string.by_date), "By Date"));
            sortAdapter.add(new TextPair(getString(R.string.by_word), "By Word"));


            sortAdapter.notifyDataSetChanged();
            int totalCount = sortAdapter.getCount();

            // Index 2 is "By Count", which the two-entry set lacks, so it maps to "By Date".
            // Indexes 0 and 1 mean the same order in both sets and are kept.
            if (sortIndex == 2) {
                sortSpinner.setSelection(0);
            } else if (totalCount > sortIndex) {
                sortSpinner.setSelection(sortIndex);
            } else {
                sortSpinner.setSelection(0);
            }
        }
    }

    /**
     * Builds one word per line, each line ending in a newline, from the list of the open page. An
     * empty list gives an empty string.
     */
    public String getShareText() {
        StringBuilder shareText = new StringBuilder();

        String wordListName = pagerAdapter.wordListItems.get(currentPosition).name;
        WordList wordList = WordListManager.getInstance().getOrCreateList(wordListName);


        for (int i = 0; i < wordList.getWordCount(); i++) {
            shareText.append(wordList.words.get(i).getWord() + "\n");
        }
        return shareText.toString();
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    /**
     * Always leaves edit mode. With force false nothing else happens; with force true the pager is
     * rebuilt and returns to currentPosition.
     */
    public void refreshPages(boolean force) {

        if (viewPager != null) {
            editing = false;
            updateEditMenu();
            if (force) {
                wordLists = WordListManager.getInstance().getWordListInfo();

                pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);

                viewPager.setCurrentItem(currentPosition);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * Runs before currentPosition is updated, so the sort check compares the old page with the new
     * one. The option set changes only when a swipe enters or leaves page 0.
     */
    @Override
    public void onPageSelected(int position) {
        // the "By Count" option is only offered on the first page
        if (position == 0 && currentPosition != 0) {
            updateSortOptions(true);
        } else if (currentPosition == 0 && position != 0) {
            updateSortOptions(false);
        }

        if (currentPosition != position) {
            currentPosition = position;

            try {
                // A newly opened list starts at the top. finishWithResult writes the same key with
                // the row that was picked.
                DictBoxApp.getRootJson().put(AppConstants.SCROLL_INDEX_KEY, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // In edit mode the page change rebuilds the pager, and refreshPages also turns edit
            // mode off. A pending toggle from the menu gets the same rebuild only once.
            if (editing) {
                refreshPages(true);
            } else if (pendingRefresh) {
                refreshPages(true);
                pendingRefresh = false;
            }
        }

        // The index is saved through setPref on every call, even when the page did not change.
        DictBoxApp.setPref(AppConstants.WORD_LIST_INDEX_KEY, position);
    }

    @Override
    public void onWordListAdded(String name) {
        Toast.makeText(this, "addNewWordList", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWordListCreated(String name, boolean copyCurrent, List<ListedWord> wordsToCopy) {
        // Names that fail AppUtils.hasNoBlockedChars are rejected with a toast before any list
        // lookup happens.
        if (AppUtils.hasNoBlockedChars(name) == false) {
            Toast.makeText(this, "Invalid name", Toast.LENGTH_SHORT).show();
            return;
        }

        // check if list exists
        boolean listExist = false;

        // A duplicate name is detected through findList returning non-null, and it stops creation
        // with a toast.
        WordList list = WordListManager.getInstance().findList(name);
        if (list != null) {
            listExist = true;
        }

        if (listExist == true) {
            Toast.makeText(this, "Can't create " + name + ". Please try another name.", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // create new list and copy wordsToCopy
            WordList wordList = WordListManager.getInstance().getOrCreateList(name);
            // The copy task starts only when copyCurrent is set and there is at least one word to
            // copy. Otherwise the list is created empty and the pager is rebuilt on it here.
            if (copyCurrent && wordsToCopy.size() > 0) {
                startCopyTask(wordList, wordsToCopy);
            } else {
                rebuildPager("", "");
            }
        }


    }

    @Override
    public void onListSelected(BookmarkGroup info) {
    }

    @Override
    public void onListCopied(BookmarkGroup info, String selectedListName) {
    }

    @Override
    public void onListOpened(BookmarkGroup info) {
    	// Type 5 entries carry a sort option in their title, which is stored as the sort and
    	// followed by a pager rebuild. Any other type stores the list's name as the notification
    	// word list and leaves the pager as it is.
    	if(info.type==5)
    	{
    		try {
	            DictBoxApp.getRootJson().put(AppConstants.SORT_BY_KEY, info.title);
	            DictBoxApp.savePreferences();    			
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }

            wordLists = WordListManager.getInstance().getWordListInfo();

            pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);

            viewPager.setCurrentItem(currentPosition);
    	}
    	else
    	{
    		try {
                DictBoxApp.getRootJson().put(AppConstants.WORD_LIST_NOTIFICATION_KEY, info.name);
                DictBoxApp.savePreferences();
            } catch (JSONException e) {
                e.printStackTrace();
            }    		
    	}
    }

    @Override
    public void onDismissed(String name) {

    }

    @Override
    public void onRestore() {

    	// The restore itself happens in DropboxListActivity. The RESTORE_WORDLIST extra tells that
    	// activity which mode to open in.
    	Intent intent = new Intent(this, DropboxListActivity.class);

    	intent.putExtra("RESTORE_WORDLIST", true);

    	startActivity(intent);

    }

    public void enterEditMode() {
        editing = true;
        updateEditMenu();
    }

    /**
     * Any previous dialog is dismissed first, so at most one progress dialog shows at a time.
     * Nothing is shown once the activity is finishing, and the dialog cannot be cancelled by the
     * user.
     */
    public void showProgress(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (isFinishing()) {
            return;
        }

        progressDialog = ProgressDialog.show(this, message, getString(R.string.text_please_wait));
        progressDialog.setCancelable(false);
    }

    /**
     * The field is cleared even when the activity is finishing and dismiss is skipped, so later
     * calls start from a clean state.
     */
    public void dismissProgress() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        // Exceptions from the superclass result handling are swallowed, so the speech helper below
        // still gets every result.
        try {
            super.onActivityResult(request_code, result_code, data);
        } catch(Exception e){}

        if(ttsHelper!=null)
            ttsHelper.handleActivityResult(request_code, result_code, data, this, this);

    }
    
    @Override
    public void onBackupNow() {
        // With an active session the backup starts at once. Otherwise the Dropbox OAuth screen
        // opens, and pendingBackup makes onResume start the backup on return.
        if (DropboxSession.getInstance().isLoggedIn()) {
            DictBoxApp.getInstance().startDropboxBackup(DropboxSession.getInstance().getAppKey(), DropboxSession.getInstance().getAppSecret());
            Toast.makeText(this, "Backup started in background", Toast.LENGTH_SHORT).show();
        } else {

            Auth.startOAuth2Authentication(BookmarkActivity.this, DropboxSession.getInstance().getAppKey());
            pendingBackup = true;
        }
    }

    @Override
    public void onBackupToggled(boolean on) {

    }

    @Override
    public void onBackupNameChosen(String name) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each option is written under SORT_BY_KEY and saved. Any id other than these three skips
        // the write but still rebuilds the pager below.
        switch (checkedId) {
            case R.id.radioByName:
            	try {
    	            DictBoxApp.getRootJson().put(AppConstants.SORT_BY_KEY, "By Word");
    	            DictBoxApp.savePreferences();    			
    	        } catch (JSONException e) {
    	            e.printStackTrace();
    	        }
                break;
            case R.id.radioByCount:
            	try {
    	            DictBoxApp.getRootJson().put(AppConstants.SORT_BY_KEY, "By Count");
    	            DictBoxApp.savePreferences();    			
    	        } catch (JSONException e) {
    	            e.printStackTrace();
    	        }
                break;
            case R.id.radioByDate:
            	try {
    	            DictBoxApp.getRootJson().put(AppConstants.SORT_BY_KEY, "By Date");
    	            DictBoxApp.savePreferences();    			
    	        } catch (JSONException e) {
    	            e.printStackTrace();
    	        }
                break;

        }
        if (viewPager != null) {
            wordLists = WordListManager.getInstance().getWordListInfo();

            pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);

            viewPager.setCurrentItem(currentPosition);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the night case changes nightMode. Any other mode leaves the value it already had.
        int mode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch(mode) {
            case Configuration.UI_MODE_NIGHT_YES:
                nightMode = true;
                break;
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The app-wide wordListsChanged flag triggers a reload when returning from another screen.
    	// It is not cleared here.
    	if(DictBoxApp.getInstance().wordListsChanged)
    	{
    		reloadWordLists();
    	}

    	String accessToken = null;

        // After Dropbox OAuth the returned token is saved under DROPBOX_TOKEN_V2 and handed to
        // DropboxClient. An empty or null token leaves the stored token unchanged.
        if(Auth.getOAuth2Token() != null && Auth.getOAuth2Token().length()>0)
        {
        	accessToken = Auth.getOAuth2Token();
        	  
        	try {
	            DictBoxApp.getRootJson().put("DROPBOX_TOKEN_V2",
	            		accessToken);
	            DictBoxApp.savePreferences();
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }

            DropboxClient.setAccessToken(accessToken);
        }

        // Finishes a backup that onBackupNow deferred until sign-in. If the session is still not
        // logged in, the pending request ends with a "Backup failed" toast; the flag is cleared in
        // both branches.
        if (pendingBackup && DropboxSession.getInstance().isLoggedIn()) {
        	pendingBackup = false;
            DictBoxApp.getInstance().startDropboxBackup(DropboxSession.getInstance().getAppKey(), DropboxSession.getInstance().getAppSecret());
        } else {
            if (pendingBackup) Toast.makeText(this, "Backup failed", Toast.LENGTH_SHORT).show();
        	pendingBackup = false;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bus is active only between onStart and onStop, so events sent while the screen is
        // stopped are not delivered to it.
        registerEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterEventBus();
        // A queued reload is dropped here, and the open page is written to the root JSON so that
        // onCreate and reloadWordLists can restore it.
        handler.removeCallbacks(reloadRunnable);

        try {
            DictBoxApp.getRootJson().put(AppConstants.WORD_LIST_INDEX_KEY, currentPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void registerEventBus() {
        // EventBus throws when the same subscriber registers twice, so any earlier registration is
        // removed first. This keeps the call safe to repeat, as the copy task does.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        dismissProgress();

        // Cancels whichever task currently sits in the shared slot, either this activity's copy
        // task or one handed over by a tab.
        if (copyTask!=null) {
            copyTask.cancel(true);
        }
        if(ttsHelper!=null)
            ttsHelper.shutdown();

        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A null item only rebuilds the pager with the stored sort. A non-null item stores its
        // value first, and every selection ends in a rebuild so the pages reflect the new order.
        TextPair selected = (TextPair) parent.getItemAtPosition(position);
        if (selected == null) {
            if (viewPager != null) {
                wordLists = WordListManager.getInstance().getWordListInfo();

                pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
                tabStrip.setOnPageChangeListener(this);

                viewPager.setCurrentItem(currentPosition);
            }
            return;
        }

        if (selected.value.equals("By Date")) {
            try {
                DictBoxApp.getRootJson().put(AppConstants.SORT_BY_KEY, "By Date");
                DictBoxApp.savePreferences();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (selected.value.equals("By Word")) {
            try {
                DictBoxApp.getRootJson().put(AppConstants.SORT_BY_KEY, "By Word");
                DictBoxApp.savePreferences();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (selected.value.equals("By Count")) {
            try {
                DictBoxApp.getRootJson().put(AppConstants.SORT_BY_KEY, "By Count");
                DictBoxApp.savePreferences();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (viewPager != null) {
            wordLists = WordListManager.getInstance().getWordListInfo();

            pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);

            viewPager.setCurrentItem(currentPosition);
        }
        Log.d("text", "on selected change :" + position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void hideAdsIfPremium() {

        // Hides the ad container and the upgrade button and marks the app as purchased. Any
        // exception while doing so is swallowed.
        if (DictBoxApp.getInstance().isProUser()) {

            try {
                LinearLayout viewAdsContainer = (LinearLayout) findViewById(R.id.viewAdsContainer);
                if(viewAdsContainer!=null)
                    viewAdsContainer.setVisibility(View.GONE);

                if(upgradeButton!=null)
                	upgradeButton.setVisibility(View.GONE);

                DictBoxApp.getInstance().purchased = true;

                // The lists are reloaded only when the user was not pro at creation, so repeated
                // REMOVE_ADS events do not keep rebuilding the pager.
                if(premium==false)
                    reloadWordLists();


            } catch (Exception expt) {}
        }
    }


    @Override
    public void onInit(int status) {
        if(ttsHelper!=null)
            ttsHelper.onEngineInit(status);
    }

    /**
     * Rebuilds the pager and returns to the index stored in the root JSON rather than the
     * in-memory one, falling back to 0 when the key is missing. Any failure, such as a null
     * viewPager, is caught and printed.
     */
    public void reloadWordLists()
    {
    	try {
		    wordLists = WordListManager.getInstance().getWordListInfo();

		    pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
		    viewPager.setAdapter(pagerAdapter);
		    tabStrip.setViewPager(viewPager);
		    tabStrip.setOnPageChangeListener(this);
          try {
              currentPosition =  DictBoxApp.getRootJson().getInt(AppConstants.WORD_LIST_INDEX_KEY);
          } catch (JSONException e) {
              e.printStackTrace();
              currentPosition = 0;
          }


            viewPager.setCurrentItem(currentPosition);
        } catch (Exception expt) {
            expt.printStackTrace();
        }
    }

    public void setEditListener(WordListFragment editListener) {
        this.editListener = editListener;
    }

    public void showAddBookmarkDialog(List<ListedWord> currentWordItems) {
        FragmentManager fm = getSupportFragmentManager();
        WordListActionDialog wordListActionDialog = new WordListActionDialog();
        wordListActionDialog.setMode(2);
        wordListActionDialog.setListener(this);
        wordListActionDialog.setWordItems(currentWordItems);
        wordListActionDialog.setHostContext(this);
        wordListActionDialog.setShowDeleteOption(true);

        wordListActionDialog.show(fm, "AddNewBookMarkDialog");
    }

    /**
     * Delivered on the main thread. Offline speech requests go to the TTS helper, list-change
     * notices schedule a reload, and REMOVE_ADS checks pro status again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncEvent event) {

        if(event.message.equals("TRY_PLAY_OFFLINE")) {
            if(ttsHelper!=null)
                ttsHelper.speak(event.word, event.language, true);
        }
        if(event.message.equals(AppConstants.NOTIFICATION_WORD_LIST_CHANGED)) {
            // Removing the callback before posting it again means a burst of change notices within
            // 3000 ms causes a single reload, measured from the last notice.
            handler.removeCallbacks(reloadRunnable);
            handler.postDelayed(reloadRunnable, 3000);
        }
        if(event.message.equals("REMOVE_ADS")){
        	hideAdsIfPremium();
        }

    }



    /**
     * WORD_POSITION is written into the root JSON before finish(), so whoever reads it next sees
     * the selected position. The word goes back under WORD_SELECTED_KEY with RESULT_OK.
     */
    public void finishWithResult(String selectedWord, int position)
    {
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra(AppConstants.WORD_SELECTED_KEY,selectedWord);
	        setResult(RESULT_OK,returnIntent);
	        
            try {
                DictBoxApp.getRootJson().put(AppConstants.SCROLL_INDEX_KEY, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

	        finish();    	
    }

    /**
     * Used after a list is created or copied. It reloads the lists, rebuilds the pager and moves
     * to the last page, and any exception is swallowed.
     */
    private void rebuildPager(String type, String name) {
        try {
            wordLists = WordListManager.getInstance().getWordListInfo();

            for (BookmarkGroup list : wordLists) {
                Log.d("text", "CopyNewListTask" + list.name);
            }

            pagerAdapter = new WordListPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(this);

            // getCount includes the four fixed pages. For example, with two user lists there are 6
            // pages, so both the view and currentPosition move to index 5.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);

            currentPosition = viewPager.getAdapter().getCount() - 1;
        } catch (Exception expt) {}
    }

    /**
     * Holds four fixed pages (History, Bookmarks, Notes, Remembered) followed by the user lists,
     * so user list i sits at page i + 4. Each tab fragment gets the internal list name and its
     * display title.
     */
    public class WordListPagerAdapter extends SafeFragmentPagerAdapter {
        public List<BookmarkGroup> wordListItems = new ArrayList<BookmarkGroup>();

        public WordListPagerAdapter(FragmentManager fm) {
            super(fm);

            wordListItems.add(new BookmarkGroup(getString(R.string.wordlist_history), "History", 4));

            wordListItems.add(new BookmarkGroup(getString(R.string.wordlist_bookmark), "Bookmarks", 1));

            wordListItems.add(new BookmarkGroup(getString(R.string.wordlist_notes), "Notes", 6));
            wordListItems.add(new BookmarkGroup(getString(R.string.wordlist_remember), "Remembered", 8));

            // The outer wordLists field is read at construction time, which is why every rebuild
            // reloads that field first.
            wordListItems.addAll(wordLists);
        }

        @Override
        public int getCount() {
            return wordListItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created on each call, and it is given the activity directly
            // through its activity field.
            WordListFragment f = new WordListFragment();
            f.activity = BookmarkActivity.this;

            Bundle bundle = new Bundle();
            bundle.putString("wordlist", wordListItems.get(position).name);
            bundle.putString("HEADER_TITLE", wordListItems.get(position).title);

            // The flag is put in the bundle only for the open page in edit mode. It is never put
            // as false; the key is simply left out.
            if (editing && position==currentPosition) {
                bundle.putBoolean("EDITING", true);
            }

            f.setArguments(bundle);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return wordListItems.get(position).title;
        }

        // A page's fragment is kept by this id: it names the list, so a rebuilt pager never shows
        // a deleted or moved list's fragment at another list's position.
        @Override
        public long getItemId(int position) {
            return wordListItems.get(position).name.hashCode();
        }
    }

    /**
     * Copies into copyTarget only the words of copyWords that are marked as selected. It shows
     * progress while running and ends by rebuilding the pager on the main thread.
     */
    class CopyWordListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Both inputs come from activity fields set by startCopyTask. If either is null the
            // task does nothing, but onPostExecute still rebuilds the pager.
            if (copyTarget != null && copyWords != null) {
                // The adds are wrapped between beginGroup and endGroup and saved once with
                // save(true) after the loop.
                copyTarget.beginGroup();
                for (int i=0; i<copyWords.size(); i++) {
                    ListedWord wordItem = copyWords.get(i);
                    if (wordItem.isSelected()) {
                        copyTarget.addWordWithMeaning(wordItem.getWord(), wordItem.getMeaning(), true);
                    }
                }
                copyTarget.endGroup();
                copyTarget.save(true);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the progress dialog is up before
            // any copying starts.
            showProgress(getString(R.string.text_copying));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            dismissProgress();

            // Rebuilds the pager and moves to the last page once the copy has been saved.
            rebuildPager("", "");

            //register event bus again, unless the screen has stopped meanwhile (onStart registers it)
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                registerEventBus();
            }
        }
    }

    /**
     * Inputs for CopyWordListTask, set by startCopyTask before the task runs.
     */
    WordList copyTarget;
    List<ListedWord> copyWords;

    private void startCopyTask(WordList target, List<ListedWord> words) {
        copyTarget = target;
        copyWords = words;

        // The bus is off while the copy runs, so sync events during the copy are not handled.
        // onPostExecute turns it back on if the screen is still started.
        unregisterEventBus();
        copyTask = new CopyWordListTask();
        AppUtils.executeParallel(copyTask, new Void[0]);
    }

    /**
     * Lets a tab place its own task in the shared slot, so that onDestroy and cancelRunningTask
     * can cancel it.
     */
    public void setCopyTask(AsyncTask runningTask) {
        this.copyTask = runningTask;
    }

    /** Called by a tab before it starts a copy or delete: only one list task runs at a time. */
    public void cancelRunningTask() {
        if (copyTask != null) {
            copyTask.cancel(true);
        }
    }

    /** Called by a tab when its copy or delete task has finished. */
    public void onTaskCompleted() {
        copyTask = null;
    }
}
