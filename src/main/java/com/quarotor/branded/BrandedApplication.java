/*
 * Keeps the app-wide state that the playback services and the rest of the app share through the
 * static getContext(): one media session, one ExoPlayer at a time, the current player type, a
 * podcast flag, the selected podcast's URL and an external stream URL. onCreate sets the static
 * instance first, so getContext() returns null until the application is created. It then starts
 * Realm and the image loader, creates the notification channel that player notifications post to,
 * and seeds the stored stream address on a first run. It also counts started activities so that
 * isInBackground can tell when no screen is showing.
 */
package com.quarotor.branded;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.StreamingPlayer;

import io.realm.Realm;

/**
 * Holds what the services share: the media session, the one player, which player is current and
 * the selected podcast.
 */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE, PODCASTS
    }

    /**
     * Set in onCreate. The process has one Application, so this stays valid for the life of the
     * process.
     */
    private static BrandedApplication instance;

    private MediaSessionCompat mSession;
    /**
     * PodcastService releases whatever player is here before it stores its own, so isPlaying
     * covers the stream and a podcast alike.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * Tells a podcast from the live stream while isPlaying is true. PodcastService sets it and
     * reads it before it stops a playing stream.
     */
    private boolean podcastPlaying = false;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    private String selectedPodcastURL;
    private String externalStreamURL;
    /**
     * Raised on each activity start and lowered on each stop, so it counts the activities now
     * visible. Zero means the app is in the background.
     */
    private int startedActivities = 0;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Realm.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Channels exist only from API 26 (O) on, and older versions post without one. The id must
        // match the one that notification builders pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("branded_stream_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // The stream address is stored once. A first run, with no StreamingPlayer row, stores the
        // stream_url resource, and later runs keep whatever row is already there.
        Realm realm = Realm.getDefaultInstance();
        if (realm.where(StreamingPlayer.class).findAll().size() == 0) {
            realm.beginTransaction();
            realm.createObject(StreamingPlayer.class).setHlsUrl(getString(R.string.stream_url));
            realm.commitTransaction();
        }
        // Closes only this local instance; the rest of the code opens its own.
        realm.close();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public SimpleExoPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(SimpleExoPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    /**
     * True while the shared player is set to play, whatever it plays.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /**
     * The stored Podcast with the selected URL, or null.
     */
    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        // Returns a live object from the default Realm instance. When no row matches, findFirst
        // gives null.
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }

    public String getExternalStreamURL() {
        return externalStreamURL;
    }

    public void setExternalStreamURL(String externalStreamURL) {
        this.externalStreamURL = externalStreamURL;
    }

    /**
     * True when no activity of the app is started.
     */
    public boolean isInBackground() {
        return startedActivities == 0;
    }
}
