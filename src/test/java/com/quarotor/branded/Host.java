/*
 * Drives the app under Robolectric, which records started services but never runs them. Host keeps
 * one instance per service class, built on first use, and hands each recorded start intent to that
 * instance's onStartCommand. Tests trigger work through start, session() or a browser, then call
 * waitFor, which alternates delivering intents, advancing the main looper and checking a
 * condition. Each Host starts a StationServer and sets it as the proxy, so the app's network calls
 * reach it. The remaining helpers read back browser children, notifications, session metadata and
 * analytics events. close must be called to release the player and stop the server.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.service.AndroidAutoService;
import com.quarotor.branded.service.StreamService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * Android's part in a run under Robolectric, which records started services but creates none: one
 * instance per service class, created on its first start, and its onStartCommand for each started
 * intent. The app's outside servers are the station stand-in, reached through the proxy setting.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final StationServer server;
    /**
     * Keyed by class name, because deliver only learns the name from the intent's component.
     */
    private final Map<String, Service> services = new HashMap<>();

    public Host() throws IOException {
        server = new StationServer().useAsProxy();
        // The now-playing names are static: a new process starts with none.
        StreamService.artistName = "";
        StreamService.trackName = "";
        StreamService.companionAdURL = "";
    }

    public void close() {
        // The shared player lives on the application and outlives each test's services, so it is
        // released here.
        if (BrandedApplication.getContext().getmPlayer() != null) {
            BrandedApplication.getContext().getmPlayer().release();
        }
        server.stop();
    }

    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate once, as Android would before the first onStartCommand.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Starts a service with an action, as the app's own components do. */
    public void start(Class<? extends Service> type, String action) {
        // Only records the start; nothing runs until deliver is called.
        ContextCompat.startForegroundService(app, new Intent(app, type).setAction(action));
    }

    /** Hands each started service intent to its service. */
    public void deliver() {
        Intent intent;
        // The loop also drains starts made during delivery, such as PodcastService stopping
        // StreamService, within the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // flags is fixed at 0 and startId at 1; PodcastService reads neither.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and hands on started services until the condition holds, for 10 s at most. */
    public void waitFor(String what, BooleanSupplier condition) {
        // Measured in real time. The looper's own clock is advanced separately by idleFor below.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Delivery comes before the check, so a condition met by a queued start already holds
            // in the first round.
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep lets threads other than the main one make progress between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, handing on started services. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // millis must stay under waitFor's 10 s limit, or the timeout fires first and idle throws
        // "timed out waiting for idle".
        waitFor("idle", () -> System.currentTimeMillis() > end);
    }

    /** Connects a media browser client to AndroidAutoService, as Android Auto does. */
    public MediaBrowserCompat connectBrowser() {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Robolectric's bindService then returns this binder for the component. The intent carries
        // SERVICE_INTERFACE because MediaBrowserServiceCompat answers only binds with that action.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service(AndroidAutoService.class)
                .onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor("the browser to connect", browser::isConnected);
        return browser;
    }

    /**
     * The session's callback binder, through which Android hands on what a controller (Android
     * Auto, a media button) asks. Robolectric's session service hands on nothing, so tests call it.
     */
    public static ISessionCallback session() {
        MediaSession session = (MediaSession) BrandedApplication.getContext().getmSession().getMediaSession();
        // Reads a private field of the framework session by reflection, so it depends on the
        // Android version that Robolectric models keeping that field name.
        return ReflectionHelpers.getField(session, "mCbStub");
    }

    /** The items a browser lists under parentId. */
    public List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // An array, so that the callback can set a flag that the lambda below can read.
        boolean[] loaded = {false};
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
                loaded[0] = true;
            }
        });
        waitFor("the children of " + parentId, () -> loaded[0]);
        // Unsubscribing lets a later call for the same parentId load afresh.
        browser.unsubscribe(parentId);
        return items;
    }

    public static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // String.valueOf turns a missing title into "null" rather than failing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    public static Notification notification(Service service) {
        // Only notifications passed to startForeground are seen here.
        return shadowOf(service).getLastForegroundNotification();
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The broadcast action of the notification's button. */
    public static String buttonAction(Notification notification) {
        // Takes the first action, so the notification must have at least one; PodcastService's has
        // exactly one.
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction();
    }

    /**
     * What the app last set as the session's metadata. Robolectric hands it to no controller, so
     * it is read where the session keeps it.
     */
    public static MediaMetadataCompat sessionMetadata() {
        // mImpl and mMetadata are private fields of MediaSessionCompat and its implementation,
        // read by reflection.
        Object impl = ReflectionHelpers.getField(BrandedApplication.getContext().getmSession(), "mImpl");
        return ReflectionHelpers.getField(impl, "mMetadata");
    }

    /** The analytics events logged so far, one line each. */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        // AndroidAutoServiceTest expects each line to contain action=<word> and to end with
        // source=<source>.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }
}
