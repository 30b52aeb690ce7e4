/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the loaded playlist with tracks from string-array resources, and saving it. Each
 * outcome is reported through LocalBroadcastManager. Status is kept in a volatile field and also
 * written to private SharedPreferences under "STATUS", so the static helpers can read it from any
 * ContextWrapper without a service instance. The current playlist sits in a static field that
 * every instance shares: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so one of them
 * fails with an error status until a playlist has been loaded or set. A CANCEL intent is acted on
 * in onStartCommand on the main thread, and the worker checks the resulting flags after each long
 * step.
 */
package com.draderen.avamaxalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager
extends IntentService {
    /**
     * The action strings are matched exactly in onHandleIntent, and every one starts with the text
     * returned by getActionPrefix.
     */
    private static final String ACTION_CANCEL = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.action.SAVE";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process that
     * registered with it receive them; each broadcast also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Shared by all instances and kept after the service is destroyed; a successful LOAD, a
     * successful EXPAND or setLoadedPlaylist replaces it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. It is only ever set to true, so after a cancel, every later LOAD or EXPAND in this
     * instance that passes its input checks reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so that onStartCommand and onDestroy, which run off the worker thread, can
     * cancel a build that is in progress; it still points at a finished builder afterward.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * broadcastError copies this instance's status into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is the file object for the current load or save. It is exposed for cancellation in the
     * same way, and is replaced at the start of each load and save.
     */
    private volatile Playlist.PlaylistFile store;

    public Audio472457_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audio472457_PlaylistManager");
    }

    /**
     * Sets MAX_AGE_MILLISECS to 0, and loadPlaylist only checks age when the value is above 0, so
     * loads started here never come back STALE. An intent without that extra gets the default of
     * 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.example.avamaxalbumoffline.Audio472457.PlaylistManager.action.LOAD", null, context, Audio472457_PlaylistManager.class);
        intent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Shared by the action and broadcast strings. The extra keys use a different prefix,
     * ".PlaylistManager.extra.", without the numeric segment.
     */
    public static String getActionPrefix() {
        return "com.example.avamaxalbumoffline.Audio472457.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted value, not the field, so the answer reflects the last
     * status any instance wrote, even one that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio472457_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio472457_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio472457_PlaylistManager.readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or reports an error. A
     * cancelled load leaves the status at LOADING, and the caller handles that; a failed one is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.store = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.store == null) return playlist;
        PlaylistStatus failureStatus;
        try {
            // The time is taken before loading, so time spent loading is not counted toward the
            // age. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the
            // age exceeds the limit and the result is STALE.
            long now = System.currentTimeMillis();
            this.store.load(this, fileName);
            if (this.store.isCancelled()) return playlist;
            if (this.store.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long age = now - this.store.timestamp;
            // a positive maximum age rejects files saved too long ago or in the future
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Marks the load FRESH and notifies AudioService before onHandleIntent sends the
            // LOADED broadcast.
            playlist = this.store.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) {
            failureStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(failureStatus);
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name and key must match the ones in setStatus. A missing key gives UNKNOWN, and
        // a stored string that names no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.avamaxalbumoffline.Audio472457.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING; the error
        // broadcast then includes the file name only if it is non-null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces store, so onDestroy and onStartCommand see this save; neither cancels it
            // while the status is SAVING.
            this.store = new Playlist.PlaylistFile(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        // Reached both on invalid input and when save throws IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Updates the field first, then persists the value with commit(), which writes synchronously
     * on the worker thread. A receiver that calls readStatus after a broadcast sent here therefore
     * sees the new status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.avamaxalbumoffline.Audio472457.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the current status, so callers must call setStatus before calling this. A null file
     * name or playlist id leaves that extra out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast send depends on this being set before onHandleIntent runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Asks a running load or save to stop unless the status is SAVING, and cancels a builder
        // that has started or is running.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand a null intent to this method, and such intents are ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the file name is checked, so even invalid requests pass
            // through LOADING before ending at ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is one day, 86400000 ms. For example, a file
            // saved 25 hours ago is older than that and is reported STALE.
            long maxAgeMillis = intent.getLongExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked three ways, in order: the service flag, the store's own
                // cancel state, and the expander. The expander can be left over from an earlier
                // EXPAND in this instance, and if it was cancelled, it also aborts this load.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (this.store != null && this.store.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so a receiver that calls
                        // getLoadedPlaylist sees the new one.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            // Reached when the FILENAME extra is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the static playlist, which comes from the last successful LOAD, the
            // last EXPAND or setLoadedPlaylist.
            Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                // All four ids must name string-array resources. Resources.getStringArray throws
                // Resources.NotFoundException for any id that does not, including the default 0.
                int filesResId = intent.getIntExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING set to true and a file name other than "". A
                // null file name passes this test, but savePlaylist then reports ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before the build skips the resource reads entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder is stored in the field before the build, so onStartCommand
                        // can cancel it partway through. It takes the id and title here; author,
                        // artwork, description and category are copied from the current playlist
                        // afterward.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.author = playlist.author;
                            builder.artwork = playlist.artwork;
                            builder.description = playlist.description;
                            builder.category = playlist.category;
                            // The arrays are passed to addTracks in the order files, titles,
                            // descriptions, track types.
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build takes precedence over any playlist the build returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // EXPANDED is set and AudioService is notified before the broadcast, and the
                    // static playlist is replaced before it is sent.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            // With no playlist loaded, the error broadcast carries neither a file name nor a
            // playlist id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // Saves the static playlist under the FILENAME extra; savePlaylist sets SAVING again
            // if the input is valid.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME"));
            return;
        }
        // cancelling is handled in onStartCommand
        ACTION_CANCEL.equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier job is still running. The CANCEL intent is still handed to super
        // and may reach onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            // A write in progress is not cancelled while the status is SAVING.
            if (this.store != null && this.status != PlaylistStatus.SAVING) {
                this.store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service; onDestroy then repeats the cancel requests for the store and
            // expander.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
