/*
 * Runs the live radio stream as a foreground service. Play and stop requests arrive as intents,
 * and the service answers them by building or releasing one shared ExoPlayer held on the
 * application object. That player reads an HLS stream whose address comes from Realm or from an
 * external override. Timed ID3 metadata from the stream updates static artist and track fields,
 * sends UI broadcasts, and starts an album-art lookup, whose result comes back through a broadcast
 * to a receiver that rebuilds the media notification. Audio-focus changes and headphone unplugging
 * either stop playback or lower the volume, and an on-air download refreshes the presenter name
 * shown whenever no track is known.
 */
package com.quarotor.branded.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.BrandedJsonObjectRequest;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.model.StreamingPlayer;
import com.quarotor.branded.model.VolleySingleton;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the player's event listener and as the audio-focus listener. So the callbacks below
 * run for the player built in createPlayer and for the focus requested there.
 */
public class StreamService extends AndroidAutoService implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Only the play and stop actions do anything, and any other action is ignored.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed, unless new
     * intents are waiting to be delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Play and stop are synchronized methods, so two intents that arrive close together cannot
        // interleave their setup and teardown.
        if (action.equals(ACTION_PLAYER_PLAY)) {
            // Handle play action
            play();
        } else if (action.equals(ACTION_PLAYER_STOP)) {
            // Handle stop action
            stop();
        }

        // After a kill, the stream stays stopped until the user or a receiver sends a new play
        // action.
        return START_NOT_STICKY;
    }

    /**
     * Registered in play() and unregistered in stop(). It hears the system broadcast sent when
     * audio output is about to switch to the speaker, for example when headphones are unplugged.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stopping goes through an intent to this same service instead of a direct call, so it
            // runs through onStartCommand and keeps the stop() lock. It only fires while something
            // is playing.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (BrandedApplication.getContext().isPlaying()) {
                    Intent playerIntent = new Intent(context, StreamService.class);
                    playerIntent.setAction(ACTION_PLAYER_STOP);
                    ContextCompat.startForegroundService(context, playerIntent);
                }
            }
        }
    }


    /**
     * Stopping or lowering the volume on a loss sets audioInterrupted, and a later gain uses that
     * flag to decide whether to restart the stream. In car mode the stream is never stopped. It is
     * only made quieter and louder again.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // A gain restarts the stream only when the earlier loss happened outside car mode,
            // because then the player was released and getmPlayer() returns null. In car mode the
            // flag stays set and only the volume is restored.
            case AudioManager.AUDIOFOCUS_GAIN:
                System.out.println("AUDIO FOCUS GAIN");

                // resume playback
                if (audioInterrupted) {
                    // Example: a phone call takes focus, so the stream stops and audioInterrupted
                    // becomes true. When the call ends and focus comes back, the player is null,
                    // so a play intent is sent.
                    if (!Utility.isCarUiMode(this)) {
                        audioInterrupted = false;
                        if (BrandedApplication.getContext().getmPlayer() == null) {
                            Intent playerIntent = new Intent(this, StreamService.class);
                            playerIntent.setAction(ACTION_PLAYER_PLAY);
                            ContextCompat.startForegroundService(this, playerIntent);
                        }
                    }
                }

                // This undoes both ducking paths, which lower the volume to 0.05 and keep the
                // player alive.
                if (BrandedApplication.getContext().getmPlayer() != null) {
                    System.out.println("ANDROID AUTO SHOULD RAISE VOLUME");
                    BrandedApplication.getContext().getmPlayer().setVolume(1.0f); // turn it up!
                }
                break;

            // Permanent and transient losses are handled the same way. Podcast playback is left
            // alone, because this listener belongs to the live stream.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                System.out.println("AUDIO FOCUS LOSS");

                // The flag is set only when the live stream was actually playing, so a gain after
                // an unrelated loss does not start the stream.
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    audioInterrupted = true;

                    // On a phone the stream stops completely. In car mode it keeps running at 5%
                    // volume, so it can be raised again without rebuffering.
                    if (!Utility.isCarUiMode(this)) {
                        Intent playerIntent = new Intent(this, StreamService.class);
                        playerIntent.setAction(ACTION_PLAYER_STOP);
                        ContextCompat.startForegroundService(this, playerIntent);
                    } else {
                        System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                        BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                    }
                }

                break;

            // Ducking lowers the volume in every mode, but only a gain brings it back to full.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying()) {
                    System.out.println("AUDIO FOCUS LOSS DUCK");
                    System.out.println("ANDROID AUTO SHOULD LOWER VOLUME");
                    audioInterrupted = true;
                    BrandedApplication.getContext().getmPlayer().setVolume(0.05f);
                }
                break;
        }
    }

    /**
     * Tears down what onCreate and play set up: the shared player, the foreground notification
     * (removed here because of the true flag), the media session and the album-art receiver.
     */
    @Override
    public void onDestroy() {
        System.out.println("SERVICE STOPPED");
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        // The true argument also removes the notification, unlike the stopForeground(false) call
        // in releasePlayer, which leaves it on screen.
        stopForeground(true);

        if (mSession != null) {
            mSession.release();
        }

        if (playerAlbumReceiver != null) {
            unregisterReceiver(playerAlbumReceiver);
        }
    }

    private static String LOG_TAG = "StreamService";

    /**
     * Intent actions that onStartCommand handles. The receivers and focus handler in this class
     * send them back to the service.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.kissfm1047.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.kissfm1047.ACTION_PLAYER_STOP";
    /**
     * PLAY and STOP are the actions put on the notification button's broadcast. META, ALBUM and
     * STATE are broadcast by this service for the UI and for its own album-art receiver.
     */
    public static final String BROADCAST_PLAYER_PLAY = "com.quarotor.kissfm1047.BROADCAST_PLAYER_PLAY";
    public static final String BROADCAST_PLAYER_STOP = "com.quarotor.kissfm1047.BROADCAST_PLAYER_STOP";
    public static final String BROADCAST_PLAYER_META = "com.quarotor.kissfm1047.BROADCAST_PLAYER_META";
    public static final String BROADCAST_PLAYER_ALBUM = "com.quarotor.kissfm1047.BROADCAST_PLAYER_ALBUM";
    public static final String BROADCAST_PLAYER_STATE = "com.quarotor.kissfm1047.BROADCAST_PLAYER_STATE";
    public static final String BROADCAST_PLAYER_PROGRESS =
            "com.quarotor.kissfm1047.BROADCAST_PLAYER_PROGRESS";

    /**
     * Every notification update uses this same id, so each new build replaces the previous one and
     * onTaskRemoved can cancel it.
     */
    public static final int NOTIFICATION_ID = 999999;

    /**
     * Query-string tag in the stored stream URL. In car mode, play() swaps it for the second
     * value, so "…?source=TS-brandedApp" becomes "…?source=TS-brandedApp-AndroidAuto".
     */
    protected static final String streamSource = "source=TS-brandedApp";
    protected static final String androidAutoStreamSource = "source=TS-brandedApp-AndroidAuto";


    /**
     * URL of the stream that is loaded now. play() compares against it to avoid rebuilding the
     * player for the same stream, and createPlayer() reads it to build the media source.
     */
    protected String streamURL;
    /**
     * Created anew in createPlayer(), acquired in play() and released in stop(). A held lock is
     * released before it is replaced.
     */
    protected WifiManager.WifiLock wifiLock;
    /**
     * True while live playback was stopped or ducked by a focus loss. It is cleared by a gain
     * outside car mode and by a fresh start in play().
     */
    private boolean audioInterrupted = false;

    public static final String commercialBreakString = "Commercial Break";
    /**
     * These fields are static, so every instance and other classes see the current now-playing
     * values. stop() clears artist and track, and onMetadata replaces them whenever the title or
     * companion URL changes.
     */
    public static String artistName = "";
    public static String trackName = "";
    public static String companionAdURL = "";

    // Metadata
    private static final String ARTIST_META_KEY = "TPE1";
    private static final String SONG_TITLE_META_KEY = "TIT2";
    /**
     * Art for the current track, or null while no art has loaded. It is reset on every track
     * change, so an old cover never shows with a new title.
     */
    private Bitmap albumBitmap = null;
    /**
     * Attached to each new player in createPlayer() and built in onCreate(), so it exists before
     * the first play.
     */
    protected MetadataOutput metadataOutput;

    private DisplayImageOptions options;
    private BroadcastReceiver playerAlbumReceiver;

    public static final String xmasStreamURL = "https://stream.example/manifest/holiday-hlsc3.m3u8?" + streamSource;

    /**
     * Matches only the becoming-noisy broadcast that NoisyAudioStreamReceiver checks for.
     */
    protected IntentFilter headphonesUnpluggedIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    @Override
    public void onCreate() {
        super.onCreate();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .build();

        // Answers the broadcast sent at the end of downloadAlbumArtURL.
        playerAlbumReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Failed lookups leave albumBitmap null, so the logo stays. The load finishes
                // asynchronously and then, while the stream still plays, rebuilds the playing
                // notification with the art.
                if (!intent.hasExtra("failed")) {
                    if (intent.hasExtra("artworkURL")) {
                        String artworkURL = intent.getStringExtra("artworkURL");
                        ImageLoader.getInstance().loadImage(artworkURL, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                albumBitmap = bitmap;
                                if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying())
                                    sendNotification(true);
                            }
                        });
                    }
                }
            }
        };
        // Registered once for the whole life of the service and unregistered in onDestroy.
        registerReceiver(playerAlbumReceiver, new IntentFilter(StreamService.BROADCAST_PLAYER_ALBUM));

        // Called for each timed metadata block in the stream. The block is folded into one artist,
        // title and companion-ad URL, and work is done only when those differ from the last values
        // seen.
        metadataOutput = new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                String songTitle = "";
                String artistTitle = "";
                String currentCompanionAdURL = "";

                // Later frames in the same block overwrite earlier ones. A break marker can
                // therefore replace a title read earlier in the block.
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry metaData = metadata.get(i);

                    // TPE1 and TIT2 are the standard ID3 frame ids for lead performer and title.
                    // Values go through Html.fromHtml, so escaped entities become plain text.
                    if (metaData instanceof TextInformationFrame) {
                        TextInformationFrame metaDataTIF = (TextInformationFrame) metaData;

                        if (metaDataTIF.id.equals(ARTIST_META_KEY)) {
                            artistTitle = Html.fromHtml(metaDataTIF.value).toString();
                        } else if (metaDataTIF.id.equals(SONG_TITLE_META_KEY)) {
                            songTitle = Html.fromHtml(metaDataTIF.value).toString();
                        }
                    }

                    else if (metaData instanceof PrivFrame) {
                        // A private frame holds a UTF-8 JSON object. A true in_break turns the
                        // title into the commercial-break text, and companion_url is taken only
                        // inside a break. A payload that does not parse is logged and skipped.
                        final PrivFrame privFrame = (PrivFrame) metaData;

                        try {
                            String data = new String(privFrame.privateData, "UTF-8");
                            JSONObject obj = new JSONObject(data);

                            if (obj.has("in_break") && obj.getBoolean("in_break")) {
                                songTitle = commercialBreakString;

                                if (obj.has("companion_url")) {
                                    currentCompanionAdURL = obj.getString("companion_url");
                                    System.out.println("COMPANION AD URL: " + currentCompanionAdURL);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The artist is not compared. Example: if a block repeats title "X" with no
                // companion URL while trackName is already "X", nothing is updated, broadcast or
                // fetched.
                if (!songTitle.equals(trackName) || !currentCompanionAdURL.equals(companionAdURL)) {
                    artistName = artistTitle;
                    trackName = songTitle;
                    companionAdURL = currentCompanionAdURL;

                    // Cleared before the lookup starts, so the notification posted just below
                    // shows the logo and not the previous cover.
                    albumBitmap = null;

                    System.out.println("ARTIST: " + artistName);
                    System.out.println("SONG: " + trackName);

                    // UI Elements
                    Intent broadcastIntent = new Intent(BROADCAST_PLAYER_META);
                    broadcastIntent.putExtra("trackName", trackName);
                    broadcastIntent.putExtra("artistName", artistName);
                    sendBroadcast(broadcastIntent);

                    // A lookup needs both parts. A break block that carries only the
                    // commercial-break title skips it.
                    if (!trackName.isEmpty() && !artistName.isEmpty()) {
                        downloadAlbumArtURL(artistName, trackName, StreamService.this);
                    }

                    // Posted at once with the new text. If the art arrives later, the album
                    // receiver posts it again with the image.
                    sendNotification(true);

                    if (BrandedApplication.getContext().isInBackground()) {
                        Analytics.getInstance(StreamService.this).trackFirebaseBackgroundEvent("radio", StreamService.this);
                    }
                }
            }
        };
    }

    /**
     * Called when the user swipes the app away. stop() releases the player and leaves a paused
     * notification, which is then removed by id.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){
        stop();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Release always comes first, so at most one shared player exists and the old one's listeners
     * are dropped before the new one is built.
     */
    protected void setupMediaPlayer()
    {
        releasePlayer();
        createPlayer();
    }

    /**
     * The stream URL is picked and the player rebuilt after a delay of 0 ms, or 1000 ms when a
     * podcast must stop first. The delayed Runnable runs on the looper of the calling thread.
     */
    protected synchronized void play()
    {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);

        int delay = 0;

        // A running podcast is stopped through its own service. The one-second delay gives that
        // stop time to happen before the live player takes over. The external URL is cleared so
        // that a podcast address is not reused as the stream.
        if (BrandedApplication.getContext().isPlaying() && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent playerIntent = new Intent(this, PodcastService.class);
            playerIntent.setAction(ACTION_PLAYER_STOP);
            ContextCompat.startForegroundService(this, playerIntent);
            delay = 1000;

            BrandedApplication.getContext().setExternalStreamURL(null);

            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Analytics.getInstance(StreamService.this).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen live player", BrandedApplication.getContext().getSelectedPodcast(), StreamService.this);
            }
        }

        // Set right away, not after the delay, so focus and notification checks at once treat the
        // current audio as live.
        BrandedApplication.getContext().setPodcastPlaying(false);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Realm realm = Realm.getDefaultInstance();

                RealmResults<StreamingPlayer> results = realm.where(StreamingPlayer.class).findAll();

                // Resolution order: the first stored StreamingPlayer's HLS URL, with the car tag
                // swapped in when needed, and then a non-empty external URL, which takes priority.
                String streamURL = "";

                if (results != null) {
                    if (results.size() > 0) {
                        StreamingPlayer streamingPlayer = results.first();

                        if (streamingPlayer != null) {
                            streamURL = streamingPlayer.getHlsUrl();
                        }

                        // Only the first stored player is used.
                        if (Utility.isCarUiMode(StreamService.this)) {
                            streamURL = streamURL.replace(streamSource, androidAutoStreamSource);
                        }
                    }
                }

                realm.close();

                // An external URL overrides the stored one, and it skips the car-mode swap.
                if (BrandedApplication.getContext().getExternalStreamURL() != null && !BrandedApplication.getContext().getExternalStreamURL().isEmpty()) {
                    streamURL = BrandedApplication.getContext().getExternalStreamURL();
                }

                // The player is rebuilt when the URL changed or nothing is playing. Asking to play
                // the same stream that is already playing leaves it running and only refreshes the
                // notification.
                if (streamURL != null && !streamURL.isEmpty() && (!streamURL.equals(StreamService.this.streamURL) || !BrandedApplication.getContext().isPlaying())) {
                    StreamService.this.streamURL = streamURL;

                    System.out.println("STREAM SERVICE PLAYING: " + StreamService.this.streamURL);

                    // Must run before the lock is acquired, because createPlayer() replaces
                    // wifiLock with a new lock.
                    setupMediaPlayer();

                    audioInterrupted = false;

                    // Holds Wi-Fi awake while streaming. stop() releases the lock when playback
                    // ends.
                    if (wifiLock != null)
                        wifiLock.acquire();

                    // Pull On Air Info
                    downloadOnAirInfo();

                    // Also triggers downloadOnAirInfo just above, so the presenter name in the
                    // notification is refreshed on each real start.
                    toggleMediaPlaybackState(true);

                    if (noisyAudioStreamReceiver != null && headphonesUnpluggedIntentFilter != null) {
                        registerReceiver(noisyAudioStreamReceiver, headphonesUnpluggedIntentFilter);
                    }
                }

                // Runs even when the stream was not restarted, so a repeated play request still
                // restores the playing notification with its pause button.
                sendNotification(true);
            }
        }, delay);
    }

    /**
     * Clean-up that needs a running player (stopping, lock, receiver, now-playing text) happens
     * only while playing. releasePlayer() always runs, so a stale player and the foreground state
     * are cleared even when idle.
     */
    protected synchronized void stop()
    {
        // Only a player that exists is stopped here. The shared player is released and set to null
        // afterwards.
        if (BrandedApplication.getContext().isPlaying())
        {
            BrandedApplication.getContext().getmPlayer().stop();

            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();

            toggleMediaPlaybackState(false);

            if (noisyAudioStreamReceiver != null) {
                try {
                    // The receiver may not be registered, for example when play() ended without
                    // rebuilding the player. The exception from unregistering is logged and
                    // ignored.
                    unregisterReceiver(noisyAudioStreamReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            artistName = "";
            trackName = "";
        }

        // Posts the paused notification and leaves the foreground state. This is why a stop always
        // ends with a play button showing.
        releasePlayer();
    }

    //
    // Create/Release Player
    //
    protected void createPlayer()
    {
        // The player is stored on the application object. Other components and onAudioFocusChange
        // read it from there, and a null value there means no live player exists.
        BrandedApplication.getContext().setmPlayer(new SimpleExoPlayer.Builder(this)
                .setLoadControl(new DefaultLoadControl())
                .setTrackSelector(new DefaultTrackSelector())
                .build());


        // Prepare the player with the source.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Exo2"), bandwidthMeter);
        // Reads the streamURL field, so play() must set it before calling setupMediaPlayer().
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamURL));

        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();

        // The old lock was released above if it was held. The new one is not acquired here. play()
        // acquires it.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested with this service as listener, so later focus changes reach
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Metadata and state listeners are attached before prepare(), so the first metadata and
        // state events are not missed.
        BrandedApplication.getContext().getmPlayer().addMetadataOutput(metadataOutput);
        BrandedApplication.getContext().getmPlayer().addListener(this);
        BrandedApplication.getContext().getmPlayer().setMediaSource(mediaSource);
        BrandedApplication.getContext().getmPlayer().prepare();
        // With playWhenReady set, playback starts by itself once enough of the stream is buffered.
        BrandedApplication.getContext().getmPlayer().setPlayWhenReady(true);
    }

    /**
     * Safe to call when no player exists. The notification is still rebuilt in its paused form.
     */
    protected void releasePlayer()
    {
        if (BrandedApplication.getContext().getmPlayer() != null)
        {
            BrandedApplication.getContext().getmPlayer().release();
            BrandedApplication.getContext().setmPlayer(null);
        }

        // Builds the paused notification while the service is still in the foreground.
        // stopForeground(false) then detaches the service but keeps that notification visible.
        sendNotification(false);

        stopForeground(false);
    }

    /**
     * Any playback error goes through the full stop path, which leaves the paused notification
     * with a play button.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        System.out.println("PLAYER ERROR: " + error);
        stop();
    }


    /**
     * The raw ExoPlayer state integer is broadcast under the "state" extra for the UI. The switch
     * below only logs it.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Intent intent = new Intent(BROADCAST_PLAYER_STATE);
        intent.putExtra("state", playbackState);
        sendBroadcast(intent);

        switch (playbackState) {
            case Player.STATE_BUFFERING:
                System.out.println("PLAYER BUFFERING");
                break;
            case Player.STATE_ENDED:
                System.out.println("PLAYER ENDED");
                break;
            case Player.STATE_IDLE:
                System.out.println("PLAYER IDLE");
                break;
            case Player.STATE_READY:
                System.out.println("PLAYER READY");
                break;
            default:
                break;
        }
    }


    /**
     * Builds the media-style notification with one action, which is pause while playing and play
     * otherwise, then re-enters the foreground with it and updates the session metadata. It calls
     * mSession.getSessionToken(), so mSession must already be set.
     */
    protected void sendNotification(boolean playing) {
        // Sticky Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Tapping the notification body opens MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.notification_logo);

            // Fallback text is "On Air", or "On Air: <name>" when a presenter record is stored.
            // Known track text replaces it, and the paused form empties it.
            String contentText = "On Air";

            Realm realm = Realm.getDefaultInstance();
            RealmResults<OnAir> onAirRealms = realm.where(OnAir.class).findAll();
            if (onAirRealms != null) {
                if (onAirRealms.size() > 0) {

                    contentText = "On Air: " + onAirRealms.first().getName();
                }
            }

            realm.close();

            String tickerText = "";
            Intent intent = new Intent(this, NotificationPlayerBroadcastReceiver.class);

            // Example: artist "A" and track "B" give "A - B". With an empty artist and the
            // commercial-break title, the break text shows. Otherwise the on-air text stays.
            if (playing) {
                if (!artistName.isEmpty() && !trackName.isEmpty()) {
                    contentText = artistName + " - " + trackName;
                    tickerText = artistName + " - " + trackName;
                }
                else if (trackName.equals(commercialBreakString)) {
                    contentText = commercialBreakString;
                    tickerText = commercialBreakString;
                }

                // The action button broadcasts to NotificationPlayerBroadcastReceiver. The
                // broadcast asks for stop while playing and for play while stopped.
                intent.setAction(BROADCAST_PLAYER_STOP);
            } else {
                intent.setAction(BROADCAST_PLAYER_PLAY);
                contentText = "";
            }

            // Request code 0 with no flags, so each rebuild refers to the same broadcast slot for
            // this receiver.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "branded_stream_notification_channel");
            notification
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(tickerText)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(contentIntent)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0)
                            .setMediaSession(mSession.getSessionToken()))
                    .setShowWhen(false);

            // While playing, the notification shows the album art, or the logo if no art has
            // loaded, and cannot be swiped away. The paused form only shows the logo and can be
            // swiped away once stopForeground(false) has run.
            if (playing) {
                if (albumBitmap != null) {
                    notification.setLargeIcon(albumBitmap);
                } else if (bm != null) {
                    notification.setLargeIcon(bm);
                }

                notification.addAction(R.drawable.notification_pause, "", pendingIntent);
                notification.setOngoing(true);

                startForeground(NOTIFICATION_ID, notification.build());
            } else {
                if (bm != null) {
                    notification.setLargeIcon(bm);
                }

                notification.addAction(R.drawable.notification_play, "", pendingIntent);
                startForeground(NOTIFICATION_ID, notification.build());
            }

            // Uses the static now-playing fields, so the session and lock-screen metadata always
            // follow the notification.
            updateMediaMetaData(trackName, artistName, albumBitmap);
        }
    }

    /**
     * Fills the media session's metadata and fills gaps with fallbacks. An empty artist becomes
     * the app name, an empty title becomes the stored on-air name, and missing art becomes the
     * station image.
     */
    private void updateMediaMetaData(String trackName, String artistName, Bitmap albumArt) {
        if (artistName.isEmpty()) {
            artistName = getString(R.string.app_name);
        }

        // If no on-air record is stored, the title stays empty.
        if (trackName.isEmpty()) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<OnAir> onAirRealms = realm.where(OnAir.class).findAll();
            if (onAirRealms != null) {
                if (onAirRealms.size() > 0) {

                    trackName = onAirRealms.first().getName();
                }
            }
            realm.close();
        }

        if (albumArt == null) {
            albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.station_image);
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, trackName);
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName);
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);

        mSession.setMetadata(builder.build());
    }

    /**
     * Static, so callers outside the service can ask for art too. The result is never returned. It
     * always travels as a BROADCAST_PLAYER_ALBUM intent, which carries either "artworkURL" or
     * "failed".
     */
    public static void downloadAlbumArtURL(final String artistName, final String trackName, final Context context) {
        String url = null;

        try {
            // Queries a public song-search service for one song, with artist and track URL-encoded
            // and joined by "+". For example, "A B" and "C" become "term=A+B+C".
            url = "http://ax.itunes.apple.com/WebObjects/MZStoreServices.woa/wa/wsSearch?term=" + URLEncoder.encode(artistName, "utf-8") + "+" + URLEncoder.encode(trackName, "utf-8") + "&limit=1&entity=song";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(context, Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Intent intent = new Intent(BROADCAST_PLAYER_ALBUM);

                    // Each shape problem marks the intent as failed. No results key, an empty
                    // list, or a first hit without artist or track fields all count as failures.
                    if (!response.has("results")) {
                        albumArtFailed(intent);
                    } else {
                        JSONArray dataArray = response.getJSONArray("results");

                        if (dataArray.length() > 0) {
                            JSONObject objectData = dataArray.getJSONObject(0);

                            // Only the first hit is checked for the artist and track fields. Their
                            // values are not compared with the values that were searched for.
                            if (!objectData.has("artistName") || !objectData.has("trackName")) {
                                albumArtFailed(intent);
                            } else {
                                if (objectData.has("artworkUrl100")) {
                                    String albumArtURL = objectData.getString("artworkUrl100");

                                    System.out.println(albumArtURL);

                                    if (!albumArtURL.isEmpty()) {
                                        // Asks for a larger image by editing the size in the path.
                                        // For example, ".../100x100bb.jpg" becomes
                                        // ".../360x360bb.jpg".
                                        albumArtURL = albumArtURL.replace("100x100", "360x360");
                                        intent.putExtra("artworkURL", albumArtURL);
                                    }
                                } else {
                                    albumArtFailed(intent);
                                }
                            }
                        } else {
                            albumArtFailed(intent);
                        }
                    }

                    // A present but empty artwork URL sends an intent with neither extra, and the
                    // receiver then does nothing.
                    if (context != null) {
                        context.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors send no broadcast, so the notification keeps the logo.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        if (context != null) {
            VolleySingleton.getInstance(context).addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Marks a lookup as failed. The album receiver checks for this extra before it looks for an
     * artwork URL.
     */
    private static void albumArtFailed(Intent intent) {
        intent.putExtra("failed", true);
    }


    /**
     * Fetches the app homepage JSON and keeps exactly one OnAir record in Realm. sendNotification
     * and updateMediaMetaData read that record for their fallback text.
     */
    protected void downloadOnAirInfo()
    {
        String homePageURL = Utility.buildBaseUrl(this);
        homePageURL += "/app-homepage/";

        BrandedJsonObjectRequest jsObjRequest = new BrandedJsonObjectRequest(getApplicationContext(), Request.Method.GET, homePageURL, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                final Realm realm = Realm.getDefaultInstance();

                if (realm != null) {
                    try {
                        // The path is requiredSections → widget_onair → articles. If any level is
                        // missing, the stored record is left as it is.
                        if (response.has("requiredSections")) {
                            final JSONObject requiredSections = response.getJSONObject("requiredSections");

                            if (requiredSections.has("widget_onair")) {
                                final JSONObject onairWidget = requiredSections.getJSONObject("widget_onair");

                                if (onairWidget.has("articles")) {
                                    JSONArray dataArray = onairWidget.getJSONArray("articles");

                                    // Only the first article is stored. It is read before the
                                    // old one is deleted, so an empty list keeps the stored item.
                                    JSONObject objectData = dataArray.getJSONObject(0);

                                    // Delete all previous OnAir items & insert the first article
                                    realm.beginTransaction();
                                    // The delete is committed in its own transaction before the
                                    // new record is created. Between the two commits, readers on
                                    // other threads may briefly see no OnAir record.
                                    realm.where(OnAir.class).findAll().deleteAllFromRealm();
                                    realm.commitTransaction();

                                    // Title and phone are set inside this second transaction,
                                    // because Realm only lets managed objects change within a
                                    // write transaction.
                                    realm.beginTransaction();

                                    OnAir onAir = realm.createObject(OnAir.class);

                                    if (objectData.has("title")) {
                                        String onAirTitle = objectData.getString("title");
                                        onAir.setName(Html.fromHtml(onAirTitle).toString());
                                    }

                                    if (objectData.has("on_air")) {
                                        JSONObject onAirInfo = objectData.getJSONObject("on_air");

                                        if (onAirInfo.has("phone")) {
                                            onAir.setPhone(onAirInfo.getString("phone"));
                                        }
                                    }

                                    realm.commitTransaction();

                                    // The records are read back only for logging. The Realm
                                    // instance is closed after the try block, whether parsing
                                    // succeeded or not.
                                    RealmResults<OnAir> onAirRealms = realm.where(OnAir.class).findAll();
                                    System.out.println(onAirRealms);

                                    // The notification is rebuilt so it shows the new on-air name,
                                    // while the stream still plays.
                                    if (BrandedApplication.getContext().isPlaying() && !BrandedApplication.getContext().isPodcastPlaying())
                                        sendNotification(true);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    realm.close();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());

                System.out.println(error);
            }
        });

        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }
}
