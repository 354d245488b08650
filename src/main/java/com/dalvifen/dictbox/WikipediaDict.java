/*
 * Dictionary source for one Wikipedia language: searches go to the shared OnlineDictFetcher, and
 * the definition HTML is a placeholder div whose id comes from the language.
 */
package com.dalvifen.dictbox;

public class WikipediaDict extends NullSource {
	public String language = "";

	/**
	 * Only parent is kept, as the language; the other arguments are ignored.
	 */
	public WikipediaDict(String parent, String dicthtml, String id) {
		language = parent;
	}

	@Override
	public void search(String word, ResultListener resultListener) {
		// A null word starts no search, and the listener is never called.
		if (word != null) {
			OnlineDictFetcher.getInstance().fetchWikiExtract(resultListener, this, word);
		}
	}

	@Override
	public String getDefinitionHtml(String word) {
		String DEFINITION_TEMPLATE =
				"<div style='text-align:left' id='__DICTID__-def'>"
						+ " <img style='max-width:95%; max-height:300px'  class='db' />"
						+ " </div>";
		// For language "en" the div id becomes "wikipedia_en-def".
		return DEFINITION_TEMPLATE.replace("__DICTID__", getDictId());
	}

	@Override
	public String getDisplayName() {
		if (language == null) {
			return null;
		}
		return "Wikipedia (" + language.toUpperCase() + ")";
	}

	@Override
	public String getDictId() {
		if (language == null) {
			return null;
		}
		return "wikipedia_" + language;
	}

}
