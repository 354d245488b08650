package com.dalvifen.dictbox.model;

/**
 * Base of the translation services; GoogleTranslator is the one the app has.
 */
public abstract class Translator {
}
