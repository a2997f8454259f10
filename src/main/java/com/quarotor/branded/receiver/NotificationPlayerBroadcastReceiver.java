/*
 * Turns the stop and play broadcasts from the lock-screen stream notification into commands for
 * StreamService. Each command is sent through a foreground-service start and then logged as a
 * streaming player analytics event.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null context or intent is ignored, as is an action that matches neither constant.
        if (context != null && intent != null)
        {
            if (intent.getAction().equals(StreamService.BROADCAST_PLAYER_STOP))
            {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction(StreamService.ACTION_PLAYER_STOP);
                // ContextCompat.startForegroundService uses a foreground start on newer Android
                // versions, which obliges the service to promote itself soon after it receives the
                // action.
                ContextCompat.startForegroundService(context, playerIntent);

                // A stop is recorded as "pause" with the source "lock screen", so it matches the
                // wording used for session callbacks.
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            }
            else if (intent.getAction().equals(StreamService.BROADCAST_PLAYER_PLAY))
            {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction(StreamService.ACTION_PLAYER_PLAY);
                ContextCompat.startForegroundService(context, playerIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
