/*
 * Exposes the live stream and stored podcasts to media browsers such as Android Auto, and turns
 * their transport commands into intents for StreamService or PodcastService. onCreate attaches a
 * MediaSessionCompat that is kept on the application object, so one session is shared with the
 * rest of the app. onLoadChildren builds the browse tree from Realm: the root offers a playable
 * live item and, when playlists exist, a browsable podcasts node. Deeper levels are built by
 * PodcastService. The session callbacks pick the service to command by reading the current player
 * type and the playing flags on the application object.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * These are the fixed IDs of the browse tree. In onLoadChildren, any other ID is passed to
     * PodcastService as a parent. In playAndroidAuto, any other ID is looked up as a Podcast's
     * podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * This may hold a session created by another component and stored on the application, not one
     * owned by this service.
     */
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;
    protected MediaControllerCompat mController;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session token has to be set here, before any browser connects, because
        // MediaBrowserServiceCompat needs it by the time onGetRoot returns.
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName());

        // This media-button broadcast is given to the session together with the receiver component
        // built just above.
        PendingIntent mediaPendingIntent =PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON),PendingIntent.FLAG_UPDATE_CURRENT);

        // The media session is shared application-wide, so reuse an existing one
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session", mediaButtonReceiver,
                    mediaPendingIntent);
            // Publishing the new session lets later service instances, and any other code that
            // calls getmSession, reuse it instead of creating a second session.
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // These flags ask the session to deliver media-button and transport-control events to the
        // callback set below.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();

        // MediaBrowserServiceCompat accepts a session token only once per service instance, which
        // is why setup runs only from onCreate.
        setSessionToken(mSessionToken);

        // Because the session may be shared, this replaces any callback that was set on it
        // earlier.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Each transport command is forwarded through resumeAndroidAuto, stopAndroidAuto or
     * playAndroidAuto. Analytics are recorded only when Utility.isCarUiMode reports car mode, so
     * the same commands issued elsewhere are not logged as "android auto".
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");

            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");

            // Pause and stop go through the same stopAndroidAuto path and are both logged as
            // "pause".
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");

            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            // The mediaId comes from an item that onLoadChildren or PodcastService built, such as
            // the listen-live ID or a podcastId.
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");

            // The search query is ignored; this simply resumes whichever player is current.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
            {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Both jumps always go to PodcastService, whatever the current player type. Actions
            // that match neither constant are ignored.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD))
            {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction(PodcastService.ACTION_PLAYER_BACKWARD);
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            }
            else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD))
            {
                Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                playerIntent.setAction(PodcastService.ACTION_PLAYER_FORWARD);
                ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
            }
        }
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only key-down presses of play/pause, stop, play and pause are consumed with true.
            // Key-up events, other keys and non-media-button intents return false.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    final int keyCode = event.getKeyCode();
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // The toggle uses the stream's isPlaying flag, while stopAndroidAuto and
                        // resumeAndroidAuto then choose the service by current player type. These
                        // presses are logged as "lock screen" and are not limited to car mode.
                        if (BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();

                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();

                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        // The stop, play and pause keys change playback without recording any
                        // analytics event.
                        stopAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        resumeAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        stopAndroidAuto();
                        return true;
                    }
                }
            }

            return false;
        }

    };

    /**
     * This receiver only reads the key event and calls abortBroadcast, which keeps an ordered
     * media-button broadcast from reaching later receivers. Playback itself is driven by the
     * session callback above.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * This holds the most recent key event and is overwritten on each broadcast that carries
         * one.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // A broadcast without a key event returns here without being aborted.
            if (event == null) {
                return;
            }

            try{
                System.out.println(event.getAction());
            } catch (Exception e){
            }


            abortBroadcast();
        }
    }

    /**
     * When playing, the state is STATE_PLAYING and offers only ACTION_STOP. Otherwise the state is
     * STATE_STOPPED and offers only ACTION_PLAY. The position is always 0 and the speed 1.0, so no
     * progress is reported.
     */
    protected void toggleMediaPlaybackState(boolean playing) {

        PlaybackStateCompat pbState;
        if (playing) {
            pbState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1.0f)
                    .build();
        } else {
            pbState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1.0f)
                    .build();
        }

        mSession.setPlaybackState(pbState);
    }

    /**
     * These IDs are compared in onCustomAction and map to PodcastService's backward and forward
     * actions.
     */
    public final static String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public final static String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller receives the same root ID with null extras, whatever its package or uid.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // A Realm is opened on each call, and the playlists are loaded and sorted by title before
        // branching, so the root and podcasts branches see the same ordered results.
        Realm realm = Realm.getDefaultInstance();

        RealmResults<PodcastPlaylist> podcastPlaylists = realm.where(PodcastPlaylist.class).findAll();
        podcastPlaylists = podcastPlaylists.sort("title", Sort.ASCENDING);

        // For example, with three stored playlists the root gets Listen Live (playable) followed
        // by Podcasts (browsable). With none, it gets only Listen Live.
        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live);
            builder.setIconBitmap(iconBitmap);
            builder.setTitle("Listen Live");
            MediaDescriptionCompat mediaDescriptionCompat = builder.build();

            MediaBrowserCompat.MediaItem listenLiveMediaItem = new MediaItem(mediaDescriptionCompat, MediaItem.FLAG_PLAYABLE);
            mediaItems.add(listenLiveMediaItem);

            if (podcastPlaylists.size() > 0) {
                MediaDescriptionCompat.Builder podcastMediaDescriptionBuilder = new MediaDescriptionCompat.Builder();
                podcastMediaDescriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);

                Bitmap podcastItemIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts);
                podcastMediaDescriptionBuilder.setIconBitmap(podcastItemIconBitmap);

                podcastMediaDescriptionBuilder.setTitle("Podcasts");

                MediaDescriptionCompat podcastMediaDescriptionCompat = podcastMediaDescriptionBuilder.build();
                MediaBrowserCompat.MediaItem podcastMediaItem = new MediaItem(podcastMediaDescriptionCompat, MediaItem.FLAG_BROWSABLE);
                mediaItems.add(podcastMediaItem);
            }

            // The root items hold only strings and bitmaps, not Realm objects, so the Realm can be
            // closed before the result is sent.
            realm.close();

            result.sendResult(mediaItems);
        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            // Only the root branch closes the Realm itself. This branch and the next hand the open
            // instance to PodcastService, along with result and the list.
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, podcastPlaylists, mediaItems, this);
        } else {
            // Any other parent ID is passed with the open Realm to PodcastService to list the
            // items under it.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }
    }

    private void playAndroidAuto(String mediaId) {
        // The listen-live ID always starts the stream. Any other ID is matched against the
        // podcastId field, and an unknown ID does nothing beyond opening and closing Realm.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent playerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playerIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
            ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                // The podcast is selected indirectly by storing its URL. The service is started
                // only if getSelectedPodcast then returns non-null.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    // A podcast chosen from the browse tree is started with
                    // ACTION_PLAYER_PLAY_REMOTE rather than the plain play action used when
                    // resuming.
                    playerIntent.setAction(PodcastService.ACTION_PLAYER_PLAY_REMOTE);
                    ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
                }
            }

            // The Realm is closed whether or not a podcast was found.
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Only the PODCASTS player type goes to PodcastService. Every other type, including
        // LISTENLIVE, resumes the stream, and neither path first checks whether something is
        // already playing.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            playerIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
            ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
        } else {
            Intent playerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playerIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
            ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player type's own playing flag is true. For
        // example, with PODCASTS current and isPodcastPlaying false, no intent is sent even if the
        // stream's isPlaying is true.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent playerIntent = new Intent(AndroidAutoService.this, PodcastService.class);
            playerIntent.setAction(StreamService.ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent playerIntent = new Intent(AndroidAutoService.this, StreamService.class);
            playerIntent.setAction(StreamService.ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(AndroidAutoService.this, playerIntent);
        }
    }
}
