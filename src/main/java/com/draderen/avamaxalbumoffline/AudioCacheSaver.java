package com.draderen.avamaxalbumoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra to that file in the app's private
 * files, then broadcasts SAVED, ERROR, or CANCELLED when it is stopped before it starts writing.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started as foreground services on Android O and later.
     */
    static void startInForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (cancelled) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.avamaxalbumoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
