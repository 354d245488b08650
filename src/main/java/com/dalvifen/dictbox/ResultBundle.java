/*
 * Groups a source name, a title and a list of result strings.
 */
package com.dalvifen.dictbox;

import java.util.List;

public class ResultBundle {
	public String source;
	public List<String> items;
	public String title;
}
