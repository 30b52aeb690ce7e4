/*
 * Runs playlist work on the IntentService worker thread: onHandleIntent handles one load, expand
 * or save request at a time, while onStartCommand sees a cancel action on the main thread before
 * the intent is queued. A successful load or expand puts its playlist in the static
 * loadedPlaylist, and expand and save read it from there, so they act on whatever the last load,
 * expand or setLoadedPlaylist call left. Each step writes a PlaylistStatus to both the volatile
 * status field and the STATUS preference, then ends with a local broadcast. The volatile loader,
 * expander and cancelled fields let a cancel on the main thread reach the running task.
 */
package com.draderen.avamaxalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread.
 * <p>
 * <code>ACTION_LOAD</code> reads a playlist file, <code>ACTION_EXPAND</code> builds the
 * full playlist from resource arrays and <code>ACTION_SAVE</code> writes the playlist held
 * in memory under the given file name. If that file name is blank or <code>null</code>,
 * it's an error. <code>ACTION_CANCEL</code> stops the running work.
 * <p>
 * When a task finishes, it broadcasts an indication message. The current status is
 * also stored in the shared preferences.
 */
public class Audio472452_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastManager; // used for broadcasting an indication (intent) when the task finished
    /**
     * The last PlaylistFile made for a load or a save; onStartCommand and onDestroy set its
     * cancelMode from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The last builder made by an expand; it stays after that expand ends, so later cancel checks
     * in this instance still see it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a cancel action sets this, and nothing in this class clears it, so every later load or
     * expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the stored status; broadcastError and the not-loaded broadcast read
     * it, and onStartCommand and onDestroy use it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; it is the input for the expand and save
     * actions.
     */
    private static Playlist loadedPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * Creates an intent to load the specified playlist file.
     *
     * @param context Any context.
     * @param playlistFile The playlist file to load.
     * @return Ready to use intent
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
        // A null or empty name makes onHandleIntent report ERROR_LOADING without reading anything.
        intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME", playlistFile);
        // 0 means no "age" limit
        intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on failure, on a stale file or on a cancel, leaving the reason in status; for
     * example, with a one-day limit of 86,400,000 ms and a loader timestamp 90,000,000 ms before
     * the start, the age exceeds the limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Stored in the field before load starts, so a cancel arriving on the main thread can mark
        // this loader.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus statusError = PlaylistStatus.UNKNOWN;
            try {
                // Taken before the read, so the age is measured from when the load began.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, nothing is read. A failure is stored as
                // ERROR_LOADING, so the caller broadcasts NOT_LOADED with that status.
                if (loader.hasFailed()) {
                    statusError = PlaylistStatus.ERROR_LOADING;
                }
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long age = timestamp - loader.timestamp;
                    // a positive limit rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The listener in AudioService is told about the playlist before the loaded
                    // broadcast goes out in onHandleIntent.
                    loadedPlaylist = loader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it; in
                // the other order NOT_FOUND could never be set.
                statusError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusError = PlaylistStatus.ERROR_LOADING;
            }
            // Only a recorded error overwrites the status; a cancelled load with no failure leaves
            // it at LOADING for onHandleIntent to replace.
            if (statusError != PlaylistStatus.UNKNOWN) {
                updateStatus(statusError);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the preference rather than the field, so any component can call it while no service is
     * running; valueOf throws IllegalArgumentException for text that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action strings and broadcast actions in this class start with this prefix; the extra
     * keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.";
    }

    /**
     * Currently received playlist.
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist that a later expand or save will use, without loading
        // a file.
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast; otherwise
     * the playlist is written through a new PlaylistFile and PLAYLIST_SAVED carries the file name.
     */
    private void savePlaylist (Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is stored before the new loader goes into the field, so a cancel that sees this
        // loader also sees SAVING and leaves it alone.
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, because broadcastError reads it; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so each caller runs updateStatus first, and every
     * caller in this class does.
     */
    private void broadcastError(String failedFilename, String failedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.STATUS", status.name());
        if (failedFilename != null) {
            intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME", failedFilename);
        }
        if (failedPlaylistId != null) {
            intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", failedPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Current playlist object.
     * @return {@link Audio472452_PlaylistManager#loadedPlaylist}
     */
    static Playlist getLoadedPlaylist() {
        // After an expand this is the expanded playlist, because broadcastPlaylistExpanded
        // replaces the stored one.
        return loadedPlaylist;
    }

    /**
     * @param contextWrapper Current activity or service.
     * @return True if the stored status is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // All three checks read the stored status, so they reflect the last value any instance
        // wrote, even after the service has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper Current activity or service.
     * @return True if the stored status is loading or expanding.
     * @see Playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus temp = readStatus(contextWrapper);
        return temp == PlaylistStatus.LOADING || temp == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus temp = readStatus(contextWrapper);
        return temp == PlaylistStatus.SAVING || temp == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still busy is marked; onDestroy also runs after stopSelf in
            // onStartCommand, so these marks repeat a cancel.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the name check, so isLoadingOrExpanding is true for the whole
                // request, including one that fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent passes 0, so its loads have no limit.
                final long maxAgeMillis = intent.getLongExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60  // 1 day
                        * 1000);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // The result is reported only if neither the service, this loader nor an expander
                // left from an earlier expand was cancelled.
                if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    }
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                    return;
                }

                // This replaces any status loadPlaylist left, even FRESH, in which case
                // AudioService has already received the playlist but no loaded broadcast is sent.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
                boolean saveAfterExpanding = false;

                updateStatus(PlaylistStatus.EXPANDING);
                // Expand always starts from the static playlist; without one it reports
                // ERROR_EXPANDING with no id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    Playlist expandedPlaylist = null;
                    String failedPlaylistId = playlistToExpand.id;

                    // A missing id extra becomes 0, and getStringArray throws
                    // Resources.NotFoundException for an id with no array; this method does not
                    // catch it, so the caller must supply all four ids.
                    int filesResourceArrayId = intent.getIntExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceArrayId = intent.getIntExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceArrayId = intent.getIntExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceArrayId = intent.getIntExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME");
                    // A null name still lets the save flag be read; savePlaylist then stores
                    // ERROR_SAVING after the expand has succeeded.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // The cancel flag is checked once before the build and the builder once after
                    // it.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build, so a cancel during addTracks
                            // or build can reach it.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResourceArrayId);
                                    String[] titles = resources.getStringArray(titlesResourceArrayId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceArrayId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceArrayId);
                                    // The loaded playlist's header fields go into the builder
                                    // before addTracks receives the resource arrays.
                                    expander.author = playlistToExpand.author;
                                    expander.artwork = playlistToExpand.artwork;
                                    expander.description = playlistToExpand.description;
                                    expander.category = playlistToExpand.category;
                                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins even if a playlist was built, so no expanded
                    // broadcast is sent.
                    if (expander != null &&
                            expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                        return;
                    }
                    // Order: EXPANDED is stored, AudioService is told, the broadcast replaces the
                    // static playlist, then the optional save moves the status on to SAVING and
                    // SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                    }
                    return;
                }
                // NULL playlist object...
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                // Neither a file name nor a playlist id is known here.
                broadcastError(null, null);
                return;
            }
            if ("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored again inside savePlaylist; this earlier write marks the request
                // as a save before the extras are read.
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the static holds: the last loaded or expanded playlist, or one
                // set through setLoadedPlaylist.
                Playlist playlistToSave = loadedPlaylist;
                final String filename = intent.getStringExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
                return;
            }

            if ("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
                return;
            }

        }
    }

    /**
     * Broadcasts that the playlist was loaded.
     * @param loadedPlaylist
     * @param filename
     */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static is replaced before sending, so a receiver that calls getLoadedPlaylist
            // gets this playlist.
            Audio472452_PlaylistManager.loadedPlaylist = loadedPlaylist;
            intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that the playlist could not be loaded.
     * @param filename
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.STATUS", status.name());
        // The name is added even when null; the not-loaded path is reached only after the name
        // check has passed.
        intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the playlist was expanded.
     * @param expandedPlaylist
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes the static one before receivers run.
            Audio472452_PlaylistManager.loadedPlaylist = expandedPlaylist;
            intent.putExtra("com.sampledev.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles the cancel action right away, so that the running task can be stopped,
     * then stops the service.
     */
    @SuppressWarnings("all")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Requests run one at a time on the worker thread, so a cancel left in the queue would
		// only be seen after the running task; checking here reaches that task at once.
		if (intent != null) {
            if ("com.sampledev.avamaxalbumoffline.Audio472452.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                // a running save is not cancelled
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super still queues the cancel intent, and onHandleIntent returns on it without
                // doing anything.
                stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
