/*
 * Holds one dictionary definition and renders it as HTML, appending each child's title as a
 * heading followed by its text.
 */
package com.dalvifen.dictbox;

import java.util.List;

public class Definition {
	public String text;
	public String title;
	public BaseDict dict;
	List<Definition> children ;
	
	public String toHtml() {
		String s = text;

		if (children != null) {
			for (Definition def : children) {
				s += String.format("<h3>%s</h3>%s<br/>", def.title, def.text);
			}
		}
		return s;
	}

}
