/*
 * Runs the album screen. It asks the playlist manager service to load the saved playlist, or
 * builds and expands a new one when none is saved, and lists the tracks in a RecyclerView once a
 * broadcast says the playlist is ready. A bound AudioCacheService gives each row its download
 * state and carries out download, cancel and delete, and its status callback and LOADED broadcast
 * refresh the list. Tapping a row shows dialog 3 and starts a tag lookup on the track's local or
 * remote file. The lookup's callbacks then fill the track fields that dialog 2 reads, and show
 * that dialog.
 */
package com.draderen.avamaxalbumoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The album screen: lists the tracks of the album's playlist, downloads them for offline use
 * through AudioCacheService, and shows a track's info. Dialog 2 is the track's info, dialog 3
 * the progress of reading it.
 */
public class Audio471013 extends Activity implements CacheEventSource.CacheEventListener {
    /**
     * Passed to both the load and the expand request, so an expanded playlist is saved to the same
     * file the next load reads.
     */
    static final String PLAYLIST_FILE = "album.playlist";
    static final String CACHE_FILE = "album.cache";
    private static final String EXTRA = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.";
    private static final String BROADCAST = Audio471013_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * A lookup listener's error callback sets this, and showTrackInfo clears it before each
     * lookup; while it is non-null, applyLookupResult shows the error toast instead of the info
     * dialog.
     */
    String lookupError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * False from the start of each lookup until a result callback has filled the fields;
     * prepareDisplay turns it into tagVisibility.
     */
    boolean trackInfoReady;

    private int tagVisibility = View.VISIBLE;
    /**
     * Both are set by onCreateDialog. infoView stays null until dialog 2 is first created, and
     * dismissProgress nulls progressDialog again.
     */
    private View infoView;
    private ProgressDialog progressDialog;
    /**
     * Null until the first playlist broadcast; the adapter reports zero rows until then.
     */
    private Playlist playlist;
    /**
     * Null while unbound, and every use checks it.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_NOT_LOADED leads to building a new playlist; the other registered playlist
            // actions (loaded, expanded) mean the manager's current playlist can be shown.
            if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (AudioCacheService.BROADCAST_LOADED.equals(action)) {
                adapter.notifyDataSetChanged();
            } else {
                showPlaylist(Audio471013_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The unchecked cast assumes the service returns a ServiceBinder of AudioCacheService;
            // any other binder class throws ClassCastException here.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.selectCache(CACHE_FILE);
            cacheService.setCacheEventListener(Audio471013.this);
            // Rows bound before the connection showed READY, so they are rebound now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final RecyclerView.Adapter<TrackHolder> adapter = new RecyclerView.Adapter<TrackHolder>() {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(playlist.tracks.get(position));
        }

        @Override
        public int getItemCount() {
            // Zero while no playlist is set, so onBindViewHolder is never reached with a null
            // playlist.
            return playlist != null ? playlist.tracks.size() : 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        trackList.setAdapter(adapter);

        // The receiver is registered before the load is started, so the load's broadcast has a
        // receiver waiting.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The connection callback comes later on the main thread, so cacheService can still be
        // null when the first rows are bound.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audio471013_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Clears the listener before unbinding so the service's status callbacks stop reaching
        // this destroyed screen.
        if (cacheService != null) {
            cacheService.setCacheEventListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the album's header becomes the current playlist, and the manager adds the
     * album's tracks to it and saves it.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder header = new Playlist.PlaylistBuilder(getString(R.string.album_id), getString(R.string.album_title));
        header.artwork = getString(R.string.album_artwork);
        // Set before the expand request is started, so the header is the current playlist when the
        // manager handles that request.
        Audio471013_PlaylistManager.setCurrentPlaylist(header.build());
        startService(createExpandIntent(this));
    }

    /**
     * Asks the playlist manager to add the album's tracks to the current playlist and save it.
     */
    static Intent createExpandIntent(Context context) {
        Intent intent = new Intent(Audio471013_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context, Audio471013_PlaylistManager.class);
        // The extras carry resource ids of the album's arrays, not their contents.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.album_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.album_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.album_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.album_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void showPlaylist(Playlist playlist) {
        this.playlist = playlist;
        adapter.notifyDataSetChanged();
        Glide.with(this).load(playlist.artwork).into((ImageView) findViewById(R.id.artwork));
    }

    @Override
    public void onStatusChanged(String fileName, CacheItem.DownloadState state) {
        // Any status change rebinds every row; fileName is not used to pick one.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the track's tags, from its downloaded file when there is one.
     */
    private void showTrackInfo(AudioItem item) {
        // onCreateDialog stores this dialog in progressDialog, which the result callbacks dismiss
        // later.
        showDialog(3);
        // Resetting both fields keeps the previous lookup's error or readiness out of this one.
        trackInfoReady = false;
        lookupError = null;
        String source = item.file;
        // Example: a downloaded track is read from the path getLocalPath returns; otherwise the
        // lookup gets item.file itself.
        if (cacheService != null && cacheService.isDownloaded(item.file)) {
            source = cacheService.getLocalPath(item.file);
        }
        new TrackLookup(new AudioTrackLookupListener(this, item)).execute(source);
    }

    /**
     * Called on the lookup's thread; the track's info is shown on the main thread.
     */
    static void applyLookupResult(final Audio471013 audio, AudioItem item, final LookupResult lookupResult) {
        // The error is checked first, so a recorded error wins even when the result also holds
        // track info. Every branch posts to the UI thread because each one touches dialogs and
        // views.
        if (audio.lookupError != null) {
            audio.runOnUiThread(new AudioTrackInfoErrorToast(audio));
        } else if (lookupResult.trackInfo != null) {
            final MetadataCallback callback = new AudioTrackInfoListener(audio, item);
            audio.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackInfo(lookupResult.trackInfo);
                }
            });
        } else {
            audio.runOnUiThread(new AudioTrackInfoFallback(audio, item));
        }
    }

    static void dismissProgress(Audio471013 audio) {
        // The null check and reset make a repeated call do nothing.
        if (audio.progressDialog != null) {
            audio.progressDialog.dismiss();
            audio.progressDialog = null;
        }
    }

    /**
     * Puts the track's info into dialog 2 once it exists; onPrepareDialog does it again each time
     * the dialog is shown.
     */
    static void updateFields(Audio471013 audio) {
        // Before dialog 2 exists this does nothing; onPrepareDialog applies the values when the
        // dialog is shown.
        if (audio.infoView != null) {
            audio.setField(R.id.info_title, audio.trackTitle, View.VISIBLE);
            audio.setField(R.id.info_artist, audio.trackArtist, audio.tagVisibility);
            audio.setField(R.id.info_album, audio.trackAlbum, audio.tagVisibility);
            audio.setField(R.id.info_year, audio.trackYear, audio.tagVisibility);
            audio.setField(R.id.info_comment, audio.trackComment, View.VISIBLE);
            audio.setField(R.id.info_description, audio.trackDescription, View.VISIBLE);
        }
    }

    /**
     * Dialog 2 shows the tags (artist, album, year) only for a track whose tags were read.
     */
    static void prepareDisplay(Audio471013 audio) {
        // Reads trackInfoReady at call time. After showTrackInfo's reset, a caller that runs this
        // before setting the flag gets GONE and one that runs it after gets VISIBLE.
        audio.tagVisibility = audio.trackInfoReady ? View.VISIBLE : View.GONE;
    }

    private void setField(int id, String text, int visibility) {
        TextView field = infoView.findViewById(id);
        field.setText(text);
        field.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Callers also call removeDialog(3), so the next showDialog(3) creates a new progress
            // dialog.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        if (id == 2) {
            infoView = getLayoutInflater().inflate(R.layout.track_info, null);
            return new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog(2), even for a cached dialog, so the fields are refreshed each
        // time.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateFields(this);
        }
    }

    /**
     * A track's row: its title, its download state, and a button that downloads it, cancels its
     * download, or deletes its downloaded file.
     */
    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView state;
        private final Button action;
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            state = view.findViewById(R.id.track_state);
            action = view.findViewById(R.id.track_action);
            // The row and its button share this listener; onClick tells them apart by the clicked
            // view.
            view.setOnClickListener(this);
            action.setOnClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            CacheItem.DownloadState downloadState = CacheItem.DownloadState.READY;
            if (cacheService != null) {
                downloadState = cacheService.getCacheItem(item.file).state;
            }
            // Indexes download_states by the enum ordinal, so that array needs one entry per
            // DownloadState in declaration order.
            state.setText(getResources().getStringArray(R.array.download_states)[downloadState.ordinal()]);
            // The label follows the same branches as onClick: downloaded gives delete, queued or
            // downloading gives cancel, anything else gives download.
            if (cacheService != null && cacheService.isDownloaded(item.file)) {
                action.setText(R.string.delete);
            } else if (downloadState == CacheItem.DownloadState.QUEUED || downloadState == CacheItem.DownloadState.DOWNLOADING) {
                action.setText(R.string.cancel);
            } else {
                action.setText(R.string.download);
            }
        }

        @Override
        public void onClick(View view) {
            if (view != action) {
                showTrackInfo(item);
            } else if (cacheService != null) {
                CacheItem.DownloadState downloadState = cacheService.getCacheItem(item.file).state;
                if (cacheService.isDownloaded(item.file)) {
                    cacheService.deleteCachedFile(item.file);
                } else if (downloadState == CacheItem.DownloadState.QUEUED || downloadState == CacheItem.DownloadState.DOWNLOADING) {
                    cacheService.cancelDownload(item.file);
                } else {
                    cacheService.download(item.file, false, false, null);
                }
            }
        }
    }
}
