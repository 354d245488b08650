/*
 * Keeps one shared, ordered list of dictionary objects and uses it for word suggestions, full
 * entry lookups, short meanings and language detection. Dictionaries are built from .ifo files
 * found under one or more directories. Their order comes from "dorder-" keys in the app's root
 * JSON, or from default priorities, and it is rewritten whenever a dictionary is moved. Every
 * block that touches the list locks on the list itself, and the search and lookup paths work on a
 * shallow clone of it. Short meanings are computed by queued MeaningTasks and kept in
 * meaningCache. The static install methods unpack a dictionary archive from an OBB file or from
 * the app assets into the predicts directory, which loadDicts later scans.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

public class DictManager {
	

    /**
     * Set by the system pass of loadDictsFromDir, and cleared by loadDicts. While it is null,
     * getBuiltinDict hands out a new instance that is not kept, and newly found dicts get no
     * priority relative to it.
     */
    public ImageSearchSource builtinDict;
	

	/**
	 * Created only in a system pass, and only when the package, kid-app and pro-user conditions in
	 * loadDictsFromDir all allow it.
	 */
	public WordListDict wordListDict;

	/**
	 * Created in every system pass. It is added to the list only outside the kid app, so the field
	 * can be set while the dict is absent from the list.
	 */
	public WikipediaDict englishDict;
	
	/**
	 * Maps a word to its short meaning. An empty string is stored when no dictionary had a
	 * meaning. The map is synchronized because one task step reads it while another writes it.
	 */
	public Map<String, String> meaningCache = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Given a default priority of -1, so it sorts ahead of dicts with no saved order. The user
	 * dictionary counts leave it out.
	 */
	public PlaceholderDict placeholderDict;
	
	/**
	 * The fields these getters return are assigned only by createDict, when a scanned path
	 * contains a matching marker. Until then they return null.
	 */
	public static CameraDict getCameraDict()
	{
		return getInstance().cameraDict;
	}

	public static DebugDict getDebugDict()
	{
		return getInstance().debugDict;
	}

	public static ThesaurusDict getThesaurus()
	{
		return getInstance().thesaurusDict;
	}

	public static ThesaurusDict getRelatedDict()
	{
		return getInstance().relatedDict;
	}

	/** A new search drops the queued short-meaning loads of the last one. */
	public void cancelSearch()
	{
		TaskQueue.getInstance().clearPending();
	}

	/**
	 * Also true for words cached with an empty meaning, so words that have no meaning are not
	 * looked up again.
	 */
	public boolean hasCachedMeaning(String w)
	{
		return meaningCache.containsKey(w);
	}

	public String getCachedMeaning(String w)
	{
		return meaningCache.get(w);
	}
	
	/**
	 * The task gets the word as its only parameter. The callback later receives the word, not the
	 * meaning, which it then reads with getCachedMeaning.
	 */
	public void loadMeaningAsync(String w, StringCallback cb)
	{
		MeaningTask t = new MeaningTask(cb);
		
		TaskQueue.getInstance().enqueue(t, new String[]{w});
	}
	
	
	public void clearMeaningCache()
	{
		meaningCache.clear();
	}

	/**
	 * Same effect as clearMeaningCache.
	 */
	public void resetMeaningCache()
	{
		meaningCache.clear();
	}
	
	/**
	 * Only dicts where isOnline() is false are removed. Every file in the parent directory whose name
	 * contains id is deleted, so a short id also matches longer names.
	 */
	public void deleteDict(String id)
	{
		// Iterates a clone, so removing the dict from the shared list inside the loop does not
		// disturb this iteration.
		for (BaseDict d : this.getDictsCopy()) {
			if (d.getId().equals(id))
			{
				if (d.isOnline() == false)
				{
					//delete all corresponding files
					String parent = FilenameUtils.getFullPathNoEndSeparator(d.ifoBasePath);
					File filePath = new File(parent);
					
					for (File f : filePath.listFiles())
					{
						if (f.getName().indexOf(id) >= 0)
							f.delete();						
					}
					
					
					// Only the list entry is removed here. The object itself is not unloaded.
					synchronized (dicts) {
						dicts.remove(d);
					}

				}
				
				// The loop stops at the first id match, even when that dict is online and nothing
				// was deleted.
				break;
			}
		}
	}
	
	/**
	 * Checks only the exact path for the current versionCode. findMainObb accepts an OBB file of
	 * any version.
	 */
	public static boolean hasObbFile()
    {
       String obbPath = getObbPath(DictBoxApp.getInstance());
       File f = new File(obbPath);
       return f.exists();
    }
    
    /**
     * Builds <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb. For
     * example, versionCode 12 gives the file name main.12.<package>.obb.
     */
    public static String getObbPath(Context c)
    {
    	 PackageInfo pInfo = null;
    	 try {
			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
         
         String obbFile = "main." + pInfo.versionCode + "." + c.getPackageName() + ".obb";
         
         
         String myFilePath = String.format("%s/Android/obb/%s/%s",
                 Environment.getExternalStorageDirectory().getAbsolutePath(),
                 c.getPackageName(), obbFile);
         
         return myFilePath;
    }
    
    
	/**
	 * Set at the start of installFromAssets and installDicts and cleared at their end. A call that
	 * finds it set logs a message and returns without doing anything.
	 */
	public static boolean installing;
    
	
	
	/**
	 * The directory that findMainObb scans. It is also the parent of the path built by getObbPath.
	 */
	public static String getObbDir()
	{
		Context c = DictBoxApp.getInstance();
		
        String obbDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + c.getPackageName();
        
        return obbDirPath;
	}

	public static String getPredictsDir()
	{
		return DictBoxApp.getPackageDataPath() + "/predicts";
	}

	public static String getExtraDictsDir()
	{
		return DictBoxApp.getPackageDataPath() + "/extradicts";
	}

	/**
	 * false gives the same path as getPredictsDir. true points into the app's internal files
	 * directory instead.
	 */
	public static String getPredictsDirFor(boolean internal)
	{
		if (internal)
			return DictBoxApp.getInternalFilesPath() + "/predicts";
		return DictBoxApp.getPackageDataPath() + "/predicts";
	}

	public static String getExtraDictsDirFor(boolean internal)
	{
		if (internal)
			return DictBoxApp.getInternalFilesPath() + "/extradicts";
		return DictBoxApp.getPackageDataPath() + "/extradicts";
	}
	
	/**
	 * Returns the first file whose name contains "main.", ".obb" and the package name, in whatever
	 * order listFiles gives. Returns null when the directory is missing (listFiles then returns
	 * null) or when no name matches.
	 */
	public static  String findMainObb() 
	{
		String path = getObbDir();
		File f = new File(path);
		File[] files = f.listFiles();
		if (files != null)					
			for (File file : files)
		{
			if ((file.getName().indexOf("main.") >= 0)
					&&  (file.getName().indexOf(".obb") >= 0)
					&&  (file.getName().indexOf(DictBoxApp.getInstance().getPackageName()) >= 0))
			{
				return file.getAbsolutePath();
				
			}
		}
		
		return null;
		
	}

	/**
	 * Skips the "englishwordforms" dict and takes the first other dict with a short meaning, with
	 * no preference for "com_" dicts. It removes hidden divs and media or markup tags and returns
	 * the plain text on one line. Returns "" when no dict has a meaning.
	 */
	public String getPlainMeaning(String word) {
				
		List<String> list = Arrays.asList("englishwordforms");
		
		Definition def = DictManager.getInstance().lookupWordExcluding(word, list);
		
		String r = null;
		
		if (def != null)
		{

                String[] excp = {"img","style","script","br","hr"};
                Document body = Jsoup.parse(def.text);
                
                for (Element e : body.select("div"))
				{
					// jsoup's attr returns "" for a missing attribute, so divs without a style
					// fail the test. Any style containing both words matches. For example,
					// "display:none" matches, and so does "display:block;border:none".
					if ((e.attr("style") != null) && (e.attr("style").indexOf("none") >= 0)
					&&  (e.attr("style").indexOf("display") >= 0)
                        )
					{
						e.remove();
					}
				}
				
				 // Here the tags are removed outright, so text on both sides of a removed br can
				 // run together. MeaningTask puts a space in their place instead.
				 try {
                   for (String etag : excp)
                   {
                   	for (Element e : body.getElementsByTag(etag))
                   		e.remove();
                   }
                 } catch (Exception ex) {
                 	ex.printStackTrace();
                 }
               
                              
               String body2 = body.body().text();
               body2 = body2.replace("\n", " ");
               
               r = body2;
								
		}	if (r == null)
            r = "";
        
        return r;
	}

	/**
	 * Gives a short form for two known layouts. For the "hd_en2vi" dict it returns the text of the
	 * first div.m. For ids containing "com_" it returns the text of the first bold span. Otherwise
	 * it returns null, and the caller falls back to the full text.
	 */
	private String extractMeaning(Definition def)
	{
		StarDict dict = def.dict;
		
		if (dict != null)
		{
			// If this layout yields no text, the "com_" test below still runs. It fails for this
			// id, so the method returns null.
			if (dict.getId().equals("hd_en2vi"))
			{
				Element e = Jsoup.parse(def.text).select("div.m").first();
				if (e != null)
				{
					String s = e.text();
					if (s != null && s.length() > 0)
						return s;
				}
			}
			
			if (def.dict.getId().contains("com_"))
			{
				Element e = Jsoup.parse(def.text).select("span[style=font-weight:bold]").first();
				if (e != null)
				{
					String s = e.text();
					if (s != null && s.length() > 0)
						return s;
				}
			}
		}
		
		return null;
	}

	/**
	 * doInBackground computes the meaning and stores the word in the word field. onPostExecute
	 * reads that field, caches the result under the word and notifies the listener, so the two
	 * steps must run in that order on one instance.
	 */
	public class MeaningTask extends CallbackTask
	{
		
		StringCallback listener;
		String word;
		
		MeaningTask(StringCallback cb)
		{
			listener = cb;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			// Cache hits are stored again unchanged. Empty results are stored as "", which makes
			// hasCachedMeaning true for them.
			meaningCache.put(word, (String)result);
			
			Log.v("", "cached meaning size: " + meaningCache.size());
			
			if (listener != null){
				// Only the word is passed on. The listener gets the text through getCachedMeaning.
				listener.onResult(word);
			}
		}
		
		@Override
	    protected String doInBackground(Object... params) {
			word = (String)params[0];
			
			// Returns early so cached words skip the dictionary lookup and the HTML parse.
			if (hasCachedMeaning(word))
			{					
				return getInstance().getCachedMeaning(word);
			}		

			String r = null;
			
			List<String> list = Arrays.asList("englishwordforms");
			
			// Uses lookupWord, so a "com_" dict that has the word takes precedence over an earlier
			// plain dict.
			Definition def = getInstance().lookupWord(word, list);
			
			if (def != null)
			{
				{
					String[] excp = {"img","style","script","br","hr"};
					
					// The extracted short form wins over the stripped full text whenever it is
					// non-empty.
					String meaning = extractMeaning(def);
					
					if (meaning != null)
						return meaning;
				
					Document body = Jsoup.parse(def.text);
					
					for (Element e : body.select("div"))
					{
						if ((e.attr("style") != null) && (e.attr("style").indexOf("none") >= 0)
						&&  (e.attr("style").indexOf("display") >= 0)
	                        )
						{
							// Replacing with a space rather than removing keeps neighbouring words
							// apart. For example, "a<br>b" gives "a b" rather than "ab".
							e.replaceWith(new TextNode(" ",""));
						}
					}
					
					 try {
	                    for (String etag : excp)
	                    {
	                    	for (Element e : body.getElementsByTag(etag))
	                    	e.replaceWith(new TextNode(" ",""));
	                    }
	                  } catch (Exception ex) {
	                  	ex.printStackTrace();
	                  }
	                
					
					String body2 = body.body().text();
					body2 = body2.replace("\n", " ");
					r = body2; 				
						
				}
			}
				
			// A non-null result lets onPostExecute cast it and cache it. An empty string marks "no
			// meaning".
			if (r == null)
				r = "";
			
			
			return r;
		}
	}

	public static boolean isExtraDictsEnabled ()
	{
		return true;			
	}
	
	/**
	 * The instance created on the fallback path is neither stored in builtinDict nor added to the
	 * list.
	 */
	public ImageSearchSource getBuiltinDict()
	{
		if (builtinDict != null)
			return builtinDict;
        
        return new ImageSearchSource(true);
	}
	
	/**
	 * A threshold of 0 makes findBestMatch return the best language whenever at least one word
	 * matched: with l = 0, the test resMatches > 0 needs a match.
	 */
	public String detectLanguage(String word, List<String> languages)
	{
		return findBestMatch(word, languages, 0.0F);		
	}
	
	/**
	 * Reads the "ddisabled-<id>" boolean. If the read throws, for example because the key is
	 * missing, the dict counts as enabled.
	 */
	public boolean isDictDisabled(String id)
	{
		String jk = disabledKey(id);
		boolean disabled = false;
		
		try 
		{
			disabled = DictBoxApp.getRootJson().getBoolean(jk);				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Log.v("", "key: " + jk + " disabled: " + disabled);
		
		
		return disabled;
	}
	
	/**
	 * For example, id "abc" gives the keys "ddisabled-abc" and "dorder-abc".
	 */
	String disabledKey(String id)
	{
		return String.format("ddisabled-%s", id);
	}
	
	String orderKey(String id)
	{
		return String.format("dorder-%s", id);
	}

	/**
	 * Counts offline dicts other than the placeholder, whether or not they are disabled.
	 * countEnabledDicts also leaves out the disabled ones.
	 */
	public int getUserDictsCount()
	{
		int count;
		synchronized (dicts) {
			count = 0;
			for (BaseDict d : dicts)
			{
				if (!d.isOnline() && d != placeholderDict)
					count++;
			}
		}
		return count;
	}

	/**
	 * Dictionaries with files that are not disabled; the placeholder is not counted.
	 */
	public int countEnabledDicts()
	{
		int count = 0;
		for (BaseDict d : getDictsCopy())
		{
			if (!d.isOnline() && d != placeholderDict && !isDictDisabled(d.getId()))
				count++;
		}
		return count;
	}

	public void resetDictPriorities()
	{
		synchronized (dicts) {
			for (BaseDict d : dicts)
			{
				d.setPriority((Integer) null);
			}
		}
	}

	/**
	 * Clears the list and the internal-dict fields, so the next system pass rebuilds the
	 * placeholder, word list, English and builtin dicts. debugDict, cameraDict, thesaurusDict and
	 * relatedDict are not cleared.
	 */
	public void loadDicts()
	{
		dicts.clear();
		placeholderDict = null;
		wordListDict = null;
		englishDict = null;
		builtinDict = null;
		
		// Decides which directory call gets system = true. Whatever the settings, exactly one call
		// below passes true, and internal dicts are created only if that directory exists.
		boolean hasPackageDicts = DictBoxApp.getInstance().hasPackageDicts();
		
		new File(getPredictsDirFor(true)).mkdirs();
		new File(getExtraDictsDirFor(true)).mkdirs();
		
		// For a pro user with app language "en", only the pro directory is scanned, not predicts
		// or extradicts.
		if (DictBoxApp.isProUser() && DictBoxApp.getInstance().getLanguageCode().equals("en"))
		{
			loadDictsFromDir(DictBoxApp.getProDictsDir(), !hasPackageDicts);
		}
		else
		{
			loadDictsFromDir(getPredictsDirFor(true), false);
			loadDictsFromDir(getExtraDictsDirFor(true), !hasPackageDicts);
		}
		
		if (DictBoxApp.getInstance().hasPackageDicts())
		{
			new File(DictBoxApp.getPackageDictsDir()).mkdirs();
			loadDictsFromDir(DictBoxApp.getPackageDictsDir(), true);
		}
	}
	
	/**
	 * Compares the word argument with the dict id of the last definition. Returns true for a null
	 * or empty list, or when that definition has no dict.
	 */
	public boolean isNotLastSelected(String word, List<Definition> selectedDefinitions)
	{
		if ((selectedDefinitions != null) && (selectedDefinitions.size() > 0))
		{
			Definition ld = selectedDefinitions.get(selectedDefinitions.size() - 1);
			
			if (ld.dict != null)
			{
				
				if (ld.dict.getId().equals(word))
				{
					return false;
				}
			}
		}
		return true;	
		
	}
	
	
	/**
	 * Returns false when the first definition's dict id equals word. When the first dict is an
	 * OnlineTranslatorDict, the last definition is checked as well. Returns true when the first
	 * definition has no dict.
	 */
	public boolean isNotFirstSelected(String word, List<Definition> selectedDefinitions)
	{
		if ((selectedDefinitions != null) && (selectedDefinitions.size() > 0))
		{
			Definition ld = selectedDefinitions.get(0);
			
			if (ld.dict != null)
			{
				
				if (ld.dict.getId().equals(word))
				{
					return false;
				}
				else
				{
					// Reached only when the first id did not match.
					if (selectedDefinitions.get(0).dict instanceof OnlineTranslatorDict)
					{
						ld = selectedDefinitions.get(selectedDefinitions.size() -1 );
						if (ld.dict != null)
						{						
							if (ld.dict.getId().equals(word))
							{
								return false;
							}
						}
					}
				}
			}
		}
		return true;	
		
	}
	
	
	/**
	 * Finds the definition that follows id's definition in selectedDefinitions, looks up that
	 * definition's dict in the main list, and moves id's dict to that list index.
	 */
	public void moveDictDown(String id, List<Definition> selectedDefinitions)
	{
		if (selectedDefinitions == null)
			return;
		
		// moveDictDown and moveDictBefore both lock selectedDefinitions first and the dict list
		// second.
		synchronized (selectedDefinitions) {
			synchronized (dicts) {
				BaseDict result = getDictByName(id);
				
				int pos = dicts.indexOf(result);
				int pos2 = -1;
				
				int tpos = -1;
				for (int i=0; i<selectedDefinitions.size(); i++)
				{
					Definition def = selectedDefinitions.get(i);
					
					if ((def.dict != null) &&
							(def.dict.getId() != null)
							&& def.dict.getId().equals(id))
					{
						tpos = i;
						break;
					}
				}
				
				// The next definition. For example, in [A, B, C] with id B, tpos is 1 and pos2 is
				// 2, which points at C.
				pos2 = tpos + 1;
				
				
				if ((pos2 >= 0) && ((pos2 <= selectedDefinitions.size() - 1))
						&& (selectedDefinitions.get(pos2) != null)
						&& (selectedDefinitions.get(pos2).dict != null))
				{
					String nextId = selectedDefinitions.get(pos2).dict.getId();
					if (nextId != null)
					{
						BaseDict bd = getDictByName(nextId);
						if (bd != null)
							pos2 = dicts.indexOf(bd);
						else
							pos2 = -1;
					}
					else
						pos2 = -1;
				}
				else 
					pos2 =-1;
				
				
				// The target index must be above 0 and the dict itself must be in the list.
				if ((dicts.size() > 1) && (pos >= 0) && (pos2 > 0))
				{
					// For example, moving index 2 to index 5 first removes the dict, which shifts
					// the later ones down, and then inserts it at 5.
					moveDict(pos, pos2);
				}
			}
			
		}
	}
	
	/**
	 * Mirror of moveDictDown, using the definition just before id's. The dict must be at a list
	 * index above 0.
	 */
	public void moveDictBefore(String id, List<Definition> selectedDefinitions)
	{
		if (selectedDefinitions == null)
			return;
		
		
		synchronized (selectedDefinitions) {
			synchronized (dicts) {
			
				BaseDict result = getDictByName(id);
				
				int pos = dicts.indexOf(result);
				int pos2 = -1;
				
				int tpos = -1;
				for (int i=0; i<selectedDefinitions.size(); i++)
				{
					Definition def = selectedDefinitions.get(i);
					
					if ((def.dict != null) 
								&& (def.dict.getId() != null)
							&& def.dict.getId().equals(id))
					{
						tpos = i;
						break;
					}
				}
				
				// When id is missing, tpos is -1, so pos2 is -2. When id is first, pos2 is -1.
				// Either way the check below sets pos2 to -1 and nothing moves.
				pos2 = tpos - 1;
				
				
				if ((pos2 >= 0) && (selectedDefinitions.get(pos2) != null)
						&& (selectedDefinitions.get(pos2).dict != null))
				{
					String nextId = selectedDefinitions.get(pos2).dict.getId();
					if (nextId != null)
					{
						BaseDict bd = getDictByName(nextId);
						if (bd != null)
							pos2 = dicts.indexOf(bd);
						else
							pos2 = -1;
					}
					else
						pos2 = -1;
				}
				else 
					pos2 =-1;
				
				// The dict must be at an index above 0, so the top dict never moves this way.
				if ((dicts.size() > 1) && (pos > 0) && (pos2 >= 0))
				{
					moveDict(pos, pos2);
				}
			}
			
		}
		
	}
    
	/**
	 * Stores "ddisabled-<id>" as the inverse of enabled, then loads or unloads the dict to match.
	 */
	public void setDictEnabled(StarDict dbd, boolean enabled)
	{
		String jk = disabledKey(dbd.getId());
		try {
			// If the put throws JSONException, the load or unload is skipped as well.
			DictBoxApp.getRootJson().put(disabledKey(dbd.getId()), !enabled);
			if (enabled)
			{
				dbd.load();	
				
			}
			else
			{
				dbd.unload();				
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Prepends a right-floated speaker block to non-empty meanings. A null or empty meaning gives
     * "". A null lang gives " " followed by the meaning.
     */
    public String formatMeaning(String meaning, String lang, String dictId, boolean keyword)
    {
    	String speaker = "";
    	
    	if ((meaning != null) && (meaning.length() != 0))
    	{
    		if (lang != null) {
    			// English keyword entries get three accent buttons (us, uk, au). Other entries get
    			// one button that passes dictId to onDictSpeakerClicked. Ids containing "sents"
    			// get no speaker in either branch.
    			if (lang.equals("en")
    					&& keyword && (dictId.contains("sents") == false))
    			{
	    			speaker = "<div class='procont' style='float:right;display:block;'>" +
	    						" <span lang='en-US' onclick=''>us<input class='b-sspk-ex'/></span>" +
	    						" <span lang='en-GB' onclick=''> uk<input class='b-sspk-ex'/></span>" +
	    						" <span lang='en-AU' onclick=''> au<input class='b-sspk-ex'/></span>"
	    						+ "</div>";
	    		}
    			else
    				if (dictId.contains("sents") == false)
	    				speaker = String.format("<div class='procont' style='float:right;display:block;'>"
	    						+ "<input class='button-dict-speaker'"
	    								+ " onclick='onDictSpeakerClicked(\"%s\")'/>"
	    								+ "</div>", dictId);
    		}
    		
    		// The space is added even when speaker is empty.
    		return String.format("%s %s", speaker, meaning);
    	}
    	
    	return "";
    }
    
    

    /**
     * True for every dict that is not an ImageSearchSource.
     */
    public boolean isNotBuiltin(BaseDict dict)
    {
        return (! (dict instanceof ImageSearchSource));
    }
    
    /**
     * Orders suggestions by word, ignoring case. For example, "apple" sorts before "Banana".
     */
    public class WordComparator implements Comparator<WordItem>
    {
    	@Override
    	public int compare(WordItem lhs, WordItem rhs) {
    		return lhs.word.compareToIgnoreCase(rhs.word);
    	}
    }
    
    
    /**
     * saveOrder writes the new index of every dict, so the sort that follows reproduces this
     * order. The moved dict keeps index 0.
     */
    public void moveDictToTop(String word)
    {
    	synchronized (dicts) {
    		BaseDict bd = getDictByName(word);
    		if (bd != null)
    		{
    			dicts.remove(bd);
	    		dicts.add(0, bd);
	    		// Save runs before the sort. Sorting first would use the old saved keys and could
	    		// undo the move.
	    		saveOrder();
	    		
	    		sortDicts();
    		}
    	}
    }
    
    public void moveDict(int from, int to)
    {
    	synchronized (dicts) {
    		BaseDict d1 = dicts.get(from);
    		dicts.remove(d1);
    		dicts.add(to, d1);
    		saveOrder();
    		
    		sortDicts();
		}
    }
    
    /**
     * Removes moveid's dict, then inserts it at dbd's index in the shortened list, which places it
     * just before dbd.
     */
    public void moveDictAfter(String moveid, StarDict dbd)
    {
    	synchronized (dicts) {
    		BaseDict d1 = null;
    		
    		for (int i=0;i<dicts.size(); i++)
        	{
        		if (dicts.get(i).getId().equals(moveid))
        		{
        			d1 = dicts.get(i);
        			dicts.remove(i);
        			break;
        		}
        	}
        	if (d1 != null)
        	{
        		// If dbd is not in the list, moveid's dict has already been removed and is not put
        		// back.
        		int i=dicts.indexOf(dbd);
        		if (i >= 0)
        		{
        			dicts.add(i, d1);
        			saveOrder();
        			
        			sortDicts();
        		}
        		else
        		{
        			Log.d("", "can't find dict to sort");
        		}
        	}
		}
    }
    
	/**
	 * The shared list in display and lookup order. It is also the lock object for every
	 * synchronized block here.
	 */
	ArrayList<BaseDict> dicts = null;

	public DebugDict debugDict;

	public CameraDict cameraDict;

	public ThesaurusDict thesaurusDict;

	public ThesaurusDict relatedDict;
    
    /**
     * Returns the instance held by the application as dataManager. It is not created here.
     */
    public static synchronized DictManager getInstance()
    {
    	return DictBoxApp.getInstance().dataManager;
    }
    
    public List<BaseDict> getDicts() {        
        return getDictsCopy();
    }
    
    /**
     * ArrayList.clone is shallow, so the dict objects are shared with the live list. Only later
     * adds and removes to the list leave the copy untouched.
     */
    List<BaseDict> getDictsCopy() {
    	List<BaseDict> list = new ArrayList<BaseDict>();
    	synchronized (dicts) {
    		// Replaces the empty list created above.
    		list = (List<BaseDict>) dicts.clone();
		}
        
        return list;
    }

    /**
     * startLoad is not used. The list stays empty until loadDicts or loadDictsFromDir runs.
     */
    public DictManager(boolean startLoad) {
        dicts = new ArrayList<BaseDict>();
    }

    /**
     * Returns sourceLanguage of the first dict whose getWordIndex(word) is at least 0 and whose sourceLanguage is non-null.
     */
    public String getLanguageFor(String word)
    {
    	synchronized (dicts) {
    		for (BaseDict d : dicts) 
	    	{
	    		if (d.getWordIndex(word) >= 0)
	    		{
	    			if (d.sourceLanguage != null)
	    				return d.sourceLanguage;
	    		}
	    	}
    	}
    	
    	
    	return null;
    }
    
    /**
     * Returns true for a null or empty list. Returns false when the first definition comes from an
     * OnlineTranslatorDict or from the dict with this id.
     */
    public boolean isNewDict(String id, List<Definition> selectedDefinitions)
    {
    	boolean newDict = true;
    	
    	if ((selectedDefinitions != null) && (selectedDefinitions.size() > 0))							
		{
			StarDict dict = selectedDefinitions.get(0).dict;
			
			if (dict != null)
			{
				if (dict instanceof OnlineTranslatorDict)
					newDict = false;
				else
				if (dict.getId().equals(id))
					newDict = false;
				
				
			}
		}
    	
    	return newDict;
    }
	
	public List<WordItem> searchWord(String query, String lang) {
		// NFC makes composed and decomposed forms compare alike. For example, "e" followed by a
		// combining acute accent becomes the single character "é".
		String term = Normalizer.normalize(query, Normalizer.Form.NFC);
		
		List<WordItem> resultsList = new ArrayList<WordItem>();
		
		List<BaseDict> dicts2 = getDictsCopy();
			
		for (BaseDict d : dicts2) 
		{
			// Skips dicts where isInactive() is true, and dicts whose sourceLanguage differs from lang when lang is
			// given. Repeats are dropped through WordItem.equals, then results are sorted ignoring
			// case.
			if (d.isInactive() || (lang != null && !lang.equals(d.sourceLanguage)))
			{
				continue;
			}
            
			List<String> r = d.getSuggestions(term);
			
			for (String s : r)
			{
				WordItem wi = new WordItem(s, d);
				
				if (resultsList.contains(wi) == false)
					resultsList.add(wi);
			}
			
		}
		
		 Collections.sort(resultsList, new WordComparator());
		
		return resultsList;
	}
	
	public List<Definition> searchWordAll(String term)
	{
		return searchWord(term, true);
	}
	
	/**
	 * Builds one Definition for each active dict that has an entry for the term or any related
	 * words. Each related word that has a non-empty entry becomes a child. A null term gives an
	 * empty list.
	 */
	public List<Definition> searchWord(String term2, boolean formatted)
	{
		List<Definition> resultsList = new ArrayList<Definition>();
		
		if (term2 == null)
		{
			return resultsList;
		}
		
		String term = Normalizer.normalize(term2, Normalizer.Form.NFC);		
		
		List<BaseDict> dicts2 = getDictsCopy();
		
		for (BaseDict d : dicts2) 
		{
			if (d.isInactive())
			{
				continue;
			}
            
			String dres = d.getEntry(term);
			
			List<String> r = d.getRelatedWords(term);
			
			// A dict with related words but no entry still yields a Definition, with empty text.
			if ((dres != null) || (r.size() > 0))
			{
				if (dres == null)
					dres = "";
				
				Definition def = new Definition();
				def.text = dres;
				def.title = term;
				def.dict = d;	
				
				List<Definition> children = new ArrayList<Definition>();
				
				// Each related word costs a second getEntry call on the same dict.
				for (String cr : r)
				{
					String tr = d.getEntry(cr);
					if (tr != null && tr.length() > 0)
					{
						Definition candidate = new Definition();
						candidate.dict = d;
						candidate.children = null;
						candidate.title = cr;
						candidate.text = tr;
						
						children.add(candidate);
					}
				}
				
				def.children = children;				
				
				resultsList.add(def);
			}
			
		}
		
		if (formatted)
		{
			// Definitions with no sourceLanguage are never formatted. keyword stays true until an
			// English definition has been formatted. For example, languages [fr, en, fr, en] give
			// fr with a single button, en with three accent buttons, fr left raw, and en with a
			// single button.
			boolean keyword = true;
			String lastLang = null;
			
			for (Definition d : resultsList)
			{
				// later results in the first result's language keep their raw text
				if (d.dict.sourceLanguage != null && !d.dict.sourceLanguage.equals(lastLang))
				{
					d.text = formatMeaning(d.text, d.dict.sourceLanguage, d.dict.getId(), keyword);
					if (d.dict.sourceLanguage != null)
					{
						if (d.dict.sourceLanguage.equals("en"))
							keyword = false;
					}
					
					if (d.dict.sourceLanguage != null && lastLang == null)
						lastLang = d.dict.sourceLanguage;
				}
			}
		}
		
		
		return resultsList;
	}

    /**
     * Returns the first "com_" dict with a short meaning, in list order. If there is none, it
     * returns the first dict with a meaning, or null. dictNames lists ids to skip. For example, if
     * X and com_Y both have the word, com_Y is returned.
     */
    public Definition lookupWord(String term2, List<String> dictNames) {
    	Definition def = null;
    	boolean found = false;
        // Iterates a clone, so short-meaning lookups run without holding the list lock.
        for (BaseDict d : getDictsCopy()) {
        	
        	// once a meaning is found, only "com_" dictionaries are still searched
        	if ((dictNames != null && dictNames.indexOf(d.getId()) >= 0)
        			|| (d.getId().contains("com_") == false && found))
        		continue;
        	
        	try {
        		term2 = Normalizer.normalize(term2, Normalizer.Form.NFC);
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
        	String text = d.getShortMeaning(term2);
        	if (text == null)
        		continue;
        	
        	def = new Definition();
        	def.title = term2;
        	def.text = text;
        	def.dict = d;
        	found = true;
        	
        	// A "com_" hit ends the search at once. A plain hit only sets found, so later plain
        	// dicts are skipped.
        	if (d.getId().contains("com_"))
        		break;
        }
        
        return def;
    }
    
    public Definition lookupWordAll(String term2) {
    	return lookupWordExcluding(term2, null);
    }
    
   
    /**
     * Returns the first dict, in list order, with a non-null short meaning, skipping ids in
     * dictNames. Unlike searchWord, it does not skip inactive dicts. Returns null when no dict has
     * a meaning.
     */
    public Definition lookupWordExcluding(String term2, List<String> dictNames) {
        for (BaseDict d : getDictsCopy()) {
        	
        	if (dictNames != null)
        	{
        		if (dictNames.indexOf(d.getId()) >= 0)
        			continue;
        	}
            
            try {
            	term2 = Normalizer.normalize(term2, Normalizer.Form.NFC);	                  
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
                
            String text =  d.getShortMeaning(term2);
            if (text != null)
            {
	            Definition def = new Definition();
	            def.title = term2;
	            def.text = text;
	            def.dict = d;
	            
	            return def;
            }
        }
        
        return null;
    }

    
	/**
	 * Splits on runs of whitespace and . , : ? !. For example, "Hi, there!" gives ["Hi", "there"].
	 * A leading separator gives an empty first element, as in ", hi" giving ["", "hi"].
	 */
	public List<String> splitWords(String content) {
		return Arrays.asList(content.split("(\\s|[.]|[,]|[:]|[?]|[!])+"));
	}

	/**
	 * Collects source languages other than "en", one for each dict, so duplicates stay.
	 */
	public List<String> getLanguagesList(boolean excludeSentences) {
		
		List<String> langsList = new ArrayList<String>();
		
		synchronized (dicts) {
			
		for (BaseDict d : dicts) {
			
			// indexOf > 0 drops only ids with "sents" after the first character, so "sents_x" is
			// kept.
			if ((excludeSentences) && (d.getId().indexOf("sents") > 0))
				continue;
			
			if (d.sourceLanguage == null)
				continue;
			
			if (d.sourceLanguage.equals("en"))
				continue;
			
			langsList.add(d.sourceLanguage);
		}
		}
		
		return langsList;
	}
	
	/**
	 * Same as getLanguagesList but collects target languages.
	 */
	public List<String> getLanguages(boolean excludeSentences) {
		
		List<String> langsList = new ArrayList<String>();
		
		synchronized (dicts) {
		
		for (BaseDict d : dicts) {
			
			if ((excludeSentences) && (d.getId().indexOf("sents") > 0))
				continue;
			
			if (d.targetLanguage == null)
				continue;
			
			if (d.targetLanguage.equals("en"))
				continue;
			
			langsList.add(d.targetLanguage);
		}
		}
		
		return langsList;
	}
	
	/**
	 * Uses the same "sents" test as the language lists. Returns null when no dict for lang has a
	 * positive weight.
	 */
	BaseDict findDictForLang(String lang, boolean excludeSentences)
	{
		int priority = 0;
		BaseDict result = null;
		
		synchronized (dicts) {
		
		for (BaseDict d : dicts) {
			
			if ((excludeSentences) && (d.getId().indexOf("sents") > 0))
				continue;
			
			if (d.sourceLanguage == null)
				continue;
            
			// Priority starts at 0, so dicts with getWeight() <= 0 are never chosen. On equal getWeight(), the
			// first in list order wins.
			if (d.sourceLanguage.equals(lang) && (priority < d.getWeight())) {
				result = d;
				priority = d.getWeight();
			}
		}
		}
		
		return result;
	}
	
	/**
	 * For each language, counts how many words the chosen dict has and tracks the best count and
	 * the runner-up count. The best language is returned only if its count exceeds l times the
	 * runner-up. Languages without a dict are skipped, and if no language has a dict the result is
	 * null.
	 */
	public String findBestMatch(String term2, List<String> queryLanguages, float l) {
		List<String> words = splitWords(term2.trim()); 

		int resMatches = 0;
		int suggMatches = 0;
		String resLang = null;
		
		for (String lang : queryLanguages) {
			
			BaseDict d = findDictForLang(lang, true);
			if (d == null)
				continue;
			
			// An empty word left by splitWords still goes to hasWord and is counted if found.
			int matchCount = 0;
	        for (String w : words) {
	        	if (d.hasWord(w))
	        	{
	        		matchCount += 1;
	        	}
	        }
			
			// With >=, a tie goes to the later language. For example, fr with 3 then es with 3
			// leaves es as the result with a runner-up of 3.
			if (matchCount >= resMatches)
			{
				suggMatches = resMatches;
				
				resLang = lang;
				resMatches = matchCount;	
			}	
			else if (matchCount > suggMatches)
				suggMatches = matchCount;
			
		}
		
		
		// For example, with counts fr 3 and es 1: l = 2 gives fr, because 3 > 2, while l = 3 gives
		// null, because 3 > 3 fails.
		if (resMatches > l * suggMatches)
		{
			return resLang;
		}
		else
			return null;
		
	}
    
    /**
     * A negative result means comp1 sorts first.
     */
    int compareDicts(StarDict comp1, StarDict comp2)
    {
        return getDictPriority(comp1) - getDictPriority(comp2);
    }
    
    /**
     * A saved order key takes precedence. Otherwise the priority is d.priorityOffset plus a default: 10, or -1
     * for the placeholder, 4, 3 or 20 for the language pairs below, and always 50 for a
     * NullSource. For example, priorityOffset = 2 with the 4 case gives 6. Lower values sort first.
     */
    int getDictPriority(StarDict d)
    {
    	
    	int priority = 0;
    	
    	String key = orderKey(d.getId());
    	
    	Log.v("dictid", d.getId());
    	
    	try {
			// A saved index from saveOrder overrides every default below.
			priority = DictBoxApp.getRootJson().getInt(key);
		} 
    	catch (Exception e)
		{
			
			int s1 = 10;
			
			if (d == placeholderDict)
			{				
				s1 = -1;
			}
			else
			if ((d.sourceLanguage != null) && (d.targetLanguage != null))
			{
	            // The first match wins. For example, with app language "en", an en to en dict gets
	            // 4 rather than 20. With app language "vi", vi to en gets 4 and en to vi gets 3.
	            if (d.sourceLanguage.equals(DictBoxApp.getInstance().getLanguageCode()) 
	            	&& d.targetLanguage.equals("en"))
	    		{
	    			s1 = 4;
	    		}
	    		else if (d.targetLanguage.equals(DictBoxApp.getInstance().getLanguageCode())
	    				&& d.sourceLanguage.equals("en"))
	    		{
	    			s1 = 3;
	    		}
	    		else if (d.sourceLanguage.equals("en") && d.targetLanguage.equals("en"))
	    		{
	    			s1 = 20;
	    		}
			}
			else if (d instanceof NullSource)
			{
				s1 = 20;
			}
			
			int s_order = (d instanceof NullSource) ? 50 : s1;
			
			priority = d.priorityOffset + s_order;
		}
    	
    	return priority;
    }
    
    
    /**
     * Sorts in place by ascending priority, using an exchange sort that reads the JSON for each
     * comparison. Equal priorities can change places. For example, [2a, 2b, 1] becomes [1, 2b,
     * 2a].
     */
    public List<BaseDict> sortDicts() {
    	synchronized (dicts) {
    		
        
    	int i = 0;
    	int j;
    	while (i < dicts.size()) {
    		j = i + 1;
    		while (j < dicts.size()) {
    			// Swaps only when the earlier dict has the higher priority.
    			if (compareDicts(dicts.get(i), dicts.get(j)) > 0)
    			{
    				BaseDict tmp = dicts.get(i);
    				dicts.set(i, dicts.get(j));
    				dicts.set(j, tmp);
    			}
    				
    			j++;
    		}
    		
    		i+=1;
    	}
        
        // Returns the live list, not a copy.
        return dicts;
	}
    }

    /**
     * Writes each dict's current index as its "dorder-" key. Afterwards, a dict without a key gets
     * a default such as 10, which lands among these saved indices when sorting.
     */
    void saveOrder()
    {
    	List<BaseDict> ds = getDictsCopy();
    	
    	for (int i=0; i<ds.size(); i++)
    	{
    		StarDict d = ds.get(i);
    		
    		String key = orderKey(d.getId());
    		
    		try {
				// A failed write for one dict is logged, and the remaining dicts are still
				// written.
				DictBoxApp.getRootJson().put(key, i);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
    	}    	
    	
    }
    
    /**
     * Compares ids under the list lock. Returns false for an empty list.
     */
    public boolean hasDict(String id) {
    	synchronized (dicts) {
    		
        for (StarDict d : dicts) {
            if (d.getId().equals(id))
                return true;
        }
        
    }
        
        return false;
        
    }

    public void loadDictsFromDir(String baseDirUrl, boolean system) {
        loadDictsFromDir(baseDirUrl, system, false);
    }

    /**
     * Scans the directory tree for .ifo files and builds a dict for each. Special dicts go into
     * their fields and aux dicts into a map. Main dicts are loaded, linked to their aux dicts and
     * appended. When system is true, the internal dicts are added and the order is sorted and
     * saved. A missing directory does nothing.
     */
    public void loadDictsFromDir(String baseDirUrl, boolean system, boolean newLoad) {
        File baseDir = new File(baseDirUrl);

        if ((!baseDir.exists()) || (!baseDir.isDirectory()))
            return;

        List<BaseDict> dicts2 = new ArrayList<BaseDict>();
        Map<String, BaseDict> auxDicts = new HashMap<String, BaseDict>();

        for (Iterator<File> iterator = FileUtils.iterateFiles(baseDir,
                (String[]) null, true); iterator.hasNext();) {
            File dictrec = iterator.next();
            // Hidden files, whose names start with ".", are skipped.
            if (FilenameUtils.getExtension(dictrec.getName()).equals("ifo")
                    && (dictrec.getName().indexOf(".") != 0)) {

                FilenameUtils.getBaseName(dictrec.getName());

                // For example, "/d/abc.ifo" becomes "/d/abc". createDict chooses the class from
                // substrings of this path.
                String ifoPath = FilenameUtils.removeExtension(dictrec.getAbsolutePath());

                BaseDict dbd = createDict(ifoPath, false);                                   

                // Special dicts stay out of the main list and are loaded after the loop.
                if (dbd == debugDict || dbd == cameraDict || dbd == thesaurusDict || dbd == relatedDict)
                {
                	
                }
                else if (dbd.auxMarker != null) {
                	auxDicts.put(dbd.getId(), dbd);
                } else {
                    dicts2.add(dbd);
                }

            }
        }

        // Aux dicts (auxMarker != null) were collected in the first pass, so a main dict can be linked by
        // its auxDictId key whatever order the files were found in.
        for (int i = 0; i < dicts2.size(); i++) {
            BaseDict dbd = dicts2.get(i);
            // If several directories hold the same id, the dict loaded first is kept, and the
            // later one is neither loaded nor added.
            if (hasDict(dbd.getId()))
                continue;

            // Disabled dicts are still added to the list, just not loaded. Their aux dict is
            // loaded regardless.
            if (isDictDisabled(dbd.getId()) == false)
                dbd.load();
            if (dbd.auxDictId != null) {
                BaseDict auxd = auxDicts.get(dbd.auxDictId);
                if (auxd != null) {
                    dbd.auxDict = auxd;
                    auxd.load();
                }
            }
            
            synchronized (dicts) {
    			dicts.add(dbd);
    		}
            
            if (newLoad)
            {
            	String oID=orderKey(dbd.getId());
            	
            	// optInt returns -1 when no saved order exists, which marks the dict as new.
            	if (DictBoxApp.getRootJson().optInt(oID, -1)==-1) {
                    // new dict. place before ours
                	if (builtinDict != null)
                	{
                		Log.v("x","y");
                		// builtinDict is null after loadDicts until a system pass creates it, so
                		// this applies only to later loads.
                		dbd.setPriority(builtinDict.getPriority()-1);
                    }
                }
            }
           
        }
        
        // Because loadDicts does not clear these fields, they are loaded again on every call,
        // including calls that found none of their files.
        if ((debugDict != null))
        	debugDict.load();
        
        if ((cameraDict != null))
        	cameraDict.load();

        if (thesaurusDict != null)
        	thesaurusDict.load();

        if (relatedDict != null)
        	relatedDict.load();

        // Each internal dict is created only while its field is null, so repeated system passes do
        // not add duplicates.
        if (system) {
            //create internal dicts

        	if (placeholderDict == null) {
                placeholderDict = new PlaceholderDict();
                
                synchronized (dicts) {
        			dicts.add(placeholderDict);
        		}
            }		
            
            
            // The word list is added only when the package name lacks "dictboxur", the app is not
            // the kid app, and either the word list is not pro-only or the user is pro.
            if (wordListDict == null && DictBoxApp.getInstance().getPackageName().indexOf("dictboxur") < 0
                    && !DictBoxApp.isKidApp()
            		&&  (AppConstants.PRO_ONLY_WORD_LIST == false || DictBoxApp.isProUser()))
            {
            	wordListDict = new WordListDict();
                
                synchronized (dicts) {
        			dicts.add(wordListDict);
        		}
            }
            
            
            
            if (englishDict == null)
            {
                englishDict = new WikipediaDict("en","x","y");
                
                // The field is set even in the kid app, where the dict is not listed.
                if (!DictBoxApp.isKidApp())
                	synchronized (dicts) {
        			dicts.add(englishDict);
        		}
            }
            
            if (builtinDict == null)
            {
                builtinDict = new ImageSearchSource(true);
                
                synchronized (dicts) {
        			dicts.add(builtinDict);
        		}
            }
            
            // Sorting before saving makes the saved keys match the sorted positions. After this,
            // every listed dict has a key.
            sortDicts();
            saveOrder();
        }

    }

    /**
     * The first substring that matches decides the class. For example, ".../sents_thesaurus" gives
     * a SentenceDict, because "sents_" is tested first. Special types also overwrite their field
     * with the newest instance.
     */
    public BaseDict createDict(String ifoPath,boolean system) {
        BaseDict dbd = null;
                    
        // loadDictsFromDir always passes system as false here.
        if (ifoPath.indexOf("sents_") >= 0)
            dbd = new SentenceDict(ifoPath, system);
        else
        if (ifoPath.indexOf("dbgdict") >= 0)
            debugDict = (DebugDict) (dbd = new DebugDict(ifoPath, system));
        else
        if (ifoPath.indexOf("dbg_cam") >= 0)
        	cameraDict = (CameraDict) (dbd = new CameraDict(ifoPath, system));
        else
        if (ifoPath.indexOf("thesaurus") >= 0)
        	thesaurusDict = (ThesaurusDict) (dbd = new ThesaurusDict(ifoPath, system));
        else
        if (ifoPath.indexOf("related_") >= 0)
        	relatedDict = (ThesaurusDict) (dbd = new ThesaurusDict(ifoPath, system));
        else
        	dbd = new BaseDict(ifoPath, system);       
        
        return dbd;
    }

    /**
     * Returns the first dict with this id, or null.
     */
    public BaseDict getDictByName(String name) {
    	
    	synchronized (dicts) {
    		
        for (BaseDict dbd : dicts) {
            if (dbd.getId().equals(name))
                return dbd;
        }
        
    }
        
        return null;
    }
    
  

    /**
     * Copies an asset tree recursively. An asset that lists children is treated as a directory,
     * and one with no children as a file. At depth 0 the children use bare names. At depth 1 and
     * deeper they keep the parent prefix, so "dicts" copied at depth 1 lands under <target>/dicts.
     */
    public static void copyAssetDir(AssetManager assetManager, String targetPath, String sourceAssetDir, int depth)
	{
	   String [] list;
	   try {
	       list = assetManager.list(sourceAssetDir);

	       // list() returns no children for a file, and also for an empty or missing directory.
	       // Those go to the file branch.
	       if (list.length > 0)
	       {                  
	           // This is a folder
	           File file = new File(targetPath +  File.separator + sourceAssetDir);                  
	           file.mkdirs();                  
	           for (int i=0; i< list.length; ++i )
	           {
	        	   // The depth-1 call from installDicts passes "dicts/<name>" paths, and the same
	        	   // happens further down.
	        	   if (depth >= 1)
	        		   copyAssetDir(assetManager,  targetPath, sourceAssetDir+"/"+list[i], depth + 1);
	        	   else 
	        		   copyAssetDir(assetManager,  targetPath, list[i], depth + 1);        	   
	           }              
	       }
	       else
	       {
	    	   // openFd works only for assets stored uncompressed. Otherwise it throws, and the
	    	   // catch below logs the path and copies nothing.
	    	   AssetFileDescriptor fd = assetManager.openFd(sourceAssetDir);
	    	   long len = fd.getLength();
	    	   fd.close();
	           //This is a file
	           String filename = sourceAssetDir;
	          
	           String fullPath = targetPath + File.separator + filename;
	           
	           // A ".mp3" suffix is dropped from the destination name. For example,
	           // "dicts/en.idx.mp3" is written as <target>/dicts/en.idx.
	           if (filename.endsWith(".mp3"))
	        	   fullPath = fullPath.substring(0, fullPath.length() - ".mp3".length());
	           
	           File f = new File(fullPath);
	           
	           Boolean copy = false;
	           
	           // A file is copied when it is missing or shorter than the asset. An existing file
	           // of equal or greater length is left alone.
	           if (f.exists() == false)
	        	   copy = true;
	           else
	        	   if (f.length() < len)
	        		   copy = true;
	           
	           if (copy)
	           {	        	   
	        	   copyAsset(assetManager,  sourceAssetDir, fullPath, len);
	           }
	       }
	   } catch (IOException e1) {
		  Log.v("exception", "list error:" + sourceAssetDir);
	   }

	}
    
    /**
     * After a normal copy, both streams are closed and set to null, so the finally block closes
     * only what a failure left open.
     */
    private static void copyAsset(AssetManager assetManager, String sourceAssetDir, String destPath, long sourceSize) {

        InputStream in = null;
        OutputStream out = null;
        try {

          in = assetManager.open(sourceAssetDir);

          out = new FileOutputStream(destPath);

          copyStream(in, out);
          in.close();
          in = null;
          out.flush();
          out.close();
          out = null;

        } catch(Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            // closeQuietly ignores null and swallows close errors.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

    }
    
    
    
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here.
     */
    private static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {          
            output.write(buffer, 0, read);
        }
    }
    
    
    /**
     * When install is true, extracts the asset "dicts/dicts.zip" into a temp directory and then
     * replaces the internal predicts directory with a copy of it. When install is false, it only
     * sets and clears the flag.
     */
    public static synchronized void installFromAssets(Context c, UnzipListener listener, boolean install) {
    	
    	Log.d("text", "checkToInstallDictsFromAsset");
    	if (installing )
    	{
    		Log.v("", "installing, quit");
    		return;
    	}
    	
    	
    	installing = true;
    	
    	AssetManager assetManager = c.getAssets();
    	
    	
        
        // Everything below happens only when install is true.
        if (install) {
        	
        	DictBoxApp.getInstance();
            String destDir = DictBoxApp.getInternalFilesPath();
            
            Log.d("text", "checkToInstallDictsFromAsset:" + destDir);
            
            String predictsDir = getPredictsDirFor(true);
            
            String zipFile = null;
            
            InputStream is = null;
        	
        	try {
				if (new File(destDir).exists() == false)
					new File(destDir).mkdirs();		
			} 
        	catch (Exception e) {
				e.printStackTrace();
			}
            
            // The temp directory is wiped and recreated before extraction, and it is left in place
            // afterwards.
            String tempDir = destDir + "/tmp/dicts";
            
            try
            {
            	FileUtils.deleteQuietly(new File(tempDir));
            	FileUtils.forceMkdir(new File(tempDir));
            	
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            
          
            
            {
            	zipFile = "dicts/dicts.zip";
            	try {
					is = assetManager.open(zipFile);
				} 
            	catch (IOException e)
				{
					e.printStackTrace();
				}
            	
            	if (is != null)
            	{
            		ZipExtractor zf = new ZipExtractor();
            		
                	zf.extract(is, new File(tempDir), listener);
                	
                	// The old predicts directory is deleted only after extraction has returned,
                	// and is then replaced by the temp copy.
                	FileUtils.deleteQuietly(new File(predictsDir));
                	
                	try {
						FileUtils.copyDirectory(new File(tempDir), new File(predictsDir));
					} 
                	catch (Exception e) {
						e.printStackTrace();
					}
                	            	
            	}
            	
            }     
        }
          
        installing= false;
    }
    
    /**
     * Prefers an OBB file: it is extracted through a temp directory into the predicts directory,
     * whatever install says. With no OBB and install true, the "dicts" asset tree is copied file
     * by file into predicts/dicts instead. loadDictsFromDir scans recursively, so the nested
     * folder is found.
     */
    public static synchronized void installDicts(Context c, UnzipListener listener, boolean install) {
    	
    	
    	if (installing )
    	{
    		Log.v("", "installing, quit");
    		return;
    	}
    	
    	
    	installing = true;
    	
    	AssetManager assetManager = c.getAssets();
    	
    	String fileFromObb = DictManager.findMainObb();        
        
        // The exact path for the current versionCode takes precedence over any version found by
        // findMainObb.
        if (DictManager.hasObbFile())
        {
        	fileFromObb = DictManager.getObbPath(DictBoxApp.getInstance());
        }
        
        
        
        // Null when findMainObb found nothing and the versioned file is missing, which leads to
        // the asset branch.
        if (fileFromObb != null && (new File(fileFromObb).exists()))
        {
        	
            {            	
                
                DictBoxApp.getInstance();
                String destDir = DictBoxApp.getPackageDataPath();
                
                String predictsDir = DictManager.getPredictsDir();
                
                File streamFile = new File(fileFromObb);
	        	
	        	try {
					if (new File(destDir).exists() == false)
						new File(destDir).mkdirs();		
				} 
	        	
	        	catch (Exception e) {
					e.printStackTrace();
				}
	            
	            String tempDir = destDir + "/tmp/dicts";
	            
	            try
	            {
	            	FileUtils.deleteQuietly(new File(tempDir));
	            	FileUtils.forceMkdir(new File(tempDir));
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();
	            }
	            
	          
	            
	            {
            		ZipExtractor zf = new ZipExtractor();
            		
                	// Extracts straight from the OBB file, which is read as a zip archive.
                	zf.extract(streamFile, new File(tempDir), listener);
                	
                	FileUtils.deleteQuietly(new File(predictsDir));
                	
                	try {
						FileUtils.copyDirectory(new File(tempDir), new File(predictsDir));
					} 
                	catch (Exception e) {
						e.printStackTrace();
					}
                     
            }            
        }
        
        
        }
        else if (install) {

             Log.v(AppConstants.LOG_TAG, "copying from assets");

             try {
                 File predictDirFile = new File(DictManager.getPredictsDir());

                 FileUtils.forceMkdir(predictDirFile);

	               	 String predictsPath = DictManager.getPredictsDir();
	               	 // Depth 1 keeps the "dicts/" prefix in every destination path. Files already
	               	 // present at full length are not copied again.
	               	 copyAssetDir(assetManager,  predictsPath, "dicts", 1);        	   
	               	 
             } catch (Exception ex) {
             }       	 
            
        }
        
        installing= false;
    }


}
