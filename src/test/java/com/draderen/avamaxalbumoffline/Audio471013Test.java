/*
 * Starts the album activity with an AudioCacheService created by hand and handed back to
 * bindService. It then runs the intent services the activity starts, and checks the track list,
 * the playlist status, the artwork, the track info dialog and the row download button. setUp makes
 * paused AsyncTasks run inline and clears the static current playlist. tearDown destroys the
 * activity and the service and drops the registered cache map, so the next launch has to read from
 * files. A test may call tearDown itself to simulate a restart.
 */
package com.draderen.avamaxalbumoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The album screen as the launcher starts it, with the services it starts and binds run for it,
 * on a screen tall enough for the artwork and all the rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio471013Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The album's track files from resources; the list is expected to hold one row per entry.
     */
    private final String[] files = app.getResources().getStringArray(R.array.album_files);
    private ActivityController<Audio471013> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Runnable::run makes every paused AsyncTask run on the calling thread, so its result is
        // ready once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The current playlist is static and would otherwise leak from one test, or one launch,
        // into the next.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        service.onDestroy();
        // Passing null unregisters the in-memory map for the activity's cache file, so a later
        // service must load it from disk.
        AudioCacheService.registerCacheMap(Audio471013.CACHE_FILE, null);
    }

    private Audio471013 launch() throws Exception {
        // The service is created before the activity, so its binder is registered for the
        // component by the time the activity binds.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audio471013.class).setup();
        // Runs the intent services the activity started during setup, such as the playlist and
        // cache workers, and delivers their broadcasts.
        AudioCacheServiceTest.runStartedServices(app);
        // Idling for 100 ms also runs main-looper posts that are delayed by up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    /**
     * Child index matches adapter position only while every row is laid out from the top, which is
     * why the class asks for an 800dp-tall screen.
     */
    private static View row(Audio471013 activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.track_list);
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsSavesAndListsThePlaylistAndTheSecondLoadsIt() throws Exception {
        Audio471013 activity = launch();

        RecyclerView list = activity.findViewById(R.id.track_list);
        assertEquals(files.length, list.getAdapter().getItemCount());
        assertEquals("Track 1", text(row(activity, 0), R.id.track_title));
        assertEquals("Not downloaded", text(row(activity, 0), R.id.track_state));
        // SAVED after a first start means the playlist was expanded from resources and written
        // out.
        assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.readStatus(app));
        ImageView artwork = activity.findViewById(R.id.artwork);
        // The artwork arrives asynchronously. The loop waits up to 100 rounds of 20 ms (about 2
        // s), sleeping real time and idling the looper so a posted result gets delivered.
        for (int i = 0; i < 100 && artwork.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertNotNull(artwork.getDrawable());

        tearDown();
        // Clears the static playlist again, so the second launch can only get it from the saved
        // file, which shows up as FRESH.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        activity = launch();

        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.readStatus(app));
        assertEquals("Track 3", text(row(activity, 2), R.id.track_title));
    }

    @Test
    public void trackInfoShowsTagsFallsBackWithoutThemAndToastsOnAFailingSource() throws Exception {
        // The shadow retriever keys its metadata by data source. Track 1 gets artist, album and
        // year tags, and track 3 is made to throw when it is opened.
        DataSource tagged = DataSource.toDataSource(files[0], new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2], new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        Audio471013 activity = launch();

        // Clicking a row opens the info dialog, whose fields are read through its window's decor
        // view.
        row(activity, 0).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.info_title));
        assertEquals("The Artist", text(info.getWindow().getDecorView(), R.id.info_artist));
        assertEquals("2019", text(info.getWindow().getDecorView(), R.id.info_year));
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_album).getVisibility());

        info.dismiss();
        row(activity, 1).performClick();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2", text(info.getWindow().getDecorView(), R.id.info_title));
        assertEquals("Second track of the album", text(info.getWindow().getDecorView(), R.id.info_description));
        // Track 2 has no tags, so the artist field is hidden while the description still comes
        // from the album resources.
        assertEquals(View.GONE, info.findViewById(R.id.info_artist).getVisibility());

        info.dismiss();
        row(activity, 2).performClick();
        // A source that throws produces a toast instead of a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowButtonDownloadsTheTrackThroughTheService() throws Exception {
        Audio471013 activity = launch();

        // The row's action button asks the service to download. The started FileDownloader intent
        // is only inspected, never run, so the row stays Queued and offers Cancel.
        row(activity, 0).findViewById(R.id.track_action).performClick();

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The download address is passed under the extra prefix that FileDownloaderTest shares.
        assertEquals(files[0], download.getStringExtra(FileDownloaderTest.EXTRA + "FROM_URI"));
        assertEquals("Queued", text(row(activity, 0), R.id.track_state));
        assertEquals("Cancel", text(row(activity, 0), R.id.track_action));
    }
}
