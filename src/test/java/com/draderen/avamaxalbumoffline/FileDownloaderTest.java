/*
 * Starts FileDownloader with the extras AudioCacheService would give it, against a local
 * TestHttpServer, and records each local broadcast it sends. The tests check the order of actions,
 * the written bytes, the progress extras, the errors for a refused type or a missing path, and
 * cancellation of a running download. EXTRA and BROADCAST must match the prefixes the downloader
 * builds its keys and actions from.
 */
package com.draderen.avamaxalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FileDownloader started with the extras that AudioCacheService gives it, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Package-visible so Audio471013Test can read the address the app passes to the downloader.
     */
    static final String EXTRA = "com.example.avamaxalbumoffline.extra.";
    private static final String BROADCAST = "com.example.avamaxalbumoffline.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestHttpServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        // Named like the last segment of the track's address, which the test that downloads into a
        // folder relies on.
        target = new File(app.getCacheDir(), "track.mp3");
        IntentFilter filter = new IntentFilter();
        // Registers all five outcome actions so any unexpected broadcast still shows up in the
        // recorded list.
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent download(String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", server.url(path));
        intent.putExtra(EXTRA + "TO_PATH", target.getAbsolutePath());
        // The Accept header is checked on the server side, and text/html is the one type the
        // downloader must refuse.
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    private List<String> actions() {
        // LocalBroadcastManager delivers through the main looper, so idling first makes every sent
        // broadcast show up. The shared prefix is then stripped.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadWritesTheFileAndReportsIt() throws Exception {
        Robolectric.buildIntentService(FileDownloader.class, download("/track.mp3")).create().handleIntent();

        // The small body gives exactly one PROGRESS broadcast, so index 1 is progress and index 2
        // is the finished download.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", server.acceptHeader);
        Intent progress = broadcasts.get(1);
        assertEquals(TestHttpServer.AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(TestHttpServer.AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(target.getAbsolutePath(), broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));

        // A folder as the target gets a file named from the address
        assertTrue(target.delete());
        Intent intoFolder = download("/track.mp3");
        // Points TO_PATH at the cache directory, where the name taken from the address, track.mp3,
        // lands on the same target path.
        intoFolder.putExtra(EXTRA + "TO_PATH", target.getParent());
        Robolectric.buildIntentService(FileDownloader.class, intoFolder).create().handleIntent();
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableTypeOrMissingPathEndsInError() {
        // The server answers page.html as text/html, so the download fails after it started and
        // leaves no file.
        Robolectric.buildIntentService(FileDownloader.class, download("/page.html")).create().handleIntent();
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertFalse(target.exists());

        broadcasts.clear();
        Intent noPath = download("/track.mp3");
        // Without TO_PATH the request fails before any download starts, giving only ERROR with the
        // invalid-parameters message.
        noPath.removeExtra(EXTRA + "TO_PATH");
        Robolectric.buildIntentService(FileDownloader.class, noPath).create().handleIntent();
        assertEquals(List.of("ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelForTheRunningUriEndsCancelled() throws Exception {
        // Built without an intent, because the test calls onHandleIntent itself on a worker thread
        // while the slow path blocks.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Intent slow = download("/slow.mp3");
        Thread worker = new Thread(() -> downloader.onHandleIntent(slow));
        worker.start();
        assertTrue(server.slowStarted.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.example.avamaxalbumoffline.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", server.url("/slow.mp3"));
        // The cancel goes through onStartCommand on the same instance with a new startId while
        // onHandleIntent is still inside the request.
        downloader.onStartCommand(cancel, 0, 2);
        // Released only after the cancel, so the resumed download finds it cancelled and deletes
        // the partial file.
        server.slowRelease.countDown();
        worker.join(10000);

        List<String> actions = actions();
        assertTrue(actions.toString(), actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        assertFalse(target.exists());

        // A cancel with no extras at all is for whatever runs
        downloader.onStartCommand(new Intent(cancel.getAction(), null, app, FileDownloader.class), 0, 3);
        assertEquals(Collections.frequency(actions, "CANCELLED") + 1, Collections.frequency(actions(), "CANCELLED"));
    }
}
