/*
 * Tests AudioCacheService bound through its ServiceBinder. Robolectric only records started
 * services, so runStartedServices creates and runs each started IntentService by hand, including
 * FileDownloader and the cache's loader, saver and updater. A local broadcast receiver records the
 * last segment of each cache action, and a listener records download states. The tests cover
 * downloading, caching, saving and loading in a fresh service, cancelling, deleting, switching and
 * merging cache files, and a download that finishes after its cache was switched. tearDown
 * destroys every bound service and drops the maps registered under "one" and "two", so each test
 * starts from files only.
 */
package com.draderen.avamaxalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService bound as a client binds it, with FileDownloader and the cache's loader, saver
 * and updater run on the intents that it starts, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private final List<CacheItem.DownloadState> states = new ArrayList<>();
    private final List<AudioCacheService> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so the tests compare short names such as
            // DOWNLOADED and SAVED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private TestHttpServer server;
    private String track;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        track = server.url("/track.mp3");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED}) {
            filter.addAction(action);
        }
        // An intent only matches if the filter lists each of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager outlives a test, so the receivers of this test's services go with it.
     */
    @After
    public void tearDown() {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Services are destroyed here even when a test fails midway. A test that destroys one
        // itself removes it from the list first.
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        // Both cache names the tests use are unregistered so no map survives into the next test.
        for (String name : new String[] {"one", "two"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Recorded for tearDown before the binder is unwrapped.
        services.add(service);
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Runs each IntentService that the code started on the intent it was started with, in order,
     * until none is left, delivering the broadcasts in between. A bound service is the test's own.
     */
    static void runStartedServices(Application app) throws Exception {
        // Idling first runs any main-looper post that itself starts a service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once no handled
        // service has started another.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Non-intent services, such as AudioCacheService itself, are skipped because tests
            // create and bind their own instance.
            if (IntentService.class.isAssignableFrom(type)) {
                // handleIntent runs onHandleIntent synchronously on the test thread, and the idle
                // after it delivers that service's broadcasts before the next one runs.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private AudioCacheService downloadInto(String cacheFile) throws Exception {
        AudioCacheService service = bind();
        // Selecting a cache starts a loader, which has to finish before the download so the map is
        // in place.
        service.selectCache(cacheFile);
        runStartedServices(app);
        assertTrue(service.download(track, false, false, null));
        runStartedServices(app);
        return service;
    }

    @Test
    public void downloadIsCachedSavedAndLoadedByTheNextService() throws Exception {
        AudioCacheService service = bind();
        service.setCacheEventListener((fileName, state) -> states.add(state));
        service.selectCache("one");
        runStartedServices(app);
        assertTrue(service.download(track, false, false, null));
        runStartedServices(app);

        // One listener call per state change, in order: queued when the service starts the
        // downloader, then downloading and downloaded from its broadcasts.
        assertEquals(List.of(CacheItem.DownloadState.QUEUED, CacheItem.DownloadState.DOWNLOADING, CacheItem.DownloadState.DOWNLOADED), states);
        // SAVED follows DOWNLOADED because the service writes the cache file after recording the
        // finished download.
        assertEquals(List.of("DOWNLOADED", "SAVED"), actions);
        assertTrue(service.isDownloaded(track));
        String path = service.getLocalPath(track);
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(new File(path).toPath()));

        // A second download of the cached track starts nothing and leaves the foreground
        assertTrue(service.download(track, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A forced download replaces the file
        Files.write(new File(path).toPath(), new byte[] {1});
        assertTrue(service.download(track, true, false, null));
        runStartedServices(app);
        assertArrayEquals(TestHttpServer.AUDIO, Files.readAllBytes(new File(path).toPath()));

        // Only the saved file is left for a new service
        service.onDestroy();
        runStartedServices(app);
        services.remove(service);
        // With the map unregistered, the next service can only find the track by loading the saved
        // file.
        AudioCacheService.registerCacheMap("one", null);
        AudioCacheService next = bind();
        next.selectCache("one");
        runStartedServices(app);
        assertTrue(next.isDownloaded(track));
        assertEquals(path, next.getLocalPath(track));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService service = bind();
        service.setCacheEventListener((fileName, state) -> states.add(state));
        service.selectCache("one");
        runStartedServices(app);
        String slow = server.url("/slow.mp3");
        // The slow path holds the response until slowRelease is counted down, so the download
        // stays running while the cancel arrives.
        service.download(slow, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // onHandleIntent runs on its own thread because it blocks on the server; slowStarted
        // signals that the request has reached it.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(server.slowStarted.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        service.cancelDownload(slow);
        // The cancel intent the service started is delivered to the same downloader instance, with
        // a new startId, while the worker is still busy.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        server.slowRelease.countDown();
        // The server is released only after the cancel, so the download resumes and then sees it
        // was cancelled; join is bounded at 10 s.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(states.toString(), states.contains(CacheItem.DownloadState.CANCELLED));
        assertFalse(service.isDownloaded(slow));
        // A local path is still returned for a track that isn't downloaded, and no file exists at
        // it.
        assertFalse(new File(service.getLocalPath(slow)).exists());
    }

    @Test
    public void deleteCachedFileEndsDeletedWithTheItemReady() throws Exception {
        AudioCacheService service = downloadInto("one");
        String path = service.getLocalPath(track);

        assertTrue(service.deleteCachedFile(track));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(actions.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(track));
        // Deleting keeps the item in the map in the READY state instead of removing it.
        assertEquals(CacheItem.DownloadState.READY, service.getCacheItem(track).state);
    }

    @Test
    public void selectCacheSwitchesFiles() throws Exception {
        AudioCacheService service = downloadInto("one");

        service.selectCache("two");
        runStartedServices(app);
        // Cache "two" is a separate file that never held the track, and switching back to "one"
        // loads the track again.
        assertFalse(service.isDownloaded(track));

        service.selectCache("one");
        runStartedServices(app);
        assertTrue(service.isDownloaded(track));
    }

    @Test
    public void mergeCacheFoldsAnotherFileInAndDeletesIt() throws Exception {
        // Fills cache "two" through a first service, then destroys it and unregisters the map so
        // only the saved file remains.
        AudioCacheService other = downloadInto("two");
        other.onDestroy();
        services.remove(other);
        runStartedServices(app);
        AudioCacheService.registerCacheMap("two", null);
        AudioCacheService service = bind();
        service.selectCache("one");
        runStartedServices(app);
        assertFalse(service.isDownloaded(track));

        service.mergeCache("two");
        runStartedServices(app);

        assertTrue(service.isDownloaded(track));
        // getFileStreamPath points into the app's files directory, where the cache files live.
        assertFalse(app.getFileStreamPath("two").exists());
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService service = bind();
        service.selectCache("one");
        runStartedServices(app);
        service.download(track, false, false, null);
        // The download intent is held back so it can finish after the service has moved to another
        // cache.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectCache("two");
        runStartedServices(app);

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        runStartedServices(app);

        // The finished download is not recorded in the current cache "two", but the started
        // updater writes it into file "one", which load reads back.
        assertFalse(service.isDownloaded(track));
        assertTrue(actions.contains("DOWNLOADED"));
        assertTrue(AudioCacheMap.load(app, "one").isCached(track));
    }
}
