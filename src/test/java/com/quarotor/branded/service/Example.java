/*
 * main runs a single Robolectric test method through JUnitCore and passes the media id as a system
 * property, since a test method takes no arguments. Car.run stores the sample data, switches to
 * car mode and prints the browse tree depth-first. It then plays the chosen id and reports which
 * player is playing and the session state.
 */
package com.quarotor.branded.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The README's start: runs the app in Robolectric and does Android Auto's part, in car mode.
public class Example {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Defaults to the live stream when no argument is given; a podcast id such as pod1 plays
        // that podcast, and an unknown id plays nothing.
        System.setProperty("mediaId", args.length > 0 ? args[0] : "listenLiveMediaId");
        Result result = new JUnitCore().run(Request.method(Car.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Prints each failure's stack trace first, then exits with status 0 only if the run
        // passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Car {
        @Test
        public void run() throws Exception {
            // Sends Robolectric's log, including the analytics events, to standard output.
            ShadowLog.stream = System.out;
            CarHost.storeSample();
            CarHost car = new CarHost();
            shadowOf(car.app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
            System.out.println("root " + car.root());
            print(car, car.root(), "  ");
            String id = System.getProperty("mediaId");
            System.out.println("play " + id + ": started " + car.send("onPlayFromMediaId", id, null));
            BrandedApplication app = BrandedApplication.getContext();
            // isPodcastPlaying is checked first, so getSelectedPodcast, which can return null, is
            // read only while a podcast plays.
            System.out.println(app.isPodcastPlaying() ? "playing podcast " + app.getSelectedPodcast().getPodcastURL()
                    : app.isPlaying() ? "playing live stream " + app.getString(R.string.stream_url) : "playing nothing");
            PlaybackStateCompat state = car.state();
            // state is null when nothing has played, and then it prints as null.
            System.out.println("session: " + (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING ? "PLAYING " : "") + state);
        }

        private void print(CarHost car, String parentId, String indent) {
            for (MediaItem item : car.children(parentId)) {
                System.out.println(indent + item.getMediaId() + " \"" + item.getDescription().getTitle() + "\"");
                // Recurses only into browsable items, indenting by two more spaces per level.
                if (item.isBrowsable()) print(car, item.getMediaId(), indent + "  ");
            }
        }
    }
}
