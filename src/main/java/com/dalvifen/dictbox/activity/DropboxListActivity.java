/*
 * Lets the user pick a file in the linked Dropbox account and either import it as a plain word
 * list or restore word lists from a JSON backup. The RESTORE_WORDLIST intent extra decides which.
 * onCreate starts Dropbox OAuth when no session is logged in. onResume stores any token the auth
 * flow returned, hands it to DropboxClient, and once logged in runs LoadFolderTask to fill the
 * list. Tapping a file asks for confirmation and then starts ImportTask or RestoreTask, which
 * download the chosen revision off the UI thread and merge the text into WordListManager's lists
 * in onPostExecute. The restoreMode flag, set once in onCreate, decides the folder, the dialog
 * text and which task runs.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2Base;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapters.DropboxEntryAdapter;
import com.dalvifen.dictbox.dropbox.DropboxSession;
import com.dalvifen.dictbox.model.BackupData;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictbox.model.DropboxClient;
import com.dalvifen.dictboxku.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;

public class DropboxListActivity extends BannerAdActivity implements AdapterView.OnItemClickListener {
	
	 /**
	  * Shows the entries of the folder chosen by restoreMode; its adapter is replaced after each
	  * successful folder load.
	  */
	 ListView listWords;
	 /**
	  * True only when the launching intent carries RESTORE_WORDLIST=true; with no intent or no
	  * extra the screen works in import mode.
	  */
	 boolean restoreMode = false;	
	
	
	 /**
	  * Runs the listing through AppUtils.executeParallel rather than execute. It is called from
	  * onResume whenever a session is logged in, so the list is fetched again on every return to
	  * the screen.
	  */
	 private void loadFolder() {
       AppUtils.executeParallel(new LoadFolderTask(), new Void[0]);
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_lists);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (getIntent() != null) {
			restoreMode = getIntent().getBooleanExtra("RESTORE_WORDLIST", false);
		}

		if (restoreMode) {
			this.setTitle(getString(R.string.activity_dropbox_restore));
		}
		listWords = (ListView) findViewById(R.id.listWords);
		listWords.setOnItemClickListener(this); 

       // With no session the Dropbox auth screen is opened here. The token it produces is picked
       // up in onResume after the user comes back, and the folder is loaded there too, never in
       // onCreate.
       if (!DropboxSession.getInstance().isLoggedIn())

       {
     
           Log.d("text", "start_authentication");
           Auth.startOAuth2Authentication(this, DropboxSession.getInstance().getAppKey());
             

       }


	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Only file entries get a dialog; tapping a folder entry does nothing.
		Metadata entry = (Metadata) parent.getItemAtPosition(position);
		if (entry instanceof FileMetadata) {
			
			final Metadata metadata = entry;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (restoreMode) {
				builder.setMessage("Restore File :" + FilenameUtils.getName(metadata.getPathDisplay()));
			} else {
				builder.setMessage("Import File :" + FilenameUtils.getName(metadata.getPathDisplay()));
			}
			builder.setCancelable(true);

			// The task is picked by restoreMode at tap time. Both tasks get the same metadata cast
			// to FileMetadata, which the instanceof check above guarantees.
			builder.setPositiveButton(getString(R.string.yes),

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							if(restoreMode)
							new RestoreTask().execute((FileMetadata) metadata);
								else
							new ImportTask().execute((FileMetadata) metadata);
								
							
						}
					});
			// The empty handler means the dialog just closes and no task starts.
			builder.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			builder.show();
			
			
		}
	
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		    onBackPressed();
		    return true;
		default:
		    return super.onOptionsItemSelected(item);
		}
	}
	
	private class LoadFolderTask extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * Shown from onPreExecute until onPostExecute and not cancelable, so the screen is blocked
		 * until the listing finishes or fails.
		 */
		ProgressDialog progressDialog;
		/**
		 * Written on the background thread and read in onPostExecute; stays null when listFolder
		 * throws.
		 */
		ListFolderResult folderResult = null;
		@Override
		protected Boolean doInBackground(Void... args) {
			try{
			DbxClientV2Base client = DropboxClient.getClient();
			// Restore lists "/autobackup" and import lists "/exports" (a Dropbox path may not end
			// with "/"). No other folder is ever shown.
			if (restoreMode) {
			    folderResult = client.files().listFolder("/autobackup");
			} else {
				 folderResult = client.files().listFolder("/exports");
			}
			
			return true;
			} catch (DbxException e) {
				// On any Dropbox error the task returns false, and onPostExecute keeps the current
				// adapter and shows no message.
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(DropboxListActivity.this,
					DropboxListActivity.this.getString(R.string.text_loading), DropboxListActivity.this
							.getString(R.string.text_please_wait));
			progressDialog.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			if (result && folderResult != null) {
			    DropboxEntryAdapter listAdapter = new DropboxEntryAdapter(DropboxListActivity.this,
			            folderResult.getEntries());
				listWords.setAdapter(listAdapter);
			}
		}
	}
	
	
    /**
     * Downloads a tab-separated text file and turns it into a word list named after the file.
     * Fields are written in doInBackground and read in onPostExecute, which AsyncTask runs in that
     * order.
     */
    private class ImportTask extends AsyncTask<FileMetadata, Void, Boolean> {

        ProgressDialog progressDialog;
        FileMetadata selectedFile;
        String  content;
        String fileName;

        @Override
        protected Boolean doInBackground(FileMetadata... args) {
           
            selectedFile = args[0];
            // Base name without folder or extension: "/exports/Verbs.txt" gives "Verbs", used as
            // the list name and in the toast.
            fileName = FilenameUtils.getBaseName(selectedFile.getPathDisplay());

            DbxClientV2Base client = DropboxClient.getClient();
            if (client != null) {
                // Downloading by lower-case path plus the listed rev fetches exactly the revision
                // shown in the list; try-with-resources closes the downloader.
                try (DbxDownloader<FileMetadata> dlg = client.files().download(selectedFile.getPathLower(), selectedFile.getRev())) {
                    content = IOUtils.toString(dlg.getInputStream(), "UTF-8");
                    return true;
                } catch (DbxException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached when there is no client or the download or decoding fails; content then
            // stays null and onPostExecute only closes the dialog.
            return false;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DropboxListActivity.this, DropboxListActivity.this
                    .getString(R.string.text_importing), DropboxListActivity.this
                    .getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result) {
                // create wordlist
                if (content == null)
                    return;

                // Each line is "word" alone or "word<TAB>note". Example: "apple\tA red fruit"
                // gives key "apple" and intro "A red fruit". A line with three tab fields keeps
                // key "" and is skipped, as is an empty line, whose split yields one empty field.
                String[] wordList = content.split("\n");

                // Only item.name is used below, so the list is looked up or created under the
                // file's base name.
                BookmarkGroup item = new BookmarkGroup(fileName, fileName, 2);
                WordList wList = WordListManager.getInstance().getOrCreateList(item.name);
                boolean hasIntroduction = false;
                // Notes are also copied into this shared notes list, but only for keys it does not
                // already hold, so notes already there are not overwritten. hasIntroduction
                // records whether it needs saving.
                WordList introductionList = WordListManager.getInstance().notesList;

                // Lines are walked from the last one back to the first.
                for (int i = wordList.length - 1; i >= 0; i--) {
                    String name = wordList[i];
                    String key = "";
                    String intro = "";
                    String[] words = name.split("\t");
                    if (words.length == 1) {
                        key = words[0];
                    } else if (words.length == 2) {
                        key = words[0];
                        intro = words[1];
                    }
                    if (key != null && !key.equals("")) {
                        wList.addWordWithNotes(key, intro);

                        if (intro != null && intro.length() > 0) {
                            if (!introductionList.containsWord(key)) {
                                introductionList.addWordWithNotes(key, intro);
                                hasIntroduction = true;
                            }
                        }
                    }
                }
                // The imported list is always saved, the notes list only when a new note went in.
                // Then all lists are saved and the app-wide wordListsChanged flag is raised.
                wList.save(true);
                
                if (hasIntroduction) {
                    introductionList.save(true);
                }

                WordListManager.getInstance().saveAllLists();
                DictBoxApp.getInstance().wordListsChanged = true;

                Toast.makeText(DropboxListActivity.this,
                        "Imported as " + fileName, Toast.LENGTH_SHORT).show();
            }
        }
    }
	
    /**
     * Downloads a JSON backup, merges every list in it into the local lists, then writes back the
     * updated list-group info.
     */
    private class RestoreTask extends AsyncTask<FileMetadata, Void, Boolean> {

        ProgressDialog progressDialog;
        String  content;

        @Override
        protected Boolean doInBackground(FileMetadata... args) {
           
            FileMetadata selectedFile = args[0];

            DbxClientV2Base client = DropboxClient.getClient();
            if (client != null) {
                try (DbxDownloader<FileMetadata> dlg = client.files().download(selectedFile.getPathLower(), selectedFile.getRev())) {
                    content = IOUtils.toString(dlg.getInputStream(), "UTF-8");
                    return true;
                } catch (DbxException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(DropboxListActivity.this, "Restoring", DropboxListActivity.this
                    .getString(R.string.text_please_wait));
            progressDialog.setCancelable(false);
            super.onPreExecute();
        }

        /**
         * Matches by name alone with a linear scan, so a group with the same name counts as
         * present whatever its other fields hold.
         */
        boolean containsEntry(List<BookmarkGroup> list, BookmarkGroup item) {
            for (int i = 0 ; i < list.size() ; i++) {
                if (list.get(i).name.equals(item.name))
                    return true;
            }
            return false;
        }
        /**
         * A failed download only closes the dialog. Any exception while parsing or merging, such
         * as malformed JSON, is caught below and reported as "Restore Failed!".
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            if (result) {
                if (content != null) {
                    try {
                        GsonBuilder builder = new GsonBuilder();
                        // With this setting Gson reads only fields marked @Expose in BackupData
                        // and the classes it holds; other fields keep their defaults.
                        builder.excludeFieldsWithoutExposeAnnotation();
                        Gson gson = builder.create();
                        List<WordList> wordLists = gson.fromJson(content, BackupData.class).wordLists;
                        // This list is changed in place below and saved once after the loop.
                        List<BookmarkGroup> backupedBookmaks = WordListManager.getInstance().getWordListInfo();

                        // A backup with no wordLists still counts as success: the group info is
                        // saved unchanged and the success toast shows.
                        if (wordLists != null) {
                            for (int i = 0 ; i < wordLists.size() ; i++) {
                                WordList wordListFromFile = wordLists.get(i);
                                WordList wordListExisting = WordListManager.getInstance().getOrCreateList(wordListFromFile.name);

                                // The four built-in lists are merged but never added as groups;
                                // any other name gets a group entry unless one with that name
                                // already exists.
                                if (!(wordListFromFile.name.equals("History") || wordListFromFile.name.equals("Bookmarks") || wordListFromFile.name.equals("Notes") || wordListFromFile.name.equals("Remembered"))) {
                                    
                                    BookmarkGroup bookmarkItem = new BookmarkGroup(wordListFromFile.name, wordListFromFile.name, 2);
                                    if (!containsEntry(backupedBookmaks, bookmarkItem)) {
                                        backupedBookmaks.add(bookmarkItem);
                                    }
                                }

                                // Only the Notes list keeps note text; every other list gets bare
                                // words.
                                if (wordListFromFile.name.equals("Notes")) { // has intro

                                    for (int j = 0 ; j < wordListFromFile.words.size() ; j++) {
                                        wordListExisting.addWordWithNotes(wordListFromFile.words.get(j).getWord(), wordListFromFile.words.get(j).getNote());
                                    }

                                }
                                else
                                {
                                    for (int j = 0 ; j < wordListFromFile.words.size() ; j++) {
                                        wordListExisting.addWord(wordListFromFile.words.get(j).getWord()); 
                                    }
                                }

                                // Each merged list is saved under the backup's name right after it
                                // is merged, so lists handled before an exception stay saved even
                                // when the restore then reports failure.
                                WordListManager.getInstance().saveListToFile(wordListFromFile.name, wordListExisting);
                            }
                        }
                        WordListManager.getInstance().saveWordListInfo(backupedBookmaks);
                        DictBoxApp.getInstance().wordListsChanged = true;
                        Toast.makeText(DropboxListActivity.this,
                                "Restore Succeeded", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(DropboxListActivity.this,
                                "Restore Failed!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }	
	 /**
	  * Checks for a token left by a finished Dropbox auth flow. When one is present it is stored
	  * in the app's preferences JSON under DROPBOX_TOKEN_V2 and set on DropboxClient before the
	  * login check below.
	  */
	 @Override
	 protected void onResume() {
	     super.onResume();
         String token = Auth.getOAuth2Token();

         if (token != null && token.length() > 0)

         {
             String my_access_token = Auth.getOAuth2Token();
             Log.d("text", "my_access_token received");

             try {
                 
                 DictBoxApp.getRootJson().put("DROPBOX_TOKEN_V2", my_access_token);
                 DictBoxApp.savePreferences();
                 
             } catch (JSONException e) {
                 // A failure to write the preference is only logged; the token is still set on the
                 // client below.
                 e.printStackTrace();
             }
              
             DropboxClient.setAccessToken(my_access_token);
         }
	
	     if (DropboxSession.getInstance().isLoggedIn()) {
	         loadFolder();
	     }
	 }

}
