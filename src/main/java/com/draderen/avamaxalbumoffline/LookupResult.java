package com.draderen.avamaxalbumoffline;

/**
 * What a track lookup found: the track's tags, or null when it has none.
 */
public class LookupResult {
    public final TrackInfo trackInfo;

    public LookupResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
