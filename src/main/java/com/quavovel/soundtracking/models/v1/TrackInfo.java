package com.quavovel.soundtracking.models.v1;

/**
 * Track and artist of a song picked on the device, before it is looked up.
 */
public class TrackInfo {

    private String track;
    private String artist;

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * The search text for the song, artist first: "Artist Track". A missing part is left out.
     */
    public String getTrackInfos() {
        return ((artist == null ? "" : artist) + " " + (track == null ? "" : track)).trim();
    }
}
