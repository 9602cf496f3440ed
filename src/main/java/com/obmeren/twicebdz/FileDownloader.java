package com.obmeren.twicebdz;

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

/**
 * IntentService which downloads a file from a URL.<br><br>
 * During each operation, a broadcast will be sent allowing any BroadcastReceiver to track the progress.
 */
public class FileDownloader extends IntentService {

    // The current URL being downloaded.
    private volatile String currentUri;

    // Set when this service is cancelled or destroyed.
    private volatile boolean cancelled;

    // Timestamp of the request being handled; it is used to make sure that we only quit
    // on a cancel request meant for us - not on an older one.
    private volatile long startTimestamp;

    // Local broadcast manager so that we can broadcast messages to the application.
    LocalBroadcastManager broadcastManager;

    volatile ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download the file at uriString to toPath; toPath can be either a file or a directory. If
     * it is a directory, the filename will be guessed from the uri string.<br><br>
     * While downloading, downloading and progress broadcasts are sent so that the caller can receive
     * information about the download operation.
     */
    private File downloadFile(String uriString, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uriString == null || toPath == null) {
            return null;
        }
        // If our destination is a directory, construct the full filename from the URL.
        File file = new File(toPath);
        if (file.isDirectory()) {
            // With null content-disposition and mime type, the name comes from the URL alone.
            String filename = URLUtil.guessFileName(uriString, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // If the file already exists and the caller doesn't want us to overwrite it,
        // we will return right away.
        if (!overwrite && file.exists()) {
            // No download and no DOWNLOADING broadcast happen here; unless cancelled meanwhile,
            // onHandleIntent still reports the existing file as DOWNLOADED.
            return file;
        }
        //
        // Get a WifiLock so that download is not interrupted by device going into sleep mode
        // during download.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Broadcast that we are downloading the file before the download starts.
            sendDownloadingBroadcast(uriString, file.getAbsolutePath(), intent);
            // The listener keeps its own copy of the request intent for its progress broadcasts;
            // onDestroy and cancel requests reach it through this field.
            listener = new ProgressListener(uriString, new Intent(intent));
            DownloadHelper.downloadFileToFile(uriString, file, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            e.printStackTrace();
            // Broadcast that there was a fatal error.
            sendErrorBroadcast(uriString, e.getMessage(), intent);
            // Make sure to return null since we did not get a valid file (it may be half-downloaded
            // which would not be valid to return to the caller).
            return null;
        } finally {
            // acquire may have thrown, so release only runs when the lock is actually held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    /**
     * Broadcast that the current file is being downloaded.
     */
    private void sendDownloadingBroadcast(String uriString, String file, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.twicebdz.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        // The caller's extras are copied first so receivers can identify the request; FROM_URI and
        // TO_PATH written after them replace any copied values.
        broadcast.putExtra("com.example.twicebdz.extra.FROM_URI", uriString);
        broadcast.putExtra("com.example.twicebdz.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast an error.
     */
    private void sendErrorBroadcast(String uriString, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.twicebdz.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.example.twicebdz.extra.FROM_URI", uriString);
        broadcast.putExtra("com.example.twicebdz.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that we have cancelled.
     */
    private void sendCancelledBroadcast(String uriString, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.twicebdz.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.example.twicebdz.extra.FROM_URI", uriString);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download, so progress broadcasts stop and onHandleIntent reports a
        // cancel.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were acted on in onStartCommand.
        if ("com.example.twicebdz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
        // Take note of the request's timestamp; it is used in the effort to avoid stale
        // broadcasted cancel messages - that is, cancel messages that were meant for a previous
        // invocation of the service and not intended for us.
        startTimestamp = intent.getLongExtra("com.example.twicebdz.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.twicebdz.extra.TO_PATH");
        // Value for the "Accept" header.
        String acceptHeader = intent.getStringExtra("com.example.twicebdz.extra.ACCEPT_HEADER");
        // Mime types which are not accepted.
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.twicebdz.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.example.twicebdz.extra.OVERWRITE", true);
        // Ensure that we have valid parameters
        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled run reports CANCELLED rather than DOWNLOADED.
        if (cancelled) {
            sendCancelledBroadcast(currentUri, intent);
            return;
        }
        if (file != null) {
            // The file downloaded OK, broadcast it
            String uriString = currentUri;
            String path = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.twicebdz.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.example.twicebdz.extra.FROM_URI", uriString);
            broadcast.putExtra("com.example.twicebdz.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so a
     * cancel can arrive mid-download; the shared fields are volatile for that reason.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.example.twicebdz.FileDownloader.action.CANCEL")) {
                String uriString = intent.getStringExtra("com.example.twicebdz.extra.FROM_URI");
                Long timestamp = intent.getLongExtra("com.example.twicebdz.extra.TIMESTAMP", 0);
                // A zero timestamp on either side skips the check; otherwise a cancel older than
                // the running request is ignored, e.g. request 200 with cancel 150 is dropped,
                // while cancel 200 or later is honoured.
                boolean isValidTimestamp = timestamp == 0 || startTimestamp == 0 || timestamp >= startTimestamp;
                // && binds tighter than ||, so a cancel with no URI stops the current download
                // whatever its timestamp; an empty URI never matches.
                if (uriString == null || (uriString.length() > 0 && uriString.equals(currentUri)) && isValidTimestamp) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    sendCancelledBroadcast(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, is still handed on to IntentService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener which is used by DownloadHelper.downloadFileToFile
     */
    private final class ProgressListener implements DownloadHelper.Listener {
        volatile boolean cancelled;
        private long totalBytes;
        private String uri;
        private Intent extras;

        ProgressListener(String uri, Intent extras) {
            this.uri = uri;
            this.extras = extras;
        }

        /**
         * Example: a 100 MB total gives 5 MB chunks; a 10 MB total gives 0.5 MB, raised to 2 MB.
         * Before setTotalBytes is called totalBytes is 0, so 2 MB is used.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                // Broadcast it to the application
                String fromUri = uri;
                long total = totalBytes;
                Intent intent = extras;
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.twicebdz.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.example.twicebdz.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.example.twicebdz.extra.PROGRESS_BYTES", bytesDownloaded);
                broadcast.putExtra("com.example.twicebdz.extra.TOTAL_BYTES", total);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Returns true once cancelled; no progress broadcasts are sent from then on.
            return cancelled;
        }
    }
}
