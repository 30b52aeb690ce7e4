/*
 * Runs each SET_DOWNLOADED request on the IntentService worker thread, one at a time, so this
 * service never runs two updates at once. It changes the map AudioCacheService returns for the
 * file when there is one, otherwise the map read from disk, then writes it back. Running in the
 * foreground on Android O and later comes from the saver's shared helper.
 */
package com.draderen.avamaxalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than the selected one: SET_DOWNLOADED marks
 * KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file, then
 * broadcasts SAVED with KEY, PATH and the extras it was given; ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action end here and send no broadcast.
        if (!"com.example.avamaxalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFilename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.avamaxalbumoffline.extra.KEY");
        String path = intent.getStringExtra("com.example.avamaxalbumoffline.extra.PATH");
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.SAVED");
        // Cancellation is checked once, before any work; once the update has begun it runs to the
        // end.
        if (cancelled) {
            broadcast.setAction("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        // No file yet means this is the cache file's first recorded download, so
                        // an empty map is started; any other read failure falls through to ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the file name is kept, e.g. /storage/x/1a2b-song.mp3 becomes 1a2b-song.mp3;
                // getLocalPath rebuilds the full path under the map's audio directory.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.save(this, cacheFilename);
                // SAVED carries every extra of the request, so a receiver gets PATH and
                // AUDIO_CACHE_FILENAME back as sent.
                broadcast.putExtras(intent.getExtras());
            } catch (IOException e) {
                e.printStackTrace();
                broadcast.setAction("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.ERROR");
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.avamaxalbumoffline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
