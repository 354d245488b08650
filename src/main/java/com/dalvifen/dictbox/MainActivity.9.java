package com.dalvifen.dictbox;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.FlashCardWordListActivity;
import com.dalvifen.dictbox.adapter.WordPresenter;
import com.dalvifen.dictbox.manager.FeatureManager;
import com.dalvifen.dictbox.model.MoreApp;
import com.dalvifen.dictbox.model.SoundEvent;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.dialogs.DialogMarker;
import com.dalvifen.dictbox.ui.JobDialog;
import com.dalvifen.dictbox.ui.KeyDialog;
import com.dalvifen.dictbox.ui.LoadDialog;
import com.dalvifen.dictbox.dialogs.PronunciationDialog;
import com.dalvifen.dictbox.ui.QueryDialog;
import com.dalvifen.dictbox.ui.RecordFragment;
import com.dalvifen.dictbox.ui.TextDialog;
import com.dalvifen.dictbox.ui.ViewDialog;
import com.dalvifen.dictbox.dialogs.WordListDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements Runnable, View.OnClickListener, ResultCallback, View.OnFocusChangeListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener, View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener, RecordFragment.RecordListener,
        WordListDialog.WordListListener, KeyDialog.KeyListener, LoadDialog.LoadListener, PronunciationDialog.PageListener, DialogMarker, ViewDialog.ViewListener, TextDialog.TextListener, QueryDialog.QueryListener, JobDialog.JobListener
{

    private Boolean connected;
    ViewGroup barBottomTools;
    ImageButton clearButton;
    SoundPool soundPool;
    Date lastTapTime;
    ProgressDialog progressDialog;
    TabLayout.Tab firstTab;
    TabLayout.Tab secondTab;
    Menu optionsMenu;
    boolean fromSuggestion;
    String currentQuery;
    ResultAdapter wordAdapter;
    Toast currentToast;
    EditText searchInput;
    Toolbar toolbar;
    CheckBox checkBox;
    WebView webView;
    WebView secondWebView;
    MenuItem searchMenuItem;
    MenuItem favoriteMenuItem;
    RecyclerView recyclerView;
    MenuItem shareMenuItem;
    WordPresenter dictAdapter;
    float touchStartX;
    float touchStartY;
    Date startTime;
    ImageView logoView;
    public List<WordItem> wordItems;
    boolean isPaused;
    String currentWord;
    public boolean autoPlay = true;
    String lastQuery = "";
    boolean speechActive = false;
    List<StarDict> starDicts = new ArrayList<>();

	void handleSoundRequest(final String word, String lang,
			boolean playAfterLoaded, boolean offlineOnly, int soundClickType,
			JSONObject soundExtraDataJson) {

		// The language is looked up when it is not given. If it is still null, only click type 6
		// has an effect.
		if (lang == null) {
			lang = DictRepository.getInstance()
					.getLanguageFor(word);
		}

		// The auto flag is "true" only when the language is known and playback was requested.
		String isAutoEnableStr = lang != null && playAfterLoaded ? "true" : "false";
		boolean isAutoEnabled = AppUtils.isAutoEnabled();
		boolean isConnected;
		try {
			isConnected = AppUtils
					.isConnectedFast(DictBoxApp.getInstance().getApplicationContext());
		} catch (Exception ex) {
			ex.printStackTrace();
			isConnected = false;
		}
		if (lang != null) {
			// When online, every click type downloads and passes true as the last flag. The
			// offline fallback below passes false.
			if (isAutoEnabled && isConnected) {
				switch (soundClickType) {
				case 1:
				case 2:
				case 6: {
					updateSoundLoading(soundClickType, "", false, "");
					SoundEvent event = new SoundEvent(
							"STOP_DOWNLOAD_ANIMATION",
							soundClickType, "", false, word, lang,
							true);

					DownloadManager.getInstance().downloadSound(word, lang,
							isAutoEnableStr, offlineOnly, event, true);
					break;
				}
				// Type 3 carries a dictionary id from the extra data, which is used for the
				// loading indicator and the event.
				case 3: {
					String dictId = soundExtraDataJson
							.optString(PrefKeys.DICT_ID_SOUND_KEY,
									"");
					updateSoundLoading(soundClickType, dictId, false, "");
					SoundEvent event = new SoundEvent(
							"STOP_DOWNLOAD_ANIMATION",
							soundClickType, dictId, false, word, lang,
							true);

					DownloadManager.getInstance().downloadSound(word, lang,
							isAutoEnableStr, offlineOnly, event, true);
					break;
				}
				case 4:
				case 7: {
					boolean extClickSound = soundExtraDataJson
							.optBoolean(
									PrefKeys.SOUND_EXT_CLICK_SOUND_KEY,
									false);
					// Type 7 shares this path with type 4 but shows no loading indicator.
					if (soundClickType != 7) {
						updateSoundLoading(soundClickType, "", extClickSound,
								lang);
					}
					SoundEvent event = new SoundEvent(
							"STOP_DOWNLOAD_ANIMATION",
							soundClickType, "", extClickSound, word, lang,
							true);
					DownloadManager.getInstance().downloadSound(word, lang,
							isAutoEnableStr, offlineOnly, event, true);
					break;
				}
				default: {
					AppUtils.executeTask(new SoundLoadTask(), new String[]{word, lang,
							isAutoEnableStr, offlineOnly ? "true" : "false",
							"false"});
				}
				}
			} else if (playAfterLoaded) {
				// not connected: try local sounds first
				String dictId;
				boolean extClickSound;
				if (soundExtraDataJson != null) {
					dictId = soundExtraDataJson
							.optString(PrefKeys.DICT_ID_SOUND_KEY, "");
					extClickSound = soundExtraDataJson.optBoolean(
							PrefKeys.SOUND_EXT_CLICK_SOUND_KEY, false);
				} else {
					dictId = "";
					extClickSound = false;
				}
				// Local sounds are tried first. A download is started only if none can be spoken.
				if (!speakWord(word, lang, offlineOnly, soundClickType,
						dictId, extClickSound)) {
					// no local sound
					switch (soundClickType) {
					case 1:
					case 2:
					case 6: {
						updateSoundLoading(soundClickType, "", false, "");
						SoundEvent event = new SoundEvent(
								"STOP_DOWNLOAD_ANIMATION",
								soundClickType, "", false, word, lang,
								false);

						DownloadManager.getInstance().downloadSound(word, lang,
								isAutoEnableStr, offlineOnly, event, false);
						break;
					}
					case 3: {
						String selectorDictId = soundExtraDataJson.optString(
								PrefKeys.DICT_ID_SOUND_KEY, "");
						updateSoundLoading(soundClickType, selectorDictId, false, "");
						SoundEvent event = new SoundEvent(
								"STOP_DOWNLOAD_ANIMATION",
								soundClickType, selectorDictId, false, word, lang,
								false);

						DownloadManager.getInstance().downloadSound(word, lang,
								isAutoEnableStr, offlineOnly, event, false);
						break;
					}
					case 4:
					case 7: {
						boolean speakExtClickSound = soundExtraDataJson.optBoolean(
								PrefKeys.SOUND_EXT_CLICK_SOUND_KEY, false);
						if (soundClickType != 7) {
							updateSoundLoading(soundClickType, "", speakExtClickSound,
									lang);
						}
						SoundEvent event = new SoundEvent(
								"STOP_DOWNLOAD_ANIMATION",
								soundClickType, "", speakExtClickSound, word, lang,
								false);
						DownloadManager.getInstance().downloadSound(word, lang,
								isAutoEnableStr, offlineOnly, event, false);
						break;
					}
					default: {
						AppUtils.executeTask(new SoundLoadTask(), new String[]{word, lang,
								isAutoEnableStr, offlineOnly ? "true" : "false",
								"false"});
						break;
					}
					}
				} else {
					// has local sounds
					Log.d("text", "onSoundClick1:" + word);
					// Type 6 reveals every hidden row. The rows are changed under the adapter
					// lock, and the notify happens outside it.
					if (soundClickType == 6) {
						if (wordAdapter != null) {
							synchronized (wordAdapter) {
								for (int i = 0; i < wordAdapter.getCount(); i++) {
									((WordItem) wordAdapter.getItem(i)).hidden = false;
								}
							}
							wordAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		} else if (soundClickType == 6) {
			if (wordAdapter != null) {
				synchronized (wordAdapter) {
					for (int i = 0; i < wordAdapter.getCount(); i++) {
						((WordItem) wordAdapter.getItem(i)).hidden = false;
					}
				}
				wordAdapter.notifyDataSetChanged();
			}
		}
	}

	private void logOfflineTime(long time) {
		Bundle bundle = new Bundle();
		bundle.putLong("value", time);
		DictBoxApp.getFirebaseAnalytics().logEvent(
				"New_Offline_Time", bundle);
		// The timer restarts so the next offline time is measured from now.
		recordStartTime();
	}

    @Override
    public void onListSelected(WordList group) {
        Intent intent = new Intent(this, FlashCardWordListActivity.class);
        Bundle bundle = new Bundle();
        // -1 asks the list screen not to scroll to any item.
        bundle.putInt("SCROLLTOPOSITION", -1);
        bundle.putString("wordlist", group.name);
        bundle.putInt("wordlist_type", group.type);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onSpeechToggled(boolean isEnabled) {
        // Disabling deactivates the feature. Enabling stops any speech in progress.
        if(!isEnabled){
            FeatureManager.getInstance().setActive(false);
        } else {
            stopSpeech();
        }
    }

    public void showSpellSuggestions(List<String> suggestions, String word) {
		String input = searchInput.getText()
				.toString().trim();
		String theWord = word.trim();
		// Suggestions for a word that no longer matches the input are dropped.
		if (theWord.equalsIgnoreCase(input)) {
			// currentQuery is set when a suggestion is picked. The matching result for that word
			// is skipped once and the marker is cleared.
			if (currentQuery != null
					&& currentQuery.equalsIgnoreCase(theWord)) {
				currentQuery = null;
				return;
			}
			// At least two suggestions are needed, and at least one must be longer than one
			// character.
			if (suggestions.size() > 1) {
				boolean hasSuggest = false;
				for (int i = 0; i < suggestions.size(); i++) {
					String val = suggestions.get(i);
					if (val.length() != 1) {
						hasSuggest = true;
					}
				}
				if (!hasSuggest) {
					return;
				}

				dictAdapter = new WordPresenter(
						this, suggestions);
				recyclerView.setAdapter(dictAdapter);
				dictAdapter
						.setOnSuggestionClickListener(new WordPresenter.SuggestionClickListener() {

							@Override
							public void onSuggestionClick(View view,
									int position) {

								MainActivity.this.fromSuggestion = true;

								currentWord = dictAdapter.getSuggestion(position);
								// A missing key reads as disabled, so pronunciation plays only
								// when the key is explicitly false.
								loadWord(true, false, true, !DictBoxApp
										.getRootJson()
										.optBoolean(
												PrefKeys.DISABLED_AUTO_PRONOUNCE_KEY,
												true));

								recyclerView.setVisibility(View.GONE);
                                if (searchInput != null) {
                                    currentQuery = searchInput.getText().toString().trim();
                                }
							}
						});

				// Only the key's presence counts, not its value.
				if (!DictBoxApp.getRootJson()
						.has(PrefKeys.DISABLED_WORD_SUGGESTIONS_KEY)) {
					recyclerView.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	private void onViewsReady() {
	}

	public String getOcrPackageName() {
		return "xbean.image.picture.translate.ocr";
	}

    @Override
    public void onListCopied(WordList group, String word) {

    }

    @Override
    public void onDismissed(String word) {

    }

	public String getTranslatezPackageName() {
		return "evolly.app.translatez";
	}

	public String getTranslatorPackageName() {
		return "com.dalvifen.translator";
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	public void clearSuggestions() {
	}

	@Override
	public void run() {

	}

	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
            // The tap time is recorded before the double tap is handled.
            lastTapTime = new Date();
			doubleTapOnWebView(null, "");
			return true;
		}

	}

	private class TranslateTask extends AsyncTask<String, Void, WordItem> {
		String sl;
		String tl;
		String text;

		@Override
		protected WordItem doInBackground(String... arg0) {
			sl = arg0[0];
			tl = arg0[1];
			String original = arg0[2];

			// The text is encoded before formatting, so characters like "&" or spaces cannot break
			// the query. The same encoded text builds the meaning url.
			text = Uri.encode(original);
			String urlStr = "https://clients4.google.com/translate_a/t?&client=dict-chrome-ex&sl=%s&tl=%s&tbb=1&q=%s";
			urlStr = String.format(urlStr, sl, tl, text);
			String translation = "";
			try {
				String json = AppUtils.postJson(urlStr, "", true);
				if (json != null && !json.equals("")) {
					JSONObject j = new JSONObject(json);
					JSONArray items = j.optJSONArray("sentences");
					if (items != null && items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject item = items.optJSONObject(i);
							if (item != null) {
								String value = item.optString("trans");
								if (value != null && value.length() > 0) {
									// Sentence pieces are joined in order. An empty join returns
									// null, as does any failure.
									translation += value;
								}

							}
						}

						if (translation != null && translation.length() > 0) {
                            WordItem w = new WordItem(original, null);
							w.pronunciation = translation;
							w.isTranslation = true;
							w.meaning = buildGoogleTranslateUrl(text);
							return w;
						}
					}
				}

			} catch (Exception ex) {
				// a failed translation yields no result
			}

			return null;

		}

		@Override
		protected void onPostExecute(WordItem result) {
			if (result != null) {
				if (wordItems != null && wordItems.size() > 0) {
					int index = indexOfSpecialItem();
					// A positive index updates the existing row in place, and only if it is a
					// level-4 translation row. Index 0 or a negative index falls to the else
					// branch.
					if (index > 0) {
						if (index < wordItems.size()) {
                            WordItem existing = wordItems.get(index);
							if (existing.isTranslation
									&& existing.level == 4) {
								existing.pronunciation = result.pronunciation;
								existing.word = result.word;
								existing.isTranslation = true;
								existing.meaning = result.meaning;
								if (wordAdapter != null) {
									showSubtitle(index, result);
								}

							}
						}

					} else {
						// The list is replaced with two rows: a level-4 translation row first,
						// then the result. Any earlier items are dropped.
						ArrayList<WordItem> list = new ArrayList<WordItem>();
                        WordItem t = new WordItem("", null);
						t.pronunciation = result.pronunciation;
						t.word = result.word;
						t.isTranslation = true;
						t.meaning = result.meaning;
						t.level = 4;
						wordItems = list;
						wordItems.add(0, result);
						wordItems.add(0, t);
						refreshFilterAdapter();
					}
				} else {
					ArrayList<WordItem> list = new ArrayList<WordItem>();
                    WordItem t = new WordItem("", null);
					t.pronunciation = result.pronunciation;
					t.word = result.word;
					t.isTranslation = true;
					t.meaning = result.meaning;
					t.level = 4;
					wordItems = list;
					wordItems.add(0, result);
					wordItems.add(0, t);
					refreshFilterAdapter();
				}

			}
		}

	}

	 public class SoundLoadTask extends
			AsyncTask<String, Void, File> {

        int soundId;
		volatile String wordToSpeak;
		boolean playWhenReady;
		String languageCode;
		boolean showToast;
        boolean offlineOnly;
		boolean needsRefresh;
		String refreshId;
		int refreshType;

		public SoundLoadTask() {
			initDefaults();
		}

		/**
		 * refreshType 5 does not match any case the sound request switch handles. needsRefresh and
		 * refreshId are left at their defaults.
		 */
		private void initDefaults() {
			needsRefresh = false;
			refreshId = "";
			refreshType = 5;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateSoundLoading(refreshType, refreshId,
					needsRefresh, languageCode);
		}

		@Override
		protected File doInBackground(String... arg0) {
			// Argument order is word, language, play-when-ready, show-toast, offline-only. The
			// flags are parsed with Boolean.parseBoolean, so anything other than "true" reads as
			// false.
			wordToSpeak = arg0[0];
			languageCode = arg0[1];
			playWhenReady = Boolean.parseBoolean(arg0[2]);
			showToast = Boolean.parseBoolean(arg0[3]);
            offlineOnly = Boolean.parseBoolean(arg0[4]);
			String folderPath = getSoundUrl(languageCode);
			new File(folderPath).mkdirs();
			final File file = new File(folderPath
					+ "/" + wordToSpeak);
			// The word becomes a file name, so a word containing "/" or ".." could resolve outside
			// the sound folder. Such a word gets no file and null is returned.
			if (!isInsideFolder(new File(folderPath), file)) {
				return null;
			}

			// Downloading is skipped when a cached file already exists or only offline sounds are
			// allowed.
			if(!file.exists() && offlineOnly==false) {
                List<String> urlLangs = new ArrayList<String>();
                String generalUrlSoundAndLangs=null;
                try{
                    JSONObject pref = DictBoxApp.getPreferencesJson().getJSONObject("general-sound-url-and-langs");
                    generalUrlSoundAndLangs = pref.getString("url");

                    JSONArray urlAndLangs = DictBoxApp.getRootJson().getJSONObject(PrefKeys.APP_CONFIG_KEY).getJSONObject("sound_urls_and_langs").getJSONArray(languageCode);
                    for(int i=0; i < urlAndLangs.length(); i++){
                        urlLangs.add(urlAndLangs.getString(i));
                    }
                }
                catch(Exception ex){
                    // missing config falls back to the general url below
                }
                // The general url is used only when the language has no url list of its own. Its
                // __LANG__ is filled with the language code, for example "en".
                if(urlLangs.size()==0 && generalUrlSoundAndLangs!=null){
                    urlLangs.add(generalUrlSoundAndLangs.replace("__LANG__", languageCode));
                }

                // stop at the first url that downloads
                for (int i=0; i < urlLangs.size();i++) {
					try {
						String url = urlLangs.get(i).replace("__WORD__",
								Uri.encode(wordToSpeak));

						downloadFile(new URL(url), file, 5000, 5000);
                        MainActivity.this.soundPool
								.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
									@Override
									public void onLoadComplete(
											SoundPool soundPool,
											int sampleId, int status) {
										// A file the pool cannot decode is deleted, so the next
										// request downloads it again instead of reusing it.
										if (status != 0) {
											// LOADED FAIL
											file.delete();
										}

									}
								});
                        MainActivity.this.soundPool.load(
								file.getAbsolutePath(), 1);
						break;
					} catch (Exception ex) {
						// try the next url
					}

				}
			}
			// This is reached only when every url above failed. It reads the general url from the
			// app config rather than from preferences, with shorter 3000 ms timeouts.
			if (!file.exists() && offlineOnly==false) {
				try {
					JSONObject jDictBoxApp = DictBoxApp.getRootJson();
					JSONObject appConfig = jDictBoxApp
							.getJSONObject(PrefKeys.APP_CONFIG_KEY);
					JSONObject urlsAndLangs = appConfig
							.getJSONObject("general-sound-url-and-langs");
					String url = ((String) urlsAndLangs.get("url"))
							.replace("__LANG__", languageCode)
							.replace("__WORD__", Uri.encode(wordToSpeak));

					downloadFile(new URL(url), file, 3000, 3000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return file;
		}

		/**
		 * Both paths are canonicalized first, so ".." segments and links are resolved before
		 * comparing. If resolution fails, the file is treated as outside.
		 */
		private boolean isInsideFolder(File folder, File file) {
			try {
				String base = folder.getCanonicalPath();
				String path = file.getCanonicalPath();
				// The separator is appended so that a sibling folder sharing the prefix does not
				// match. For example, "/x/sounds2/a" must not pass for base "/x/sounds".
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return path.startsWith(prefix);
			} catch (IOException ex) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			// The loaded state is reported before any early return, so the loading indicator is
			// always cleared.
			updateSoundLoaded(refreshType, refreshId,
					needsRefresh, languageCode);

			if (languageCode == null) {
				return;
			}
			if (result != null && result.exists()) {
				if (playWhenReady) {
					// The pool keeps a single load listener, so this replaces the one set in
					// doInBackground. soundId is read when the callback runs, after load below has
					// assigned it.
					soundPool
							.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
								@Override
								public void onLoadComplete(SoundPool soundPool,
										int sampleId, int status) {
                                    // Both volumes are full, priority is 1 and loop is 0 (play
                                    // once). The playback rate comes from AppUtils.getFontScale().
                                    MainActivity.this.soundPool
											.play(SoundLoadTask.this.soundId,
													1.0f,
													1.0f,
													1,
													0,
                                                    AppUtils
                                                            .getFontScale());
								}
							});
					soundId = soundPool.load(
							result.getAbsolutePath(), 1);
				}
			} else if (playWhenReady && AppUtils.isAutoEnabled()) {
				speakWord(wordToSpeak, languageCode,
						showToast, refreshType, refreshId,
						needsRefresh);
			}

			if (playWhenReady && showToast) {
				Locale locale = new Locale(languageCode);
				if (currentToast != null) {
					currentToast.cancel();
				}
				currentToast = Toast.makeText(MainActivity.this,
						"Pronounced in " + locale.getDisplayName(),
						Toast.LENGTH_SHORT);
				currentToast.show();
			}
		}

	}

	 public class SpellCheckTask extends
	 AsyncTask<String, Void, List<String>> {
		 String word;

	 @Override
	 protected List<String> doInBackground(String... params) {
		 word = params[0];

		 String apiUrl = String
		 .format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s"
		 , Uri.encode(word));
		 List<String> list = new ArrayList<String>();
		 try {
			 String jsonString = AppUtils.fetchText(apiUrl, true);
			 list = parseSpellSuggestions(jsonString);

		 } catch (Exception e) {
	 e.printStackTrace();
		 }

		 // On failure the list is empty, and showSpellSuggestions ignores fewer than two entries.
		 return list;
		 }

	 @Override
	 protected void onPostExecute(List<String> result) {
	 super.onPostExecute(result);
		 showSpellSuggestions(result, word);

	 }

	 }

	public class AppConfigTask extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// The touch coordinates are truncated to whole numbers for the request.
			int swidth = (int) touchStartX;
			int sheight = (int) touchStartY;
			String appurl = String
					.format("/dictboxapp/appconfig_3.json?&rmoreapps=true&rdictslangs=true&swidth=%d&sheight=%d",
							swidth, sheight);
			appurl = AppUtils.buildRequestUrl(appurl);
			Log.e("dbx", "appurl: " + appurl);
			String rs = appurl;
			String result = null;

			try {
				result = AppUtils.postRequest(rs);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the result is the request url itself. Parsing it below throws, and
				// the whole config update is skipped.
				result = rs;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			if (result != null) {
				Log.d("text", "GetAppConfigTask_xxx:" + result);
			}
			try {
                JSONObject appConfig = new JSONObject(result);
				DictBoxApp.getRootJson().put(
						PrefKeys.APP_CONFIG_KEY, appConfig);
                // getString throws when the banner id is missing, which skips everything after it.
                DictBoxApp.getRootJson().put(PrefKeys.ADMOB_BANNER_ID, appConfig.getString(PrefKeys.ADMOB_BANNER_ID));


                // Online dictionaries from the config are stored only while the history is empty.
                if(getHistoryArray().length()<=0){
                    try{
                        JSONArray onlineDict = DictBoxApp.getRootJson().getJSONObject(PrefKeys.APP_CONFIG_KEY).optJSONArray("online-dicts");
                        if(onlineDict!=null) {
                            DictBoxApp.getRootJson().put(
                                    PrefKeys.ONLINE_DICT_DATA_KEY, onlineDict);
                        }

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }

                clearAdShown();

				JSONArray dbMoreApps = appConfig.optJSONArray("db-more-apps");
				if (dbMoreApps != null) {
                    List<MoreApp> moreApps = new ArrayList<MoreApp>();

					for (int i = 0; i < dbMoreApps.length(); i++) {

						JSONObject item = dbMoreApps.getJSONObject(i);
                        MoreApp app = new MoreApp();
						app.title = item.optString("title", "");
						app.bundleId = item.optString("bundleid", "");
						app.iconUrl = item.optString("icon-url", "");
						app.targetUrl = item.optString("targeturl", "");
						moreApps.add(app);
					}
					if (moreApps.size() > 0) {
                        List<org.arasthel.googlenavdrawermenu.a.c_2> menus = new ArrayList<org.arasthel.googlenavdrawermenu.a.c_2>();
						for (int i = 0; i < moreApps.size(); i++) {
                            MoreApp moreApp = moreApps.get(i);
							boolean isInstalled = isPackageInstalled(moreApp.bundleId);
							// Only apps that are not installed get a menu entry. The menu is
							// rebuilt whenever the config lists any apps, even if every one is
							// installed.
							if (!isInstalled) {
								menus.add(new org.arasthel.googlenavdrawermenu.a.c_2(
										8,
										2,
										moreApp.title,
										moreApp.iconUrl,
										com.dalvifen.dictboxku.R.drawable.ic_action_android_app,
										moreApp.bundleId, moreApp.targetUrl));
							}
						}
						buildNavigationMenu(true, menus);
					}
				}

				// The dictionary manager is opened only for the "en" language code.
				if (DictBoxApp.getInstance().getLanguageCode()
						.equals("en")) {
					openDictManagerIfNeeded();
				}

                MoreApp popup = getPopupMoreApp();
				if (popup != null) {
					downloadPicture(popup);
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
