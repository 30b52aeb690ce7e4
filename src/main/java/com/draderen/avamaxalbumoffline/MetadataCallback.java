package com.draderen.avamaxalbumoffline;

/**
 * Receives the tags read from a track.
 */
interface MetadataCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
