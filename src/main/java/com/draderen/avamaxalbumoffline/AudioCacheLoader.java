package com.draderen.avamaxalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra into a map and registers it with
 * AudioCacheService, then broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR when it
 * can't be read, CANCELLED when it is stopped first. Each broadcast carries FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", filename);
        broadcast.putExtra("com.example.avamaxalbumoffline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
