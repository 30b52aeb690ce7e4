package com.draderen.avamaxalbumoffline;

/**
 * Tells the client that sets its listener of each change in a cached track's download state.
 */
public interface CacheEventSource {

    interface CacheEventListener {
        void onStatusChanged(String fileName, CacheItem.DownloadState state);
    }

    void setCacheEventListener(CacheEventListener listener);
}
