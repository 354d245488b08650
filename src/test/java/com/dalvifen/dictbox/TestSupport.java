package com.dalvifen.dictbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvifen.dictbox.appserver.LocalAppServer;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: waiting for background work, a fresh app state per test.
 */
public class TestSupport {
    static final String PLACEHOLDER_SERVER_URL = AppConstants.SERVER_URL;

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting", condition.call());
    }

    /** First run: the bundled dictionaries are extracted and loaded, as the main screen starts it. */
    public static void installBundledDicts() throws Exception {
        DictBoxApp.getInstance().startDictsExtraction();
        waitUntil(() -> DictBoxApp.getInstance().dictsExtractionTask == null);
    }

    /**
     * The app's server replacement on the project's served files, SERVER_URL pointed at it, and
     * what the main screen's AppConfigTask fetches from it and stores: app-config, its banner id
     * and, the first time, its online dictionaries.
     */
    public static LocalAppServer serveAppConfig() throws Exception {
        LocalAppServer server = LocalAppServer.start(new File("stubs/appserver-data"));
        AppConstants.SERVER_URL = server.getBaseUrl();
        JSONObject appConfig = new JSONObject(AppUtils.httpGet(AppUtils.buildRequestUrl(
                "/dictboxapp/appconfig_3.json?&rmoreapps=true&rdictslangs=true&swidth=0&sheight=0")));
        DictBoxApp.getRootJson().put(AppConstants.APP_CONFIG_KEY, appConfig);
        DictBoxApp.getRootJson().put(AppConstants.ADMOB_BANNER_ID, appConfig.getString(AppConstants.ADMOB_BANNER_ID));
        DictBoxApp.getRootJson().put(AppConstants.ONLINE_DICT_DATA_KEY, appConfig.getJSONArray("online-dicts"));
        return server;
    }

    public static void stopAppServer(LocalAppServer server) {
        server.stop();
        AppConstants.SERVER_URL = PLACEHOLDER_SERVER_URL;
    }

    /** A sound host serving this word's sound, named for the language in app-config's sound urls. */
    public static LocalAppServer serveSound(String word, String language) throws Exception {
        File sounds = java.nio.file.Files.createTempDirectory("sounds").toFile();
        org.apache.commons.io.FileUtils.writeByteArrayToFile(new File(sounds, word + ".mp3"), new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 1, 7});
        LocalAppServer server = LocalAppServer.start(sounds);
        DictBoxApp.getRootJson().put(AppConstants.APP_CONFIG_KEY, new JSONObject(
                "{\"sound_urls_and_langs\":{\"" + language + "\":[\"" + server.getBaseUrl() + "/__WORD__.mp3\"]}}"));
        return server;
    }

    /** The pool's loads of this file end (later than load returns): how often it is then played. */
    public static int playsOnceLoaded(android.media.SoundPool soundPool, String path) throws Exception {
        org.robolectric.shadows.ShadowSoundPool pool = shadowOf(soundPool);
        waitUntil(() -> {
            try {
                pool.notifyPathLoaded(path, true);
            } catch (IllegalArgumentException notLoadedYet) {
            }
            return pool.wasPathPlayed(path);
        });
        return pool.getPathPlaybacks(path).size();
    }

    /** Runs the application's start again on the same files, as a new process would. */
    public static void restartApp() throws Exception {
        DictBoxApp app = (DictBoxApp) org.robolectric.RuntimeEnvironment.getApplication();
        resetSingletons();
        app.preferencesJson = null;
        app.onCreate();
    }

    /**
     * Makes the user pro by the test's own call. Billing's start stores its answer (unpaid) in
     * "user_upgraded" when it has run, so the flag is set after that.
     */
    public static void setProUser() throws Exception {
        waitUntil(() -> DictBoxApp.getRootJson().has("user_upgraded"));
        DictBoxApp.setPref("user_upgraded", true);
    }

    /** The device has Google's text-to-speech engine with an English voice. */
    public static void installTextToSpeech() {
        android.content.pm.PackageInfo tts = new android.content.pm.PackageInfo();
        tts.packageName = "com.google.android.tts";
        shadowOf(DictBoxApp.getInstance().getPackageManager()).installPackage(tts);
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
    }

    /**
     * The online services' hosts are unreachable here: Volley requests go to a queue whose network
     * answers with the reply made by hand for each url.
     */
    public static void answerOnlineRequests(java.util.function.Function<String, String> replyForUrl) throws Exception {
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(
                new com.android.volley.toolbox.NoCache(), request -> new com.android.volley.NetworkResponse(200,
                replyForUrl.apply(request.getUrl()).getBytes(java.nio.charset.StandardCharsets.UTF_8),
                java.util.Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false));
        queue.start();
        Field field = OnlineDictFetcher.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        field.set(OnlineDictFetcher.getInstance(), queue);
    }

    /** Singletons outlive a test in Robolectric's sandbox; the next test's application makes new ones. */
    public static void resetSingletons() throws Exception {
        WordListManager.instance = null;
        OnlineDictFetcher.instance = null;
        DictManager.installing = false;
        for (String[] field : new String[][]{{"com.dalvifen.dictbox.SoundPlayer", "instance"},
                {"com.dalvifen.dictbox.FirebaseManager", "instance"},
                {"com.dalvifen.dictbox.model.SiteStore", "instance"},
                {"com.dalvifen.dictbox.model.DropboxClient", "client"},
                {"com.dalvifen.dictbox.DownloadManager", "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            Object old = f.get(null);
            if (old != null && org.greenrobot.eventbus.EventBus.getDefault().isRegistered(old)) {
                org.greenrobot.eventbus.EventBus.getDefault().unregister(old);
            }
            f.set(null, null);
        }
    }
}
