/*
 * Routes the stop and play broadcasts from the podcast notification to PodcastService, reusing
 * StreamService's broadcast and action constants. Both branches act only when the application-wide
 * selected podcast is set. Otherwise the broadcast is dropped without starting the service or
 * logging anything. Each command that goes through records two analytics events.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context != null && intent != null)
        {
            if (intent.getAction().equals(StreamService.BROADCAST_PLAYER_STOP))
            {
                // The podcast comes from the shared application object, not from the intent
                // extras, so it must already be selected before the notification is used.
                if (BrandedApplication.getContext().getSelectedPodcast() != null)
                {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    // PodcastService is addressed with StreamService's action constant, so the two
                    // services share these action strings.
                    playerIntent.setAction(StreamService.ACTION_PLAYER_STOP);
                    ContextCompat.startForegroundService(context, playerIntent);

                    // Two events are sent for each tap: a generic podcast event with a null third
                    // argument, and a player event tagged with the lock-screen source.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
            else if (intent.getAction().equals(StreamService.BROADCAST_PLAYER_PLAY))
            {
                // The same guard as the stop branch applies here, so a play tap with no selected
                // podcast is ignored.
                if (BrandedApplication.getContext().getSelectedPodcast() != null)
                {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
                    ContextCompat.startForegroundService(context, playerIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // This mirrors the pause branch but uses AUDIO_PLAYBACK as the player event.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
