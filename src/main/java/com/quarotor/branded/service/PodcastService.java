/*
 * Handles player commands for podcasts and builds the Android Auto browse lists from Realm. PLAY
 * resumes a paused player or else falls through to PLAY_REMOTE, which plays the application's
 * selected podcast from the start. STOP pauses, and FORWARD and BACKWARD move by JUMP_MS. The two
 * static generators take a Realm the caller opened, close it after reading, and send the list
 * through the browser Result.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

// plays the selected podcast
public class PodcastService extends PlayerService {

    private static final int JUMP_MS = 30000;

    @Override
    protected void onAction(String action) {
        // A null action throws here because a String switch calls hashCode on it; actions that
        // match no case do nothing.
        switch (action) {
            case "com.quarotor.k945.ACTION_PLAYER_PLAY":
                if (player != null) {
                    resume();
                    break;
                }
                // nothing paused: play the selected podcast
            case "com.quarotor.k945.ACTION_PLAYER_PLAY_REMOTE":
                // PLAY_REMOTE always restarts from zero, even when a player exists, because play
                // releases the old player first.
                Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
                // If nothing is selected, or no stored podcast has that URL, the player and the
                // flags stay untouched.
                if (podcast != null) {
                    play(podcast.getPodcastURL());
                }
                break;
            case "com.quarotor.k945.ACTION_PLAYER_STOP":
                halt();
                break;
            case "com.quarotor.k945.ACTION_PLAYER_FORWARD":
                seekBy(JUMP_MS);
                break;
            case "com.quarotor.k945.ACTION_PLAYER_BACKWARD":
                seekBy(-JUMP_MS);
                break;
        }
    }

    private void seekBy(int ms) {
        if (player != null) {
            // Clamped at zero, so a back jump near the start lands at 0: position 12000 minus
            // 30000 gives -18000, which is sent as 0.
            player.seekTo(Math.max(0, player.getCurrentPosition() + ms));
        }
    }

    // pauses, keeping the position
    @Override
    protected void halt() {
        // The isPlaying check calls pause only on a started player; the podcast flag is cleared
        // even when nothing was playing.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        setPlaying(false);
    }

    @Override
    protected void setPlaying(boolean playing) {
        // Marks PODCASTS as the current player on a pause as well as on a play.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setPodcastPlaying(playing);
    }

    // the Podcasts folder's children: one browsable item per playlist, in the order given
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        // Playlists keep the order of the results passed in, so any sorting is the caller's job; a
        // playlist with no podcasts still gets an item.
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(mediaItem(playlist.getPlaylistId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        // Closes the caller's Realm before sending, so the caller must not use that Realm or the
        // passed playlists afterwards.
        realm.close();
        result.sendResult(mediaItems);
    }

    // a playlist's children: one playable item per podcast of that playlist
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm, String playlistId, List<MediaItem> mediaItems, Context context) {
        // Podcasts come in stored order; a playlistId that matches no podcast gives an empty list,
        // and the empty list is still sent.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            mediaItems.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Only the id and the title are set, so these items carry no icon or subtitle.
     */
    private static MediaItem mediaItem(String mediaId, String title, int flags) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build();
        return new MediaItem(description, flags);
    }
}
