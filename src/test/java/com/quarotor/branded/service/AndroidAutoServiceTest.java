/*
 * Tests AndroidAutoService through the paths that Android Auto and media buttons use: a connected
 * media browser for the root listing, and the session's callback binder for playback controls.
 * Each test gets a fresh Host and browser. Playback is checked through the shared player's
 * isPlaying, and the logging through the analytics events each control produces.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.Host.titles;
import static org.junit.Assert.assertEquals;

import android.app.UiModeManager;
import android.support.v4.media.MediaBrowserCompat;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Host;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private static final String AUTO = "auto";
    private Host host;
    private MediaBrowserCompat browser;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        browser = host.connectBrowser();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits on the shared player, so it holds for whichever service plays.
     */
    private void waitPlaying(boolean playing) {
        host.waitFor(playing ? "the stream to play" : "the stream to stop",
                () -> BrandedApplication.getContext().isPlaying() == playing);
    }

    @Test
    public void rootListsPodcastsOnlyWhenPlaylistsAreStored() {
        assertEquals(Collections.singletonList("Listen Live"), titles(host.children(browser, browser.getRoot())));

        // The test expects the Podcasts entry as soon as any playlist is stored, even one with
        // only a title.
        Realm.getDefaultInstance().createObject(PodcastPlaylist.class).setTitle("Interviews");
        assertEquals(Arrays.asList("Listen Live", "Podcasts"), titles(host.children(browser, browser.getRoot())));
    }

    @Test
    public void sessionControlsDriveTheStream() throws Exception {
        // Car mode is switched on before the controls, and the events checked below are those with
        // source android auto.
        host.app.getSystemService(UiModeManager.class).enableCarMode(0);
        ISessionCallback session = Host.session();
        session.onPlayFromMediaId(AUTO, 0, 0, "listenLiveMediaId", null);
        waitPlaying(true);
        session.onPause(AUTO, 0, 0);
        waitPlaying(false);
        // A search with any text is expected to start the stream.
        session.onPlayFromSearch(AUTO, 0, 0, "the station", null);
        waitPlaying(true);
        // Stop is expected to log as pause, as the fourth entry of the assertion shows.
        session.onStop(AUTO, 0, 0);
        waitPlaying(false);
        session.onPlay(AUTO, 0, 0);
        waitPlaying(true);

        assertEquals(Arrays.asList("play", "pause", "play", "pause", "play"), actions("android auto"));
    }

    @Test
    public void mediaButtonsToggleAndStop() throws Exception {
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP};
        boolean playing = false;
        for (int key : keys) {
            // Each key is sent as a press and then a release, as a real button sends them.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key));
                Host.session().onMediaButton(AUTO, 0, 0, button, 0, null);
            }
            // Starting from stopped, every key is expected to flip playback: on, off, on, off, on,
            // off.
            playing = !playing;
            waitPlaying(playing);
        }

        // Of the six changes, only two are expected to appear with source lock screen.
        assertEquals(Arrays.asList("play", "pause"), actions("lock screen"));
    }

    private static java.util.List<String> actions(String source) {
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (String event : Host.events()) {
            if (event.endsWith("source=" + source)) {
                // The greedy .* matches up to the last action= in the line, and the word after it
                // is kept.
                actions.add(event.replaceAll(".*action=(\\w+).*", "$1"));
            }
        }
        return actions;
    }
}
