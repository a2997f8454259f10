/*
 * Sends analytics events to Firebase Analytics. Each method builds a Bundle of string parameters
 * and logs it under a fixed event name, and the podcast events start from the podcast's id and
 * title. The class holds no state, so the lazily made single instance only gives callers one
 * shared object.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Each call logs one Firebase event with its values.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK, AUDIO_PAUSE
    }

    private static Analytics instance;

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String source, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("action", action);
        // A null source leaves the key out of the event.
        if (source != null) {
            bundle.putString("source", source);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast);
        bundle.putString("source", source);
        // The event name is the enum name in lower case, so AUDIO_PLAYBACK logs as audio_playback.
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(), bundle);
    }

    public void trackFirebaseBackgroundEvent(String type, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        FirebaseAnalytics.getInstance(context).logEvent("background", bundle);
    }

    /**
     * podcast must not be null, because its getters are called directly.
     */
    private static Bundle podcastBundle(Podcast podcast) {
        Bundle bundle = new Bundle();
        bundle.putString("podcast_id", podcast.getPodcastId());
        bundle.putString("podcast_title", podcast.getTitle());
        return bundle;
    }
}
