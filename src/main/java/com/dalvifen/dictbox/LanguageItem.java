/*
 * Holds one language's id and English name for the language list.
 */
package com.dalvifen.dictbox;

public class LanguageItem {
	public String id;
	public String englishName;
}
