/*
 * Runs one user scenario end to end and prints each step rather than asserting. Android Auto
 * connects and lists the root, plays the live stream by media id, and then the notification's
 * pause button is sent and the stream stops. Every wait goes through Host.waitFor, so a step that
 * never happens fails with a timeout that names it.
 */
package com.quarotor.branded;

import android.app.Notification;
import android.support.v4.media.MediaBrowserCompat;

import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its user does, with Robolectric as Android and the station stand-in as its
 * servers: Android Auto connects and plays "Listen Live", then the notification's pause is tapped.
 * Run it with: mvn -B test -Dtest=RunApp (the test suite leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("== Station stand-in on 127.0.0.1:" + host.server.getPort() + "; the app came up as " + host.app);

        MediaBrowserCompat browser = host.connectBrowser();
        System.out.println("== Android Auto lists the root: " + Host.titles(host.children(browser, browser.getRoot())));

        System.out.println("== Android Auto plays Listen Live");
        // Sent straight to the session's callback binder, with the media id used for the live
        // stream.
        Host.session().onPlayFromMediaId("auto", 0, 0, "listenLiveMediaId", null);
        host.waitFor("the stream to play", () -> BrandedApplication.getContext().isPlaying());
        StreamService service = host.service(StreamService.class);
        // A separate wait from playback, because the notification may not yet carry the on-air
        // text when the player starts.
        host.waitFor("the on-air notification", () -> Host.text(Host.notification(service)).startsWith("On Air: "));
        System.out.println("== The stand-in served: " + host.server.getRequests());
        print(Host.notification(service));

        System.out.println("== The notification's pause is tapped");
        // Sending the PendingIntent broadcasts the pause action. waitFor then runs the looper and
        // delivers any service starts that follow from it.
        Host.notification(service).actions[0].actionIntent.send();
        host.waitFor("the stream to stop", () -> !BrandedApplication.getContext().isPlaying());
        print(Host.notification(service));
        host.close();
    }

    private static void print(Notification notification) {
        System.out.println("== Notification: title \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\", text \"" + Host.text(notification) + "\", button " + Host.buttonAction(notification));
    }
}
