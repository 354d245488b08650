package com.dalvifen.dictbox.model;

/**
 * Status, kind and message are set directly by GoogleTranslator as each translation progresses.
 */
public class TranslationState {
	//status: 1, done, 2: busy
	public int status;
	//kind: 1: translation ok, 2: translation failed
	public int kind;
	
	public String message;

	public TranslationState(String message, int status, int kind) {
		
	}

}
