package com.dalvifen.dictbox;

/**
 * The answer of a step the main screen waits on (a sign-in's result).
 */
public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
