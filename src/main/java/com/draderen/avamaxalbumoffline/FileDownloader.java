/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING before the fetch, PROGRESS from the callback, and then
 * DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads the request extras and passes them to
 * downloadFile, which resolves the target file, holds a wifi lock and runs FileFetcher with a
 * DownloadCallback. Cancellation arrives through onStartCommand on the main thread, which sets the
 * shared cancelled flags on the service and on the current callback. fromUri, timestamp and
 * callback describe the running job and are volatile because both threads use them.
 */
package com.draderen.avamaxalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate before any intent is handled. Every broadcast goes through it, so only
     * receivers in this process see them.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and read after the fetch to choose CANCELLED over
     * DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI and request timestamp of the job in progress, written on the worker thread and compared
     * on the main thread by onStartCommand to decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Callback of the most recent download. onStartCommand and onDestroy flag it so that a running
     * fetch learns of a cancel.
     */
    volatile DownloadCallback callback;

    /**
     * Returns the written file. It returns the existing file when overwrite is false and the file
     * is already there. It returns null for null arguments or after an IOException, in which case
     * an ERROR broadcast has been sent. An IllegalArgumentException from the file-name step
     * propagates before any lock is taken.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File outFile = new File(toPath);
        if (outFile.isDirectory()) {
            // When toPath is a directory, a file name is derived from the download address and the
            // file is placed inside that directory.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outFile = new File(outFile, fileName);
        }

        if (!overwrite && outFile.exists()) {
            // file exists and we're not supposed to overwrite, so just return
            return outFile;
        }

        // Created before the try so that the finally block below can release it.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, a single release fully frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws here, the error is logged and the download continues
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                String toPathTemp = outFile.getAbsolutePath();

                // Receivers get the request's own extras plus the resolved absolute target path.
                // That path differs from TO_PATH when TO_PATH named a directory.
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcast.putExtras(originalIntent.getExtras());
                }
                broadcast.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.example.avamaxalbumoffline.extra.TO_PATH", toPathTemp);
                localBroadcastManager.sendBroadcast(broadcast);

                // A new callback per download, holding a copy of the request intent so that
                // progress broadcasts carry the same extras. It is stored in the field so that a
                // cancel can reach it while the fetch runs.
                callback = new DownloadCallback(fromUri, new Intent(originalIntent));
                FileFetcher.fetch(fromUri, outFile, acceptHeader, unacceptableMimeTypes, callback);
                // The file is returned even when the fetch stopped because of a cancel;
                // onHandleIntent tells these cases apart through the cancelled flag.
                return outFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            }
        } finally {
            // Released only while still held, which also covers the case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the request
     * intent, so the extras come from whichever intent triggered it.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The message is either the exception text, which can be null, or the invalid-parameters
     * string.
     */
    private void broadcastError(final String fromUri, final String message, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.avamaxalbumoffline.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public FileDownloader() {
        // IntentService handles queued intents one at a time, in arrival order, on a thread with
        // this name.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so that its next progress call reports the cancel. A stopSelf
        // after a cancel also ends up here.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request has already been acted on in onStartCommand.
        if ("com.example.avamaxalbumoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");
        // A timestamp of 0 means none was given, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.example.avamaxalbumoffline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.avamaxalbumoffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.avamaxalbumoffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.avamaxalbumoffline.extra.UNACCEPTABLE_MIME_TYPES");
        // When OVERWRITE is missing it defaults to true, so existing files are replaced.
        boolean overwrite = intent.getBooleanExtra("com.example.avamaxalbumoffline.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the returned file, because downloadFile returns the file even when
            // the fetch was stopped part-way.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (outFile != null) {
                String toPathTemp = outFile.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.example.avamaxalbumoffline.extra.TO_PATH", toPathTemp);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so a cancel takes effect while the worker is still
            // inside a fetch.
            if (action != null && action.equals("com.example.avamaxalbumoffline.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.avamaxalbumoffline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.avamaxalbumoffline.extra.TIMESTAMP", 0);
                // A cancel older than the running job is ignored. With a running timestamp of
                // 1000, a cancel stamped 900 is dropped, while one stamped 1100 or 0 is honored.
                boolean okToCancel = true;
                if (timestamp != 0) {
                    if (this.timestamp != 0) {
                        if (timestamp < this.timestamp) {
                            okToCancel = false;
                        }
                    }
                }

                // A missing FROM_URI cancels whatever is running. Otherwise the URI must be
                // non-empty and equal to the current job's URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && okToCancel)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    // Uses the running job's URI rather than the one in the cancel intent, which
                    // may be null.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on, so it is also queued, and onHandleIntent ignores
        // it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects FileFetcher to the progress broadcasts. The fetcher supplies the total size and the
     * current byte count, and gets the cancel flag back through onProgress.
     */
    private final class DownloadCallback implements FileFetcher.FetchListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        volatile boolean cancelled;

        DownloadCallback(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Before setTotalBytes is called, totalBytes is 0 and this returns 2,097,152. For
            // 104,857,600 bytes, 5% is 5,242,880, which is the larger value. For 10,485,760 bytes,
            // 5% is 524,288, so 2,097,152 is used.
            return (int) Math.max(totalBytes * 0.05, 2048 * 1024); // call back every 5% or every 2 MB, whichever is larger
        }

        @Override
        public final boolean onProgress(long nowBytes) {
            // No progress broadcast is sent after a cancel. The returned value is the cancel
            // state, handed back to the fetcher on every call.
            if (!cancelled) {
                broadcastProgress(fromUri, nowBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * TOTAL_BYTES stays 0 if the fetcher never reported a size.
         */
        private void broadcastProgress(final String fromUri, final long nowBytes, final long totalBytes, final Intent originalIntent) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.avamaxalbumoffline.FileDownloader.broadcast.PROGRESS");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcast.putExtras(originalIntent.getExtras());
            }
            broadcast.putExtra("com.example.avamaxalbumoffline.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.example.avamaxalbumoffline.extra.PROGRESS_BYTES", nowBytes);
            broadcast.putExtra("com.example.avamaxalbumoffline.extra.TOTAL_BYTES", totalBytes);
            localBroadcastManager.sendBroadcast(broadcast);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
