/*
 * Starts the media browser service in Robolectric and connects a MediaBrowserCompat to it the way
 * a car does. It then drives the app three ways: browsing with root and children, session commands
 * with send, and reading the published playback state with state. send also runs every player
 * service the session started, keeping one controller per service class so later commands reach
 * the same instance and its player. storeSample fills the store with two playlists and three
 * podcasts whose URLs are built from their ids.
 */
package com.quarotor.branded.service;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Android Auto's part, for the tests and the example: browses AndroidAutoService and sends it commands.
public class CarHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final MediaBrowserCompat browser;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> players = new HashMap<>();

    public CarHost() {
        // Every source is reported as 60 seconds long with no preparation delay, so prepare
        // succeeds without a network and positions up to 60000 can be reached.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
        // Robolectric binds this component name to the service's own binder, so connect below
        // talks to this instance directly.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name)));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection completes on the main looper; idling lets it finish before any browse or
        // send.
        shadowOf(getMainLooper()).idle();
        // Drops any start requests made during setup, so send reports only the starts caused by
        // its own command.
        shadowOf(app).clearStartedServices();
    }

    public static void storeSample() {
        // Playlists are inserted as Sports and then Morning Show, so a title sort visibly differs
        // from insertion order.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            for (String[] p : new String[][]{{"pl1", "Sports"}, {"pl2", "Morning Show"}}) {
                PodcastPlaylist playlist = new PodcastPlaylist();
                playlist.setPlaylistId(p[0]);
                playlist.setTitle(p[1]);
                realm.insert(playlist);
            }
            for (String[] p : new String[][]{{"pod1", "pl1", "Match Day"}, {"pod2", "pl1", "Transfer Talk"}, {"pod3", "pl2", "Wake Up"}}) {
                Podcast podcast = new Podcast();
                podcast.setPodcastId(p[0]);
                podcast.setPlaylistId(p[1]);
                podcast.setTitle(p[2]);
                // Each URL is built from the podcast id, so pod3's URL ends in pod3.mp3; the
                // player shadow supplies the media info, so nothing is fetched.
                podcast.setPodcastURL("http://localhost:8000/" + p[0] + ".mp3");
                realm.insert(podcast);
            }
        });
    }

    public String root() {
        return browser.getRoot();
    }

    public List<MediaBrowserCompat.MediaItem> children(String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Subscribes and idles so the service can deliver the children, then unsubscribes so a
        // later call for the same parent starts fresh; if no children are delivered, the list
        // stays empty.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                items.addAll(children);
            }
        });
        shadowOf(getMainLooper()).idle();
        browser.unsubscribe(parentId);
        return items;
    }

    // calls the session's framework callback as the car's system does, runs the services it starts, returns them
    public List<String> send(String command, Object... args) throws Exception {
        // mCbStub is the framework session's callback binder, the object another process's
        // controller would call; its methods take the calling package, pid and uid before their
        // own arguments.
        Object stub = ReflectionHelpers.getField(BrandedApplication.getContext().getmSession().getMediaSession(), "mCbStub");
        for (Method method : stub.getClass().getMethods()) {
            // Every public method with this name is invoked, so an overloaded name would be called
            // once per overload.
            if (method.getName().equals(command)) {
                // Sized by the method's parameter count, so args must supply exactly the rest:
                // onPlayFromMediaId takes a media id and an extras bundle, hence the trailing null
                // in the tests.
                Object[] all = new Object[method.getParameterCount()];
                all[0] = app.getPackageName();
                all[1] = all[2] = 0;
                System.arraycopy(args, 0, all, 3, args.length);
                method.invoke(stub, all);
            }
        }
        // Session callbacks are posted to the main looper; idling runs them before the start
        // requests are read.
        shadowOf(getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        Intent intent;
        // Runs each start request once and in order; for example, playing listenLiveMediaId yields
        // a single StreamService PLAY entry.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            started.add(type.getSimpleName() + " " + intent.getAction());
            // computeIfAbsent builds and creates a service only on its first start; later intents
            // reach the same instance, so its player persists across commands, as on a device.
            players.computeIfAbsent(type, t -> Robolectric.buildService(t).create()).withIntent(intent).startCommand(0, 1);
        }
        return started;
    }

    public <T extends Service> T service(Class<T> type) {
        // Throws NullPointerException for a service type that no send has started yet.
        return type.cast(players.get(type).get());
    }

    public PlaybackStateCompat state() {
        // Null until the session has been given a playback state.
        return BrandedApplication.getContext().getmSession().getController().getPlaybackState();
    }
}
