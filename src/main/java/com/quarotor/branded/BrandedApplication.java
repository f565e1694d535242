/*
 * Holds the state the player services and the session share: the media session, which player acted
 * last, whether the live stream or a podcast is playing, and the selected podcast's URL. onCreate
 * stores the single instance that getContext returns and initialises Realm, so getContext gives
 * null and Realm lookups cannot run before the application is created. getSelectedPodcast runs a
 * fresh Realm lookup of the URL on every call.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

public class BrandedApplication extends Application {

    public enum PlayerType { PODCASTS, LISTENLIVE }

    private static BrandedApplication instance;

    private MediaSessionCompat mSession;
    /**
     * Null until setCurrentPlayer is first called; each player service sets it whenever it changes
     * its own playing flag.
     */
    private PlayerType currentPlayer;
    private boolean playing;
    private boolean podcastPlaying;
    private String selectedPodcastURL;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    // whether the live stream plays
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    // the stored podcast whose URL was selected, null when there is none
    public Podcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        // With no URL set, this matches only a podcast stored with a null URL; if several podcasts
        // share the URL, the first one found is returned.
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
