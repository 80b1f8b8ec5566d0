/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts whose extras copy the request's extras, so a receiver can match them to
 * its request. onHandleIntent reads the URL, destination, accept header, rejected MIME types and
 * overwrite flag, calls downloadFile, then broadcasts DOWNLOADED, CANCELLED or ERROR. downloadFile
 * sends DOWNLOADING itself and PROGRESS through DownloadListener. Cancellation arrives on the main
 * thread in onStartCommand or onDestroy, which set cancelRequested and the listener's cancelled
 * field. broadcastManager is assigned in onCreate and is needed by every broadcast.
 */
package com.MiveNix.myapp;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because the worker thread and the main thread each write some of these and read the
     * others, e.g. onStartCommand compares a cancel request against currentUrl and lastTimestamp.
     */
    private volatile String currentUrl;
    private volatile long lastTimestamp;
    private volatile boolean cancelRequested;
    LocalBroadcastManager broadcastManager;
    DownloadListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination on success, or when an existing file may not be overwritten. Returns
     * null when url or path is null or the download throws IOException. A directory path gets a
     * name guessed from the URL, e.g. a URL ending in /report.pdf into directory d yields
     * d/report.pdf.
     */
    private File downloadFile(String url, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent origIntent) {
        File downloadedFile = null;

        if (url != null && path != null) {
            // determine final file name
            File toFile = new File(path);
            if (toFile.isDirectory()) {
                // retrieve final file name
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // Returns before any broadcast, so onHandleIntent then reports the existing file as
            // DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            // hold a wifi lock while downloading
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            // download the file!
            try {
            	if (wifiLock != null) {
	                // Not reference counted, so the single release in finally frees the lock.
	                wifiLock.setReferenceCounted(false);
                    try {
                        // acquire can throw UnsupportedOperationException when the permission is
                        // missing. The exception is only printed and the download goes on without
                        // the lock.
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException noPermission) {
                        noPermission.printStackTrace();
                    }
            	}

                // broadcast starting download first
            	Intent intent = new Intent();
                intent.setAction("com.MiveNix.myapp.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The original extras go in first, so the FROM_URI and TO_PATH put afterwards
                // override any values they held with the resolved URL and absolute path.
                if (origIntent != null) intent.putExtras(origIntent.getExtras());
                intent.putExtra("com.MiveNix.myapp.extra.FROM_URI", url);
                intent.putExtra("com.MiveNix.myapp.extra.TO_PATH", toFile.getAbsolutePath());
                broadcastManager.sendBroadcast(intent);

                // progress callback
                listener = new DownloadListener(url, new Intent(origIntent));

                Downloader.download(url, toFile, acceptHeader, unacceptableMimeTypes, listener);
                downloadedFile = toFile;
            }
            catch (IOException ie) {
            	ie.printStackTrace();
                // Only IOException becomes an ERROR broadcast. downloadedFile stays null, so
                // onHandleIntent sends no DOWNLOADED event.
                broadcastError(url, ie.getMessage(), origIntent);
            }
            finally {
                // Releases only when held, since acquire may have failed or never run.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return downloadedFile;
    }

    private void broadcastCancelled(String url, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction("com.MiveNix.myapp.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent != null) intent.putExtras(origIntent.getExtras());
        intent.putExtra("com.MiveNix.myapp.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String errorMessage, Intent origIntent) {
        Intent intent = new Intent();
        intent.setAction("com.MiveNix.myapp.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent != null) intent.putExtras(origIntent.getExtras());
        intent.putExtra("com.MiveNix.myapp.extra.FROM_URI", url);
        intent.putExtra("com.MiveNix.myapp.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any running download as well
        cancelRequested = true;
        // Flagging the listener makes its next onProgress return true, which is the signal
        // Downloader receives to abort.
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent origIntent) {
        // Written here on the worker thread and read by onStartCommand to match cancel requests. A
        // missing TIMESTAMP becomes 0, which turns off the age check.
        currentUrl = origIntent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
        lastTimestamp = origIntent.getLongExtra("com.MiveNix.myapp.extra.TIMESTAMP", 0L);
        String path = origIntent.getStringExtra("com.MiveNix.myapp.extra.TO_PATH");
        String acceptHeader = origIntent.getStringExtra("com.MiveNix.myapp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = origIntent.getStringArrayListExtra("com.MiveNix.myapp.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing file is downloaded again and replaced.
        boolean overwrite = origIntent.getBooleanExtra("com.MiveNix.myapp.extra.OVERWRITE", true);

        if (currentUrl != null && path != null) {
            File file = downloadFile(currentUrl, path, acceptHeader, unacceptableMimeTypes, overwrite, origIntent);

            // The cancel flag is checked before the result, so a cancelled request reports
            // CANCELLED even if a file was returned.
            if (cancelRequested) {
                // cancelled so broadcast that event instead of downloaded event
                broadcastCancelled(currentUrl, origIntent);
            }
            else if (file != null) {
                // broadcast saved file path
                Intent intent = new Intent();
                intent.setAction("com.MiveNix.myapp.FileDownloader.broadcast.DOWNLOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (origIntent != null) intent.putExtras(origIntent.getExtras());
                intent.putExtra("com.MiveNix.myapp.extra.FROM_URI", currentUrl);
                intent.putExtra("com.MiveNix.myapp.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(intent);
            }
        }
        else {
            // A missing URL or path yields an ERROR broadcast whose FROM_URI may itself be null.
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), origIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy rather than waiting behind the running download.
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null && action.equals("com.MiveNix.myapp.FileDownloader.action.CANCEL")){
                String uri = intent.getStringExtra("com.MiveNix.myapp.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.MiveNix.myapp.extra.TIMESTAMP", 0L);
                // a cancel request older than the current download request does not apply to it
                boolean isCurrentRequest = !(timestamp != 0L && lastTimestamp != 0L && timestamp < lastTimestamp);
                // A cancel without FROM_URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal currentUrl and pass the timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUrl) && isCurrentRequest)) {
                    cancelRequested = true;
                    if (listener != null) listener.cancelled = true;
                    broadcastCancelled(currentUrl, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, including a cancel, still goes to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download progress callback. Its cancelled field is set from the main thread and read on
     * the worker thread inside onProgress.
     */
    final class DownloadListener implements Downloader.ProgressCallback {
        private String url;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        DownloadListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // at least 2 MiB or 5% of the total file size
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled) {
                // broadcast
                Intent intent = new Intent();
                intent.setAction("com.MiveNix.myapp.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The original request's extras come first so receivers can match progress to
                // their request. The URI and byte counts are then set on top.
                if (this.intent != null) intent.putExtras(this.intent.getExtras());
                intent.putExtra("com.MiveNix.myapp.extra.FROM_URI", url);
                intent.putExtra("com.MiveNix.myapp.extra.PROGRESS_BYTES", currentBytes);
                intent.putExtra("com.MiveNix.myapp.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            // abort download if this is true
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the PROGRESS broadcast and getBufferSize, and both see 0 until this is
            // called.
            this.totalBytes = totalBytes;
        }
    }
}
