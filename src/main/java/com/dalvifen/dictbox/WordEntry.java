/*
 * Represents one saved word with its translation, meaning, notes, language pair, lookup count and
 * creation timestamps. Gson serialises it through the exposed, hyphen-named fields. Two entries
 * are equal when the word and both languages match, and sorting follows the word text.
 * getSortableDate gives a timestamp string that orders chronologically, and the ListedWord getters
 * turn null text into empty strings.
 */
package com.dalvifen.dictbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WordEntry implements Comparable<WordEntry>, ListedWord {

	public WordEntry(String word) {
		this.word = word;
		Date now = new Date();
		// Both stamps come from one Date; the second format adds milliseconds, so entries saved
		// within the same second still order by time.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		this.creationDate = sdfDate.format(now);
		SimpleDateFormat sdfDateExt =
				new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		this.creationDateExt = sdfDateExt.format(now);
	}
	@Expose
	@SerializedName("bing-trans")
	public String bingTrans;
	@Expose
	@SerializedName("source-lang")
	public String sourceLang;
	@Expose
	@SerializedName("dest-lang")
	public String destLang;

	@Expose
	@SerializedName("meaning")
	public String meaning;

	@Expose
	@SerializedName("word")
	public String word;

	@Expose
	@SerializedName("notes")
	public String notes;
	@Expose
	@SerializedName("count")
	public int count = 1;
	@Expose
	@SerializedName("creation-date")
	public String creationDate;
	@Expose
	@SerializedName("creation-date-ext")
	public String creationDateExt;
	private boolean selected = false;;

	public boolean marked = false;;

	@Override
	public boolean equals(Object obj) {
		// Casts without a type check, so comparing with another type throws ClassCastException;
		// null languages compare as empty.
		WordEntry o = (WordEntry) obj;
		return o.word.equals(word)
				&& o.getSourceLang().equals(getSourceLang())
				&& o.getDestLang()
						.equals(getDestLang());

	}
	@Override
	public String getSourceLang() {
		return (this.sourceLang == null) ? "" : this.sourceLang;
	}

	@Override
	public int hashCode() {
		// Hashes the word alone, which stays consistent with equals because equal entries share
		// the same word.
		return word.hashCode();
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public String getSortableDate() {
		// Fixed-width, zero-padded fields make string order match time order; the millisecond
		// stamp is used when present.
		if (creationDateExt != null && !creationDateExt.equals("")) {
			return creationDateExt;
		} else if (creationDate != null) {
			return creationDate;
		}
		return "";
	}

	@Override
	public boolean isMarked() {
		return marked;
	}
	@Override
	public String getWord() {
		return word;

	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public String getMeaning() {
		return (this.meaning == null) ? "" : this.meaning;
	}

	@Override
	public String getNotes() {
		return (this.notes == null || this.notes.equals("")) ? "" : this.notes;
	}
	@Override
	public String getNotesOrMeaning() {
		// Non-empty notes take precedence, then the meaning, then an empty string.
		return (this.notes != null && this.notes.length() > 0) ? this.notes
				: (this.meaning != null) ? this.meaning : "";
	}
	@Override
	public String getDestLang() {
		return (this.destLang == null) ? "" : this.destLang;
	}
	public String getFormattedNotes() {
		if (getNotes().equals("")) {
			return "";
		}
		// Prefixed with a tab, with newlines turned into <br/> for HTML display.
		return "\t" + notes.replace("\n", "<br/>");
	}

	@Override
	public String toString() {
		return "(word: " + word + " | date: " + creationDate + ")";
	}

	public static Date parseCreationDate(String datestr) {
		// Accepts the seconds-precision format; unparsable text returns null.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date d;
		try {
			d = sdfDate.parse(datestr);
			return d;
		} catch (ParseException e) {
		}
		return null;

	}

	/**
	 * Holds only the word, count, creation date and non-empty notes; languages, meaning and
	 * translation are left out.
	 */
	public Map toMap() {
		Map curr = new HashMap();
		curr.put("word", word);
		curr.put("count", count);
		curr.put("creation-date", creationDate);
		if (notes != null && notes.length() > 0) {
			curr.put("notes", notes);
		}
		return curr;
	}
	@Override
	public int compareTo(WordEntry other) {

		// Plain case-sensitive String comparison, so "Zebra" sorts before "apple".
		return this.word.compareTo(other.word);

	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public int getKind() {
		return 1;
	}
	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isHidden() {
		return false;
	}
	@Override
	public String getExtra() {
		return null;
	}
}
