/*
 * Callback interface that receives a single string result through onResult.
 */
package com.dalvifen.dictbox;

public interface StringCallback {
	public void onResult(String result);
}
