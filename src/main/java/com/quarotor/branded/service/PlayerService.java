/*
 * Each start command first puts the service in the foreground with a plain notification, creating
 * its channel on Android O and later, then hands the intent's action to the subclass. play
 * replaces any earlier MediaPlayer, prepares the URL synchronously and calls resume. resume halts
 * the other service if it started last, so the two services never play at once. Each subclass
 * decides what halt does and which BrandedApplication flag setPlaying keeps.
 */
package com.quarotor.branded.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;

import java.io.IOException;

// what both players share: the foreground notification, the MediaPlayer, one player playing at a time
public abstract class PlayerService extends Service {

    private static final String CHANNEL_ID = "player";

    // the service whose player started last
    private static PlayerService current;

    /**
     * Null before the first play and after a failed prepare; StreamService also sets it back to
     * null when it halts.
     */
    protected MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Runs for every command and before the action, so the service is in the foreground even
        // when the action itself does nothing.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .build());

        // Precondition: the intent and its action are non-null. START_NOT_STICKY keeps the system
        // from restarting a killed service with a null intent.
        onAction(intent.getAction());
        return START_NOT_STICKY;
    }

    protected abstract void onAction(String action);

    // what ACTION_PLAYER_STOP does
    protected abstract void halt();

    // keeps BrandedApplication's state for this player
    protected abstract void setPlaying(boolean playing);

    // plays the url from the start
    protected void play(String url) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.prepare();
        } catch (IOException e) {
            // On failure the player is released and cleared, and resume is never reached, so the
            // playing flags stay as they were.
            Log.e(getClass().getSimpleName(), "cannot play " + url, e);
            player.release();
            player = null;
            return;
        }
        resume();
    }

    protected void resume() {
        // Only another service is halted; resuming the same service just restarts its own player.
        // Example: while the stream plays, a podcast plays, so current is StreamService; its halt
        // releases the stream and clears isPlaying, and then current becomes PodcastService.
        if (current != null && current != this) {
            current.halt();
        }
        current = this;
        player.start();
        setPlaying(true);
    }
}
