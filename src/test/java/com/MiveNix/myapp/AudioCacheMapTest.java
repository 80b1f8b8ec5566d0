/*
 * Tests AudioCacheMap on its own. A map of capacity 2 evicts its least recently used entry,
 * deletes that entry's file and reports key, path and the deleted flag to the constructor's
 * callback. Status changes reach statusCallback only when the status actually changes. mergeFrom
 * adds the other map's entries but keeps the status the map already holds for a shared key.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Collects one string per callback call, in the order the calls arrive.
     */
    final List<String> told = new ArrayList<>();

    File cached(AudioCacheMap map, String url) throws Exception {
        // Gives the url a file name, marks it downloaded and creates an empty file at its path, so
        // that eviction has a real file to delete.
        map.setFileName(url, map.createFileName(url));
        map.setDownloaded(url, true);
        File file = new File(map.getPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryAndFileGo() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> told.add(key + " " + path + " " + deleted));
        File first = cached(map, "http://host/first.mp3");
        File second = cached(map, "http://host/second.mp3");
        // isCached counts as a use, so from least to most recent the order becomes second, first.
        assertTrue(map.isCached("http://host/first.mp3")); // a use: second is now the least recent

        // A third entry goes past capacity 2, so second, the least recently used, is evicted along
        // with its file.
        File third = cached(map, "http://host/third.mp3");

        assertFalse(map.hasItem("http://host/second.mp3"));
        assertFalse(second.exists());
        assertEquals(List.of("http://host/second.mp3 " + second.getAbsolutePath() + " true"), told);
        assertTrue(first.exists() && third.exists() && map.hasItem("http://host/first.mp3"));
    }

    @Test
    public void statusChangesAreToldAndMergeKeepsOwnEntries() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.statusCallback = (key, status) -> told.add(key + " " + status);
        map.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        // A repeat of QUEUED with new progress is not reported; only the change to DOWNLOADING is.
        map.setProgressAndStatus("http://host/a.mp3", 10, CacheItem.Status.QUEUED);
        map.setProgressAndStatus("http://host/a.mp3", 20, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of("http://host/a.mp3 QUEUED", "http://host/a.mp3 DOWNLOADING"), told);

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("http://host/a.mp3", CacheItem.Status.ERROR);
        other.setDownloaded("http://host/b.mp3", true);
        map.mergeFrom(other);

        assertEquals(CacheItem.Status.DOWNLOADING, map.getStatus("http://host/a.mp3"));
        assertTrue(map.isCached("http://host/b.mp3"));
        // File names created for two different urls must differ.
        assertFalse(map.createFileName("http://host/a.mp3").equals(map.createFileName("http://host/b.mp3")));
    }
}
