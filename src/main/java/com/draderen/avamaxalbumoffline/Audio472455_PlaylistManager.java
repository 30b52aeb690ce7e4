/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both
 * to a volatile field and to SharedPreferences, so the static helpers can answer from the stored
 * value without a service instance. A loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE intents read, so either one needs a successful LOAD or a
 * setCurrentPlaylist call first. CANCEL intents are handled in onStartCommand on the main thread,
 * which sets flags and cancel modes that the running job checks.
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

public class Audio472455_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; it mirrors the value stored under STATUS_KEY.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   	/**
   	 * Holds the file reader during a load and is replaced by a writer during a save, so any code
   	 * that cancels it must check status first.
   	 */
   	private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent in onStartCommand; the expand path checks it before building and the
     * load path checks it after reading.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by all instances and outlives the service; later intents and the
     * static getters see the last playlist that was loaded, expanded or set.
     */
    private static Playlist loadedPlaylist;
    
    public Audio472455_PlaylistManager()
    {
        super("Audio472455_PlaylistManager");
    }
    
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(LOAD_PLAYLIST, null, context, Audio472455_PlaylistManager.class);
		loadIntent.putExtra(FILENAME, fileName);
// Note : Thời gian lưu cache (bao lâu trước khi playlist được lưu cache được coi là stale)
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
}
	
// Đọc trạng thái từ SharedPreferences
	
	static PlaylistStatus readStatus(ContextWrapper service)
	{
		// Reads the persisted status rather than the instance field, so it works from any
		// ContextWrapper; it returns UNKNOWN when nothing has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	
	    SharedPreferences prefs = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
	    if (prefs != null && prefs.contains(STATUS_KEY))
	    {
	        playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper service)
	{
		PlaylistStatus status = readStatus(service);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper service)
	{
		PlaylistStatus status = readStatus(service);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper service)
	{
		PlaylistStatus status = readStatus(service);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Installs a playlist that later EXPAND and SAVE intents will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
	    loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
	    return loadedPlaylist;
	}

// Note :  hàm khởi tạo
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast method uses broadcaster, and intents are handled only after onCreate, so
		// it is set before any use.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
// Note : hủy các tác vụ đang chạy khi service bị destroy
	@Override
	public void onDestroy()
	{
// VERY IMPORTANT: SAVING can NEVER be cancelled - it is forced to complete
		if (status != PlaylistStatus.SAVING)
		{
		    // Runs only when status is not SAVING; a save started from the EXPAND path also sets
		    // SAVING, so that save is left running as well.
		    if (loader != null && (loader.isLoading() || loader.isSaving()))
		    {
		        loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		    }
		}
	
	    // The expander is cancelled regardless of status.
	    if (expander != null && (expander.isStarted() || expander.isRunning()))
	    {
	    	expander.cancel();
	    }
		
		super.onDestroy();
	}
	
	/**
	 * Called on the IntentService worker thread for one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap; each branch sets its starting status first, so readers of the stored status
	 * see the work in progress.
	 */
	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                // Without a max-age extra the default of 86400000 ms, one day, is used;
                // createLoadIntent always sets 0, which skips the check.
                final String filename = intent.getStringExtra(FILENAME);
// giới hạn tuổi của cache
                final long maxAgeMillis =
                    intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                
// Note : Filename không tồn tại hoặc rỗng
                if (filename == null || "".equals(filename))
                {
// Note : Trạng thái error loading
                    setStatus(PlaylistStatus.ERROR_LOADING);
// Note : Broadcast error loading
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist records the outcome in status itself; a null result here means
                    // the file was missing, stale, unreadable or cancelled.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
// Note : Kiểm tra cancelled ở đây
                    if (cancelled ||
                    	(loader != null && loader.isCancelled()) ||
                    	(expander != null && expander.isCancelled()))
                    {
                        // Cancellation wins over a result, so even a playlist that loaded in full
                        // is dropped once a CANCEL has arrived.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                    	if (loadedPlaylist != null)
                    	{
// Note : loadedPlaylist được lưu lại
                        	Intent broadcastIntent = new Intent();
           					broadcastIntent.setAction(PLAYLIST_LOADED);
           					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           					
	           				// Qualified with the class name because the local loadedPlaylist
	           				// shadows the static field; without it the playlist would not be kept
	           				// for EXPAND and SAVE.
	           				Audio472455_PlaylistManager.loadedPlaylist = loadedPlaylist;
// Note : Tên file
           					broadcastIntent.putExtra(FILENAME, filename);
           					broadcastIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
           					
           					broadcaster.sendBroadcast(broadcastIntent);
           				}
                    }
                    else
                    {
           	        	// Reached when loading ended without a playlist and without a cancel; the
           	        	// broadcast carries the status loadPlaylist left, such as STALE or
           	        	// NOT_FOUND, so receivers can tell the cases apart.
           	        	Intent broadcastIntent = new Intent();
           				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
           				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           				
           				broadcastIntent.putExtra(STATUS, status.name());
           				broadcastIntent.putExtra(FILENAME, filename);
           				
           				broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
            
           		// Reads the static field, so EXPAND works on whatever the last LOAD, EXPAND or
           		// setCurrentPlaylist left; with none, the outer else reports ERROR_EXPANDING with
           		// no filename or id.
           		Playlist currentPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                
                if (currentPlaylist != null)
                {
                	String currentPlaylistId = currentPlaylist.id;
                	// Any resource id extra that is missing defaults to 0.
                	int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(FILENAME);
                	// Only an empty filename turns saving off here; a missing (null) filename does
                	// not, so a save is still attempted and then fails in savePlaylist with
                	// ERROR_SAVING.
                	boolean saveAfterExpanding = (("".equals(filename) ? false : 
                		intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)));
                	
                	// Checked once, before building; a cancel that arrives during the build is
                	// caught instead by expander.isCancelled below.
                	if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                	else if (currentPlaylist != null)
                	{
                		Resources resources = getResources();
                		
                		if (resources != null)
                		{
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
	            			
            				if (expander != null)
            				{
	            				// The builder starts from the current playlist's id and title and
	            				// copies its author, category, description and artwork; the tracks
	            				// named by the four string-array resources are then added and the
	            				// result built.
	            				String[] files = resources.getStringArray(filesResId);
	    	            		String[] titles = resources.getStringArray(titlesResId);
	    	            		String[] descriptions = resources.getStringArray(descriptionsResId);
	    	            		String[] trackTypes = resources.getStringArray(trackTypesResId);
	    	            		
	    	            		expander.author = currentPlaylist.author;
	    	            		expander.category = currentPlaylist.category;
	    	            		expander.description = currentPlaylist.description;
	    	            		expander.artwork = currentPlaylist.artwork;
	    	            		
	    	            		expandedPlaylist =
	    	            			expander.addTracks(files, titles, descriptions, trackTypes).build();
            				}
                		}
                	}
                	
                	// Kiểm tra expander đã bị hủy chưa
                	if (expander != null && expander.isCancelled())
                	{
                		// The builder's cancel flag is checked before the result, so a playlist
                		// that finished building just before the cancel is still discarded.
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                	}
                    else if (expandedPlaylist != null)
                	{
                		// Status becomes EXPANDED and AudioService is told before the static field
                		// is replaced and the broadcast is sent.
                		setStatus(PlaylistStatus.EXPANDED);
                		
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                    	if (expandedPlaylist != null)
                   		{
                   			Intent broadcastIntent = new Intent();
           					broadcastIntent.setAction(PLAYLIST_EXPANDED);
           					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           					
	           				// Replaces the current playlist, so a later SAVE writes the expanded
	           				// version.
	           				Audio472455_PlaylistManager.loadedPlaylist = expandedPlaylist;
	           				broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
	                		
	           				broadcaster.sendBroadcast(broadcastIntent);
	           			}
	            		
	            		// The save runs on this same worker thread after the broadcast, moving
	            		// status to SAVING and then to SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding)
	            		{
	            			savePlaylist(expandedPlaylist, filename);
	            		}
                	}
                	else
                	{
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                	}
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves the static current playlist; with none set, savePlaylist sets ERROR_SAVING
                // and broadcasts an error.
                final Playlist currentPlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ASYNC_OPERATION.equals(action))
            {
            	// Việc hủy được xử lý trong onStartCommand
            }
        }
    }
    
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier job instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	   
	        if (CANCEL_ASYNC_OPERATION.equals(action))
	        {
		    	cancelled = true;
	            
	            // SAVING can never be cancelled, as in onDestroy.
	            if (loader != null && status != PlaylistStatus.SAVING) loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
	            // Expansion is cancelled without any status check; stopSelf then asks the platform
	            // to stop the service, which leads to onDestroy.
	            if (expander != null) expander.cancel();
	
			    stopSelf();
	        }
	    }
		
		// The CANCEL intent is still passed to super like any other intent, and onHandleIntent
		// does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist loadedPlaylist = null;
        
		// A new reader is made for each load and kept in the field rather than a local, so
		// onDestroy and onStartCommand can reach it to cancel it.
		loader =
			new Playlist.PlaylistFile();

        if (loader != null)
        {
		    try
    		{
		    	// The time is taken before the read, so the age is measured from the start of the
		    	// load.
		    	long now = System.currentTimeMillis();

   				// The file is read first, so an out-of-date file is rejected before the playlist
   				// is built.
   				loader.load(this, filename);
   				// A failed read only sets ERROR_LOADING here; the following check then returns
   				// null for it.
   				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	
// NOTE : Hủy bỏ hoặc dừng load playlist
   				if (loader.isCancelled() || loader.hasFailed()) return loadedPlaylist;
// Note : Dựa trên thời gian lưu Cache
   				long cacheAgeMillis = now - loader.timestamp;
   				
   				// A negative age, meaning the file was saved in the future, also counts as stale.
   				// For example, with timestamp 1000 and now 86401001, the age is 86400001,
   				// which is over 86400000, so the file is STALE.
   				if (maxAgeMillis > 0 &&
   					(cacheAgeMillis < 0 || cacheAgeMillis > maxAgeMillis))
   				{
// Note : Trạng thái cũ (cache đã quá hạn)
   					setStatus(PlaylistStatus.STALE);
   					return null;
   				}
   				
   				// FRESH is set only after toPlaylist returns without throwing.
   				loadedPlaylist = loader.toPlaylist(this);
   				
// Note : Trạng thái mới
       			setStatus(PlaylistStatus.FRESH);
       			
       			// AudioService is told of each fresh load from here, before the LOAD branch stores
       			// the playlist and broadcasts it.
       			AudioService.onPlaylistLoaded(loadedPlaylist);
   			}
    		catch (FileNotFoundException e)
		    {
    			// This catch must come before the IOException one because FileNotFoundException is
    			// its subclass; it gives the missing-file case its own NOT_FOUND status.
    			setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException e)
		    {
		    	e.printStackTrace();
    		    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
        // A null playlist, a null filename and an empty filename are each rejected before any file
        // is opened.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
       	{
       		// Set again here because the EXPAND path calls this method while status is still
       		// EXPANDED.
       		setStatus(PlaylistStatus.SAVING);
       		
			// The loader field now holds a writer, so onDestroy sees isSaving. With status SAVING
			// it still does not cancel it.
			loader = new Playlist.PlaylistFile(playlist);
	
	        if (loader != null)
	    	{
    		    try
    		    {
       				// save blocks this worker thread; SAVED and PLAYLIST_SAVED follow only when it
       				// returns without throwing.
       				loader.save(this, filename);
	
// Note : Trạng thái đã lưu
       				setStatus(PlaylistStatus.SAVED);
       				
// Note : Phát tín hiệu service broadcast
        	        Intent broadcastIntent = new Intent();
	   				broadcastIntent.setAction(PLAYLIST_SAVED);
	   				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   				
	   				broadcastIntent.putExtra(FILENAME, filename);
        	        
	   				broadcaster.sendBroadcast(broadcastIntent);
    		    }
    		    catch (IOException e)
    		    {
    		    	e.printStackTrace();
    		    	setStatus(PlaylistStatus.ERROR_SAVING);
    		    	broadcastError(filename, null);
    		    }
 	    	}
		}
	}

	// Note : Đặt trạng thái
	private void setStatus(PlaylistStatus status)
	{
	    // Writes the field first, then persists the name with commit, which writes synchronously,
	    // so readStatus in other components sees the new value at once.
	    status = this.status = status;
	
	    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    
	    if (prefs != null)
	    {
	        SharedPreferences.Editor editor = prefs.edit();
	    
	        if (editor != null)
	        {
	            editor.putString(STATUS_KEY, status.name());
	            editor.commit();
	        }
	    }
	}
	
	// Note : Broadcast error
	private void broadcastError(String fileName, String playlistId)
	{
    	// Each error broadcast carries the current status, which every caller sets just before, so
    	// receivers learn the cause from STATUS; filename and id are added only when known.
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(STATUS, status.name());
    	if (fileName != null) broadcastIntent.putExtra(FILENAME, fileName);
    	if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID, playlistId);

 		broadcaster.sendBroadcast(broadcastIntent);
 	}
	
	// Note : Tên Prefs
	private static final String PREFS_NAME = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Action strings of the four intents this service handles.
	 */
	private static final String LOAD_PLAYLIST = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.action.SAVE";
	private static final String CANCEL_ASYNC_OPERATION = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent through LocalBroadcastManager.
	 */
	private static final String PLAYLIST_LOADED = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.example.avamaxalbumoffline.Audio472455.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts.
	 */
	private static final String FILENAME = "com.example.avamaxalbumoffline.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.example.avamaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.example.avamaxalbumoffline.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.example.avamaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.example.avamaxalbumoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.example.avamaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.example.avamaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.example.avamaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.example.avamaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
