/*
 * Tests SoundPlayer's pronunciation path. It downloads a word's sound from the url template in the
 * app config (with __WORD__ replaced), caches it in a per-language folder and plays it with
 * SoundPool. If there is no usable download, it speaks the word with text-to-speech. setUp serves
 * a temporary folder holding water.mp3 from a LocalAppServer, points the en-US template at it,
 * reports Wi-Fi as connected, installs speech and registers on EventBus. Each playWord request id
 * comes back in a SoundItemCompleted event, which the tests wait for.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvifen.dictbox.appserver.LocalAppServer;
import com.dalvifen.dictbox.model.SoundItemCompleted;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    LocalAppServer server;
    /**
     * Written as water.mp3 on the server and compared byte for byte with the cached copy.
     */
    final byte[] sound = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 1, 7};
    /**
     * Set by the EventBus delivery and read by waitUntil polling on the test thread, so it is
     * volatile.
     */
    volatile long completedRequest;

    @Subscribe
    public void onSoundCompleted(SoundItemCompleted event) {
        completedRequest = event.requestId;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.installBundledDicts();
        FileUtils.writeByteArrayToFile(folder.newFile("water.mp3"), sound);
        server = LocalAppServer.start(folder.getRoot());
        // the sound templates as the app config from the server gives them
        DictBoxApp.getRootJson().put(AppConstants.APP_CONFIG_KEY, new JSONObject(
                "{\"sound_urls_and_langs\":{\"en-US\":[\"" + server.getBaseUrl() + "/__WORD__.mp3\"]}}"));
        DictBoxApp app = DictBoxApp.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestSupport.installTextToSpeech();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered before the singletons are reset, so no event reaches this finished test.
        EventBus.getDefault().unregister(this);
        server.stop();
        TestSupport.resetSingletons();
    }

    @Test
    public void downloadedSoundIsCachedAndPlayedElseTheWordIsSpoken() throws Exception {
        SoundPlayer player = SoundPlayer.getInstance();
        // The cache file is named by the word alone, with no extension.
        File cached = new File(player.getSoundFolderPath("en-US") + "/water");
        // The last argument is the request id; the test waits for the SoundItemCompleted event
        // carrying it.
        player.playWord("water", false, 1);
        TestSupport.waitUntil(() -> completedRequest == 1);
        assertArrayEquals(sound, FileUtils.readFileToByteArray(cached));
        // The shadow SoundPool loads nothing itself; reporting the cached path as loaded lets the
        // player go on to play it.
        shadowOf(player.soundPool).notifyPathLoaded(cached.getAbsolutePath(), true);
        assertTrue(shadowOf(player.soundPool).wasPathPlayed(cached.getAbsolutePath()));

        // no sound on the server for this word: text to speech says it
        player.playWord("bread", false, 2);
        TestSupport.waitUntil(() -> "bread".equals(shadowOf(player.tts).getLastSpokenText()));
        assertFalse(new File(player.getSoundFolderPath("en-US") + "/bread").exists());
    }

    @Test
    public void aSoundDownloadCutOffPartwayIsNotKeptAndTheWordIsSpoken() throws Exception {
        // the sound host sends the start of the sound, then drops the connection
        ServerSocket host = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = host.accept()) {
                socket.getInputStream().read(new byte[1000]);
                // Sends the headers and one 3-byte chunk, then closes without the closing
                // zero-size chunk, so the body ends early.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nID3\r\n".getBytes());
            } catch (IOException e) {
            }
        }).start();
        DictBoxApp.getRootJson().put(AppConstants.APP_CONFIG_KEY, new JSONObject(
                "{\"sound_urls_and_langs\":{\"en-US\":[\"http://127.0.0.1:" + host.getLocalPort() + "/__WORD__.mp3\"]}}"));
        SoundPlayer player = SoundPlayer.getInstance();
        player.playWord("water", false, 3);
        TestSupport.waitUntil(() -> completedRequest == 3);
        host.close();
        // The part that arrived is not left in the cache, and the word is spoken instead.
        assertFalse(new File(player.getSoundFolderPath("en-US") + "/water").exists());
        TestSupport.waitUntil(() -> "water".equals(shadowOf(player.tts).getLastSpokenText()));
    }
}
