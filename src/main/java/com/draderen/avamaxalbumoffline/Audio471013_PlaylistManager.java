/*
 * Runs playlist load, expand and save jobs one at a time on IntentService's worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. Each job moves a status through
 * setStatus, which also commits it to private SharedPreferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from any ContextWrapper. Loaded and expanded playlists are
 * stored in the static currentPlaylist, which later expand and save jobs read. An expand therefore
 * needs a prior load or a call to setCurrentPlaylist. Cancel intents act in onStartCommand on the
 * main thread and set flags that the worker checks after loading or building.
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

public class Audio471013_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action and broadcast strings below, exposed through getActionPrefix.
     */
    private static final String ACTION = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.";
    private static final String ACTION_CANCEL = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Shared by every instance and by static callers, and it outlives the service object. Each
     * successful load or expansion replaces it, always before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    private static final String extraDescriptionsResId = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraFileName = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILENAME";
    private static final String extraFilesResId = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraMaxAgeMilliseconds = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraPlaylistId = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraSaveAfterExpanding = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String extraStatus = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.STATUS";
    private static final String extraTitlesResId = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraTrackTypesResId = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String preferencesFileName = "com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager";
    private static final String statusKey = "STATUS";
    /**
     * These fields are written and read across the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent), which is why they are volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist. A load intent without this
     * extra gets the 86400000 ms default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);
        intent.putExtra(extraFileName, fileName);
        intent.putExtra(extraMaxAgeMilliseconds, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure or staleness. Only a fresh playlist is passed to
     * AudioService.onPlaylistLoaded and marked FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before the load, so the age measures the file's timestamp
                // against the moment of the request.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, fileName);
                // A cancel returns null without changing the status; a failed load stores
                // ERROR_LOADING.
                if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return null;
                }
                long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A max age of 0 or less skips this check. Otherwise a negative age (a timestamp
                // in the future) or one above the limit counts as STALE. Example: a max age of
                // 1000, a request at 5000 and a timestamp of 3500 give age 1500, so the result is
                // STALE and null.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = this.playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever committed. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(preferencesFileName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(statusKey)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() { return ACTION; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Null or empty input fails at once with ERROR_SAVING. Otherwise the playlist is wrapped in a
     * PlaylistFile held in playlistLoader, where onDestroy and onStartCommand can see it. Both
     * leave it running because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistFile(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(extraFileName, fileName);
                this.localBroadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
        }
    }

    /**
     * commit is synchronous, so readStatus elsewhere sees the new value as soon as this returns.
     * The volatile field serves broadcasts and the main-thread cancel checks.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(preferencesFileName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(statusKey, this.status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status name tells receivers which job failed or was cancelled. fileName and playlistId
     * are added only when not null, so receivers must allow either extra to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, this.status.name());
        if (fileName != null) {
            intent.putExtra(extraFileName, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * EXPANDING counts as both loading and saving in the checks below, so during an expansion all
     * three methods return true.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is set before the
        // first job can report.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when it exists, is loading or saving, and the status is not
        // SAVING, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isLoading() && !this.playlistLoader.isSaving()))) {
            this.playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistId;
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is committed before the file name is checked, so isLoading turns true as
            // soon as the job starts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(extraFileName);
                long maxAgeMillis = intent.getLongExtra(extraMaxAgeMilliseconds, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                // onStartCommand can set cancelled on the main thread while the load runs. Any of
                // these three flags turns the outcome into CANCELLED_LOADING, even if a playlist
                // came back.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(extraFileName, fileName);
                    loadedIntent.putExtra(extraPlaylistId, loadedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(extraStatus, this.status.name());
                    notLoadedIntent.putExtra(extraFileName, fileName);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is the playlist left by the last load, the last expansion or
                // setCurrentPlaylist; without one the job ends with ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                // Each resource id defaults to 0. getStringArray throws
                // Resources.NotFoundException for an id that names no resource, so all four ids
                // must be supplied.
                int filesResId = intent.getIntExtra(extraFilesResId, 0);
                int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                String fileName = intent.getStringExtra(extraFileName);
                // Saving needs both the flag and a non-empty name. A null name passes this test
                // and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the source's id, title, author, artwork, description
                        // and category, and it gets its tracks from the four resource arrays.
                        this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistExpander.author = sourcePlaylist.author;
                            this.playlistExpander.artwork = sourcePlaylist.artwork;
                            this.playlistExpander.description = sourcePlaylist.description;
                            this.playlistExpander.category = sourcePlaylist.category;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    expandedPlaylist = null;
                }
                // The builder can be cancelled from the main thread during addTracks or build, and
                // a cancelled builder takes priority over a returned playlist.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // The expanded broadcast goes out before any save, so SAVING and then SAVED or
                    // ERROR_SAVING follow EXPANDED, each with its own broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again unless the input is invalid, in which case it
                // stores ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(extraFileName));
            } else {
                // The cancel already took effect in onStartCommand, and its queued intent does
                // nothing more on the worker.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            // A save under way is left to finish, as in onDestroy.
            if (this.playlistLoader != null && this.status != PlaylistStatus.SAVING) {
                this.playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
