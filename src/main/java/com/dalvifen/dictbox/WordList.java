/*
 * Keeps an ordered list of word entries, saves it as JSON and announces its changes as action
 * maps. Most adds remove any existing entry and append a fresh one with a recomputed count, so the
 * end of the list holds the most recently touched words. The dated add and indexed remove paths
 * build maps tagged with word_action and word-info. They post these in a SyncEvent on the default
 * EventBus, or queue them in pendingActions when beginGroup has raised groupDepth and deferral was
 * requested; endGroup posts the queue as one event. The instance monitor guards words,
 * groupActionLock guards the group queue, and lockTag serializes save.
 */
package com.dalvifen.dictbox;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvifen.dictbox.model.SyncEvent;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordList {
	/**
	 * Entries in insertion order, serialized as "list"; because re-added words are appended, index
	 * 0 holds the oldest entry, which is what the 10000-entry limit trims.
	 */
	@Expose
	@SerializedName("list")
	public List<WordEntry> words = new ArrayList<WordEntry>();

	@Expose
	@SerializedName("name")
	public String name;

	/**
	 * Base name of the file that save writes, without the .json suffix.
	 */
	@Expose
	@SerializedName("file-name")
	public String fileName;

	/**
	 * Only the dated adds and removeWordAtWithAction set this flag, and save clears it; adds such
	 * as addWord or incrementWord leave it unchanged.
	 */
	public boolean dirty;
	/**
	 * As a string literal this object is the same for every WordList, so saves of different lists
	 * also exclude each other.
	 */
	String lockTag = "lock";

	public WordList() {
		words = new ArrayList<WordEntry>();
		name = "";
		fileName = "";
	}

	/**
	 * Empty words and words already present, matched through WordEntry's equals, are ignored; an
	 * existing entry keeps its position and count.
	 */
	public void addWord(String word) {
		synchronized (this) {
			if (word.length() > 0) {
				WordEntry we = new WordEntry(word);

				int index = words.indexOf(we);
				if (index >= 0) {
					return;
				}
				words.add(we);
			}
		}
	}

	/**
	 * Replaces any equal entry with a fresh one at the end, with a count one higher; for example,
	 * count 3 becomes a new entry with count 4, and an absent word gets 1.
	 */
	public synchronized void incrementWord(String word) {
		if (word.length() > 0) {
			WordEntry we = new WordEntry(word);

			int newCount = 1;
			int index = words.indexOf(we);
			if (index >= 0) {
				WordEntry ew = words.get(index);
				newCount = 1 + ew.count;
				words.remove(index);
			}

			we.count = newCount;
			words.add(we);
		}
	}

	/**
	 * Returns a shallow copy made under the lock, so callers can iterate it while the list
	 * changes; the entries themselves are shared, and words must be an ArrayList for the cast.
	 */
	public List<WordEntry> getWords() {
		List<WordEntry> listClone = null;
		synchronized (this) {
			listClone = (List<WordEntry>) ((ArrayList) words).clone();
		}
		return listClone;
	}

	String getDisplayName() {
		if (name.equals("Bookmarks")) {
			return "Starred";
		} else {
			return name;
		}
	}

	public int getWordCount() {
		return words.size();
	}

	/**
	 * Case-insensitive comparison; "starred" in any case also matches the list named exactly
	 * "Bookmarks", mirroring getDisplayName.
	 */
	boolean matchesName(String nameStr) {
		if (nameStr == null)
			return false;

		if (name.toUpperCase().equals(nameStr.toUpperCase())) {
			return true;
		}

		if (nameStr.toUpperCase().equals("STARRED")
				&& name.equals("Bookmarks")) {
			return true;
		}

		return false;
	}

	/**
	 * Removes the first equal entry without posting an action or setting dirty.
	 */
	public void removeWord(String word) {
		WordEntry w = new WordEntry(word);
		words.remove(w);
	}

	/**
	 * Exact, case-sensitive match on the word text alone rather than WordEntry's equals; returns
	 * the first hit or null.
	 */
	public WordEntry findWord(String word) {
		for (int i = 0; i < words.size(); i++) {
			if (word.equals(words.get(i).word)) {
				return words.get(i);
			}
		}
		return null;
	}

	WordEntry findWordEntry(String word, boolean caseSensitive) {
		synchronized (this) {
			int index = indexOfWord(word, caseSensitive);
			if (index > -1) {
				return words.get(index);
			}
		}
		return null;
	}

	public boolean containsWord(String word) {
		WordEntry t = new WordEntry(word);
		return words.contains(t);
	}

	/**
	 * Goes through the deferrable overload, so inside a group the remove action is queued.
	 */
	public void removeWordWithActions(String word) {
		removeWordWithActions(word, new HashMap());
	}

	/**
	 * Same replace-and-append as incrementWord, but the new entry carries the given notes in place
	 * of the old ones.
	 */
	public synchronized void addWordWithNotes(String word, String notes) {
		if (word.length() > 0) {
			WordEntry we = new WordEntry(word);
			we.notes = notes;

			int newCount = 1;
			int index = words.indexOf(we);
			if (index >= 0) {
				WordEntry ew = words.get(index);
				newCount = 1 + ew.count;
				words.remove(index);
			}

			we.count = newCount;
			words.add(we);
		}
	}

	/**
	 * Runs the full dated add at the current time with no deferral and empty maps, so both the
	 * remove and the add actions are posted at once and an existing word's count rises.
	 */
	public void addWordOnce(String word) {
		addWordWithDateAndMaps(word, null, false, false, new HashMap(),
				new HashMap());
	}

	/**
	 * The probe carries the languages as well as the word, and the first entry equal to it is
	 * removed; no action is posted.
	 */
	public synchronized void removeWordWithInfo(String word, String sourceLang,
			String destLang) {
		WordEntry we = new WordEntry(word);
		we.sourceLang = sourceLang;
		we.destLang = destLang;

		int index = words.indexOf(we);
		if (index >= 0) {
			words.remove(index);
		}
	}

	/**
	 * Nesting depth from beginGroup and endGroup; while it is nonzero, actions with deferAction
	 * true go to pendingActions instead of being posted.
	 */
	public int groupDepth;
	String groupActionLock = "lock_group_action_list";
	/**
	 * Queued action maps; every endGroup call flushes them, even when the depth is still above
	 * zero.
	 */
	public List<Map> pendingActions = new ArrayList<Map>();

	public WordList(String fileName) {
		this.name = fileName;
		this.fileName = fileName;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		preciseDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
	}

	public void beginGroup() {
		synchronized (groupActionLock) {
			groupDepth++;
		}

	}

	/**
	 * Extra calls would drive the depth below zero, so it is logged and reset to 0; the queue is
	 * copied and cleared under the group lock, and the copy is posted outside it under
	 * "word-actions".
	 */
	public void endGroup() {
		synchronized (groupActionLock) {
			groupDepth--;
		}
		List<Map> pendingActionsCopy = null;
		if (groupDepth < 0) {
			Log.d("text",
					"ERROR: too many end group call....");
			groupDepth = 0;
		}

		synchronized (groupActionLock) {
			if (pendingActions.size() > 0) {
				pendingActionsCopy = (List<Map>) ((ArrayList) pendingActions).clone();
				pendingActions.clear();
			}
		}

		if (pendingActionsCopy != null && pendingActionsCopy.size() > 0) {
			SyncEvent event = new SyncEvent(
					AppConstants.NOTIFICATION_WORD_LIST_CHANGED);
			Map userInfo = new HashMap();
			userInfo.put("word-actions", pendingActionsCopy);

			event.userInfo = userInfo;
			event.sender = this;
			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Returns true when the list changed. A new word is appended with count 1. For an existing
	 * word, incrementCount replaces it with count+1 at the end; otherwise forceMeaning replaces it
	 * the same way, also storing the meaning in bingTrans and keeping the old notes when they are
	 * non-empty; otherwise nothing changes and false is returned.
	 */
	public synchronized boolean addOrUpdateWord(String word, String meaning,
			String notes, String sourceLang, String destLang,
			boolean incrementCount, boolean forceMeaning) {
		if (word.length() > 0) {
			WordEntry we = new WordEntry(word);
			we.meaning = meaning;
			we.notes = notes;
			if (forceMeaning) {
				we.bingTrans = meaning;
			}

			we.sourceLang = sourceLang;
			we.destLang = destLang;

			int newCount = 1;
			int index = words.indexOf(we);
			if (index >= 0) {
				WordEntry ew = words.get(index);
				newCount = 1 + ew.count;
				if (incrementCount) {
					words.remove(index);
					we.count = newCount;
					words.add(we);
					return true;
				} else if (forceMeaning) {
					if (ew.getNotes().length() > 0)
						we.notes = ew.notes;
					words.remove(index);
					we.count = newCount;
					words.add(we);
					return true;
				} else {
					return false;
				}
			}

			we.count = 1;
			words.add(we);
			return true;
		}

		return false;
	}

	public void removeMatchingWord(String word, boolean deferAction) {
		removeMatchingWordByKey(word, null, deferAction);
	}

	/**
	 * With a creationDate, only an entry whose sortable date equals it qualifies, and other
	 * entries with the same word are skipped; with null, the first exact match is removed.
	 */
	void removeMatchingWordByKey(String word, String creationDate,
			boolean deferAction) {
		synchronized (this) {
			for (int i = 0; i < words.size(); i++) {
				if (word.equals(words.get(i).getWord())) {

					if (creationDate != null
							&& !words.get(i).getSortableDate()
									.equals(creationDate)) {
						continue;
					}

					removeWordAtWithAction(i, null, deferAction);
					break;
				}
			}
		}
	}

	/**
	 * The probe includes both languages, so the result depends on how WordEntry's equals compares
	 * them.
	 */
	public boolean containsWordInfo(String word, String sourceLang,
			String destLang) {
		if (word.length() < 0) {
			return false;
		}

		WordEntry we = new WordEntry(word);
		we.sourceLang = sourceLang;
		we.destLang = destLang;

		int index = words.indexOf(we);
		if (index >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both patterns format the same instant: the first to the second, the second with a
	 * millisecond suffix. They are not thread-safe, so they are used under this list's lock.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	SimpleDateFormat preciseDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss-SSS");

	/**
	 * Replaces the word's entry with a new one at the end, dated at date or now. The count is the
	 * existing count, plus one when countIncremented, otherwise previousInfo's "count" when
	 * present. For example, 3 becomes 4, or 7 when the map says 7, and an absent word stores 0. No
	 * add action is posted; the removal is deferrable and builds its action inside the caller's
	 * extraInfo.
	 */
	public void addWordAtDate(String word, Date date, boolean countIncremented,
			boolean deferAction, Map previousInfo, Map extraInfo) {
		if (word == null || word.length() <= 0) {
			return;
		}
		if (date == null) {
			date = new Date();
		}
		String creationDate;
		String preciseCreationDate;
		synchronized (this) {
			creationDate = dateFormat.format(date);
			preciseCreationDate = preciseDateFormat.format(date);
		}

		int newCount = 0;
		// A case-sensitive lookup, matching the exact comparison that removeWordWithActions uses
		// to find the entry it removes.
		WordEntry e = findWordEntry(word, true);
		if (e != null) {
			newCount = e.count;
		}

		if (countIncremented) {
			newCount++;
		} else {
			if (previousInfo.get("count") != null) {
				newCount = AppUtils.toIntValue(previousInfo
						.get("count"));
			}
		}
		String notes = "";
		if (previousInfo.get("notes") != null) {
			notes = (String) previousInfo.get("notes");
		}

		removeWordWithActions(word, extraInfo);

		WordEntry we = new WordEntry(word);
		we.creationDate = creationDate;
		we.creationDateExt = preciseCreationDate;
		we.count = newCount;
		we.notes = notes;

		synchronized (this) {
			words.add(we);

		}

		dirty = true;
	}

	/**
	 * Count example: an existing count 3 gives 4, and 5 with countIncremented; a previousInfo
	 * "count" replaces the value when countIncremented is false. An absent word gives 0, which
	 * stores 1 on the entry.
	 */
	public void addWordWithDateAndMaps(String word, Date date,
			boolean countIncremented, boolean deferAction, Map previousInfo,
			Map extraInfo) {
		if (word == null || word.length() <= 0) {
			return;
		}
		if (date == null) {
			date = new Date();
		}
		String creationDate;
		String preciseCreationDate;
		synchronized (this) {
			creationDate = dateFormat.format(date);
			preciseCreationDate = preciseDateFormat.format(date);
		}

		int newCount = 0;
		WordEntry e = findWordEntry(word, true);
		if (e != null) {
			int oldCount = e.count;
			newCount = 1 + oldCount;
			// An existing entry with count 0 still counts as a repeat, so it becomes 2 rather than
			// 1.
			if (newCount == 1) {
				newCount = 2;
			}
		}

		if (countIncremented) {
			newCount++;
		} else {
			if (previousInfo.get("count") != null) {
				newCount = AppUtils.toIntValue(previousInfo
						.get("count"));
			}
		}
		String notes = "";
		if (previousInfo.get("notes") != null) {
			notes = (String) previousInfo.get("notes");
		}

		// The remove action for the old entry is posted, or queued, before the add action below. It
		// is filled into its own copy of extraInfo, so the add action keeps its own fields.
		removeWordWithActions(word, new HashMap(extraInfo), deferAction);

		// create word-info
		Map wordInfo;
		// Count goes into word-info only when positive, so a new word's action has no count even
		// though its entry stores 1.
		if (newCount > 0) {
			wordInfo = new HashMap();
			wordInfo.put("word", word);
			wordInfo.put(AppConstants.CREATION_DATE_KEY, creationDate);
			wordInfo.put("count", newCount);
		} else {
			wordInfo = new HashMap();
			wordInfo.put("word", word);
			wordInfo.put(AppConstants.CREATION_DATE_KEY, creationDate);
		}

		// previousInfo is merged last, so any of its keys, count or creation date included,
		// override the computed values in the posted action.
		wordInfo.putAll(previousInfo);

		WordEntry we = new WordEntry(word);
		we.creationDate = creationDate;
		we.creationDateExt = preciseCreationDate;
		we.count = newCount <= 0 ? 1 : newCount;
		we.notes = notes;

		synchronized (this) {
			Log.d("text", "mWordCount:" + we.getWord() + "-" + we.getCount());
			words.add(we);

		}

		dirty = true;

		// create action
		Map wordAction = new HashMap();
		wordAction.put("word-info", wordInfo);
		wordAction.put("word_action", AppConstants.ACTION_ADD);
		// extraInfo is merged after word-info and word_action, so its keys can replace either of
		// them.
		wordAction.putAll(extraInfo);
		if (groupDepth != 0 && deferAction) {
			synchronized (groupActionLock) {
				pendingActions.add(wordAction);
			}
		} else {
			SyncEvent event = new SyncEvent(
					AppConstants.NOTIFICATION_WORD_LIST_CHANGED);
			List wordActionList = new ArrayList();
			wordActionList.add(wordAction);
			Map userInfo = new HashMap();
			userInfo.put("word-actions", wordActionList);

			event.userInfo = userInfo;
			event.sender = this;
			EventBus.getDefault().post(event);
		}

		// check if word limit is exceeding
		boolean isWordLimitExceeded;
		// Above 10000 entries the oldest entry, at index 0, is removed with its own remove action;
		// the word just appended is last, so it is not the one dropped.
		synchronized (this) {
			isWordLimitExceeded = words.size() > 10000;
		}
		if (isWordLimitExceeded) {
			removeWordAtWithAction(0, null, deferAction);
		}
	}

	public void addWordWithMeaning(String word, String meaning, boolean deferAction) {
		addWordWithMeaningAndDate(word, meaning, null, false, deferAction,
				new HashMap(), new HashMap());
	}

	/**
	 * Same as addWordWithDateAndMaps, except that the entry also keeps the given meaning.
	 */
	public void addWordWithMeaningAndDate(String word, String meaning, Date date,
			boolean countIncremented, boolean deferAction, Map previousInfo,
			Map extraInfo) {
		if (word == null || word.length() <= 0) {
			return;
		}
		if (date == null) {
			date = new Date();
		}
		String creationDate;
		String preciseCreationDate;
		synchronized (this) {
			creationDate = dateFormat.format(date);
			preciseCreationDate = preciseDateFormat.format(date);
		}

		int newCount = 0;
		WordEntry e = findWordEntry(word, true);
		if (e != null) {
			int oldCount = e.count;
			newCount = 1 + oldCount;
			if (newCount == 1) {
				newCount = 2;
			}
		}

		if (countIncremented) {
			newCount++;
		} else {
			if (previousInfo.get("count") != null) {
				newCount = AppUtils.toIntValue(previousInfo
						.get("count"));
			}
		}
		String notes = "";
		if (previousInfo.get("notes") != null) {
			notes = (String) previousInfo.get("notes");
		}

		removeWordWithActions(word, new HashMap(extraInfo), deferAction);

		// create word-info
		Map wordInfo;
		if (newCount > 0) {
			wordInfo = new HashMap();
			wordInfo.put("word", word);
			wordInfo.put(AppConstants.CREATION_DATE_KEY, creationDate);
			wordInfo.put("count", newCount);
		} else {
			wordInfo = new HashMap();
			wordInfo.put("word", word);
			wordInfo.put(AppConstants.CREATION_DATE_KEY, creationDate);
		}

		wordInfo.putAll(previousInfo);

		// The meaning is stored only on the entry; word-info does not include it unless
		// previousInfo supplies it.
		WordEntry we = new WordEntry(word);
		we.meaning = meaning;
		we.creationDate = creationDate;
		we.creationDateExt = preciseCreationDate;
		we.count = newCount <= 0 ? 1 : newCount;
		we.notes = notes;

		synchronized (this) {
			Log.d("text", "mWordCount:" + we.getWord() + "-" + we.getCount());
			words.add(we);

		}

		dirty = true;

		// create action
		Map wordAction = new HashMap();
		wordAction.put("word-info", wordInfo);
		wordAction.put("word_action", AppConstants.ACTION_ADD);
		wordAction.putAll(extraInfo);
		if (groupDepth != 0 && deferAction) {
			synchronized (groupActionLock) {
				pendingActions.add(wordAction);
			}
		} else {
			SyncEvent event = new SyncEvent(
					AppConstants.NOTIFICATION_WORD_LIST_CHANGED);
			List wordActionList = new ArrayList();
			wordActionList.add(wordAction);
			Map userInfo = new HashMap();
			userInfo.put("word-actions", wordActionList);

			event.userInfo = userInfo;
			event.sender = this;
			EventBus.getDefault().post(event);
		}

		// check if word limit is exceeding
		boolean isWordLimitExceeded;
		synchronized (this) {
			isWordLimitExceeded = words.size() > 10000;
		}
		if (isWordLimitExceeded) {
			removeWordAtWithAction(0, null, deferAction);
		}
	}

	/**
	 * Always requests deferral, so inside a group the remove is queued; an index outside the list
	 * throws IndexOutOfBoundsException from words.get.
	 */
	public void removeWordAtIndex(int index) {
		removeWordAtWithAction(index, null, true);
	}

	/**
	 * extraInfo itself becomes the action: the entry's toMap fields are copied to its top level
	 * and also nested under "word-info", and word_action is set to ACTION_REMOVE, overriding any
	 * earlier values. With a null extraInfo, a new map is used.
	 */
	void removeWordAtWithAction(int index, Map extraInfo, boolean deferAction) {
		if (extraInfo == null) {
			extraInfo = new HashMap();
		}
		Map wordInfo = null;
		synchronized (this) {
			WordEntry e = words.get(index);
			wordInfo = e.toMap();
			words.remove(index);
		}

		dirty = true;

		if (wordInfo != null) {
			extraInfo.putAll(wordInfo);

			// put word-info
			extraInfo.put("word-info", wordInfo);
			extraInfo.put("word_action",
					AppConstants.ACTION_REMOVE);
		}

		if (groupDepth != 0 && deferAction) {
			synchronized (groupActionLock) {
				pendingActions.add(extraInfo);
			}
		} else {
			SyncEvent event = new SyncEvent(
					AppConstants.NOTIFICATION_WORD_LIST_CHANGED);
			List wordActionList = new ArrayList();
			wordActionList.add(extraInfo);
			Map userInfo = new HashMap();
			userInfo.put("word-actions", wordActionList);

			event.userInfo = userInfo;
			event.sender = this;
			EventBus.getDefault().post(event);
		}
	}

	public void removeWordWithActions(String word, Map extraInfo) {
		removeWordWithActions(word, extraInfo, true);
	}

	/**
	 * Holds the list lock across the search and the removal; the nested lock in
	 * removeWordAtWithAction re-enters it, since Java monitors are reentrant. Only the first exact
	 * match is removed.
	 */
	void removeWordWithActions(String word, Map extraInfo, boolean deferAction) {
		synchronized (this) {
			for (int i = 0; i < words.size(); i++) {
				if (word.equals(words.get(i).getWord())) {
					removeWordAtWithAction(i, extraInfo, deferAction);
					break;
				}
			}
		}
	}

	/**
	 * Writes only when dirty or forced; dirty is cleared before the write, and an exception from
	 * it is printed rather than rethrown.
	 */
	public void save(boolean forced) {
		synchronized (lockTag) {
			if (dirty || forced) {
				dirty = false;
				try {
					String path = WordListManager
							.getListPath("");

					new File(path).mkdirs();
					GsonBuilder builder = new GsonBuilder();
					// Within each WordEntry only @Expose fields are written, and the map keys
					// repeat the @SerializedName values, so the file has the same layout as a
					// serialized WordList.
					builder.excludeFieldsWithoutExposeAnnotation();
					Gson gson = builder.create();

					String fileName = path + "/" + this.fileName + ".json";
					String json;
					// create combined wordlist object to be stored
					Map mapToSerialize = new HashMap();
					synchronized (this) {
						mapToSerialize.put("name", this.name);
						mapToSerialize.put("file-name",this.fileName);

						mapToSerialize.put("list", this.words);
					}
					json = gson.toJson(mapToSerialize);
					Log.d("WordList", "saveWithForcing:path-" + fileName);
					FileUtils.writeStringToFile(
							new File(fileName), json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// with caseSensitive false, a word differing only in case also matches
	int indexOfWord(String word, boolean caseSensitive) {
		// Returns the position of the first match or -1; for each element an exact match is tried
		// before the lower-case comparison.
		int index = 0;
		synchronized (this) {
			for (WordEntry element : words) {
				if (word.equals(element.getWord()) || (!caseSensitive && word
						.toLowerCase().equals(element.getWord().toLowerCase()))) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

}
