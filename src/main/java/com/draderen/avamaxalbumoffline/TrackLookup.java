package com.draderen.avamaxalbumoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever off the main thread, from a local file path or
 * from the track's URI. Every lookup ends in onLookupResult; one that fails calls onLookupError
 * first, with -1 when the source can't be read and -3 when the track has none.
 */
class TrackLookup extends AsyncTask<String, Void, Void> {

    interface LookupListener {
        void onLookupResult(LookupResult lookupResult);

        void onLookupError(String message, int code);
    }

    private final LookupListener listener;

    TrackLookup(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... sources) {
        String source = sources[0];
        TrackInfo trackInfo = null;
        if (source == null || source.isEmpty()) {
            listener.onLookupError("The track has no source", -3);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (source.startsWith("/")) {
                    retriever.setDataSource(source);
                } else {
                    retriever.setDataSource(source, new HashMap<String, String>());
                }
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                if (artist != null || album != null || year != null) {
                    trackInfo = new TrackInfo(artist, album, year);
                }
            } catch (RuntimeException e) {
                listener.onLookupError(e.toString(), -1);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onLookupResult(new LookupResult(trackInfo));
        return null;
    }
}
