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

/**
 * IntentService handles intents one at a time on a single worker thread. Progress is reported
 * through a status stored in SharedPreferences and through local broadcasts.
 */
public class Audio472461_PlaylistManager extends IntentService
{
	/**
	 * This is static, so it is shared by every instance and survives this service being destroyed
	 * while the process lives.
	 */
	private static Playlist currentPlaylist = null;

	// Broadcast that a playlist has been successfully loaded.
	public final static String 	BROADCAST_PLAYLIST_LOADED =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED" ;		

	// Broadcast that a playlist has been successfully saved.
	public final static String 	BROADCAST_PLAYLIST_SAVED =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED" ;		

	// Broadcast that a playlist has been successfully expanded.
	public final static String 	BROADCAST_PLAYLIST_EXPANDED =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;		

	// Broadcast that a playlist was not loaded.
	public final static String 	BROADCAST_PLAYLIST_NOT_LOADED =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;		

	// Broadcast for various errors in the playlist manager
	public static final 		String BROADCAST_ERROR =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.broadcast.ERROR" ;		

	// Intent action to load a playlist and notify listeners.
	static final				String ACTION_LOAD =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.action.LOAD" ;

	// Intent action to expand a playlist and notify listeners.
	static final				String ACTION_EXPAND =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.action.EXPAND" ;

	// Intent action to save a playlist and notify listeners.
	static final				String ACTION_SAVE =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.action.SAVE" ;

	// Intent action to cancel an operation ...
	static final				String ACTION_CANCEL =
		"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager.action.CANCEL" ;

	// Intent extra for age of playlist before it's considered 'stale' and needs updating.
	static final 				String EXTRA_MAX_AGE_MILLISECS =
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS" ;

	// Intent extra for file name of playlist.
	static final 				String EXTRA_FILENAME =
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.FILENAME" ;

	// Resource ID of array of playlist files.
	static final 				String EXTRA_FILES_RES_ID =
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.FILES_RES_ID" ;

	// Resource ID of array of playlist titles.
	static final 				String EXTRA_TITLES_RES_ID =
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID" ;
		
	// Resource ID of array of playlist descriptions.
	static final 				String EXTRA_DESCRIPTIONS_RES_ID =
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
		
	// Resource ID of array of playlist track types.
	static final 				String EXTRA_TRACK_TYPES_RES_ID =
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;

	/**
	 * Loads and saves playlist files.
	 */
	private volatile Playlist.PlaylistFile loader ;

	/**
	 * Builds expanded playlists.
	 */
	private volatile Playlist.PlaylistBuilder builder ;

	// Was the current task cancelled?
	private volatile boolean cancelled ;

	// Status of the current task.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

	// Sends local broadcasts to service clients.
	private LocalBroadcastManager broadcaster ;

	/**
	 * Constructor. Name thread "Audio472461_PlaylistManager".
	 */
	public Audio472461_PlaylistManager()
	{
		super("Audio472461_PlaylistManager");
	}

	/**
	 * Create a load intent for this service class.
	 */
	static Intent createLoadIntent
	(
		Context context,
		String 	filename 
	)
	{
		Intent intent = new Intent
		(
			ACTION_LOAD,
			null /* URI */,
			context,
			Audio472461_PlaylistManager.class
		);

		intent.putExtra
		(
			EXTRA_FILENAME,
			filename
		);

		// A max age of 0 disables the staleness check in loadPlaylist, so any saved file is
		// accepted.
		intent.putExtra
		(
			EXTRA_MAX_AGE_MILLISECS,
			0L // always get a fresh playlist
		);

		return intent;
	}

	/**
	 * Read playlist from a file. Must be called in a background thread.
	 */
	private Playlist loadPlaylist
	(
		String filename,
		long	maxage 
	)
	{
		Playlist playlist = null ;
		loader = new Playlist.PlaylistFile();
		if ( loader != null )
		{
			try
			{
				// Load the playlist file.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Stop if the load was cancelled or failed.
				if ( loader.isCancelled() || loader.hasFailed() )	
				{
					// A cancel leaves the status to the caller; a failed load is ERROR_LOADING.
					if ( loader.hasFailed() )
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// If last update was too long ago, signal a reload.
				long age = now - loader.timestamp;
				// A maxage of zero or less turns off the staleness check. A negative age, meaning
				// a modification time in the future, counts as stale. Example: with maxage
				// 86400000 and timestamp 25 hours ago, age is 90000000, so the result is STALE
				// and null is returned.
				if ( maxage > 0 )
				{				
					if ( age < 0 || age > maxage )
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// Construct new playlist from file data and return it.
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This handler must come before the IOException one because FileNotFoundException
				// is its subclass; in the reverse order the code does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist ;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Read status from persistent data storage.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences
		(
			"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if ( prefs != null && prefs.contains("STATUS") )
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf
			(
				prefs.getString
				(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}

		return status ;
	}

	public static String actionPrefix()
	{
		// Actions and broadcasts start with this prefix; the extras use a different prefix without
		// "Audio472461", so they do not match it.
		return "com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager." ;
	}

	/**
	 * Set current playlist.
	 */
	static void setCurrentPlaylist
	(
		Playlist playlist
	)
	{
		currentPlaylist = playlist ;
	}

	/**
	 * Save a playlist to a file.
	 */
	private void savePlaylist
	(
		Playlist playlist,
		String	 filename
	)
	{
		// Parameter error checking.
		if ( playlist == null )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return ;
		}

		if ( filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return ;
		}
		
		// Initialize save operation.
		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader left from an earlier load, so a later cancel or shutdown
		// affects this save's file object.
		loader = new Playlist.PlaylistFile(playlist);
		if ( loader == null )
		{
			return ;
		}
		
		// Save the playlist to disk.
		try
		{
			loader.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast event that the playlist has been saved.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME,filename);
			broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * Update status and persist it.
	 */
	private void setStatus
	(
		PlaylistStatus value
	)
	{
		// Set status in persistent data storage.
		status = value;
		// This preference file name and the "STATUS" key must match readStatus, because the static
		// isExpanding and similar checks read only the stored value.
		SharedPreferences prefs = getSharedPreferences
		(
			"com.draderen.avamaxalbumoffline.Audio472461.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("STATUS",value.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Notify listeners of an error.
	 */
	private void broadcastError
	(
		String filename,
		String playlistId
	)
	{
		// Broadcast parameters of failed operation.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so every caller must call setStatus before broadcasting an
		// error.
		broadcast.putExtra(EXTRA_STATUS,status.name());

		if ( filename != null )
		{			
			broadcast.putExtra(EXTRA_FILENAME,filename);
		}

		if ( playlistId != null )
		{			
			broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	// Get current playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist ;
	}

	// Expansion in progress
	static boolean isExpanding
	(
		ContextWrapper context
	)
	{
		PlaylistStatus	status = readStatus(context);
		return status == PlaylistStatus.EXPANDING ;
	}

	// Loading or expansion in progress.
	static boolean isLoadingOrExpanding
	(
		ContextWrapper context
	)
	{
		PlaylistStatus	status = readStatus(context);
		return 
			status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING ;
	}

	// Saving or expansion in progress.
	static boolean isSavingOrExpanding
	(
		ContextWrapper context
	)
	{
		PlaylistStatus	status = readStatus(context);
		return 
			status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING ;
	}

	// Called at the start of this service. Set up the broadcast manager.
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, so no intent is handled before onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Called at the shutdown of this service. Cancel running tasks.
	@Override
	public void onDestroy()
	{
		// Cancel loading
		if ( status != PlaylistStatus.SAVING )
		{			
			// A running save is left alone, because saving reuses the loader field and setting its
			// cancel mode would abort the write.
			if ( loader != null && (loader.isLoading() || loader.isSaving()) )
			{
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL ;
			}
		}
				
		// Cancel expansion
		if ( builder != null && (builder.isRunning() || builder.isStarted()) )
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handle incoming intent: load, expand or save a playlist.
	 */
	@Override
	protected void onHandleIntent
	(
		Intent intent
	)
	{
		// Bail if there is no intent.
		if ( intent == null )
		{
			return;
		}

		String action = intent.getAction();
		if ( ACTION_LOAD.equals(action) )
		{
			setStatus(PlaylistStatus.LOADING);

			// Extract parameters.
			String 	filename = intent.getStringExtra(EXTRA_FILENAME);
			long 	maxage = intent.getLongExtra
			(
				EXTRA_MAX_AGE_MILLISECS,
				86400000L
			);

			// Report an invalid file name.
			if ( filename == null || "".equals(filename) )
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return ;
			}

			// Load the playlist.
			Playlist playlist = loadPlaylist(filename,maxage);

			// Checked after loading, so a cancel that arrives mid-load is reported as
			// CANCELLED_LOADING rather than NOT_LOADED. The builder field survives from any
			// earlier expand in this instance, so its cancelled state also counts here.
			if ( cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return ;
			}
			
			// Broadcast event that the playlist has finished loading. Show error
			// message on failure.

			if ( playlist != null )
			{
				if ( playlist != null )
				{
					// Broadcast event that the playlist has been loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME,filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else // playlist == null
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS,status.name());
				broadcast.putExtra(EXTRA_FILENAME,filename);
				broadcaster.sendBroadcast(broadcast);
			}
		}
		else if ( ACTION_EXPAND.equals(action) )
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Get current playlist.
			Playlist parent = currentPlaylist ;
			if ( parent == null )
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return ;
			}

			// Extract parameters
			String playlistId = parent.id ;
			// All four resource IDs must be supplied. The default 0 is not a valid resource ID,
			// and getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			boolean save = "".equals(filename) == false &&
				intent.getBooleanExtra("com.draderen.avamaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

			// Stop if cancelled, else build the expanded playlist.
			Playlist expanded = null ;
			if ( cancelled )
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,parent.id);
				return ;
			}
			else if ( parent != null )
			{
				Resources resources = getResources();
				if ( resources != null )
				{
					// Initialize builder.
					builder = new Playlist.PlaylistBuilder(parent.id,parent.title);

					// Read playlist text from resources and compile.
					if ( builder != null )
					{
						// Initialize playlist builder.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] stati = resources.getStringArray(trackTypesResId);
						builder.description = parent.description ;
						builder.author = parent.author ;
						builder.artwork = parent.artwork ;
						builder.category = parent.category ;

						// Build the playlist.
						expanded = builder.addTracks(files,titles,descriptions,stati).build();
					}
				}
			}

			// Checked after building, so a cancel during the build wins over any result.
			if ( builder != null && builder.isCancelled() )
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
				return ;
			}

			// Notify listeners, then save the playlist if requested.
			if ( expanded != null )
			{
				// Broadcast event that the playlist has been expanded.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if ( expanded != null )
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,expanded.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// Save the expanded playlist.
				if ( save )
				{
					savePlaylist(expanded,filename);
				}
			}
			else // playlist == null
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
		}
		else if ( ACTION_SAVE.equals(action) )
		{
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist parent = currentPlaylist ;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(parent,filename);
		}
		else if ( ACTION_CANCEL.equals(action) )
		{
			// Nothing else to do ..
		}
	}

	/**
	 * Called asynchronously to cancel a previous operation.
	 */
	@Override
	public int onStartCommand
	(
		Intent 	intent,
		int	flags,
		int 	startId
	)
	{
		// Check if the intent contains a cancellation request.
		if ( intent != null )
		{
			// Check if intent requests cancellation of previous operations.
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// loader or builder while the worker thread is still busy. Once set, cancelled stays
			// true for the life of this service instance.
			if ( ACTION_CANCEL.equals(action) )
			{
				cancelled = true ;
				// A running save is left alone, as in onDestroy.
				if ( loader != null && status != PlaylistStatus.SAVING )
				{
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL ;
				}
				if ( builder != null )
				{
					builder.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here and reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent,flags,startId);
	}

	// Extra for status information.
	static final String EXTRA_STATUS = 
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.STATUS" ;

	// Extra for playlist ID.
	static final String EXTRA_PLAYLIST_ID = 
		"com.draderen.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID" ;
}
