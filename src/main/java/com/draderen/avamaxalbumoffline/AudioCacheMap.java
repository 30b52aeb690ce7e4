package com.draderen.avamaxalbumoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each track URI to its CacheItem. Downloads go to a folder of the app's own on external
 * storage; the map itself is saved to and loaded from the app's private files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for no map; AudioCacheService replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Every cache file starts with this. */
    private static final String FORMAT = "audiocache/1";

    public volatile DeleteListener deleteListener;
    public volatile CacheEventSource.CacheEventListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.DownloadState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * Tells statusListener when the state changes.
     */
    public void setStatus(String fromUri, CacheItem.DownloadState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(fromUri);
            changed = item.state != state;
            item.state = state;
        }
        CacheEventSource.CacheEventListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    public synchronized void setProgress(String fromUri, int percent) {
        item(fromUri).progress = percent;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.draderen.avamaxalbumoffline/files/audio").getAbsolutePath();
    }

    /**
     * Names the local file after the URI: its last path segment, after the URI's hash so that
     * tracks of the same name from different places don't meet.
     */
    public String createFilename(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return Integer.toHexString(fromUri.hashCode()) + "-" + (name != null ? name : "audio");
    }

    public synchronized void setFilename(String fromUri, String filename) {
        item(fromUri).filename = filename;
    }

    /**
     * An empty string when the URI has no local file name.
     */
    public synchronized String getLocalPath(String fromUri) {
        String filename = getItem(fromUri).filename;
        return filename != null ? new File(getDirectory(), filename).getAbsolutePath() : "";
    }

    /**
     * Carries in the other map's entries that this map lacks, and those it holds uncached where the
     * other's tell more (cached, or a download under way). Where both hold a URI cached at
     * different paths, the other's file is deleted and deleteListener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String fromUri = entry.getKey();
            CacheItem their = entry.getValue();
            String theirPath = other.getLocalPath(fromUri);
            if (!contains(fromUri) || (!isCached(fromUri) && (their.cached || their.state != CacheItem.DownloadState.READY))) {
                synchronized (this) {
                    CacheItem item = item(fromUri);
                    item.filename = their.filename;
                    item.cached = their.cached;
                    item.state = their.state;
                    item.progress = their.progress;
                }
            } else if (their.cached && !theirPath.equals(getLocalPath(fromUri))) {
                boolean success = new File(theirPath).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(fromUri, theirPath, success);
                }
            }
        }
    }

    /**
     * Writes each URI with its local file name and whether it is cached.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeUTF(FORMAT);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.filename != null);
                if (item.filename != null) {
                    out.writeUTF(item.filename);
                }
                out.writeBoolean(item.cached);
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file. A cached track loads DOWNLOADED,
     * any other READY.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (!FORMAT.equals(in.readUTF())) {
                throw new IOException(fileName + " holds no audio cache");
            }
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.filename = in.readBoolean() ? in.readUTF() : null;
                item.cached = in.readBoolean();
                item.state = item.cached ? CacheItem.DownloadState.DOWNLOADED : CacheItem.DownloadState.READY;
            }
            return map;
        }
    }
}
