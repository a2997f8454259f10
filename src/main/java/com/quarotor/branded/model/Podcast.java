/*
 * Realm model for one podcast episode. It is found by podcastURL when it is the selected one and
 * listed under its playlist by playlistId. podcastId serves as its Android Auto media id, and the
 * URL is what the player loads.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * One podcast episode; playlistId is the id of the PodcastPlaylist that holds it.
 */
public class Podcast extends RealmObject {

    private String podcastId;
    private String podcastURL;
    private String title;
    private String playlistId;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }
}
