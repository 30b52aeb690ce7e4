package com.draderen.avamaxalbumoffline;

/**
 * The hooks through which the playlist managers hand the audio service its playlist. The audio
 * player itself is not part of this code.
 */
public class AudioService {

    private static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
