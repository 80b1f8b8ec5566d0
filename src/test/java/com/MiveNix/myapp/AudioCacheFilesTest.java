/*
 * Checks how AudioCacheService keeps its cache entries in named files. A cache saved under a name
 * reloads in a fresh service. Switching the current file saves the old file's entries and leaves
 * them out of the live map. preloadFile merges another file into the current entries and then
 * deletes it. Each test drives the service through command and await from AudioCacheTestBase, and
 * restart makes a new service whose static maps start empty, so only what was written to files
 * carries over.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class AudioCacheFilesTest extends AudioCacheTestBase {

    boolean saved(String filename) {
        // A SAVED broadcast counts only when its FILENAME extra names the file asked about, so
        // saving some other file does not end an await.
        return broadcasts.stream().anyMatch(i -> i.getAction().endsWith(".SAVED") && filename.equals(i.getStringExtra(EXTRA + "FILENAME")));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String url = url("/song.mp3");
        download(url);
        String path = service.getFilePath(url);
        command("SAVE_CACHE", "FILENAME", "first");
        await(() -> saved("first"));
        assertTrue(app.getFileStreamPath("first").exists());

        // The new service can find the entry only through the file written above, and the cached
        // path must come back unchanged.
        restart();
        service.setCurrentFile("first");
        command("LOAD_CACHE", "FILENAME", "first");
        await(() -> has("LOADED"));

        assertEquals("first", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void switchingFilesKeepsEachFilesEntries() throws Exception {
        String url = url("/song.mp3");
        service.setCurrentFile("a");
        download(url);
        service.setCurrentFile("b");
        // Switching to b saves a's entries, so the url no longer has an entry in the live map,
        // which now belongs to b.
        await(() -> saved("a"));
        assertFalse(service.hasEntry(url));

        // what is downloaded before the first file is current joins that file's entries
        restart();
        String[] early = downloadAll(url("/one.mp3"), url("/two.mp3"));
        service.setCurrentFile("new");
        // Nothing was ever saved under new, so the wait is for ERROR. The two downloads made
        // before that must still be cached with the same paths.
        await(() -> has("ERROR"));
        assertCached(early);

        restart();
        early = downloadAll(url("/one.mp3"), url("/two.mp3"));
        // File a was saved on disk in the first part of this test, so this switch ends in LOADED,
        // and its url joins the two early downloads.
        service.setCurrentFile("a");
        await(() -> has("LOADED"));
        assertTrue(service.isInCache(url));
        assertCached(early);
    }

    /** Returns each URL followed by its cache path. */
    String[] downloadAll(String... urls) throws Exception {
        // Each URL takes two slots, the URL at 2i and its path at 2i+1. For two URLs the array is
        // one, pathOne, two, pathTwo.
        String[] urlsAndPaths = new String[urls.length * 2];
        for (int i = 0; i < urls.length; i++) {
            String url = urls[i];
            command("DOWNLOAD", "FROM_URI", url);
            // Waits for each URL in turn, so a path is read only after that download is in the
            // cache.
            await(() -> service.isInCache(url));
            urlsAndPaths[2 * i] = url;
            urlsAndPaths[2 * i + 1] = service.getFilePath(url);
        }
        return urlsAndPaths;
    }

    void assertCached(String[] urlsAndPaths) {
        // Steps by two to read the url and path pairs built by downloadAll.
        for (int i = 0; i < urlsAndPaths.length; i += 2) {
            assertTrue(service.isInCache(urlsAndPaths[i]));
            assertEquals(urlsAndPaths[i + 1], service.getFilePath(urlsAndPaths[i]));
        }
    }

    @Test
    public void preloadMergesAnotherFileAndDeletesIt() throws Exception {
        String url = url("/song.mp3");
        download(url);
        command("SAVE_CACHE", "FILENAME", "other");
        await(() -> saved("other"));
        File other = app.getFileStreamPath("other");

        restart();
        String live = url("/live.mp3");
        // An item that is QUEUED before the preload must still have an entry after the merge, next
        // to the url brought in from other.
        service.setItemState(live, CacheItem.Status.QUEUED);
        service.preloadFile("other");
        // Both conditions must hold: the merge has been announced by LOADED, and the merged file
        // is gone from disk.
        await(() -> has("LOADED") && !other.exists());

        assertTrue(service.isInCache(url));
        assertTrue(service.hasEntry(live));
        assertEquals(null, AudioCacheService.getCacheMap("other"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        String url = url("/song.mp3");
        service.setCurrentFile("a");
        // Called directly instead of through command, so the download can still be running when
        // the current file switches to b.
        service.download(url);
        service.setCurrentFile("b");
        await(() -> has("DOWNLOADED") && saved("a"));

        assertFalse(service.hasEntry(url));
        // The finished download is recorded in a's saved file, read back with AudioCacheLoader,
        // and not in b's live map.
        assertTrue(AudioCacheLoader.load(app, "a").isCached(url));
    }
}
