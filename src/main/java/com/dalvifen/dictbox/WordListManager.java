/*
 * Holds one shared set of word lists. Four fixed lists (history, bookmarks, notes, remembered) are
 * stored as JSON files in the internal lists folder. Custom lists are described by BookmarkGroup
 * entries in the wordlist-info array of the root preferences JSON. The constructor copies the
 * legacy folder, loads the four fixed files, then appends one list per custom entry and migrates
 * legacy words. Every Gson instance here reads and writes only @Expose fields. Saving snapshots
 * the lists under a lock, saves each one, then rewrites wordlist-info.
 */
package com.dalvifen.dictbox;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvifen.dictbox.model.BookmarkGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WordListManager is a singleton class that manages the lists containing all the favorites and history.
 * The lists are saved as JSON files.
 */
public class WordListManager {
    /**
     * The four fixed lists come first, in the order history, bookmarks, notes, remembered; custom
     * lists follow. findList and getOrCreateList search this list in that order.
     */
    public ArrayList<WordList> allLists;
    /**
     * Metadata for the custom lists only, mirrored to wordlist-info in the preferences. It stays
     * null until initLists runs.
     */
    public List<BookmarkGroup> wordLists;
    public WordList historyList;
    public WordList notesList;
    public WordList bookmarksList;
    public WordList rememberedList;
    static WordListManager instance;

    /**
     * Synchronized so only one instance is built. The first call does all the disk loading on the
     * calling thread.
     */
    public static synchronized WordListManager getInstance() {
        if (instance == null) {
            instance = new WordListManager();
        }
        return instance;
    }

    private WordListManager() {
        // Runs before the reads below, so any files copied from the legacy folder are the ones
        // that get loaded.
        convertLegacyLists(); //convert lists from legacy directory to new directory

        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        com.google.gson.Gson gson = builder.create();

        // A missing file or unreadable JSON is caught and leaves the field null. The null checks
        // below then put an empty list in its place.
        try (FileReader reader = new FileReader(WordListManager.getListPath("History.json"))) {
            historyList = gson.fromJson(new BufferedReader(reader), WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (FileReader reader = new FileReader(WordListManager.getListPath("Bookmarks.json"))) {
            bookmarksList = gson.fromJson(new BufferedReader(reader), WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (FileReader reader = new FileReader(WordListManager.getListPath("Notes.json"))) {
            notesList = gson.fromJson(new BufferedReader(reader), WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try (FileReader reader = new FileReader(WordListManager.getListPath("Remembered.json"))) {
            rememberedList = gson.fromJson(new BufferedReader(reader), WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gson also returns null for an empty file, so this handles both empty and failed reads.
        if (historyList == null)
            historyList = new WordList();
        if (bookmarksList == null)
            bookmarksList = new WordList();
        if (notesList == null)
            notesList = new WordList();
        if (rememberedList == null)
            rememberedList = new WordList();

        // Must run after the null replacements, since a bare new WordList() has no name and
        // lookups match on the name.
        initListNames();
        allLists = new ArrayList<WordList>();
        allLists.add(historyList);
        allLists.add(bookmarksList);
        allLists.add(notesList);
        allLists.add(rememberedList);

        // Runs after allLists exists, because initLists appends the custom lists to it.
        initLists();

        // Runs last so the words it adds go into the lists loaded above.
        migrateLegacyData(); //migrate words from the legacy lists


    }

    void initListNames() {
        // The chained assignment gives name and fileName the same value for each fixed list.
        historyList.name     = historyList.fileName     = "History";
        bookmarksList.name   = bookmarksList.fileName   = "Bookmarks";
        notesList.name       = notesList.fileName       = "Notes";
        rememberedList.name  = rememberedList.fileName  = "Remembered";
    }


    /**
     * An empty filename gives the folder itself. Otherwise the name is added to it, so
     * History.json becomes <files>/lists/History.json.
     */
    public static String getListPath(String filename) {
        if (filename.length() > 0)
            return DictBoxApp.getInternalFilesPath() + "/lists/" + filename;
        else
            return DictBoxApp.getInternalFilesPath() + "/lists";
    }

    //convert lists from legacy directory to new directory
    public static void convertLegacyLists() {
        try {
            // The whole copy is skipped once didlateconversion is in the root JSON. In this class
            // only migrateLegacyData sets that flag, so until then the copy runs on every start.
            if (DictBoxApp.getRootJson().has("didlateconversion"))
                return;

            File originFolder = new File(getLegacyListPath(""));
            if (originFolder.exists() && originFolder.isDirectory()) {
                File destFolder = new File(getListPath(""));
                //copy history, bookmarks, notes, remembered, etc
                try {
                    org.apache.commons.io.FileUtils.copyDirectory(originFolder, destFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //id is "History", "Bookmarks", "Remembered", or a custom list name, if no list matches then null is returned
    public WordList findList(String id) {
        // Returns the first list whose name matches, so a fixed list is found before any custom
        // list with a matching name.
        for (WordList wl : allLists) {
            if (wl.matchesName(id))
                return wl;
        }
        return null;
    }

    /**
     * Builds a new list on each call: the four fixed lists, then one per custom entry in
     * wordlist-info order. getOrCreateList creates and saves any custom list not yet in allLists.
     */
    public List<WordList> getAllLists() {
        List<WordList> list = new ArrayList<>();
        list.add(historyList);
        list.add(bookmarksList);
        list.add(notesList);
        list.add(rememberedList);
        List<BookmarkGroup> wordListsInfo = getWordListInfo();
        for (BookmarkGroup info : wordListsInfo) {
            WordList wordList = getOrCreateList(info.name);
            list.add(wordList);
        }
        return list;
    }

    public List<String> listPreLists() {
        List<String> fileNames = new ArrayList<>();
        AssetManager assetManager = DictBoxApp.getInstance().getAssets();
        String[] files = null;
        try {
            // Returns the asset file names with their extensions. An IOException leaves the result
            // empty.
            files = assetManager.list("pre_lists");
            if (files != null) {
                for (String s : files) {
                    fileNames.add(s);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return fileNames;

    }

    public String stripJsonExtension(String filename) {
        // replace removes every ".json" in the string, not only a trailing one. For example,
        // a.json becomes a.
        return filename.replace(".json", "");
    }

    public WordList getOrCreateList(String id) {
        WordList wl;
        // Ids under pre_lists/ are loaded fresh from assets on each call and are never added to
        // allLists or wordlist-info.
        if (id.startsWith("pre_lists/")) {
            return loadPreList(id);
        }

        for (WordList list : allLists) {
            if (list.matchesName(id)) {
                return list;
            }
        }

        // An unknown id gets a new list. It is added to allLists and to wordLists as
        // BookmarkGroup(id, id, 2), saved with forced true, and then the metadata is written to
        // preferences.
        wl = new WordList(id);
        allLists.add(wl);

        BookmarkGroup group = new BookmarkGroup(id, id, 2);
        synchronized (this) {
            wordLists.add(group);
        }

        wl.save(true);

        saveWordListInfo();

        return wl;
    }

    private WordList loadPreList(String id) {
        WordList wl = null;
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        com.google.gson.Gson gson = builder.create();

        try {
            AssetManager assetManager = DictBoxApp.getInstance().getAssets();
            // The asset path is the id plus .json, so pre_lists/x opens pre_lists/x.json, read as
            // UTF-8.
            try (InputStream is = assetManager.open(id + ".json")) {
                wl = gson.fromJson(new BufferedReader(
                        new InputStreamReader(is, "UTF-8")), WordList.class
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the asset cannot be read, an empty WordList with no id is returned.
        if (wl == null)
            wl = new WordList();

        return wl;
    }


    /**
     * Writes only the four fixed lists, after creating the folder; custom lists are not written
     * here.
     */
    public void saveAllLists() {
        try {
            String path = getListPath("");
            File file = new File(path);
            file.mkdirs();

            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            com.google.gson.Gson gson = builder.create();

            //history
            String filename = path + "/History.json";
            String json_str = gson.toJson(historyList);
            org.apache.commons.io.FileUtils.writeStringToFile(new File(filename), json_str);

            //bookmarks
            filename = path + "/Bookmarks.json";
            json_str = gson.toJson(bookmarksList);
            org.apache.commons.io.FileUtils.writeStringToFile(new File(filename), json_str);

            //notes
            filename = path + "/Notes.json";
            json_str = gson.toJson(notesList);
            org.apache.commons.io.FileUtils.writeStringToFile(new File(filename), json_str);

            //remembered
            filename = path + "/Remembered.json";
            json_str = gson.toJson(rememberedList);
            org.apache.commons.io.FileUtils.writeStringToFile(new File(filename), json_str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves on a background task; forced is passed on to each list's save.
     */
    public void saveListsAsync(boolean forced) {
        saveListsOptionally(forced, true);
    }


    /**
     * Falls back to new WordList() with no id, while loadListOrNew gives the fallback list the
     * requested id.
     */
    public WordList loadList(String id) {
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        com.google.gson.Gson gson = builder.create();

        WordList wl = null;

        try (FileReader reader = new FileReader(WordListManager.getListPath(id + ".json"))) {
            wl = gson.fromJson(new BufferedReader(reader), WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wl == null) {
            wl = new WordList();
        }
        return wl;
    }

    public WordList loadListOrNew(String id) {
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        com.google.gson.Gson gson = builder.create();

        WordList wl = null;

        try (FileReader reader = new FileReader(WordListManager.getListPath(id + ".json"))) {
            wl = gson.fromJson(new BufferedReader(reader), WordList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (wl == null) {
            wl = new WordList(id);
        }
        return wl;
    }

    /**
     * Replaces wordLists from preferences and appends one list per entry to allLists. It is called
     * once, from the constructor.
     */
    public void initLists() {
        wordLists = loadWordListInfo();
        for (BookmarkGroup bmGroup : wordLists) {
            WordList wl= loadListOrNew(bmGroup.name);
            allLists.add(wl);
        }
    }

    /**
     * Refreshes only the metadata; allLists is left unchanged.
     */
    public void reloadWordListInfo() {
        wordLists = loadWordListInfo();
    }


    /**
     * Removes the first entry whose name matches exactly, including case. removeListByName, by
     * contrast, ignores case.
     */
    public void removeWordListInfo(String listId) {
        synchronized (wordLists) {
            int foundIdx = -1;
            for (int i = 0; i<wordLists.size(); i++) {
                if (wordLists.get(i).name.equals(listId)) {
                    foundIdx =  i;
                    break;
                }
            }
            if (foundIdx >= 0)
                wordLists.remove(foundIdx);
        }
    }

    public void addWordListInfo(String listId) {
        // Removing the entry first prevents duplicates. The re-added entry goes to the end, so a
        // renamed list moves to the last position.
        removeWordListInfo(listId);
        BookmarkGroup group = new BookmarkGroup(listId, listId, 2);
        synchronized (wordLists) {
            wordLists.add(group);
        }

    }

    public void saveListsOptionally(boolean forced, boolean async) {
        if (async) {
            SaveWordListTask task = new SaveWordListTask();
            AppUtils.executeParallel(task, forced);

        }
        else
            saveListsNow(forced);
    }

    public class SaveWordListTask extends AsyncTask<Boolean, Void, String> {
        @Override
        protected String doInBackground(Boolean... data) {
            // data[0] is the forced flag given to AppUtils.executeParallel by saveListsOptionally.
            Boolean forced = data[0];
            saveListsNow(forced);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    public void saveListsNow(boolean forced) {
        try {
            ArrayList<WordList> lists_clone;
            // The lists are copied under the lock and then saved outside it, so slow saves do not
            // block other users of this object. Each list is saved while holding that list's own
            // lock.
            synchronized(this) {
                lists_clone = (ArrayList<WordList>)allLists.clone();
            }
            for (WordList wl : lists_clone) {
                if (wl != null)
                    synchronized(wl) {
                        wl.save(forced);
                    }
            }

            ArrayList<BookmarkGroup> ssWLists = null;
            synchronized(this) {
                ssWLists = (ArrayList<BookmarkGroup>) ((ArrayList<BookmarkGroup>) wordLists).clone();
            }
            // The metadata is written after the lists. An exception from any save skips the lists
            // after it and skips this step too.
            saveWordListInfo(ssWLists);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("text", "Save Word List");
    }

    /**
     * Snapshots wordLists under the lock, then writes it to preferences.
     */
    private void saveWordListInfo() {
        try {
            List<BookmarkGroup> ssWLists = null;
            synchronized (this) {
                ssWLists = (ArrayList<BookmarkGroup>) ((ArrayList<BookmarkGroup>) wordLists).clone();
            }
            saveWordListInfo(ssWLists);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteList(String id) {
        // getOrCreateList is used here, so an id with no existing list is created and saved before
        // it is deleted.
        WordList wordList = getOrCreateList(id);
        synchronized (wordList.words) {
            // The loop runs over a copy because removeMatchingWord changes wordList.words.
            // beginGroup and endGroup bracket all the removals.
            List<ListedWord> clonedWords = (ArrayList<ListedWord>) ((ArrayList) wordList.words).clone();
            wordList.beginGroup();
            for (int i =0; i < clonedWords.size(); i++) {
                ListedWord wi = clonedWords.get(i);
                wordList.removeMatchingWord(wi.getWord(), true);
            }
            wordList.endGroup();
        }

        //remove from list
        removeListByName(id);
        // The list is dropped from allLists and from the metadata, the metadata is persisted, and
        // then the file is deleted. deleteQuietly does not throw if the file is missing.
        removeWordListInfo(id);
        saveWordListInfo();

        //remove from disk
        String path = getListPath("");

        File f = new File(path + "/" + id + ".json");
        org.apache.commons.io.FileUtils.deleteQuietly(f);
    }

    public void removeListByName(String id) {
        WordList wlFound = null;
        for (WordList l : allLists) {
            // Matches fileName ignoring case, so "verbs" removes a list stored as Verbs. Only the
            // first match is removed.
            if (l.fileName.toUpperCase().equals(id.toUpperCase())) {
                wlFound = l;
                break;
            }
        }
        if (wlFound != null)
            allLists.remove(wlFound);
    }

    /**
     * Returns the live wordLists, not a copy. It returns a new empty list only while wordLists is
     * still null.
     */
    public List<BookmarkGroup> getWordListInfo() {
        if (wordLists != null)
            return wordLists;
        else
            return new ArrayList<>();
    }

    public List<BookmarkGroup> loadWordListInfo() {
        List<BookmarkGroup> lists = new ArrayList<BookmarkGroup>();

        JSONArray ssLists = getWordListInfoArray();
        for (int i = 0; i < ssLists.length(); i++) {
            // opt returns the raw element, which is cast to JSONObject and wrapped in a
            // BookmarkGroup.
            JSONObject obj = (JSONObject) ssLists.opt(i);
            BookmarkGroup ssList = new BookmarkGroup(obj);
            lists.add(ssList);
        }

        return lists;
    }

    public JSONArray getWordListInfoArray() {
        try {
            // getJSONArray throws if the key is missing or not an array; the exception is caught
            // and an empty array is returned.
            return DictBoxApp.getRootJson().getJSONArray("wordlist-info");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONArray();

    }

    public void saveWordListInfo(List<BookmarkGroup> list) {
        JSONArray arr = new JSONArray();
        for (int i =0; i < list.size(); i++) {
            BookmarkGroup item = list.get(i);
            // Each group's own json object is stored, and the whole array replaces wordlist-info
            // before preferences are saved.
            arr.put(item.json);
        }

        try {
            DictBoxApp.getRootJson().put("wordlist-info", arr);
            DictBoxApp.savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getLegacyListPath(String filename) {
        if (filename.length() > 0)
            return DictBoxApp.getPackageDataPath() + "/lists/" + filename;
        else
            return DictBoxApp.getPackageDataPath() + "/lists";
    }



    //runs until "didlateconversion" is set, migrates words from the legacy lists
    public void migrateLegacyData() {
        // Without this permission the method returns before setting didlateconversion, so
        // migration is tried again on the next start.
        if (!DictBoxApp.getInstance().hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
            return;

        if (DictBoxApp.getRootJson().has("didlateconversion"))
            return;

        try {
            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            com.google.gson.Gson gson = builder.create();

            try (FileReader reader = new FileReader(WordListManager.getLegacyListPath("History.json"))) {
                WordList wl = gson.fromJson(new BufferedReader(reader), WordList.class);

                // incrementWord adds each legacy word into the current list rather than replacing
                // the list.
                for (WordEntry w : wl.words)
                    this.historyList.incrementWord(w.word);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try (FileReader reader = new FileReader(WordListManager.getLegacyListPath("Bookmarks.json"))) {
                WordList wl = gson.fromJson(new BufferedReader(reader), WordList.class);
                for (WordEntry w : wl.words)
                    this.bookmarksList.incrementWord(w.word);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try (FileReader reader = new FileReader(WordListManager.getLegacyListPath("Notes.json"))) {
                WordList wl = gson.fromJson(new BufferedReader(reader), WordList.class);
                for (WordEntry w : wl.words)
                    this.notesList.incrementWord(w.word);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //remember
            try (FileReader reader = new FileReader(WordListManager.getLegacyListPath("Remembered.json"))) {
                WordList wl = gson.fromJson(new BufferedReader(reader), WordList.class);
                for (WordEntry w : wl.words)
                    this.rememberedList.incrementWord(w.word);
            } catch (Exception e) {
                e.printStackTrace();
            }



        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if some legacy files failed to load, and the flag is set afterwards either
        // way, so the migration happens only once after the permission is granted.
        saveAllLists();

        DictBoxApp.setPref("didlateconversion", "x");
        DictBoxApp.savePreferences();

    }

    public WordList renameList(WordList list, String newName) {
        String toId = newName;
        // The copy is made first. The old list is emptied and removed only when the copy is
        // non-null, and the new name is then appended to allLists and the metadata.
        WordList destWordList = copyList(list, toId);
        if (destWordList != null) {
            emptyAndRemoveList(list);
            allLists.add(destWordList);
            addWordListInfo(toId);
            saveWordListInfo();
        }
        return destWordList;
    }

    /**
     * Returns null when the map has no creation date. Otherwise it works on a copy, so the input
     * map is not changed.
     */
    public static Map toTimestampMap(Map item) {
        if (item.get(AppConstants.CREATION_DATE_KEY) == null) {
            return null;
        }
        Map newItem = new HashMap<>();
        newItem.putAll(item);
        Date d = WordEntry.parseCreationDate((String) item.get(AppConstants.CREATION_DATE_KEY));
        newItem.remove(AppConstants.CREATION_DATE_KEY);
        // getTime is in milliseconds, and the long division truncates. For example, 1500 ms
        // becomes 1 and is stored as 1.0.
        newItem.put("timestamp", new Double(d.getTime() / 1000));
        return newItem;
    }

    public void addToHistory(String word) {
        // Saves straight away with forced true.
        historyList.addWordOnce(word);
        historyList.save(true);
    }

    public void saveListToFile(String filename, WordList list) {
        try {

            String path = getListPath("");
            File file = new File(path);
            file.mkdirs();

            com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            com.google.gson.Gson gson = builder.create();

            // The path is the lists folder plus filename plus .json; the folder is created above
            // if missing.
            String list_path = path + "/" + filename + ".json";
            String json_str = gson.toJson(list);
            org.apache.commons.io.FileUtils.writeStringToFile(new File(list_path), json_str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    void emptyAndRemoveList(WordList list) {
        list.beginGroup();
        // Removes index 0 until the list is empty, locking the list for each removal and releasing
        // it in between. The outer beginGroup and endGroup bracket the whole batch.
        while (true) {
            synchronized(list) {
                if (list.words.size() == 0)
                    break;
                list.removeWordAtIndex(0);
            }
        }
        list.endGroup();

        // The metadata entry is found by list.name, and the list object itself is then removed
        // from allLists.
        synchronized(wordLists) {
            removeWordListInfo(list.name);
        }
        allLists.remove(list);
    }

    WordList copyList(WordList srcWordList, String toId) {
        WordList destWordList = new WordList(toId);

        destWordList.beginGroup();
        List<WordEntry> clonedWords = new ArrayList<>();
        // The words are copied under the source list's lock, and the loop then runs on the copy
        // without holding that lock.
        synchronized (srcWordList) {
            clonedWords = (ArrayList<WordEntry>) ((ArrayList) srcWordList.words).clone();
        }
        for (WordEntry item : clonedWords) {
            Map allMapData = new HashMap();
            // Each entry's map is copied without word and the creation date key. The word is
            // passed separately and the date argument is null.
            allMapData.putAll(item.toMap());
            allMapData.remove("word");
            allMapData.remove(AppConstants.CREATION_DATE_KEY);
            destWordList.addWordWithDateAndMaps(item.getWord(), null, false, true, allMapData, new HashMap());
        }
        destWordList.endGroup();

        // The new list is saved but not added to allLists here; renameList does that.
        destWordList.save(true);

        return destWordList;
    }



}
