package com.dalvifen.dictbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.activity.WordListOrderActivity;
import com.dalvifen.dictbox.dialog.DialogCallback;
import com.dalvifen.dictbox.dialog.DictionaryDialog;
import com.dalvifen.dictbox.dialog.ExitDialog;
import com.dalvifen.dictbox.dialog.NotesDialog;
import com.dalvifen.dictbox.dialog.OptionsDialog;
import com.dalvifen.dictbox.dialog.PromptDialog;
import com.dalvifen.dictbox.dialog.QuickSearchDialog;
import com.dalvifen.dictbox.dialog.TranslateDialog;
import com.dalvifen.dictbox.dialogs.WordListDialog;
import com.dalvifen.dictbox.dialog.WordReminderDialog;
import com.dalvifen.dictbox.model.MenuOption;
import com.dalvifen.dictbox.model.MoreApp;
import com.dalvifen.dictbox.service.WordListService;
import com.dalvifen.dictboxku.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Main dictionary screen. It implements every listener its dialogs, views and TTS engine call back
 * into.
 */
public class MainActivity extends BaseActivity implements Runnable, View.OnClickListener, ExtractListener,
		View.OnFocusChangeListener, View.OnKeyListener, AdapterView.OnItemClickListener, TextToSpeech.OnInitListener,
		View.OnTouchListener, RadioGroup.OnCheckedChangeListener, WordReminderDialog.Listener,
		ExitDialog.Listener, NotesDialog.Listener, WordListDialog.Listener,
		PromptDialog.Listener, DialogCallback, OptionsDialog.Listener,
		TranslateDialog.Listener, QuickSearchDialog.Listener, DictionaryDialog.Listener {

	ImageButton backButton;
	ImageButton clearButton;
	ProgressDialog progressDialog;
	ViewGroup bottomContainer;
	ProgressBar loadingBar;
	ProgressBar progressBar;
	WordListAdapter wordAdapter;
	TextToSpeech textToSpeech;
	Toast currentToast;
	Toolbar toolbar;
	CheckBox checkBox;
	WebView webView;
	WebView secondWebView;
	ListView listView;
	MenuItem primaryMenuItem;
	RecyclerView suggestionsView;
	MenuItem secondaryMenuItem;
	float touchX;
	float touchY;
	Date endDate;
	boolean filterActive;
	boolean initialized;
	String currentWord;
	private int currentTabIndex = 0;
	String lastSearchText = "";
	List<StarDict> dictionaries = new ArrayList<>();

	/**
	 * Only when checkAgain is set does it try TTS setup. It prefers the Google engine when
	 * installed. Otherwise, on devices whose maker is not HTC, it asks the system to check TTS
	 * data, using currentTabIndex as the request code. Native ads are turned off in every case.
	 */
	private void initTts(boolean checkAgain) {
		try {
			if (checkAgain) {
				if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
					textToSpeech = new TextToSpeech(this, this, "com.google.android.tts");
				} else if (Build.MANUFACTURER.toLowerCase().indexOf("htc") < 0) {
					try {
						Intent checkIntent = new Intent();
						checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
						startActivityForResult(checkIntent, currentTabIndex);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		DictBoxApp.getInstance().nativeAdsEnabled = false;
	}


	@Override
	public void onWordRemembered(String word) {
		updateSearchState(word);
		DictBoxApp.logSelectContent("wordreminder", "memorized", "");
	}

	/*
	function to display popup progress when extraction in background
	 */
	@Override
	public void onExtractProgress(int percent) {

		// A new dialog is created only when none exists or the old one was dismissed. Later calls
		// just update its title, e.g. "… 42%".
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(MainActivity.this, this.getString(R.string.text_extracting), this.getString(R.string.text_extract_first_time));
		}
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setTitle(this.getString(R.string.text_extracting) + " " + percent + "%");
				progressDialog.setMessage(this.getString(R.string.text_extract_first_time));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Crashlytics.logException(ex);
		}
	}

	@Override
	public void sendToBackground() {
		moveTaskToBack(true);
	}

	/**
	 * Needs a non-empty imageName and showPopup. The download runs only when the image file does
	 * not exist yet, so a saved image is not fetched again. Failures are only printed.
	 */
	void downloadPicture(MoreApp app) {
		if (app != null && app.imageName.length() > 0 && app.showPopup) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String path = DictBoxApp.getPopupImagePath(app.imageName);
						File f = new File(path);
						if (!f.exists()) {
							URL downloadurl = new URL(app.imageUrl);
							FileUtils.copyURLToFile(downloadurl, f);
							DictBoxApp.logEvent("save_popup_image", 1.0);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}

	}

	/**
	 * Sends browser-style User-Agent and Accept-Language headers. Both timeouts are in
	 * milliseconds, and 0 means no timeout.
	 */
	public static void downloadFile(URL downloadUrl, File destDest, int timeout, int readTimeout) throws IOException {
		URLConnection connection = downloadUrl.openConnection();
		connection.setConnectTimeout(timeout);
		connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0");
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		connection.setReadTimeout(readTimeout);
		InputStream in = connection.getInputStream();
		FileUtils.copyInputStreamToFile(in, destDest);
	}

	/**
	 * Depth-first walk that collects non-blank text nodes in document order. A blank text node has
	 * no children, so recursing into it adds nothing. A null node adds nothing.
	 */
	private static void collectTextNodes(Node node, ArrayList<Node> textNodes) {
		if (node == null) {
			return;
		}

		for (Node child : node.childNodes()) {
			if (child instanceof TextNode && !((TextNode) child).isBlank()) {

				textNodes.add(child);
			} else {
				collectTextNodes(child, textNodes);
			}
		}
	}

	// Wraps every word of the meaning in a clickable span; text that is already a link is left alone.
	private String linkifyMeaning(String meaning, boolean isBuiltin) {
		if (meaning == null) return null;

		try {
			Document doc = Jsoup.parse(meaning);
			ArrayList<Node> textNodes = new ArrayList<>();
			Element meaningElem = doc.selectFirst("div.meaning");
			// If there is no div.meaning element, nothing is collected and the body comes back
			// with no spans added.
			collectTextNodes(meaningElem, textNodes);

			Element newElem;
			for (int i = 0; i < textNodes.size(); i++) {
				TextNode tNode = (TextNode) textNodes.get(i);
				Element parentElem = (Element) tNode.parentNode();

				// Text directly inside a link, inside an element that already has an onclick, or
				// made of a single space, is marked "prelink" and kept as it is; every other
				// collected text node is replaced by spans.
				if (parentElem != null && (parentElem.nodeName().equals("a") ||
						parentElem.nodeName().equals("A") || parentElem.hasAttr("onclick")
						|| (tNode.text().equals(" ")))) {
					tNode.attr("prelink", "true");
					continue;
				}

				try {
					String[] sepWords = tNode.text().split(" ");
					for (int j = 0; j < sepWords.length; j++) {
						String word = sepWords[j].trim();
						ArrayList<String> words = null;
						if (isBuiltin) {
							words = splitWords(word);
						}

						// Only built-in meanings go through splitWords. When a token splits into
						// several pieces, the pieces are inserted without spaces between them; a
						// token that is not split gets one trailing space, e.g. "big dog" becomes
						// two spans, "big " and "dog ".
						if (words != null && words.size() > 1) {
							for (int k = 0; k < words.size(); k++) {
								String wn = words.get(k);
								if (wn.length() > 0) {
									newElem = doc.createElement("span");
									newElem.html(wn);
									newElem.attr("onclick", "wlinkClicked(this)");
									tNode.before(newElem);
								}

							}
						} else {
							if (word.length() > 0) {
								newElem = doc.createElement("span");
								newElem.html(word + " ");
								newElem.attr("onclick", "wlinkClicked(this)");
								tNode.before(newElem); // Insert the span before the text node.
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Crashlytics.logException(ex);
				}

			}

			// Removal waits until all spans exist, because each span is inserted before its text
			// node, which needs that node still attached to its parent.
			for (int i = 0; i < textNodes.size(); i++) {
				if (!textNodes.get(i).hasAttr("prelink")) {
					textNodes.get(i).remove();
				}
			}

			doc.outputSettings().prettyPrint(false);
			String html = doc.body().html();
			return html;
		} catch (Exception ex) {
			ex.printStackTrace();
			Crashlytics.logException(ex);
		}
		// Null is returned both for null input and when parsing fails.
		return null;
	}


	/**
	 * Mirror of updateSoundLoading. 1 and 2 swap a progress bar back to its button. 3 notifies the
	 * page by word, and 4 and 7 by div id. The second web view is only notified while
	 * bottomContainer is visible.
	 */
	private void updateSoundLoaded(int soundStatus, String word, boolean quickPlayDiv, String divId) {
		switch (soundStatus) {
			case 1:
				if (loadingBar != null && backButton != null) {
					loadingBar.setVisibility(View.GONE);
					backButton.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				if (progressBar != null && clearButton != null) {
					progressBar.setVisibility(View.GONE);
					clearButton.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				if (bottomContainer != null && bottomContainer.getVisibility() == View.VISIBLE) {
					if (secondWebView != null && word != null && word.length() > 0) {
						String script = String.format("javascript:onSoundLoaded('%s');", org.apache.commons.lang3.c_2.a(word));
						secondWebView.loadUrl(script);
					}
				}
				if (webView != null && word != null && word.length() > 0) {
					String script = String.format("javascript:onSoundLoaded('%s');", org.apache.commons.lang3.c_2.a(word));
					webView.loadUrl(script);
				}
				break;
			case 4:
			case 7:
				if (bottomContainer != null && bottomContainer.getVisibility() == View.VISIBLE) {
					if (secondWebView != null && quickPlayDiv && divId.length() > 0) {
						String script = String.format("javascript:onSoundLoadedExt('%s');", org.apache.commons.lang3.c_2.a(divId));
						secondWebView.loadUrl(script);
					}
				}
				if (webView != null && quickPlayDiv && divId != null) {
					String script = String.format("javascript:onSoundLoadedExt('%s');", org.apache.commons.lang3.c_2.a(divId));
					webView.loadUrl(script);
				}
				break;
			case 6:
				if (wordAdapter != null) {
					// Items are unhidden while holding the adapter lock. The list is refreshed
					// after the lock is released.
					synchronized (wordAdapter) {
						for (int n = 0; n < wordAdapter.getCount(); n++) {
							((WordItem) wordAdapter.getItem(n)).hidden = false;
						}
					}
					wordAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the progress bar and hides the matching button for statuses 1 and 2. Statuses 3 and 4
	 * call the page's loading functions.
	 */
	private void updateSoundLoading(int soundStatus, String word, boolean quickPlayDiv, String divId) {
		switch (soundStatus) {
			case 1:
				if (loadingBar != null && backButton != null) {
					loadingBar.setVisibility(View.VISIBLE);
					backButton.setVisibility(View.GONE);
				}
				break;
			case 2:
				if (progressBar != null && clearButton != null) {
					progressBar.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.GONE);
				}
				break;
			case 3:

				if (bottomContainer != null && bottomContainer.getVisibility() == View.VISIBLE) {
					if (secondWebView != null && word != null && word.length() > 0) {
						String script = String.format("javascript:onSoundLoading('%s');", org.apache.commons.lang3.c_2.a(word));
						secondWebView.loadUrl(script);
					}
				}
				if (webView != null && word != null && word.length() > 0) {
					String script = String.format("javascript:onSoundLoading('%s');", org.apache.commons.lang3.c_2.a(word));
					webView.loadUrl(script);
				}
				break;
			case 4:
				if (bottomContainer != null && bottomContainer.getVisibility() == View.VISIBLE) {
					if (secondWebView != null && quickPlayDiv && divId.length() > 0) {
						String script = String.format("javascript:onSoundLoadingExt('%s');", org.apache.commons.lang3.c_2.a(divId));
						secondWebView.loadUrl(script);
					}
				}
				if (webView != null && quickPlayDiv && divId.length() > 0) {
					String script = String.format("javascript:onSoundLoadingExt('%s');", org.apache.commons.lang3.c_2.a(divId));
					webView.loadUrl(script);
				}
				break;
			default:
				break;
		}
	}


	boolean speakWord(String textToSpeak, String languageCode, boolean showError, int queueMsg, String utteranceID, boolean offlineOnly) {
		if (textToSpeech != null)
		{

			// languageCode must not be null. Codes longer than two characters are split on "-",
			// e.g. "pt-BR" gives Locale("pt", "BR"); "en" stays Locale("en").
			Locale loc = new Locale(languageCode);
			if (languageCode.length() > 2) {
				String[] languages = languageCode.split("-");
				if (languages.length >= 2) {
					String countryCode = languages[1];
					String langCode = languages[0];
					loc = new Locale(langCode, countryCode);
				}
			}


			// Starts negative so that an exception from setLanguage counts as an unavailable
			// language. Negative setLanguage results are LANG_MISSING_DATA and LANG_NOT_SUPPORTED.
			int result = -1;
			try {
				result = textToSpeech.setLanguage(loc);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A voice whose data is not installed returns false before the result check, so no
			// toast is shown in that case.
			try {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Voice voice = textToSpeech.getVoice();
					if (voice != null) {
						Set<String> features = voice.getFeatures();
						if (features != null && features.contains("notInstalled")) {
							return false;
						}
					}
				} else {
					Set<String> features = textToSpeech.getFeatures(loc);
					if (features != null && features.contains("notInstalled")) {
						return false;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (result < 0) {
				if (showError) {
					if (DictBoxApp.isPackageInstalled("com.google.android.tts", this)) {
						// The previous toast is cancelled first so repeated failures show one
						// message instead of a queue of them.
						if (currentToast != null) {
							currentToast.cancel();
						}
						currentToast = Toast.makeText(this, "Voice is not available", Toast.LENGTH_LONG);
						currentToast.show();

					} else {
						if (currentToast != null) {
							currentToast.cancel();
						}
						currentToast = Toast.makeText(this, "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG);
						currentToast.show();
					}
				}
				return false;
			}

			try {
				int code = 0;

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					textToSpeech.setSpeechRate(AppUtils.getFontScale());
					// QUEUE_FLUSH drops any speech still pending. True is returned once speak is
					// called, whatever code it returns.
					code = textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, null);

				} else {
					textToSpeech.setSpeechRate(AppUtils.getFontScale());
					code = textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null);
				}

				Log.v("", "code: " + code);
				return true;
			} catch (Exception ex) {
				Log.v("", "err");
			}

			return false;
		} else {
			return false;
		}
	}

	void removeDictionary(StarDict userDict) {
		dictionaries.remove(userDict);
		updateDictsHint();
	}

	public void startSearch(String text, boolean fromUser) {
		// Null or blank text starts nothing.
		if (text != null && text.trim().length() != 0) {
			// Online spelling suggestions are only fetched for text starting with a Latin letter
			boolean startsWithLatin = text.charAt(0) >= 'a' && text.charAt(0) <= 'z' || text.charAt(0) >= 'A' && text.charAt(0) <= 'Z';
			if (!DictBoxApp.getSettings().has(SettingKeys.DISABLE_SUGGESTIONS) && !checkBox.isChecked() && startsWithLatin) {
				if (!text.contains(" ")) {
					AppUtils.executeTask(new SpellCheckTask(), new String[]{text.trim()});
				} else {
					suggestionsView.setVisibility(View.GONE);
				}
			}
			if (checkBox.isChecked()) {
				suggestionsView.setVisibility(View.GONE);
			}
			// The running search is asked to stop before a new search thread starts.
			DictRepository.getInstance().cancelSearch();
			Thread thread = new Thread(new SearchRunnable(this, text));
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Each change to a list is saved immediately. Types 1 and 8 toggle the word in the bookmarks
	 * or remembered list, copying its meaning from history when one exists.
	 */
	@Override
	public void onOptionSelected(MenuOption option) {
		switch (option.type) {
			case 1:
				if (AppState.getInstance().bookmarksList.contains(currentWord)) {
					AppState.getInstance().bookmarksList.removeWord(currentWord);
					AppState.getInstance().bookmarksList.save(true);
					updateStarIcon();
					DictBoxApp.logEvent("remove_a_starred_word", 1.0);
				} else {
					WordEntry entry = AppState.getInstance().historyList.findWord(currentWord);
					if (entry != null && entry.getMeaning().length() > 0) {
						AppState.getInstance().bookmarksList.addWordWithMeaning(currentWord, entry.meaning, "", "", "", true, false);
						AppState.getInstance().bookmarksList.save(true);
					} else {
						AppState.getInstance().bookmarksList.addWord(currentWord);
						AppState.getInstance().bookmarksList.save(true);
					}
					updateStarIcon();
					DictBoxApp.logEvent("star_a_word", 1.0);
					// Fires only when this star makes the bookmark count exactly two.
					if (AppState.getInstance().bookmarksList.words.size() == 2) {
						DictBoxApp.logEvent("star_the_second_word", 1.0);
					}
				}
				break;
			case 2: {
				WordList wordList = AppState.getInstance().getWordList(option.id);
				if (wordList.contains(currentWord)) {
					wordList.removeWord(currentWord);
					wordList.save(true);
					Toast.makeText(this, "Removed From " + option.title, Toast.LENGTH_SHORT).show();
				} else {
					wordList.addWord(currentWord);
					wordList.save(true);
					Toast.makeText(this, "Added To " + option.title, Toast.LENGTH_SHORT).show();
				}
				// The edited list is stored back under the same id.
				AppState.getInstance().putWordList(option.id, wordList);
				break;
			}
			case 3:
				startActivity(new Intent(this, WordListOrderActivity.class));
				break;
			case 6: {
				FragmentManager supportFragmentManager = getSupportFragmentManager();
				NotesDialog notesDialog = new NotesDialog();
				notesDialog.setListener((NotesDialog.Listener) this);
				notesDialog.setWord(currentWord);
				notesDialog.setContext((Context) this);
				notesDialog.setEditable(true);
				notesDialog.show(supportFragmentManager, "NotesDialog");
				break;
			}
			case 7:
				try {
					DictBoxApp.getSettings().put(SettingKeys.SELECTED_OPTION, option.id);
					DictBoxApp.saveSettings();
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				// The word list service reloads after the new selection is saved.
				WordListService.getInstance().reload(true);
				break;
			case 8:
				if (AppState.getInstance().rememberedList.contains(currentWord)) {
					AppState.getInstance().rememberedList.removeWord(currentWord);
					AppState.getInstance().rememberedList.save(true);
				} else {
					WordEntry entry = AppState.getInstance().historyList.findWord(currentWord);
					if (entry != null && entry.getMeaning().length() > 0) {
						AppState.getInstance().rememberedList.addWordWithMeaning(currentWord, entry.meaning, "", "", "", true, false);
						AppState.getInstance().rememberedList.save(true);
					} else {
						AppState.getInstance().rememberedList.addWord(currentWord);
						AppState.getInstance().rememberedList.save(true);
					}
				}
				break;
			default:
				break;
		}
	}

	public void setListAdapter(WordListAdapter adapter, ListMode mode) {
		listView.setAdapter(adapter);
	}

	public void loadPicture(final String word, final boolean showTab) {
		ImageSearchSource wikipSource = DictRepository.getInstance().builtinDict;
		wikipSource.loadImage(word, new NullSource.ResultListener() {
			@Override
			public void onResult(NullSource dict, String key, Object resultJSON, boolean offlineOnly) {
				String imagePath = (String) resultJSON;

				if (imagePath != null) {
					if (showTab) {
						final String hashTag = wikipSource.getHashTag(currentWord);
						String script = String.format("showPicTab('%s');", org.apache.commons.lang3.c_2.a(hashTag));
						webView.evaluateJavascript(script, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String receiveValue) {
							}
						});
					}
					// An image path of "abc" shows the picture tab without loading an image URL. A
					// null path hides the "wikipic" section.
					if (!imagePath.equals("abc")) {
						String script = String.format("javascript:updatePicDictWithURL('file:///%s');", org.apache.commons.lang3.c_2.a(imagePath));
						webView.loadUrl(script);
					}
				} else {
					String script = String.format("javascript:hideDictMeaning('%s');", "wikipic");
					webView.loadUrl(script);
				}

			}


			@Override
			public void onLoading(NullSource dict, String key) {

			}
		});


	}


	/**
	 * Fetches online spelling suggestions for a single word. The word is kept in a field so
	 * onPostExecute, on the UI thread, can pass it on. A failed fetch yields an empty list, never
	 * null.
	 */
	public class SpellCheckTask extends AsyncTask<String, Void, List<String>> {
		String word;

		@Override
		protected List<String> doInBackground(String... params) {
			word = params[0];
			// The word is URL-encoded, e.g. "a b" becomes "a%20b".
			String urlStr = String.format("http://spell.wordreference.com/spell/spelljs.php?dict=en&w=%s", Uri.encode(word));

			List<String> suggestWords = new ArrayList<String>();
			// Fetch and parse the suggestions
			try {
				String content = AppUtils.fetchText(urlStr, true);
				suggestWords = parseSpellSuggestions(content);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return suggestWords;
		}

		@Override
		protected void onPostExecute(List<String> words) {
			super.onPostExecute(words);

			MainActivity.this.showSpellSuggestions(words, word);

		}
	}

	public enum ListMode {
		NORMAL,
		HISTORY,
		BOOKMARKS
	}
}
