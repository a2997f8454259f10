/*
 * Plays the selected podcast in the app's one shared ExoPlayer and keeps a media notification in
 * step with it. Intents from notifications and controls arrive in onStartCommand and map to play,
 * resume, stop and 30-second jumps. play stops a running live stream through StreamService,
 * replaces the shared player with a new one and records it as podcastPlayer. The other commands
 * act on the player only while podcastPlayer is still the shared one. The static helpers build the
 * podcast levels that Android Auto browses, and they close the Realm they are handed.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast in the shared player, and builds Android Auto's podcast levels.
 */
public class PodcastService extends AndroidAutoService {

    /**
     * Plays from the start, whereas StreamService.ACTION_PLAYER_PLAY resumes here.
     */
    public static final String ACTION_PLAYER_PLAY_REMOTE = "com.quarotor.kissfm1047.ACTION_PLAYER_PLAY_REMOTE";
    public static final String ACTION_PLAYER_BACKWARD = "com.quarotor.kissfm1047.ACTION_PLAYER_BACKWARD";
    public static final String ACTION_PLAYER_FORWARD = "com.quarotor.kissfm1047.ACTION_PLAYER_FORWARD";

    public static final int NOTIFICATION_ID = 999998;
    /**
     * 30 000 ms, the size of one backward or forward jump.
     */
    private static final long JUMP_MS = 30000;

    /**
     * The player this service made. It is no longer in use once the shared player is another.
     */
    private SimpleExoPlayer podcastPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // The intent's action alone picks the command, and an action not listed does nothing.
        if (action.equals(ACTION_PLAYER_PLAY_REMOTE)) {
            play();
        } else if (action.equals(StreamService.ACTION_PLAYER_PLAY)) {
            resume();
        } else if (action.equals(StreamService.ACTION_PLAYER_STOP)) {
            stop();
        } else if (action.equals(ACTION_PLAYER_BACKWARD)) {
            jump(-JUMP_MS);
        } else if (action.equals(ACTION_PLAYER_FORWARD)) {
            jump(JUMP_MS);
        }

        // START_NOT_STICKY means the system does not restart the service after killing the
        // process.
        return START_NOT_STICKY;
    }

    /**
     * Plays the selected podcast from its start. A live stream that plays is stopped through its
     * service first, and the podcast starts 1000 ms later so that stop can run.
     */
    protected synchronized void play() {
        // Read now, before any delay, so the delayed runnable plays the episode that was selected
        // at this call.
        final Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast == null) {
            return;
        }

        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);

        int delay = 0;
        // A playing shared player with no podcast flagged means the live stream is on. It is
        // stopped through its own service, and the 1000 ms delay gives that stop time to run.
        if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
            Intent playerIntent = new Intent(this, StreamService.class);
            playerIntent.setAction(StreamService.ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(this, playerIntent);
            delay = 1000;
        }

        // Set before the new player exists, so isPodcastPlaying is already true during the delay.
        BrandedApplication.getContext().setPodcastPlaying(true);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Whatever the shared player holds, the stream or an earlier podcast, is released
                // before the new one is stored in its place.
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    BrandedApplication.getContext().getmPlayer().release();
                }

                // Each play builds a new player, so a play always starts at position 0.
                podcastPlayer = new SimpleExoPlayer.Builder(PodcastService.this).build();
                BrandedApplication.getContext().setmPlayer(podcastPlayer);
                podcastPlayer.setMediaItem(MediaItem.fromUri(podcast.getPodcastURL()));
                podcastPlayer.prepare();
                podcastPlayer.setPlayWhenReady(true);

                // The session state and notification are updated only once the player is set up.
                toggleMediaPlaybackState(true);
                sendNotification(true);
            }
        }, delay);
    }

    /**
     * Resumes where the podcast paused; with no podcast in the shared player, plays the selected one.
     */
    protected synchronized void resume() {
        // If the live stream has replaced podcastPlayer, or nothing has played yet, resume falls
        // back to a fresh play from the start.
        if (!podcastInPlayer()) {
            play();
            return;
        }

        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPodcastPlaying(true);
        podcastPlayer.setPlayWhenReady(true);
        toggleMediaPlaybackState(true);
        sendNotification(true);
    }

    /**
     * Pauses; the notification stays with a play action and the service leaves the foreground.
     */
    protected synchronized void stop() {
        // Only this service's own player is paused. If the stream has taken over, the shared
        // player is left alone and only the flag, state and notification change.
        if (podcastInPlayer()) {
            podcastPlayer.setPlayWhenReady(false);
        }

        BrandedApplication.getContext().setPodcastPlaying(false);
        toggleMediaPlaybackState(false);
        sendNotification(false);
        // false keeps the paused notification on screen while the service leaves the foreground.
        // setOngoing(false) lets the user swipe it away.
        stopForeground(false);
    }

    /**
     * True while this service's player is the shared one, which the live stream replaces.
     */
    private boolean podcastInPlayer() {
        // Compared by reference, so a player stored by any other code fails the test.
        return podcastPlayer != null && podcastPlayer == BrandedApplication.getContext().getmPlayer();
    }

    /**
     * Moves the podcast in the shared player by offsetMs, never before its start.
     */
    private void jump(long offsetMs) {
        if (podcastInPlayer()) {
            // Example: at 12 000 ms, a backward jump gives max(0, -18 000) = 0 and a forward jump
            // gives 42 000. The upper end is left to the player.
            podcastPlayer.seekTo(Math.max(0, podcastPlayer.getCurrentPosition() + offsetMs));
        }
    }

    /**
     * true shows a pause action that sends BROADCAST_PLAYER_STOP, false a play action.
     */
    private void sendNotification(boolean playing) {
        // Null when nothing is selected, and the text is then empty.
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(this, NotificationPodcastPlayerBroadcastReceiver.class);
        // The button broadcasts to NotificationPodcastPlayerBroadcastReceiver. The two actions
        // give two distinct PendingIntents even with request code 0, because an intent's action is
        // part of its identity.
        intent.setAction(playing ? StreamService.BROADCAST_PLAYER_STOP : StreamService.BROADCAST_PLAYER_PLAY);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        // Must be the channel id created in BrandedApplication.onCreate, or the notification is
        // not shown on API 26 and later.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "branded_stream_notification_channel");
        // setShowActionsInCompactView(0) refers to the single action added below, at index 0.
        notification
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(podcast != null ? podcast.getTitle() : "")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo))
                .setContentIntent(contentIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mSession.getSessionToken()))
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(playing ? R.drawable.notification_pause : R.drawable.notification_play, "", pendingIntent);

        // startForeground with the same id replaces the earlier notification, so every call
        // updates the one notification in place.
        startForeground(NOTIFICATION_ID, notification.build());
    }

    /**
     * One browsable item per playlist, in the order given.
     */
    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> podcastPlaylists, List<MediaBrowserCompat.MediaItem> mediaItems, MediaBrowserServiceCompat service) {
        // Each playlist's id becomes its browsable media id, which generateAndroidAutoPodcastItems
        // later receives as parentId.
        for (PodcastPlaylist playlist : podcastPlaylists) {
            mediaItems.add(mediaItem(playlist.getId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // The caller hands realm over here. It is closed before sending, so podcastPlaylists,
        // which comes from it, must not be read afterwards.
        realm.close();

        result.sendResult(mediaItems);
    }

    /**
     * One playable item per podcast of the playlist whose id is parentId.
     */
    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, MediaBrowserServiceCompat service) {
        // Matches on playlistId. An unknown parentId gives an empty list, which is still sent.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        realm.close();

        result.sendResult(mediaItems);
    }

    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .build();
        return new MediaBrowserCompat.MediaItem(description, flags);
    }
}
