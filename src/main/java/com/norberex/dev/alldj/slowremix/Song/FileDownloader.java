/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * Cancel requests are read in onStartCommand on the main thread while a download may be running.
 * For that reason the current download's URI, timestamp and cancelled flag live in volatile fields
 * shared by the two threads. The progress listener is kept in a field so that a cancel or
 * onDestroy can flag it mid-transfer. Broadcasts carry the extras of the intent that triggered
 * them, so receivers can match them to their own request.
 */
package com.norberex.dev.alldj.slowremix.Song;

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
     * Timestamp extra of the current download, 0 when the request gave none; onStartCommand
     * compares cancel requests against it.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy, and cleared at the start of each download.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the most recent fetch; it stays set after that fetch ends and is replaced by the
     * next one.
     */
    ProgressListener progressListener;


    // Internal classes ----------------------------------------------------------------------

    private final class ProgressListener implements FileFetcher.FetchListener {
        /**
         * Turns fetch progress into PROGRESS broadcasts and hands its cancelled flag back as the
         * return value of onProgress; that flag is written from the main thread, hence volatile.
         */
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            intent = baseIntent;
        }

        @Override
        public final boolean onProgress(long bytesProgress) {
            // Once cancelled, no more PROGRESS broadcasts go out, but true is still returned on
            // every call.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BroadcastProgress);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (this.intent != null) {
                    progressIntent.putExtras(this.intent.getExtras());
                }

                progressIntent.putExtra(FromUri, this.fromUri);
                progressIntent.putExtra(ProgressBytes, bytesProgress);
                // totalBytes stays 0 until setTotalBytes has been called.
                progressIntent.putExtra(TotalBytes, totalBytes);

                broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }
        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
        /**
         * For a 100 MiB file 5% is 5242880 bytes, above the 2097152 floor; a 10 MiB file gives
         * 524288, so 2097152 is used, as it is for a total of 0. The cast to int saturates at
         * Integer.MAX_VALUE for huge totals.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }



    // Constructors --------------------------------------------------------------------------

    public FileDownloader() {
        // The name labels the IntentService worker thread.
        super("FileDownloader");
    }



    // Lifecycle -----------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate precedes every onStartCommand and onHandleIntent, and every
        // broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so the listener's next onProgress
        // returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }


    // Service overrides ---------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand. It is queued only so the start ids stay in step.
        if (ActionCancel.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so that a later cancel request arriving in onStartCommand can be matched
        // against the download in progress; a cancel of an earlier download is no longer in force.
        cancelled = false;
        fromUri = intent.getStringExtra(FromUri);
        timestamp = intent.getLongExtra(Timestamp, 0);

        String toPath = intent.getStringExtra(ToPath);
        String acceptHeader = intent.getStringExtra(AcceptHeader);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(UnacceptableMimeTypes);
        // Overwrite defaults to true when the extra is absent; acceptHeader and the MIME type list
        // may be null and are passed on as they are.
        boolean overwrite = intent.getBooleanExtra(Overwrite, true);

        if (fromUri == null || toPath == null) {
            // fromUri may itself be null here, so this ERROR can carry a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // The result is null after an IOException, with ERROR already broadcast, so nothing more
        // is sent. Otherwise it is the target file, possibly an existing one left untouched.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);

        // Cancellation takes priority over a fetched file, so no downloaded broadcast follows it.
        // onStartCommand has broadcast CANCELLED already.
        if (cancelled) {
            return;
        }

        if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BroadcastDownloaded);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }

            downloadedIntent.putExtra(FromUri, fromUri);
            // TO_PATH is replaced by the resolved absolute path, which for a directory target
            // includes the derived file name.
            downloadedIntent.putExtra(ToPath, file.getAbsolutePath());

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Runs on the main thread for every start request before it is queued, so a cancel takes
     * effect while the worker is still inside downloadFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ActionCancel)) {
                String cancelFromUri = intent.getStringExtra(FromUri);
                long cancelTimestamp = intent.getLongExtra(Timestamp, 0);
                // A cancel is stale only when both timestamps are set and the cancel's is older.
                // With a download at 2000, a cancel at 1500 gives valid false, while a cancel at
                // 2500 or one with 0 stays valid.
                boolean valid = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);

                // A missing FROM_URI cancels whatever is running, and an empty one matches
                // nothing. Any other value must equal the current download's URI and be valid.
                // Cancels that don't match are dropped without a broadcast.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && valid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the current download from the field, not the one named in
                    // the request.
                    broadcastCancelled(fromUri, intent);
                    // Only a cancel of all downloads ends the queue; one file's leaves the others.
                    if (cancelFromUri == null) {
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancels included, is queued here for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    // Methods -------------------------------------------------------------------------------

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {
        // Resolves the target file, announces DOWNLOADING and fetches under a Wi-Fi lock. An
        // IOException becomes an ERROR broadcast and a null result; the IllegalArgumentException
        // for an underivable name is not caught here.
        if (fromUri == null || toPath == null) {
            return null;
        }

        File f = new File(toPath);
        // A directory target gets a file name guessed by URLUtil from the path, and the file is
        // placed inside it.
        if (f.isDirectory()) {
            String filename = URLUtil.guessFileName(toPath, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            f = new File(f, filename);
        }

        // The existing file is returned with no DOWNLOADING broadcast and no fetch, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && f.exists()) {
            // File exists and not overwriting

            return f;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps Wi-Fi active while the transfer runs.
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however often
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A device that refuses the lock still gets the download, just without it.
                    ex.printStackTrace();
                }
            }

            String absolutePath = f.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BroadcastDownloading);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (baseIntent != null) {
                downloadingIntent.putExtras(baseIntent.getExtras());
            }

            downloadingIntent.putExtra(FromUri, fromUri);
            downloadingIntent.putExtra(ToPath, absolutePath);

            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in the field so onStartCommand and onDestroy can flag this fetch; the
            // listener gets its own copy of the request intent.
            progressListener = new ProgressListener(fromUri, new Intent(baseIntent));
            FileFetcher.fetch(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);

            return f;
        } catch (IOException ex) {
            ex.printStackTrace();

            // getMessage may be null, in which case ERROR_MESSAGE is null.
            broadcastError(fromUri, ex.getMessage(), baseIntent);
            return null;
        } finally {
            // Runs after success, an IOException or any other exception, so the lock is not left
            // held after the call.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }


    // Messages ------------------------------------------------------------------------------

    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(BroadcastCancelled);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (baseIntent != null) {
            // Copies the cancel request's extras, whereas the other broadcasts copy the download
            // request's.
            intent.putExtras(baseIntent);
        }

        intent.putExtra(FromUri, fromUri);

        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(BroadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }

        intent.putExtra(FromUri, fromUri);
        intent.putExtra(ErrorMessage, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }


    // Constants -----------------------------------------------------------------------------

    private static final String PackageName = "com.norberex.dev.alldj.slowremix.Song";
    /**
     * Action, extra and broadcast names carry the package prefix. The extra keys serve both
     * incoming requests and outgoing broadcasts.
     */
    private static final String ActionPrefix = PackageName + ".FileDownloader.action.";
    private static final String ExtraPrefix = PackageName + ".extra.";
    private static final String BroadcastPrefix = PackageName + ".FileDownloader.broadcast.";

    /**
     * Cancels the download of the specified file.  If no URL is specified, it cancels downloads for all files.
     */
    public static final String ActionCancel = ActionPrefix + "CANCEL";


    public static final String BroadcastProgress = BroadcastPrefix + "PROGRESS";
    public static final String ErrorMessage = ExtraPrefix + "ERROR_MESSAGE";
    public static final String FromUri = ExtraPrefix + "FROM_URI";
    public static final String ToPath = ExtraPrefix + "TO_PATH";
    public static final String ProgressBytes = ExtraPrefix + "PROGRESS_BYTES";
    public static final String TotalBytes = ExtraPrefix + "TOTAL_BYTES";
    /**
     * Ordering value chosen by the caller; 0, the default when absent, turns off the stale-cancel
     * check in onStartCommand.
     */
    public static final String Timestamp = ExtraPrefix + "TIMESTAMP";
    public static final String AcceptHeader = ExtraPrefix + "ACCEPT_HEADER";
    public static final String UnacceptableMimeTypes = ExtraPrefix + "UNACCEPTABLE_MIME_TYPES";
    public static final String Overwrite = ExtraPrefix + "OVERWRITE";

    public static final String BroadcastDownloading = BroadcastPrefix + "DOWNLOADING";
    public static final String BroadcastDownloaded = BroadcastPrefix + "DOWNLOADED";
    public static final String BroadcastCancelled = BroadcastPrefix + "CANCELLED";
    public static final String BroadcastError = BroadcastPrefix + "ERROR";
}
