/*
 * Realm model of one podcast: its own id, the id of the playlist it belongs to, a title and the
 * URL to play.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    private String podcastId;
    private String playlistId;
    private String title;
    /**
     * The playlistId and podcastURL fields are queried by name as strings elsewhere, so renaming
     * either field breaks those lookups without a compile error.
     */
    private String podcastURL;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }
}
