package com.quarotor.branded.service;

import static com.quarotor.branded.Host.buttonAction;
import static com.quarotor.branded.Host.notification;
import static com.quarotor.branded.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private boolean requested(String url) {
        return host.server.getRequests().stream().anyMatch(r -> r.startsWith(url));
    }

    private StreamService play() {
        host.start(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
        host.waitFor("the stream to play", () -> BrandedApplication.getContext().isPlaying());
        return host.service(StreamService.class);
    }

    private int sessionState() {
        return BrandedApplication.getContext().getmSession().getController().getPlaybackState().getState();
    }

    @Test
    public void playLoadsTheStoredStream() {
        StreamService service = play();

        host.waitFor("the playlist request", () -> requested("http://stream.example/live/playlist.m3u8?source=TS-brandedApp"));
        assertTrue(service.wifiLock.isHeld());
        AudioManager audioManager = host.app.getSystemService(AudioManager.class);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        assertEquals(StreamService.BROADCAST_PLAYER_STOP, buttonAction(notification(service)));
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
