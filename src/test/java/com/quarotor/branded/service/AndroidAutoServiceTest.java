/*
 * Robolectric tests of the Android Auto media service, driven through CarHost. They browse the
 * root and the podcast folders, send session callbacks as the car would, and check which player
 * services started with which actions. They also check the MediaPlayer state, the session's
 * playback state and the logged analytics events. Each test starts with an empty store, because
 * Realm.init runs at application start, and adds the sample playlists only where a test needs
 * them.
 */
package com.quarotor.branded.service;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    /**
     * Written the way CarHost.send reports a started service: the service's simple class name, a
     * space, then the intent action.
     */
    private static final String STREAM_PLAY = "StreamService com.quarotor.k945.ACTION_PLAYER_PLAY";
    private static final String STREAM_STOP = "StreamService com.quarotor.k945.ACTION_PLAYER_STOP";
    private final BrandedApplication app = BrandedApplication.getContext();

    private static List<String> ids(List<MediaItem> items) {
        return items.stream().map(MediaItem::getMediaId).collect(Collectors.toList());
    }

    private static Intent key(int action, int code) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    /**
     * Events are read back from the FirebaseAnalytics log tag, each as the event name followed by
     * key=value pairs.
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static void assertState(CarHost car, int state, long actions) {
        assertEquals(state, car.state().getState());
        assertEquals(actions, car.state().getActions());
    }

    @Test
    public void rootHoldsThePodcastsFolderOnlyWhenPlaylistsAreStored() {
        // Without stored playlists the root lists only the live item; after storeSample the
        // podcasts folder comes first, browsable and with an icon, and the live item is playable.
        CarHost car = new CarHost();
        assertEquals(List.of("listenLiveMediaId"), ids(car.children(car.root())));
        CarHost.storeSample();
        List<MediaItem> root = car.children(car.root());
        assertEquals(List.of("podcastsMediaId", "listenLiveMediaId"), ids(root));
        assertTrue(root.get(0).isBrowsable() && root.get(1).isPlayable());
        assertNotNull(root.get(0).getDescription().getIconBitmap());
    }

    @Test
    public void podcastsFolderSortsPlaylistsByTitleAndAPlaylistListsItsOwnPodcasts() {
        CarHost.storeSample();
        CarHost car = new CarHost();
        // Sorted by title, ascending: Morning Show (pl2) comes before Sports (pl1), the reverse of
        // insertion order.
        assertEquals(List.of("pl2", "pl1"), ids(car.children("podcastsMediaId")));
        // pl1 holds pod1 and pod2 in insertion order; pod3 belongs to pl2 and is left out.
        List<MediaItem> podcasts = car.children("pl1");
        assertEquals(List.of("pod1", "pod2"), ids(podcasts));
        assertTrue(podcasts.get(0).isPlayable());
    }

    @Test
    public void playFromAPodcastIdPlaysItsUrlAndAnUnknownIdPlaysNothing() throws Exception {
        CarHost.storeSample();
        CarHost car = new CarHost();
        // An unknown id starts no service and leaves the session without any playback state.
        assertEquals(List.of(), car.send("onPlayFromMediaId", "unknown", null));
        assertNull(car.state());
        // pod3 goes through PLAY_REMOTE, which plays the selected podcast, so pod3's URL must be
        // selected before the service starts, as the data source check below confirms.
        assertEquals(List.of("PodcastService com.quarotor.k945.ACTION_PLAYER_PLAY_REMOTE"), car.send("onPlayFromMediaId", "pod3", null));
        MediaPlayer player = car.service(PodcastService.class).player;
        assertEquals(DataSource.toDataSource("http://localhost:8000/pod3.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && app.isPodcastPlaying());
        // While something plays, STOP is the only action the session offers.
        assertState(car, STATE_PLAYING, ACTION_STOP);
    }

    @Test
    public void listenLivePlaysTheStreamAndPauseStopsIt() throws Exception {
        CarHost car = new CarHost();
        assertEquals(List.of(STREAM_PLAY), car.send("onPlayFromMediaId", "listenLiveMediaId", null));
        StreamService stream = car.service(StreamService.class);
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), shadowOf(stream.player).getDataSource());
        assertTrue(stream.player.isPlaying());
        assertState(car, STATE_PLAYING, ACTION_STOP);
        // A pause on the stream maps to STOP, which releases the player: the flag clears, the
        // player becomes null, and the session offers PLAY again.
        assertEquals(List.of(STREAM_STOP), car.send("onPause"));
        assertFalse(app.isPlaying());
        assertNull(stream.player);
        assertState(car, STATE_STOPPED, ACTION_PLAY);
        // A second pause while nothing plays starts no service.
        assertEquals(List.of(), car.send("onPause"));
    }

    @Test
    public void aPodcastTakesOverTheStreamPausesKeepingItsPositionResumesAndJumps30Seconds() throws Exception {
        CarHost.storeSample();
        CarHost car = new CarHost();
        car.send("onPlayFromMediaId", "listenLiveMediaId", null);
        car.send("onPlayFromMediaId", "pod1", null);
        // Starting pod1 halts the stream through PlayerService.resume, so the live flag is now
        // false.
        assertFalse(app.isPlaying());
        MediaPlayer player = car.service(PodcastService.class).player;
        // Advances the clock 10 seconds; the player shadow, given 60-second media in CarHost, then
        // reports position 10000.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("PodcastService com.quarotor.k945.ACTION_PLAYER_STOP"), car.send("onStop"));
        assertFalse(player.isPlaying());
        // onPlay now starts PodcastService, the player used last, and PLAY resumes the existing
        // player at 10000 instead of restarting.
        assertEquals(List.of("PodcastService com.quarotor.k945.ACTION_PLAYER_PLAY"), car.send("onPlay"));
        assertTrue(player.isPlaying());
        assertEquals(10000, player.getCurrentPosition());
        // Forward: 10000 + 30000 = 40000. Back: 40000 - 30000 = 10000, which is above zero, so the
        // clamp in seekBy does not apply.
        car.send("onCustomAction", "jumpForward30", null);
        assertEquals(40000, player.getCurrentPosition());
        car.send("onCustomAction", "jumpBack30", null);
        assertEquals(10000, player.getCurrentPosition());
    }

    @Test
    public void lockScreenKeysToggleByIsPlayingAndKeyUpIsIgnored() throws Exception {
        CarHost car = new CarHost();
        String button = "onMediaButtonFromController";
        assertEquals(List.of(), car.send(button, key(ACTION_UP, KEYCODE_MEDIA_PLAY_PAUSE)));
        // PLAY_PAUSE toggles on the live flag: the first press, with nothing playing, starts the
        // stream, and the second press stops it.
        assertEquals(List.of(STREAM_PLAY), car.send(button, key(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals(List.of(STREAM_STOP), car.send(button, key(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE)));
        assertEquals(List.of(STREAM_PLAY), car.send(button, key(ACTION_DOWN, KEYCODE_MEDIA_PLAY)));
        assertEquals(List.of(STREAM_STOP), car.send(button, key(ACTION_DOWN, KEYCODE_MEDIA_STOP)));
        // Four key-down presses start services, yet only one play event and one pause event are
        // logged, both with the lock screen location.
        assertEquals(List.of("streaming_player action=play location=lock screen", "streaming_player action=pause location=lock screen"), events());
    }

    @Test
    public void playIsTrackedAsAndroidAutoOnlyInCarMode() throws Exception {
        CarHost car = new CarHost();
        car.send("onPlay");
        // Outside car mode, onPlay logs no event.
        assertEquals(List.of(), events());
        // Car mode on the shadow UiModeManager is what Utility.isCarUiMode checks; the second
        // onPlay then logs with the android auto location.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        car.send("onPlay");
        assertEquals(List.of("streaming_player action=play location=android auto"), events());
    }

    @Test
    public void manifestMediaButtonReceiverAbortsKeyedBroadcastsOnly() {
        List<String> reached = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -1 places this receiver below receivers of the default priority 0, so it hears
        // only the ordered broadcasts they do not abort.
        filter.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reached.add(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // The first intent carries a key event and is expected to be aborted; the second has none
        // and must pass through, leaving exactly one entry in reached.
        for (Intent intent : List.of(key(ACTION_DOWN, KEYCODE_MEDIA_PLAY), new Intent(Intent.ACTION_MEDIA_BUTTON))) {
            app.sendOrderedBroadcast(intent, null);
            // Ordered delivery runs on the main looper, so each broadcast is idled before the next
            // one is sent.
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(List.of(Intent.ACTION_MEDIA_BUTTON), reached);
    }
}
