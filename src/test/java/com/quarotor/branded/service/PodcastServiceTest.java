/*
 * Exercises PodcastService under Robolectric against the app's shared player state. Each test
 * starts the service with an action, lets the command run, and then checks BrandedApplication's
 * player, the media session's playback state, the notification's first button and the logged
 * analytics events. setUp stores two playlists and two episodes of playlist p1 in Realm.
 * playEpisode selects the first episode's URL before it asks the service to play. The Android Auto
 * tests drive playback through a connected media browser and the session callbacks instead of
 * start commands.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.Host.buttonAction;
import static com.quarotor.branded.Host.notification;
import static com.quarotor.branded.Host.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.Host;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class PodcastServiceTest {

    /**
     * This is the URL that setUp gives episode-1, so selecting it plays that episode. The server
     * records each request with its whole URL, which is why the request wait can compare against
     * it exactly.
     */
    private static final String EPISODE_URL = "http://podcasts.example/podcasts/episode-1.wav";
    private Host host;
    private BrandedApplication app;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = BrandedApplication.getContext();
        Realm realm = Realm.getDefaultInstance();
        // The playlists are stored in reverse title order, so the Auto listing test proves they
        // are sorted by title and not returned as stored.
        String[][] rows = {{"p2", "Interviews"}, {"p1", "Behind the Music"}};
        for (String[] row : rows) {
            PodcastPlaylist playlist = realm.createObject(PodcastPlaylist.class);
            playlist.setId(row[0]);
            playlist.setTitle(row[1]);
        }
        // Both episodes go to p1 only, which leaves p2 with no podcasts. Ids, URLs and titles
        // follow the loop number, so episode-1 is the one whose URL equals EPISODE_URL.
        for (int i = 1; i <= 2; i++) {
            Podcast podcast = realm.createObject(Podcast.class);
            podcast.setPodcastId("episode-" + i);
            podcast.setPodcastURL("http://podcasts.example/podcasts/episode-" + i + ".wav");
            podcast.setTitle("Episode " + i);
            podcast.setPlaylistId("p1");
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Starts PodcastService with the action and calls deliver before fetching the instance. The
     * tests rely on this to assert right after a command without waiting.
     */
    private PodcastService command(String action) {
        host.start(PodcastService.class, action);
        host.deliver();
        return host.service(PodcastService.class);
    }

    private PodcastService playEpisode() {
        app.setSelectedPodcastURL(EPISODE_URL);
        command(PodcastService.ACTION_PLAYER_PLAY_REMOTE);
        // Playback begins asynchronously, so this waits on the app's playing flag instead of
        // asserting straight after the command.
        host.waitFor("the podcast to play", app::isPlaying);
        return host.service(PodcastService.class);
    }

    /**
     * Reads the state through the session's controller, the same view a media client has of the
     * session.
     */
    private int sessionState() {
        return app.getmSession().getController().getPlaybackState().getState();
    }

    /**
     * Walks one episode through play, stop, seeks and resume, holding on to the first player to
     * show that a podcast stop keeps it. The seeks after stop act on that player, and the final
     * play reuses the same object.
     */
    @Test
    public void podcastPlaysPausesResumesAndJumps() {
        PodcastService service = playEpisode();
        SimpleExoPlayer player = app.getmPlayer();
        host.waitFor("the episode request", () -> host.server.getRequests().contains(EPISODE_URL));
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertTrue(app.isPodcastPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        // While playing, the first button carries the stop action; after stop it must switch to
        // the play action.
        assertEquals(StreamService.BROADCAST_PLAYER_STOP, buttonAction(notification(service)));
        // The button's pending intent is aimed at NotificationPodcastPlayerBroadcastReceiver, even
        // though the action names it carries come from StreamService.
        assertEquals(NotificationPodcastPlayerBroadcastReceiver.class.getName(),
                shadowOf(notification(service).actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        command(StreamService.ACTION_PLAYER_STOP);
        assertFalse(app.isPlaying() || app.isPodcastPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertEquals(StreamService.BROADCAST_PLAYER_PLAY, buttonAction(notification(service)));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Worked jumps: 10000 ms plus one forward jump gives 40000, so a jump is 30 s. Two
        // backward jumps give 10000 and then -20000, which must clamp to 0.
        player.seekTo(10000);
        command(PodcastService.ACTION_PLAYER_FORWARD);
        assertEquals(40000, player.getCurrentPosition());
        command(PodcastService.ACTION_PLAYER_BACKWARD);
        command(PodcastService.ACTION_PLAYER_BACKWARD);
        assertEquals(0, player.getCurrentPosition());

        // The StreamService play action is sent to PodcastService here, and it must resume the
        // paused episode in the same player.
        command(StreamService.ACTION_PLAYER_PLAY);
        assertSame(player, app.getmPlayer());
        assertTrue(app.isPlaying() && app.isPodcastPlaying());
    }

    /**
     * The lock screen button pauses and logs two events. Once no podcast URL is selected, the same
     * button must neither play nor log anything.
     */
    @Test
    public void notificationButtonPausesOnlyWithASelectedPodcast() throws Exception {
        PodcastService service = playEpisode();
        notification(service).actions[0].actionIntent.send();
        host.waitFor("the podcast to pause", () -> !app.isPlaying());
        // Each expected event is an event name followed by key=value pairs in sorted key order,
        // the shape the FirebaseAnalytics stub writes to the log.
        assertEquals(Arrays.asList("podcast action=pause podcast_id=episode-1 podcast_title=Episode 1",
                "audio_pause podcast_id=episode-1 podcast_title=Episode 1 source=lock screen"), Host.events());

        app.setSelectedPodcastURL(null);
        notification(service).actions[0].actionIntent.send();
        // Nothing should change here, so there is no condition to wait for; a fixed idle gives any
        // queued work time to run before the checks.
        host.idle(200);
        assertFalse(app.isPlaying());
        // Still only the two events from the pause, so the ignored press logged nothing.
        assertEquals(2, Host.events().size());
    }

    /**
     * The root id podcastsMediaId lists the playlists, and each playlist id lists its episodes. So
     * p1 gives both episodes and p2 an empty list.
     */
    @Test
    public void autoListsPlaylistsByTitleAndTheirPodcasts() {
        MediaBrowserCompat browser = host.connectBrowser();
        assertEquals(Arrays.asList("Behind the Music", "Interviews"), titles(host.children(browser, "podcastsMediaId")));
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), titles(host.children(browser, "p1")));
        assertEquals(0, host.children(browser, "p2").size());
    }

    @Test
    public void autoPlaysAPodcastAndJumps() throws Exception {
        host.connectBrowser();
        // The media id is the podcast id from setUp, so episode-2 selects Episode 2 without any
        // URL having been chosen first.
        Host.session().onPlayFromMediaId("auto", 0, 0, "episode-2", null);
        host.waitFor("the podcast to play", app::isPlaying);
        assertEquals("Episode 2", app.getSelectedPodcast().getTitle());

        Host.session().onPause("auto", 0, 0);
        host.waitFor("the podcast to pause", () -> !app.isPlaying());
        // Jumps work while paused. 60000 ms goes to 90000 and back to 60000, the same 30 s step
        // that the start commands use.
        app.getmPlayer().seekTo(60000);
        Host.session().onCustomAction("auto", 0, 0, AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        host.waitFor("the jump forward", () -> app.getmPlayer().getCurrentPosition() == 90000);
        Host.session().onCustomAction("auto", 0, 0, AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        host.waitFor("the jump back", () -> app.getmPlayer().getCurrentPosition() == 60000);
    }

    /**
     * Checks the hand-over in both directions. The shared player object changes on each switch,
     * and between the switches the app briefly holds the old player or none.
     */
    @Test
    public void streamAndPodcastStopEachOther() {
        playEpisode();
        SimpleExoPlayer podcastPlayer = app.getmPlayer();
        host.start(StreamService.class, StreamService.ACTION_PLAYER_PLAY);
        host.deliver();
        // The podcast is paused through its service at once; the stream starts a second later.
        assertFalse(podcastPlayer.getPlayWhenReady());
        assertSame(podcastPlayer, app.getmPlayer());
        host.waitFor("the stream to play", () -> app.getmPlayer() != podcastPlayer && app.isPlaying());

        // With the stream in the shared player, resuming the podcast plays it afresh.
        SimpleExoPlayer streamPlayer = app.getmPlayer();
        command(StreamService.ACTION_PLAYER_PLAY);
        host.deliver();
        // Right after the podcast command, the stream's player is already gone and the new podcast
        // player is not yet built.
        assertNull(app.getmPlayer());
        host.waitFor("the podcast to play", () -> app.getmPlayer() != null && app.isPlaying());
        assertNotSame(streamPlayer, app.getmPlayer());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
    }

    /**
     * setUp selects no podcast, so both play actions must be ignored. No player is created, and
     * the current player type stays at LISTENLIVE.
     */
    @Test
    public void nothingPlaysWithoutASelectedPodcast() {
        command(PodcastService.ACTION_PLAYER_PLAY_REMOTE);
        command(StreamService.ACTION_PLAYER_PLAY);
        host.idle(200);
        assertNull(app.getmPlayer());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
    }
}
