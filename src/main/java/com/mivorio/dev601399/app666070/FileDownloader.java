/*
 * Runs downloads one at a time on the IntentService worker thread. Each start intent carries a
 * source URI, a target path and options, and download fetches the file through HttpFetcher. Along
 * the way it broadcasts DOWNLOADING and PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each
 * carrying the start intent's extras. Cancel intents are acted on in onStartCommand on the main
 * thread, which sets the volatile cancelled flags on the service and on the current
 * ProgressListener; the transfer sees them through onProgress's return value. The fromUri and
 * timestamp fields describe the running download so a cancel can be matched against it, and
 * onCreate must set broadcastManager before any send method runs.
 */
package com.mivorio.dev601399.app666070;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A background {@link IntentService} for handling file downloads.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a start intent that asks to stop a download instead of starting one;
     * onStartCommand acts on it and onHandleIntent skips it.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev601399.app666070.FileDownloader.action.CANCEL";

    /**
     * Extra keys: the incoming ones are read in onStartCommand and onHandleIntent, and FROM_URI,
     * TO_PATH, PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE are written into the outgoing
     * broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev601399.app666070.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev601399.app666070.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev601399.app666070.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev601399.app666070.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev601399.app666070.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev601399.app666070.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev601399.app666070.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev601399.app666070.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev601399.app666070.extra.ERROR_MESSAGE";

    /**
     * Broadcast actions, sent through LocalBroadcastManager to receivers in this app's process
     * only.
     */
    static final String ACTION_DOWNLOADING = "com.mivorio.dev601399.app666070.FileDownloader.broadcast.DOWNLOADING";
    static final String ACTION_CANCELLED = "com.mivorio.dev601399.app666070.FileDownloader.broadcast.CANCELLED";
    static final String ACTION_DOWNLOADED = "com.mivorio.dev601399.app666070.FileDownloader.broadcast.DOWNLOADED";
    static final String ACTION_PROGRESS = "com.mivorio.dev601399.app666070.FileDownloader.broadcast.PROGRESS";
    static final String ACTION_ERROR = "com.mivorio.dev601399.app666070.FileDownloader.broadcast.ERROR";

    /**
     * Set in onCreate; every send method dereferences it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Asynchronously cancel any pending downloads
    @Override
    public void onDestroy() {
        // Both flags are set, so onProgress reports the cancellation to a transfer still running
        // on the worker thread at its next callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect here instead of waiting behind the running download in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is rejected only when both timestamps are nonzero and the cancel's is
                // older. For a download stamped 200, a cancel stamped 100 is ignored, while 200,
                // 300 or 0 is accepted, so a stale cancel cannot stop a newer download of the same
                // URI.
                boolean timestampValid = (timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp));
                // A cancel without FROM_URI stops whatever runs; one with FROM_URI must be
                // nonempty and equal to the current fromUri, and must also pass the timestamp
                // check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // CANCELLED carries the current download's URI, not the cancel intent's, which
                    // may be null.
                    sendCancelled(this.fromUri, intent);
                    // stopSelf() with no start id asks to stop the whole service, not just this
                    // request, which leads to onDestroy.
                    stopSelf();
                }
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, which is why
        // onHandleIntent returns early for cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand, on another thread, can match cancel requests against
        // the current download. Each download starts uncancelled.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        cancelled = false;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without a URI or path, no download starts and only ERROR is sent with the localized
        // message; its FROM_URI may be null.
        if (fromUri == null || toPath == null) {
            String error = getString(R.string.error_invalid_parameters);
            sendError(fromUri, error, intent);
            return;
        }
        // Perform download; while this runs, receivers are notified with DOWNLOADING,
        // PROGRESS or ERROR broadcasts.
        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after download returns because a cancel can arrive during the transfer and
        // download still returns the file then; this check must stay ahead of the DOWNLOADED send.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // A null file means download has already broadcast ERROR, so nothing more is sent.
        if (file != null) {
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Download a file. Returns the destination file, or null if the download failed.
     */
    private File download(String path, String toPath,
                          String acceptHeader, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent intent) {
        if (path == null || toPath == null) {
            return null;
        }
        // toPath may name either the target file or an existing directory.
        File file = new File(toPath);
        // Handle the case where a file name was not provided: it is taken from the URL
        if (file.isDirectory()) {
            // With no content disposition or MIME type, the name comes from the URL alone; a URL
            // ending in /files/report.pdf gives report.pdf.
            String filename = URLUtil.guessFileName(path, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, filename);
            }
        }
        // With overwriting off, an existing file counts as done: it is returned without a request
        // or a DOWNLOADING broadcast, and onHandleIntent then sends DOWNLOADED for it.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Allow the download on WIFI even if the device goes to sleep
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String destination = file.getAbsolutePath();
            // DOWNLOADING is sent before the connection opens, with the resolved absolute path.
            sendDownloading(path, destination, intent);
            // The listener gets its own copy of the start intent and is published in the field so
            // onStartCommand and onDestroy can flag it; the local reference keeps this download's
            // listener even if the field is replaced.
            listener = new ProgressListener(path, new Intent(intent));
            ProgressListener progressListener = listener;
            if (path == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpFetcher.openConnection(path, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // When a rejection list is given and the response's content type matches it, the
                // connection is closed and the FileNotFoundException goes to the IOException
                // handler below, so receivers get ERROR with that message.
                if (unacceptableMimeTypes != null
                        && HttpFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // The listener's onProgress returns true once cancelled, which is how a cancel
                // reaches the running transfer.
                HttpFetcher.download(connection, file, progressListener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(path, e.getMessage(), intent);
        } finally {
            // Make sure the WifiLock gets released
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Volatile because the worker thread writes these and onStartCommand reads them on the main
     * thread, while cancelled is also written from there.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressListener listener;

    /**
     * Turns HttpFetcher's transfer callbacks into PROGRESS broadcasts for one download, and holds
     * a per-download cancelled flag set by the service.
     */
    final class ProgressListener implements HttpFetcher.TransferListener {
        /**
         * Stays 0 until the fetcher calls setTotalBytes.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int chunkSize() {
            // Five percent of the total, but at least 2 MiB: a 100 MiB total gives 5242880, a 10
            // MiB total gives 512 KiB, which is raised to 2097152, and an unknown total of 0 also
            // gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2 * (1024 * 1024));
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS is sent, and returning true signals the fetcher to
            // stop.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Broadcast a downloading task.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        // The start intent's extras are copied first and FROM_URI and TO_PATH are written over
        // them, so receivers see the caller's own extras plus the resolved values; the other send
        // methods follow the same order.
        Intent moreIntent = new Intent();
        moreIntent.setAction(ACTION_DOWNLOADING);
        moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                moreIntent.putExtras(extras);
            }
        }
        moreIntent.putExtra(EXTRA_FROM_URI, fromUri);
        moreIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(moreIntent);
    }

    /**
     * Broadcast a canceled download.
     */
    private void sendCancelled(String fromUri, Intent originalIntent) {
        // No TO_PATH is written, so receivers see whatever TO_PATH the copied extras hold.
        Intent moreIntent = new Intent();
        moreIntent.setAction(ACTION_CANCELLED);
        moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                moreIntent.putExtras(extras);
            }
        }
        moreIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(moreIntent);
    }

    /**
     * Broadcast a successful download.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent moreIntent = new Intent();
        moreIntent.setAction(ACTION_DOWNLOADED);
        moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                moreIntent.putExtras(extras);
            }
        }
        // TO_PATH becomes the absolute path of the written file, replacing the requested one,
        // which may have been a directory.
        moreIntent.putExtra(EXTRA_FROM_URI, fromUri);
        moreIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(moreIntent);
    }

    /**
     * Broadcast a running download's progress. Both downloadedBytes and totalBytes are in bytes.
     */
    private void sendProgress(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
        Intent moreIntent = new Intent();
        moreIntent.setAction(ACTION_PROGRESS);
        moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                moreIntent.putExtras(extras);
            }
        }
        moreIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // Both values are longs, and the total is 0 if the fetcher never reported a size.
        moreIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
        moreIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(moreIntent);
    }

    /**
     * Broadcast an error.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent moreIntent = new Intent();
        moreIntent.setAction(ACTION_ERROR);
        moreIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                moreIntent.putExtras(extras);
            }
        }
        moreIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message may be null when an exception carried none.
        moreIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(moreIntent);
    }
}
