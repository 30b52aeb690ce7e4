/*
 * Carries a track's artist, album and year as MediaMetadataRetriever gave them; any of them may be
 * null.
 */
package com.draderen.avamaxalbumoffline;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
