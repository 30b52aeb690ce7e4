/*
 * Keeps the in-memory AudioCacheMap for one named cache file, starts audio downloads into it, and
 * hands loading, saving and updating of cache files to separate worker services. Commands arrive
 * through onStartCommand or through direct calls on the bound instance; each worker reports back
 * by local broadcast to one of four inner receivers registered in onCreate, which update item
 * state, the pending-download set and the active-download count, then send this service's own
 * broadcasts for the UI. A static registry from cache filename to AudioCacheMap is filled right
 * before the saver is started with only a filename, and is where switchCacheFile and the loader
 * receiver look for maps. A dirty check compares lastModifiedTime, moved by status changes and
 * loads, with lastSavedTime, moved by completed saves; saveIfChanged runs when the active-download
 * count reaches zero and in onDestroy.
 */
package com.draderen.avamaxalbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements CacheEventSource
{
    /**
     * Process-wide and shared by every instance, keyed by cache filename; null until the first
     * registerCacheMap call with a usable name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Name of the cache file that cacheMap belongs to; empty until a file is selected. It is
     * stamped on each download and compared by FileDownloaderReceiver to tell downloads for this
     * file from downloads for others.
     */
    private String currentFilename = "";
    /**
     * A load that waits for the running save; each saver outcome starts it and then clears it, and
     * startLoader and a finished load clear it too.
     */
    private String pendingFilename = "";


    /**
     * Dirty tracking in epoch milliseconds: isChanged is true while lastModifiedTime is newer than
     * lastSavedTime. For example, a change at 1000, a save started at 1200, another change at 1300
     * and the save completing leave lastSavedTime at 1200, so the cache still counts as changed.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Recorded by startSaver and copied to lastSavedTime only when that save reports SAVED.
     */
    private long savingStartedTime;

    /**
     * An empty or null filename is ignored; a null map removes the entry, so the same call both
     * adds and drops registrations.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }

        return null;
    }


    /**
     * Saves the current in-memory map under the given name whether or not it changed; callers that
     * want a dirty check test isChanged first, as onStartCommand does for ONLY_IF_CHANGED.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Only the current file is saved, and only when a status change or load happened after the
     * last completed save started.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a per-filename flag into the private preferences file that mergeCache reads, so a
     * cache file that was already merged or that the loader could not find is not loaded for
     * merging again; apply() writes it in the background.
     */
    private static void markNotFound(Context ctx, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save already running for the same filename is not started again; a save for a different
     * name replaces savingFilename, so the saver receiver accepts only the latest one's result.
     * The map is registered first because only the filename goes into the intent. On API 26 and
     * later startForegroundService is used, which Android requires for starting a service while
     * the app may be in the background.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (map != null)
            {
                if (!filename.equals(savingFilename))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCacheMap(filename, map);
                    intent.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", filename);
                    savingFilename = filename;
                    savingStartedTime = System.currentTimeMillis();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        startForegroundService(intent);
                    } else
                    {
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * When the registry has no map for the file, a fresh empty map becomes current and the loader
     * is started to fill it; the LOADED broadcast then calls back in here and finds the registered
     * map. When a map is registered, its listeners are pointed at this service so its changes are
     * broadcast and mark the cache dirty, and with merge set, entries held in a different current
     * map are copied into it before it becomes current.
     */
    private void switchCacheFile(String fileName, boolean merge)
    {
        AudioCacheMap map = getCacheMap(fileName);

        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = statusBroadcaster;

            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);

            cacheMap = map;
        }

        currentFilename = fileName;
    }


    /**
     * Both timestamps start at 0, so a fresh instance counts as unchanged until the first status
     * change or load.
     */
    private boolean isChanged()
    {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Built once and reused, so each progress update replaces the one notification instead of
     * adding another. It uses the channel that onCreate creates on API 26 and later; ongoing and
     * only-alert-once keep repeated progress updates silent and undismissable.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The set is created on first use and set back to null by the receivers when it empties;
     * adding a URI that is already tracked changes nothing.
     */
    private void trackDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Attached to every map this service adopts, turning each file-delete result into a DELETED
     * broadcast or an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success)
        {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Replaced by switchCacheFile and by merge loads, and set to null in onDestroy, which is why
     * the public methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * A single outside listener, replaced on each setCacheEventListener call; statusBroadcaster
     * forwards to it after the local broadcast.
     */
    private CacheEventSource.CacheEventListener statusListener;

    @Override
    public void setCacheEventListener(CacheEventListener listener)
    {
        statusListener = listener;
    }

    /**
     * Every status change first moves lastModifiedTime, so the next saveIfChanged writes the
     * cache, then broadcasts STATUS_CHANGE with the state's enum name and the item key, then
     * passes the change on to the outside listener if one is set.
     */
    private CacheEventListener statusBroadcaster = new CacheEventListener()
    {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.DownloadState state)
        {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.avamaxalbumoffline.extra.STATUS", state.name());
            intent.putExtra("com.example.avamaxalbumoffline.extra.FILE", fileName);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(fileName, state);
        }
    };

    /**
     * Names of the save and load in flight, empty when idle; the receivers drop results for any
     * other name, so a result that arrives after a newer request was started is ignored.
     */
    private String savingFilename;
    private String loadingFilename;


    /**
     * A plain request without overwrite or autoplay; see download for the return value.
     */
    public boolean enqueueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }


    /**
     * URIs for which a download was started or reported as running. Membership decides whether a
     * finish broadcast counts against activeDownloads, so each download is counted down once.
     */
    private Set<String> pendingDownloads;
    /**
     * Goes up once for each download started in download and down once for each tracked finish; it
     * is clamped at zero, and reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it and stays
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The item's state changes only
     * later, when FileDownloader reports CANCELLED to FileDownloaderReceiver; the current filename
     * and a timestamp go with the request.
     */
    public final void cancelDownload(String fromUri)
    {


        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.DownloadState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING)
            {
                Intent intent = new Intent("com.example.avamaxalbumoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.avamaxalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.avamaxalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates loads started by
     * mergeCache, whose entries are merged into the current cache, from plain loads of the current
     * file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // A merge load: the loaded map of another file takes in the current entries,
                    // becomes the current map under the current filename, and the other file is
                    // deleted from disk, flagged and unregistered. The current file itself is
                    // never merged, since that would delete it.
                    if (intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.MERGE_AND_DELETE", false))
                    {
                        if (!filename.equals(currentFilename))
                        {
                            AudioCacheMap temp = getCacheMap(filename);

                            if (temp != null)
                            {
                                temp.deleteListener = deleteListener;
                                temp.statusListener = statusBroadcaster;

                                if (temp != cacheMap && cacheMap != null)
                                    temp.mergeFrom(cacheMap);

                                cacheMap = temp;

                                // Registering under the current name makes the merged map what
                                // switchCacheFile finds and what the next saver run writes.
                                registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile != null && cacheFile.exists())
                                {
                                    // The delete runs as a background task and its result is not
                                    // checked.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onComplete(boolean success)
                                        {
                                        }
                                    }).execute(path);
                                }

                                // Flagging the file keeps mergeCache from loading it again now
                                // that its entries live in the current cache.
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the other file's registry entry, which still points at the
                                // map that is now current.
                                if (filename != null && filename.length() > 0)
                                    if (cacheMaps != null)
                                        cacheMaps.remove(filename);

                                // Marks the merged cache as changed so the next saveIfChanged
                                // writes the merged entries under the current name.
                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // With merge set, entries gathered in the current map while the load ran
                        // are kept in the loaded map.
                        switchCacheFile(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";

                        // Marks the loaded cache as changed, so the next saveIfChanged writes it
                        // back.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that updateDownloadedEntry handed over
     * because they belonged to another cache file. KEY carries the item URI and PATH its local
     * path.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.avamaxalbumoffline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.avamaxalbumoffline.extra.PATH");
                    // Autoplay is fired before the bookkeeping, so playback starts even when the
                    // URI was not tracked here.
                    if (intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplay = intent.getParcelableExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY_INTENT");
                        if (autoplay != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent means its target is gone; there is
                                // nothing to play, so the exception is ignored.
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException ce)
                            {
                            }
                        }
                    }

                    // Only a tracked URI counts down activeDownloads, so a result for a download
                    // this instance never counted cannot push the count down early.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // With two active downloads, the first finish leaves 1 and the service
                        // stays in the foreground; the second reaches 0, saves if changed and
                        // calls stopForeground(true), which also removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // An untracked result is still announced so the UI learns of the file.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.avamaxalbumoffline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.avamaxalbumoffline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, accepting only the save named in savingFilename. Every
     * outcome clears savingFilename and then starts any waiting load, so a queued load runs only
     * after the save ends.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.avamaxalbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a completed save moves lastSavedTime, to when it started, so a change
                    // made during the save still counts. Cancel and error leave the cache marked
                    // as changed.
                    lastSavedTime = savingStartedTime;

                    // Passes the result on as this service's own SAVED broadcast with the
                    // filename.
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bcast);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save is reported with the same CANCELLED broadcast as a
                    // cancelled load, carrying the filename.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save is reported as a generic error, and lastSavedTime is left
                    // alone so the cache stays dirty.
                    broadcastGenericError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. The actions differ, so at most one branch runs per
     * broadcast. A result is applied to the current map when its download was stamped with the
     * current filename, or when the current map holds the URI anyway.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.AUDIO_CACHE_FILENAME");
            // False for downloads started under another cache file or before any file was
            // selected.
            boolean current = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.example.avamaxalbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (current || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.avamaxalbumoffline.extra.TO_PATH");

                        // Setting the status goes through statusBroadcaster, which marks the cache
                        // dirty, and the URI is tracked so its finish counts down activeDownloads.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);
                        trackDownload(fromUri);

                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_DOWNLOADING);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
                        bcast.putExtra("com.example.avamaxalbumoffline.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(bcast);
                    }
                }
            }

            if ("com.example.avamaxalbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (current || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.example.avamaxalbumoffline.extra.TO_PATH");

                        // The cached flag is set before the status change, so a listener reacting
                        // to DOWNLOADED already sees the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplay = intent.getParcelableExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY_INTENT");
                            if (autoplay != null)
                            {
                                try
                                {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }

                        // Read before the URI is removed below, since afterwards isPending would
                        // always be false.
                        boolean pending = current || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Announced for every accepted result, whether or not it was counted.
                        broadcastDownloaded(fromUri, toPath);

                        if (pending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is also written to that file through
                    // AudioCacheUpdater, even when the current map held the URI and was updated
                    // above.
                    if (!current)
                    {
                        String toPath = intent.getStringExtra("com.example.avamaxalbumoffline.extra.TO_PATH");
                        updateDownloadedEntry(cacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (current || cacheMap.contains(fromUri))
                    {
                        // Both sizes default to 0 when missing.
                        long progress = intent.getLongExtra("com.example.avamaxalbumoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.avamaxalbumoffline.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.TO_PATH");

                        if (filename == null)
                            filename = "";
                        else
                        {
                            // Keeps only the name after the last separator, trying '/' before
                            // '\\'; "/data/cache/song.mp3" gives "song.mp3", and a path with
                            // neither is shown whole.
                            int slash = filename.lastIndexOf('/');

                            if (slash < 0)
                                slash = filename.lastIndexOf('\\');

                            if (slash >= 0)
                                filename = filename.substring(slash + 1);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // The same id that startForeground uses, so this replaces the foreground
                        // notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (current || cacheMap.contains(fromUri))
                    {
                        // The item is marked CANCELLED through the map, which marks the cache
                        // dirty, before the count is settled.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);

                        // A download of the current file is counted down even when it is no longer
                        // in the pending set.
                        if (current || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.avamaxalbumoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (current || cacheMap.contains(fromUri))
                    {
                        // The item is marked ERROR before the error is announced.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.ERROR);

                        String error = intent.getStringExtra("com.example.avamaxalbumoffline.extra.ERROR_MESSAGE");

                        // The message travels in the FILE extra here; without one, a generic error
                        // with an empty FILE is sent.
                        if (error != null && error.length() > 0)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_ERROR);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra("com.example.avamaxalbumoffline.extra.FILE", error);

                            localBroadcastManager.sendBroadcast(bcast);
                        }
                        else
                            broadcastGenericError();

                        // A download of the current file is counted down even when it is no longer
                        // in the pending set, so the count can reach zero.
                        if (current || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions of this service's local broadcasts. Every one is sent with CATEGORY_DEFAULT, so a
     * listener's IntentFilter has to include that category to match.
     */
    static final String BROADCAST_ERROR        = "com.example.avamaxalbumoffline.AudioCache.broadcast.ERROR";
        static final String BROADCAST_STATUS_CHANGE     = "com.example.avamaxalbumoffline.AudioCache.broadcast.STATUS_CHANGE";
        static final String BROADCAST_DOWNLOADED        = "com.example.avamaxalbumoffline.AudioCache.broadcast.DOWNLOADED";
        static final String BROADCAST_DOWNLOADING       = "com.example.avamaxalbumoffline.AudioCache.broadcast.DOWNLOADING";
        static final String BROADCAST_CANCELLED         = "com.example.avamaxalbumoffline.AudioCache.broadcast.CANCELLED";
        static final String BROADCAST_LOADED            = "com.example.avamaxalbumoffline.AudioCache.broadcast.LOADED";
        static final String BROADCAST_SAVED             = "com.example.avamaxalbumoffline.AudioCache.broadcast.SAVED";
        static final String BROADCAST_ALREADY_IN_CACHE  = "com.example.avamaxalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
        static final String BROADCAST_DELETED           = "com.example.avamaxalbumoffline.AudioCache.broadcast.DELETED";

    /**
     * An ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    void broadcastGenericError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.avamaxalbumoffline.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Empty or null names are ignored, which covers LOAD_CACHE when no file is selected. A load
     * already running for the same name is not started twice; a waiting request for this name is
     * cleared now that it has started.
     */
    void startLoader(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (!fileName.equals(loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", fileName);
                loadingFilename = fileName;

                startService(intent);

                if (fileName.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * Each setter passes its call to the current map and does nothing once onDestroy has cleared
     * it.
     */
    public final void setItemProgress(String fileName, int percent)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fileName, percent);
    }
    public final void setItemStatus(String fileName, CacheItem.DownloadState status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, status);
    }


    public final void setItemCached(String fileName, boolean cached)
    {
        if (cacheMap != null)
            cacheMap.setCached(fileName, cached);
    }

    // Hands a download that belongs to another cache file over to AudioCacheUpdater
    private void updateDownloadedEntry(String cacheFilename, String fromUri,
                                       String toPath, Intent intent)
    {
        // All three values must be non-empty. The downloader's extras, such as the autoplay ones,
        // are copied first, and the three fields are set after them so they win over copied values
        // with the same keys. The updater is started in the foreground on API 26 and later for the
        // same reason as the saver.
        if (cacheFilename != null && cacheFilename.length() > 0
                && fromUri != null && fromUri.length() > 0
                && toPath != null && toPath.length() > 0)
        {
            Intent update = new Intent("com.example.avamaxalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null)
                update.putExtras(intent.getExtras());

            update.putExtra("com.example.avamaxalbumoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            update.putExtra("com.example.avamaxalbumoffline.extra.KEY", fromUri);
            update.putExtra("com.example.avamaxalbumoffline.extra.PATH", toPath);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(update);
            }
            else
            {
                startService(update);
            }
        }
    }

    /**
     * False for a null URI and whenever nothing is tracked.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true once the item is known to be cached, even if its path is empty or the delete is
     * still running; returns false with no map, an empty URI, no network as reported by
     * NetworkUtils, or an item that is not cached.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (NetworkUtils.isAvailable())
            {
                if (cacheMap.isCached(fromUri))
                {
                    final String localPath = cacheMap.getLocalPath(fromUri);
                    if (localPath != null && localPath.length() > 0)
                    {
                        File file = new File(localPath);
                        if (file.exists())
                        {
                            // The callback runs once the background delete ends; only a successful
                            // delete clears the cached flag, resets the item to READY and
                            // announces it.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onComplete(boolean success)
                                {
                                    if (success)
                                    {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
                                        broadcastDeleted(fromUri, localPath);
                                    }
                                    else
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                                }
                            });

                            task.execute(localPath);
                        }
                        else
                        {
                            // A file already missing from disk only has its entry reset, with no
                            // DELETED broadcast.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final boolean hasItem(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);

        return false;
    }


    /**
     * Without a map, CacheItem.empty() is returned, so callers get an item rather than null.
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);

        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);

        return false;
    }


    /**
     * Announces a finished download with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.avamaxalbumoffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty string, not null, when no map is present.
     */
    public final String getLocalPath(String fromUri)
    {
        if (cacheMap != null)
            return cacheMap.getLocalPath(fromUri);

        return "";
    }


    /**
     * Announces a finished load with the cache filename.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled load or save with its filename; the action does not say which of the
     * two it was.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }


    // Loads another cache file so that its entries get merged into the current one and the file deleted
    public final void mergeCache(String fileName)
    {
        // A null name would fail here; an empty one does nothing.
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            if (fileName.length() > 0)
            {
                // Reads the flag that markNotFound writes, so a file already merged or reported
                // missing is not loaded again.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }

            // The loader is started without setting loadingFilename, so a merge neither blocks nor
            // replaces a plain load. The loader receiver tells merge results apart by the
            // MERGE_AND_DELETE extra on the loader's broadcast.
            if (!notFound && !fileName.equals(currentFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.avamaxalbumoffline.extra.FILENAME", fileName);
                intent.putExtra("com.example.avamaxalbumoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    /**
     * FILE carries the item key and ERROR_MESSAGE the text, unlike the downloader ERROR branch,
     * which puts the text in FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.avamaxalbumoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.avamaxalbumoffline.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Selecting the current file does nothing. When another file is current, its map is registered
     * and saved under the old name whether or not it changed, and the new file is switched to
     * without merging, so old entries stay out of the new file. When no file was selected yet,
     * entries already gathered in the unnamed map are merged into the new file's map.
     */
    public final void selectCache(final String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (fileName.equals(currentFilename))
                    return;

                if (currentFilename != null && currentFilename.length() > 0)
                {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else
                {
                    switchCacheFile(fileName, true);
                    return;
                }
            }

            // Also reached when cacheMap is null after onDestroy; nothing is saved then, and the
            // switch starts a loader or adopts a registered map.
            switchCacheFile(fileName, false);
        }
    }

    /**
     * Announces a deleted file with the source URI and the local path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.avamaxalbumoffline.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk (sending
     * ALREADY_IN_CACHE), or newly queued; returns false with no map, an empty URI or no network.
     * Overwrite skips the cache check, and a cached item whose file is gone is downloaded again.
     */
    public final boolean download(String fromUri,
                           boolean overwrite,
                           boolean autoplay,
                           PendingIntent autoplayIntent)
    {
        if (isPending(fromUri))
            return true;

        Notification notification;

        // Built before any check, and resetting the text keeps a previous file's name out of the
        // new foreground notification.
        notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(fromUri))
            {

                String path = cacheMap.getLocalPath(fromUri);
                File file = new File(path);

                if (file != null && file.exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);

                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
                    bcast.putExtra("com.example.avamaxalbumoffline.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(bcast);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable())
            {
                cacheMap.setStatus(fromUri, CacheItem.DownloadState.QUEUED);

                // Creates the cache directory if needed, so the downloader can write into it.
                File cacheDir = new File(cacheMap.getDirectory());
                if (cacheDir != null)
                    cacheDir.mkdirs();

                String filename = cacheMap.createFilename(fromUri);

                // Storing the generated name first makes getLocalPath below return the target path
                // of the new file.
                cacheMap.setFilename(fromUri, filename);
                {
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.avamaxalbumoffline.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                    intent.putExtra("com.example.avamaxalbumoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.example.avamaxalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.example.avamaxalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        intent.putExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY_INTENT", autoplayIntent);

                    intent.putExtra("com.example.avamaxalbumoffline.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.example.avamaxalbumoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Counted and put in the foreground only when a download really starts. The
                    // foreground state is left only when activeDownloads reaches zero in a finish
                    // handler.
                    ++activeDownloads;
                    // Uses the same notification id as the progress updates, which then replace
                    // this notification in place.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Tracked after the start; the DOWNLOADING broadcast tracks the same URI
                    // again, which changes nothing.
                    trackDownload(fromUri);

                }

                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients get this instance through ServiceBinder and call its public methods directly on
        // the main thread.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later notifications need a channel; this one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // An absent map or the EMPTY map is replaced with a fresh one, so status changes never
        // land on the shared EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);

        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is created and registered at most once per instance; its filter also holds
        // CATEGORY_DEFAULT, the category the workers' broadcasts are matched against.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets save tracking, so no stale name blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets load tracking, so no stale name blocks the first load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.avamaxalbumoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so a worker result arriving during teardown cannot touch
        // the map being released.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save still works after teardown, because the map goes into the static registry,
        // which outlives this instance.
        saveIfChanged();

        if (cacheMap != null)
        {
            // Detaching the listeners stops a map that stays in the registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM do nothing beyond getting the service started; the other actions map
        // onto the public methods.
        String action = intent.getAction();

        if (action.equals("com.example.avamaxalbumoffline.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.avamaxalbumoffline.AudioCache.action.SAVE_CACHE"))
        {
            String cacheFilename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");
            // Without a FILENAME extra the current file is used; with no current file the name
            // becomes null and startSaver ignores it.
            if (cacheFilename == null || cacheFilename.length() == 0)
                cacheFilename = (currentFilename != null && currentFilename.length() > 0) ? currentFilename : null;

            // ONLY_IF_CHANGED makes the save depend on the dirty check; without it the save always
            // starts.
            if (!intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.ONLY_IF_CHANGED", false) || isChanged())
                saveCache(cacheFilename);
        }
        else if (action.equals("com.example.avamaxalbumoffline.AudioCache.action.LOAD_CACHE"))
        {
            String cacheFilename = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FILENAME");
            if (cacheFilename == null || cacheFilename.length() == 0)
                cacheFilename = (currentFilename != null && currentFilename.length() > 0) ? currentFilename : null;

            startLoader(cacheFilename);
        }
        else if (action.equals("com.example.avamaxalbumoffline.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.example.avamaxalbumoffline.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.avamaxalbumoffline.extra.AUTOPLAY_INTENT");
            // The result is dropped; outcomes reach listeners only through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.avamaxalbumoffline.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY: if the process is killed, Android does not restart the service unless
        // a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when clients bind again.
        return true;
    }
}
