package com.draderen.avamaxalbumoffline;

/**
 * One track in the audio cache: the name of its local file, whether it is cached, and the state
 * and progress of its download.
 */
public class CacheItem {

    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename;
    public boolean cached;
    public DownloadState state = DownloadState.READY;
    public int progress;

    /**
     * An item for a track that is in no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
