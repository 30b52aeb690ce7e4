/*
 * Drives Audio471013_PlaylistManager by calling onHandleIntent with expand, load and save intents,
 * and onStartCommand with cancel intents, then reads the local broadcasts it sends. setUp clears
 * the static current playlist and builds one manager per test. The tests cover saving and loading
 * back, missing, stale and unreadable files, errors for missing inputs, cancellation, and how the
 * stored status maps to the isLoading, isSaving and isExpanding checks.
 */
package com.draderen.avamaxalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio471013_PlaylistManager driven by the intents the app sends it, its results caught as the
 * local broadcasts the app listens for.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager's extra prefix differs from FileDownloader's, so its keys are built from this
     * constant.
     */
    private static final String EXTRA = "com.sampledev.avamaxalbumoffline.PlaylistManager.extra.";
    /**
     * Actions are built as PREFIX + "action." + name, and broadcasts as PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = Audio471013_PlaylistManager.getActionPrefix();
    private static final String FILE = Audio471013.PLAYLIST_FILE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio471013_PlaylistManager manager;

    @Before
    public void setUp() {
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildIntentService(Audio471013_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Idling delivers the broadcasts sent while the intent was handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        // Only the newest broadcast is checked, after asserting its action, so a test can read its
        // extras.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private void expandAndSave() {
        // Only the header is set (id, title, artwork). The tracks come from expanding it with the
        // album resources.
        Playlist.PlaylistBuilder header = new Playlist.PlaylistBuilder("album", "The Album");
        header.artwork = "artwork.png";
        Audio471013_PlaylistManager.setCurrentPlaylist(header.build());
        handle(Audio471013.createExpandIntent(app));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFresh() {
        expandAndSave();
        // Expanding also saves, so exactly two broadcasts arrive: PLAYLIST_EXPANDED, then
        // PLAYLIST_SAVED.
        assertEquals(2, broadcasts.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        String[] files = app.getResources().getStringArray(R.array.album_files);
        // The expanded playlist is also stored in AudioService's static currentPlaylist, read here
        // by reflection.
        Playlist played = ReflectionHelpers.getStaticField(AudioService.class, "currentPlaylist");
        assertEquals(files.length, played.tracks.size());

        // Cleared so the load below has to build the playlist from the saved file.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio471013_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals("album", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.readStatus(app));
        Playlist playlist = Audio471013_PlaylistManager.getCurrentPlaylist();
        assertEquals("The Album", playlist.title);
        assertEquals("artwork.png", playlist.artwork);
        assertEquals(files.length, playlist.tracks.size());
        // Each track's file, title and description come from parallel resource arrays at the same
        // index, and the type is audio/mpeg.
        AudioItem second = playlist.tracks.get(1);
        assertEquals(files[1], second.file);
        assertEquals(app.getResources().getStringArray(R.array.album_titles)[1], second.title);
        assertEquals(app.getResources().getStringArray(R.array.album_descriptions)[1], second.description);
        assertEquals("audio/mpeg", second.trackType);
    }

    @Test
    public void loadThatFindsNoUsablePlaylistIsNotLoaded() throws Exception {
        handle(Audio471013_PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // The 20 ms sleep makes the saved file older than the 10 ms limit set below, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent tooOld = Audio471013_PlaylistManager.createLoadIntent(app, FILE);
        tooOld.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        handle(tooOld);
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that holds no playlist leaves the loader failed
        try (FileOutputStream out = app.openFileOutput("other.txt", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(Audio471013_PlaylistManager.createLoadIntent(app, "other.txt"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A playlist file cut short can't be read
        byte[] saved = java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Writes back only the first half of the saved bytes, so the file is cut short.
            out.write(saved, 0, saved.length / 2);
        }
        handle(Audio471013_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFileNameEndInError() {
        // With no current playlist there is nothing to expand.
        handle(Audio471013.createExpandIntent(app));
        assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // A SAVE intent without a FILENAME extra fails even though a playlist is present.
        handle(new Intent(PREFIX + "action.SAVE", null, app, Audio471013_PlaylistManager.class));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeTheWorkEndsCancelled() {
        expandAndSave();
        // The cancel arrives before any work, and both the load and the expand that follow report
        // as cancelled without another cancel being sent.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio471013_PlaylistManager.class), 0, 1);

        handle(Audio471013_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        handle(Audio471013.createExpandIntent(app));
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // A cancel that arrives while a playlist is written lets the save finish
        List<AudioItem> tracks = new ArrayList<AudioItem>() {
            @Override
            public Iterator<AudioItem> iterator() {
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio471013_PlaylistManager.class), 0, 2);
                return super.iterator();
            }
        };
        tracks.add(new AudioItem("track01.mp3", "One", "", "audio/mpeg"));
        // Only the id, title and tracks are set; the four middle arguments are null.
        Audio471013_PlaylistManager.setCurrentPlaylist(new Playlist("album", "The Album", null, null, null, null, tracks));
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio471013_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);
        assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadingSavingAndExpandingFollowTheStoredStatus() {
        // Each row goes with the status at the same index: LOADING sets only isLoading, SAVING
        // only isSaving, EXPANDING all three, and SAVED none.
        boolean[][] expected = {
                // isLoading, isSaving, isExpanding
                {true, false, false},
                {false, true, false},
                {true, true, true},
                {false, false, false},
        };
        PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVED};
        for (int i = 0; i < statuses.length; i++) {
            // Writes STATUS straight into the manager's preferences file. commit is synchronous,
            // so the checks below see the value.
            app.getSharedPreferences("com.sampledev.avamaxalbumoffline.Audio471013.PlaylistManager", 0).edit()
                    .putString("STATUS", statuses[i].name()).commit();
            assertEquals(statuses[i].name(), expected[i][0], Audio471013_PlaylistManager.isLoading(app));
            assertEquals(statuses[i].name(), expected[i][1], Audio471013_PlaylistManager.isSaving(app));
            assertEquals(statuses[i].name(), expected[i][2], Audio471013_PlaylistManager.isExpanding(app));
        }
    }
}
