/*
 * Runs AudioCacheService end to end against the local HTTP server from AudioCacheTestBase. A
 * download lands once in the cache directory with the server's bytes, and a second request for it
 * is answered with ALREADY_IN_CACHE. DELETE removes the file and sets the item back to READY.
 * Cancelling a held /slow.mp3 leaves no file and lets a later download fetch it again. A 404 ends
 * in ERROR, with the status code in the message.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

public class AudioCacheServiceTest extends AudioCacheTestBase {

    @Test
    public void downloadLandsInTheCacheOnce() throws Exception {
        String url = url("/song.mp3");
        download(url);

        assertTrue(has("DOWNLOADING"));
        File file = new File(service.getFilePath(url));
        assertEquals(file.getAbsolutePath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The file must sit directly in the service's cache directory.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);

        command("DOWNLOAD", "FROM_URI", url);
        await(() -> has("ALREADY_IN_CACHE"));
        // Answering from the cache must also leave the service stopped as a foreground service.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/song.mp3");
        download(url);
        String path = service.getFilePath(url);

        command("DELETE", "FROM_URI", url);
        await(() -> has("DELETED"));

        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        service.download(url);
        // Runs the started downloader by hand and keeps its controller, because the CANCEL intent
        // has to reach that same instance.
        ServiceController<? extends Service> downloader = run(shadowOf(app).getNextStartedService());
        await(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.MiveNix.myapp.FileDownloader.action.CANCEL", cancel.getAction());
        // Start id 2, because the cancel is the second command this downloader receives.
        downloader.withIntent(cancel).startCommand(0, 2);
        // FileDownloader stopped itself, so Android destroys it while the transfer runs on
        downloader.destroy();
        // Only now does the server answer /slow.mp3, after the downloader has been cancelled and
        // destroyed, so the transfer finishes into a cancelled item.
        gate.countDown();
        // The test waits for FileDownloader to send CANCELLED twice before it checks the item.
        await(() -> broadcasts.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(has("ERROR"));
        assertFalse(has("DOWNLOADED"));
        assertFalse(new File(service.getFilePath(url)).exists());

        download(url);
        // The server saw /slow.mp3 twice, so the cancelled transfer was not kept as cached and the
        // file was fetched again.
        assertEquals(2, requested.stream().filter("/slow.mp3"::equals).count());
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    @Test
    public void failedDownloadReportsTheError() throws Exception {
        String url = url("/missing.mp3");
        command("DOWNLOAD", "FROM_URI", url);
        await(() -> has("ERROR"));

        // The server gives 404 for /missing.mp3, and that code must appear in the error message.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertFalse(service.isInCache(url));
    }
}
