/*
 * Plays a word's pronunciation, either through the Google text-to-speech engine or by downloading
 * a sound file into a per-language cache folder and playing it with a one-stream SoundPool.
 * playWordInLanguage settles the language and picks a route. SoundLoadTask downloads off the main
 * thread and plays the file when loading ends. speakInLanguage serves both as the speech route and
 * as the fallback after a failed download. Apart from the early return when the language ends up
 * null, each call to playWordInLanguage posts one SoundItemCompleted event carrying its request id
 * on EventBus. The singleton owns the engine, the pool and the last toast shown.
 */
package com.dalvifen.dictbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.dalvifen.dictbox.model.SoundItemCompleted;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SoundPlayer implements TextToSpeech.OnInitListener {


    private static SoundPlayer instance = null;
    /**
     * The last language-name toast is kept so that the next one can cancel it instead of stacking.
     */
    Toast toast;
    /**
     * Stays null when the Google engine is absent or initialisation failed; speakInLanguage then
     * returns false right away.
     */
    TextToSpeech tts;

    /**
     * A one-stream pool on the music stream, so at most one downloaded sound plays at a time.
     */
    SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

    /**
     * TextToSpeech binds to its engine asynchronously and reports through onInit, so speech
     * requested just after construction may not be ready yet.
     */
    private SoundPlayer() {

        initTts();
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();

        }
        return (instance);
    }

    /**
     * The engine is created only when the Google TTS package is installed, which sends every
     * playback to the download route on devices without it.
     */
    private void initTts() {
        try {

            boolean gTtsInstalled = DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext());

            if (gTtsInstalled == true) {
                tts = new TextToSpeech(DictBoxApp.getInstance().getApplicationContext(),
                        this, "com.google.android.tts"  // TTS engine package name
                );
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Sets the engine to the language and speaks text, returning true once speak was called
     * without throwing. "en-US" has more than two characters, so it is split into Locale("en",
     * "US"); "fr" becomes Locale("fr"). The speak return code is only logged, not checked.
     */
    boolean speakInLanguage(String text, String lang, boolean showMissingToast, long requestId) {

        if (tts != null) {
            Locale loc = new Locale(lang);

            if (lang.length() > 2) {
                String[] langArr = lang.split("-");
                if (langArr != null && langArr.length >= 2) {
                    loc = new Locale(langArr[0], langArr[1]);
                }
            }


            int result = tts.setLanguage(loc);
            try {
                // From Lollipop on, the engine's current voice is checked for the "notInstalled"
                // feature; older versions ask for the features of the locale. Either way the
                // missing-data toast shows regardless of showMissingToast, and the method returns
                // false.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Voice voice = tts.getVoice();

                    if (voice != null) {
                        Set<String> set = voice.getFeatures();

                        if (set != null && set.contains("notInstalled")) {


                            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }


                } else {
                    Set<String> set = tts.getFeatures(loc);
                    if (set != null && set.contains("notInstalled")) {


                        Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "This language data is missing. Go to More Settings/Install TTS to install it", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();

            }


            // setLanguage returns a negative code when the language is missing or unsupported, so
            // only zero or above is spoken. QUEUE_FLUSH drops any queued speech, so a new word
            // cuts off the previous one.
            if (result >= 0) {
                try {


                    int code = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        tts.setSpeechRate(AppUtils.getSpeechRate());
                        code = tts.speak(text,
                                TextToSpeech.QUEUE_FLUSH,

                                null, null);
                    } else {
                        tts.setSpeechRate(AppUtils.getSpeechRate());
                        code = tts.speak(text,
                                TextToSpeech.QUEUE_FLUSH,

                                null);
                    }
                    Log.v("", "code: " + code);


                    return true;
                } catch (Exception e) {
                    Log.v("", "err");

                }
            } else {



                    // The message depends on whether the Google engine is installed, pointing to
                    // the install setting only when it is not.
                    if (showMissingToast) {
                        if (DictBoxApp.isPackageInstalled("com.google.android.tts", DictBoxApp.getInstance().getApplicationContext())) {
                            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Voice is not available. Please go to More Settings/Install TTS to play offline sound", Toast.LENGTH_LONG).show();
                        }

                    }

            }
        }

        return false;
    }


    /**
     * On success the engine defaults to US English; on error, or if setting the language throws,
     * tts is set to null so that later calls skip speech.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                // Set preferred language to US english.
                if (tts != null) {
                    tts.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                tts = null;
            }
        } catch (Exception e) {
            tts = null;

        }

    }

    /**
     * Lets the language be found from the word and always plays the sound.
     */
    public void playWord(String word, boolean showAddedInfo, long requestId) {
        playWordInLanguage(word, null, true, showAddedInfo, requestId);
    }



    /**
     * Settles the language, then chooses a route. With no language given, DictManager's stored
     * language is used, then detection weighted toward "en" and the app's language, and otherwise
     * "en" with quietMode "false" so that the played language's name is shown. For example,
     * "bonjour" detected as "fr" plays quietly unless showAddedInfo forces the toast. "en" is
     * swapped for the chosen English variant. The flags travel to SoundLoadTask as strings because
     * its parameters are a String array.
     */
    public void playWordInLanguage(String word, String language, boolean shouldPlay, boolean showAddedInfo, long requestId) {


        if (language == null) {
            DictManager dictManager = DictManager.getInstance();
            language = dictManager.getLanguageFor(word);
        }

        // A known or detected language is played without showing its name
        String quietMode;
        if (language != null) {
            quietMode = "true";
        } else {
            try {
                String lang = DictBoxApp.getInstance().getLanguageCode();
                List<String> priorityLangs = Arrays.asList(new String[]{"en", lang});
                language = DictManager.getInstance().detectLanguage(word, priorityLangs);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (language != null) {
                quietMode = "true";
            } else {
                language = "en";
                quietMode = "false";
            }
        }

        if (language != null && language.equals("en")) {
            language = AppUtils.getEnglishVariant();
        }
        if (showAddedInfo) {
            quietMode = "false";
        }
        if (language == null) {
            return;
        }

        // With auto mode on, a fast connection downloads with speech as fallback, and a slow one
        // only speaks and posts the event at once. With auto mode off, speech is tried first; if
        // it fails, a download follows with no speech fallback, since speech has already failed.
        if (AppUtils.isAutoEnabled()) {
            boolean isFast = false;
            try {

                isFast = AppUtils.isConnectedFast(DictBoxApp.getInstance().getApplicationContext());

            } catch (Exception e) {
                e.printStackTrace();
                isFast = false;
            }

            if (isFast) {
                AppUtils.executeParallel(new SoundLoadTask(requestId), new String[]{word, language, shouldPlay ? "true"
                        : "false", quietMode, "true"});
            } else {
                speakInLanguage(word, language, true, requestId);
                EventBus.getDefault().post(new SoundItemCompleted(requestId));
            }
        } else if (!speakInLanguage(word, language, true, requestId)) {
            AppUtils.executeParallel(new SoundLoadTask(requestId), new String[]{word, language, shouldPlay ? "true"
                    : "false", quietMode, "false"});
        } else {
            EventBus.getDefault().post(new SoundItemCompleted(requestId));
        }
    }


    /**
     * For example, "en-US" maps to <internal files>/sounds/en-US; each cached sound is then stored
     * under the raw word as its file name.
     */
    public String getSoundFolderPath(String languageCode) {
        return DictBoxApp.getInstance().getInternalFilesPath() + "/sounds/" + languageCode;
    }

    /**
     * Formats the total size of every cached language folder; if the folder is missing or can't be
     * measured, the result stays "0MB".
     */
    public String getSoundCacheSize(Context context) {
        String size = "0MB";
        try {
            String folder = DictBoxApp.getInstance().getInternalFilesPath() + "/sounds/";

            long byte_size = FileUtils.sizeOfDirectory(new File(folder));
            size = Formatter.formatShortFileSize(context, byte_size);
        } catch (Exception e) {
        }

        return size;
    }

    /**
     * Empties the sounds folder but keeps it, so later downloads can still create per-language
     * folders inside it.
     */
    public void clearSoundCache() {
        String folder = DictBoxApp.getInstance().getInternalFilesPath() + "/sounds/";
        File file = new File(folder);
        try {
            FileUtils.cleanDirectory(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both timeouts are in milliseconds. FileUtils.copyInputStreamToFile creates missing parent
     * folders and closes the stream. getInputStream throws for HTTP error responses, so the output
     * file is only written from a successful response.
     */
    public void downloadFile(URL url, File outputFile, int connectTimeout, int readTimeout) throws IOException {

        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(connectTimeout);
        String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.9; rv:25.0) Gecko/20100101 Firefox/25.0";

        urlConnection.addRequestProperty("User-Agent", userAgent);
        urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        urlConnection.setReadTimeout(readTimeout);


        try {
            FileUtils.copyInputStreamToFile(urlConnection.getInputStream(), outputFile);
        } catch (IOException e) {
            // a download cut off partway must not stay behind as the cached sound
            outputFile.delete();
            throw e;
        }
    }


    /**
     * Takes exactly five string parameters in this order: word, language code, play on load, quiet
     * mode and allow speech fallback. Fewer would throw when they are read.
     */
    public class SoundLoadTask extends AsyncTask<String, Void, File> {
        volatile String word;
        String languageCode;
        boolean playOnLoad;
        boolean quietMode;
        int soundId;
        long requestId;
        boolean allowTranslateFallback = false;

        public SoundLoadTask(long requestId) {

            this.requestId = requestId;
        }

        @Override
        protected File doInBackground(String... params) {
            word = params[0];
            languageCode = params[1];
            playOnLoad = Boolean.parseBoolean(params[2]);
            quietMode = Boolean.parseBoolean(params[3]);
            allowTranslateFallback = Boolean.parseBoolean(params[4]);
            String folder = getSoundFolderPath(languageCode);

            new File(folder).mkdirs();
            File file = new File(folder + "/" + word);
            // An existing cached file skips the network entirely.
            if (!file.exists()) {
                int index = 0;
                // Tries each URL configured for the language in order, putting the encoded word in
                // place of __WORD__. With three URLs where the first two fail, the third is tried.
                // The loop stops after a success, after the last URL fails, or when no list exists
                // for the language, since urls is then null.
                while (true) {
                    JSONArray urls = null;
                    try {
                        JSONObject dataJSON = DictBoxApp.getRootJson();

                        dataJSON = dataJSON.getJSONObject(AppConstants.APP_CONFIG_KEY);
                        JSONObject soundConfigJSON = dataJSON.getJSONObject("sound_urls_and_langs");
                        urls = soundConfigJSON.getJSONArray(languageCode);
                        String urlStr = urls.getString(index);
                        urlStr = urlStr.replace("__WORD__", Uri.encode(word));
                        URL url = new URL(urlStr);
                        downloadFile(url, file, 3000, 3000);
                        break;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        if (urls != null && index < urls.length() - 1) {
                            index += 1;
                        } else {
                            break;
                        }
                    }
                }
            }

            // As a last resort, the general URL template is filled with both the language code and
            // the word.
            if (!file.exists()) {
                try {
                    JSONObject dataJSON = DictBoxApp.getRootJson();

                    dataJSON = dataJSON.getJSONObject(AppConstants.APP_CONFIG_KEY);
                    JSONObject soundConfigJSON = dataJSON.getJSONObject("general-sound-url-and-langs");
                    String urlStr = (String) soundConfigJSON.get("url");
                    urlStr = urlStr.replace("__LANG__", languageCode).replace("__WORD__", Uri.encode(word));
                    URL url = new URL(urlStr);
                    downloadFile(url, file, 3000, 3000);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // The file is returned even if every download failed; onPostExecute checks whether it
            // exists.
            return file;
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            // The completion event is posted before any playback starts, so listeners learn the
            // request ended even when nothing is found to play.
            EventBus.getDefault().post(new SoundItemCompleted(requestId));


            boolean playFound = false;
            if (result.exists()) {
                if (playOnLoad) {
                    // Loading is asynchronous, so playback starts in the load listener at the
                    // speech-rate playback speed. The shared pool's listener is replaced on every
                    // load.
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                        @Override
                        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                            SoundPlayer.this.soundPool.play(sampleId, 1, 1, 1, 0, AppUtils.getSpeechRate());

                        }
                    });
                    soundId = soundPool.load(result.getAbsolutePath(), 1);
                    playFound = true;
                }
            } else {

                // Speech is tried only for requests that came from the fast auto route, and with
                // request id -1, since this task has already posted its own completion event.
                if (AppUtils.isAutoEnabled() && languageCode != null && word != null && allowTranslateFallback) {
                    if (speakInLanguage(word, languageCode, true, -1)) {
                        playFound = true;
                    }
                }

            }



            // In non-quiet mode, after a successful play, the language's display name is shown,
            // e.g. "fr-FR" becomes Locale("fr", "FR"), named in the device's default locale.
            if (quietMode == false) {
                if (playOnLoad == true && playFound == true) {


                    Locale loc = new Locale(languageCode);

                    if (this.languageCode != null && languageCode.length() > 2) {
                        String[] langArr = languageCode.split("-");
                        if (langArr != null && langArr.length >= 2) {
                            loc = new Locale(langArr[0], langArr[1]);
                        }
                    }


                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), loc.getDisplayName(), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }


        }
    }
}
