/*
 * Exercises StreamService, the live stream player, under Robolectric, with the test server behind
 * host.server answering its HTTP calls. play waits for the app's playing flag. The tests then
 * check the requested URLs, the wifi lock, audio focus, the media session, the notification,
 * broadcasts and logged events. The metadata tests call the service's metadata output directly
 * with ID3 frames, so the parsing runs without tags from a real stream. trackName, artistName and
 * companionAdURL are static, so tests set and read them on the class and not on an instance.
 * Broadcast receivers must be registered before the action that sends their broadcast.
 */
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

import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Host;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.OnAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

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

    /**
     * Matches by prefix on the whole requested URL, so a request with more text after url still
     * counts. Because requests go through the proxy, each one is recorded as a full URL.
     */
    private boolean requested(String url) {
        return host.server.getRequests().stream().anyMatch(r -> r.startsWith(url));
    }

    /**
     * Starts the service and waits for the app's playing flag, since the stream connects and
     * buffers asynchronously before it plays.
     */
    private StreamService play() {
        host.start(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
        host.waitFor("the stream to play", () -> BrandedApplication.getContext().isPlaying());
        return host.service(StreamService.class);
    }

    private int sessionState() {
        return BrandedApplication.getContext().getmSession().getController().getPlaybackState().getState();
    }

    /**
     * The first play must use the stored stream URL with its source tag. Once playing, the service
     * must hold the wifi lock, have asked for audio focus, report STATE_PLAYING, offer a stop
     * button and stay in the foreground.
     */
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

    @Test
    public void stopReleasesThePlayer() {
        StreamService service = play();
        // Set just before stopping, so the empty value asserted below shows that stop clears the
        // track name.
        StreamService.trackName = "Midnight Drive";
        // Unlike a podcast stop, which keeps its player, a stream stop drops the app's player and
        // releases the wifi lock.
        host.start(StreamService.class, StreamService.ACTION_PLAYER_STOP);
        host.deliver();

        assertEquals("", StreamService.trackName);
        assertNull(BrandedApplication.getContext().getmPlayer());
        assertFalse(service.wifiLock.isHeld());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertEquals(StreamService.BROADCAST_PLAYER_PLAY, buttonAction(notification(service)));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The first button toggles: the same button stops the playing stream and then plays it again,
     * and each press is logged with source=lock screen.
     */
    @Test
    public void notificationButtonsStopAndPlay() throws Exception {
        StreamService service = play();
        notification(service).actions[0].actionIntent.send();
        host.waitFor("the stream to stop", () -> !BrandedApplication.getContext().isPlaying());
        notification(service).actions[0].actionIntent.send();
        host.waitFor("the stream to play", () -> BrandedApplication.getContext().isPlaying());

        assertEquals(Arrays.asList("streaming_player action=pause source=lock screen",
                "streaming_player action=play source=lock screen"), Host.events());
    }

    @Test
    public void metadataUpdatesNamesAndNotification() {
        StreamService service = play();
        // Registered before onMetadata is called, so the META broadcast it causes is caught.
        List<Intent> meta = received(StreamService.BROADCAST_PLAYER_META);
        // TPE1 and TIT2 are the ID3 artist and title frames. The service joins them as artist -
        // title for the notification and searches for artwork with both names, spaces encoded as
        // plus signs.
        service.metadataOutput.onMetadata(new Metadata(new TextInformationFrame("TPE1", null, "Northern Lights"),
                new TextInformationFrame("TIT2", null, "Midnight Drive")));
        host.waitFor("the meta broadcast", () -> meta.size() == 1);

        assertEquals("Midnight Drive", meta.get(0).getStringExtra("trackName"));
        assertEquals("Northern Lights - Midnight Drive", text(notification(service)));
        assertEquals("Northern Lights", Host.sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertTrue(requested("http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsSearch?term=Northern+Lights+Midnight+Drive"));
        assertTrue(Host.events().contains("background type=radio"));
    }

    @Test
    public void breakFramesAndRepeats() {
        // A private frame owned by break with in_break true replaces the track with the break text
        // and stores its companion URL.
        StreamService service = play();
        service.metadataOutput.onMetadata(new Metadata(new TextInformationFrame("TIT2", null, "Midnight Drive"),
                new PrivFrame("break", "{\"in_break\": true, \"companion_url\": \"http://ads.example/1\"}".getBytes())));
        assertEquals(StreamService.commercialBreakString, StreamService.trackName);
        assertEquals("http://ads.example/1", StreamService.companionAdURL);
        assertEquals(StreamService.commercialBreakString, text(notification(service)));

        // A title after the break frame puts the song back; bad private data is skipped.
        service.metadataOutput.onMetadata(new Metadata(new PrivFrame("break", "{\"in_break\": true}".getBytes()),
                new TextInformationFrame("TIT2", null, "Slow Morning"), new PrivFrame("x", "not json".getBytes())));
        assertEquals("Slow Morning", StreamService.trackName);
        assertEquals("", StreamService.companionAdURL);

        // The same title again is no change, even with a new artist.
        service.metadataOutput.onMetadata(new Metadata(new TextInformationFrame("TPE1", null, "The Quiet Hours"),
                new TextInformationFrame("TIT2", null, "Slow Morning")));
        assertEquals("", StreamService.artistName);
    }

    /**
     * Registers a receiver on the application for one action and returns the list it appends to as
     * intents arrive. It must be called before the broadcast is sent.
     */
    private List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    @Test
    public void albumArtBecomesTheLargeIcon() {
        StreamService service = play();
        List<Intent> album = received(StreamService.BROADCAST_PLAYER_ALBUM);
        StreamService.artistName = "Northern Lights";
        StreamService.trackName = "Midnight Drive";
        // Called directly with the names already set on the class. The service is passed as the
        // context.
        StreamService.downloadAlbumArtURL("Northern Lights", "Midnight Drive", service);
        // The stand-in's artwork is orange; the logo is blue.
        host.waitFor("the artwork as large icon", () -> notification(service).getLargeIcon().getBitmap().getPixel(10, 10) == 0xFFFFC800);

        // The search answer gives a1's artwork as a 100x100bb URL, and the broadcast carries it
        // rewritten to 360x360bb.
        assertEquals("http://art.example/artwork/a1/360x360bb.png", album.get(0).getStringExtra("artworkURL"));
    }

    /**
     * There are three ways to fail, each giving one broadcast. Nobody Unknown Song matches nothing
     * in the catalog. Demo Band matches a result that has no artworkUrl100. The names are empty.
     */
    @Test
    public void albumArtFailsWithoutResultsOrArtwork() {
        List<Intent> album = received(StreamService.BROADCAST_PLAYER_ALBUM);
        // host.app serves as the context here, so no running service is needed.
        StreamService.downloadAlbumArtURL("Nobody", "Unknown Song", host.app);
        StreamService.downloadAlbumArtURL("Demo Band", "Untitled Demo", host.app);
        StreamService.downloadAlbumArtURL("", "", host.app);
        host.waitFor("three answers", () -> album.size() == 3);

        for (Intent intent : album) {
            assertTrue(intent.getBooleanExtra("failed", false));
            assertFalse(intent.hasExtra("artworkURL"));
        }
    }

    @Test
    public void onAirInfoIsStoredAndShown() {
        StreamService service = play();
        // The homepage's on-air article supplies the notification text, the stored OnAir row and
        // the session's title.
        host.waitFor("the on-air text", () -> text(notification(service)).equals("On Air: The Morning Show"));

        OnAir onAir = Realm.getDefaultInstance().where(OnAir.class).findFirst();
        assertEquals("555-0100", onAir.getPhone());
        assertEquals("The Morning Show", Host.sessionMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // A homepage with no on-air article keeps the stored show.
        host.server.setOnAir(null, null);
        // Stopping and playing again makes the service fetch the homepage a second time, now with
        // an empty articles list.
        host.start(StreamService.class, StreamService.ACTION_PLAYER_STOP);
        play();
        host.waitFor("the second homepage request", () -> host.server.getRequests().stream().filter(r -> r.endsWith("/app-homepage/")).count() == 2);
        // Waiting for the request only proves it was sent. The idle gives the answer time to be
        // handled before the stored row is checked.
        host.idle(500);
        assertEquals("The Morning Show", Realm.getDefaultInstance().where(OnAir.class).findFirst().getName());
    }

    /**
     * Takes the listener from the most recent focus request each time it is called, instead of
     * keeping one.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener() {
        return shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    /**
     * Outside car mode, a permanent loss releases the player and a later gain plays the stream
     * again.
     */
    @Test
    public void focusLossStopsAndGainRestarts() {
        play();
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.waitFor("the stream to stop", () -> BrandedApplication.getContext().getmPlayer() == null);

        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.waitFor("the stream to play", () -> BrandedApplication.getContext().isPlaying());
    }

    @Test
    public void focusInCarModeAndDuckingLowerTheVolume() {
        host.app.getSystemService(UiModeManager.class).enableCarMode(0);
        play();
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.deliver();
        assertEquals(0.05f, BrandedApplication.getContext().getmPlayer().getVolume(), 0.001f);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Checked without deliver, so the gain's volume change must take effect inside the
        // listener call itself.
        assertEquals(1.0f, BrandedApplication.getContext().getmPlayer().getVolume(), 0.001f);

        host.app.getSystemService(UiModeManager.class).disableCarMode(0);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.deliver();
        assertEquals(0.05f, BrandedApplication.getContext().getmPlayer().getVolume(), 0.001f);
        assertTrue(BrandedApplication.getContext().isPlaying());
    }

    @Test
    public void unpluggedHeadphonesStopTheStream() {
        play();
        // ACTION_AUDIO_BECOMING_NOISY is the system broadcast for audio output about to be lost,
        // as when headphones are unplugged, and the service must stop on it.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.waitFor("the stream to stop", () -> BrandedApplication.getContext().getmPlayer() == null);
    }

    @Test
    public void swipingTheAppAwayStopsAndCancels() {
        StreamService service = play();
        // Called directly, as if the task were swiped away. The player must then be gone and every
        // notification cancelled.
        service.onTaskRemoved(new Intent());

        assertNull(BrandedApplication.getContext().getmPlayer());
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void playerStateIsBroadcast() {
        // Registered before play, so the first state the player reports is caught. Buffering comes
        // before ready while the stream loads.
        List<Intent> states = received(StreamService.BROADCAST_PLAYER_STATE);
        play();
        host.waitFor("a state broadcast", () -> !states.isEmpty());

        assertEquals(Player.STATE_BUFFERING, states.get(0).getIntExtra("state", -1));
    }

    /**
     * In car mode the stored URL's source tag gains -AndroidAuto, so TS-brandedApp becomes
     * TS-brandedApp-AndroidAuto. An external URL set afterwards is then played in its place.
     */
    @Test
    public void carModeRetagsTheStoredUrlAndAnExternalUrlReplacesIt() {
        host.app.getSystemService(UiModeManager.class).enableCarMode(0);
        play();
        host.waitFor("the car playlist", () -> requested("http://stream.example/live/playlist.m3u8?source=TS-brandedApp-AndroidAuto"));

        BrandedApplication.getContext().setExternalStreamURL("http://stream.example/special/playlist.m3u8?source=TS-brandedApp");
        host.start(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
        // This is a prefix match, so it also passes if the car tag is appended to the external
        // URL.
        host.waitFor("the external playlist", () -> requested("http://stream.example/special/playlist.m3u8?source=TS-brandedApp"));
    }

    @Test
    public void notificationOpensTheApp() throws Exception {
        StreamService service = play();
        // The content intent opens MainActivity. Building that activity from the started intent
        // must mark the app as in the foreground.
        notification(service).contentIntent.send();
        host.idle(100);

        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, started).setup();
        assertFalse(BrandedApplication.getContext().isInBackground());
    }
}
