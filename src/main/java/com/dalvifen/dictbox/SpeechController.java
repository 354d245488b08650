package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * A screen's own text-to-speech: it checks the voice data (through the engine's check activity),
 * then opens the engine, Google's when it is installed, and speaks words in a given language.
 */
public class SpeechController {
    static final int CHECK_TTS_DATA_REQUEST = 0;
    TextToSpeech tts;
    boolean ready;

    /** With checkVoiceData the engine opens once the check answers in handleActivityResult. */
    public void init(boolean checkVoiceData, Activity activity, TextToSpeech.OnInitListener listener) {
        if (checkVoiceData) {
            Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            activity.startActivityForResult(checkIntent, CHECK_TTS_DATA_REQUEST);
        } else {
            openEngine(activity, listener);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                     TextToSpeech.OnInitListener listener) {
        if (requestCode == CHECK_TTS_DATA_REQUEST
                && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            openEngine(activity, listener);
        }
    }

    void openEngine(Activity activity, TextToSpeech.OnInitListener listener) {
        if (DictBoxApp.isPackageInstalled("com.google.android.tts", activity)) {
            tts = new TextToSpeech(activity, listener, "com.google.android.tts");
        } else {
            tts = new TextToSpeech(activity, listener);
        }
    }

    /** The host's TextToSpeech.OnInitListener passes the engine's status on here. */
    public void onEngineInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
    }

    /** Speaks text in the language (a code such as "en" or "en-US"); flush drops what is queued. */
    public void speak(String text, String language, boolean flush) {
        if (tts == null || !ready || text == null) {
            return;
        }
        if (language != null && language.length() > 0) {
            tts.setLanguage(Locale.forLanguageTag(language));
        }
        tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, null);
    }

    public void shutdown() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }
}
