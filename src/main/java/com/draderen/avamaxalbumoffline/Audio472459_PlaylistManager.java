/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time.
 * Each step records its PlaylistStatus in a field and in SharedPreferences, then reports through
 * local broadcasts. The static currentPlaylist links the steps: a successful load or expand
 * replaces it, and expand and save read it, so a playlist must be loaded or set through
 * setCurrentPlaylist first. Cancel intents are caught in onStartCommand and set flags on the
 * running loader and expander, which the worker checks after each step.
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

public class Audio472459_PlaylistManager extends IntentService {
	/**
	 * With its trailing dot removed, this prefix also names the SharedPreferences file that
	 * setStatus writes and getStatus reads.
	 */
	private static final String ACTION_PLAYLIST_MANAGER_PREFIX =
			"com.example.avamaxalbumoffline.Audio472459.PlaylistManager.";
	private static final String ACTION_LOAD =
			ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME";
	private static final String ACTION_EXPAND =
			ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String EXTRA_FILES_RES_ID =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_CANCEL =
			ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	/**
	 * 86,400,000 ms is 24 hours. It applies only when a load intent lacks the max-age extra, and
	 * createLoadIntent always sets that extra to 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String STATUS_PREF_NAME = "STATUS";
	private static final String STATUS_BROADCAST_PREFIX =
			"com.example.avamaxalbumoffline.Audio472459.PlaylistManager.broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			STATUS_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			STATUS_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			STATUS_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			STATUS_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR =
			STATUS_BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_EXTRA_PREFIX =
			"com.example.avamaxalbumoffline.PlaylistManager.extra.";
	private static final String PLAYLIST_EXTRA_FILENAME =
			PLAYLIST_EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_EXTRA_PLAYLIST_ID =
			PLAYLIST_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_EXTRA_STATUS =
			PLAYLIST_EXTRA_PREFIX + "STATUS";
	/**
	 * Static, so callers without a service instance can read it, and it outlives each service
	 * instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
	/**
	 * One PlaylistFile slot serves both loading and saving, so cancellation reaches whichever is
	 * running.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The current status name is included so receivers can tell which failure occurred; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so other components can query it without a
	 * service instance. UNKNOWN is returned when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				ACTION_PLAYLIST_MANAGER_PREFIX.substring(0, ACTION_PLAYLIST_MANAGER_PREFIX.length()-1),
				Context.MODE_PRIVATE);
		if((sharedPrefs != null) && sharedPrefs.contains(STATUS_PREF_NAME))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_NAME,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus plStatus = getStatus(contextWrapper);
		return ((plStatus == PlaylistStatus.LOADING) ||
				(plStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus plStatus = getStatus(contextWrapper);
		return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when the saved timestamp is fresh; otherwise it leaves STALE,
	 * NOT_FOUND or ERROR_LOADING in status for the caller to broadcast. Example: with max age
	 * 86,400,000 and a file saved 90,000,000 ms before start, age exceeds the limit, so the result
	 * is STALE and null. A timestamp after start gives a negative age, which is also stale when
	 * max age is positive.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					errorStatus = PlaylistStatus.ERROR_LOADING;
				if ((loader.isCancelled() == false) &&
						(loader.hasFailed() == false)) {
					// a non-positive max age accepts a saved playlist of any age
					long age = start - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((age >= 0) &&
							(age <= maxAgeMillisecs))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fe) {
				// This clause must come before the IOException clause because
				// FileNotFoundException is its subclass.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Both a reported failure and a caught exception reach this single setStatus, which
			// overrides any status set inside the try.
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only while it is actively loading or saving and the service
		// status is not SAVING. The expander is cancelled only while started or running.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isLoading() || loader.isSaving()))
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		if ((expander != null) && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still reported as cancelled.
					if (cancelled ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bCastIntent = new Intent();
							bCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previous playlist.
							currentPlaylist = playlist;
							bCastIntent.putExtra(PLAYLIST_EXTRA_FILENAME,
									filename);
							bCastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID,
									currentPlaylist.id);
							broadcastManager.sendBroadcast(bCastIntent);
						}
					} else {
						// Here status holds whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent bCastIntent = new Intent();
						bCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bCastIntent.putExtra(PLAYLIST_EXTRA_STATUS,
								status.name());
						bCastIntent.putExtra(PLAYLIST_EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(bCastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String plId = playlist.id;
					// These four extras name string-array resources whose entries become the added
					// tracks; a missing extra defaults to 0.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name. A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean save = ("".equals(saveFilename) == false) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist loadedPl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder gets the id and title, and the remaining metadata is
							// copied from the current playlist, so the expanded playlist keeps it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descRes);
								String[] trackTypes = resources.getStringArray(trackTypesRes);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								loadedPl = expander.addTracks(files, titles,
                                        descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during building takes priority even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else {
						if (loadedPl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the EXPANDED broadcast and before
							// any save.
							AudioService.onPlaylistExpanded(loadedPl);
							if (loadedPl != null) {
								Intent bCastIntent = new Intent();
								bCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPl;
								bCastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID,
										currentPlaylist.id);
								broadcastManager.sendBroadcast(bCastIntent);
							}
							// Saving runs in the same intent, so status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (save)
								savePlaylist(loadedPl, saveFilename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist results in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, so a cancel takes effect
		// on work already running instead of waiting in the queue behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// a save that is writing runs on, as in onDestroy
			if ((loader != null) && (status != PlaylistStatus.SAVING))
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The returned prefix keeps its trailing dot.
	 */
	public static String getPrefix() {
		return ACTION_PLAYLIST_MANAGER_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new PlaylistFile goes into the field so onDestroy and onStartCommand can reach
			// the running save. The local copy keeps a stable reference if the field is replaced
			// meanwhile.
			this.loader = new Playlist.PlaylistFile(playlist);
			Playlist.PlaylistFile loader = this.loader;
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bCastIntent = new Intent();
				bCastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bCastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bCastIntent);
				// Returning here means only an IOException reaches the failure steps below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then the value is committed synchronously so getStatus in other
	 * components sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				ACTION_PLAYLIST_MANAGER_PREFIX.substring(0, ACTION_PLAYLIST_MANAGER_PREFIX.length()-1),
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_NAME, status.name());
				editor.commit();
			}
		}
	}
}
