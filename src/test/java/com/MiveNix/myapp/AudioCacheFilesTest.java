package com.MiveNix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class AudioCacheFilesTest extends AudioCacheTestBase {

    boolean saved(String filename) {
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
        await(() -> saved("a"));
        assertFalse(service.hasEntry(url));

        restart();
        service.setCurrentFile("a");
        await(() -> has("LOADED"));
        assertTrue(service.isInCache(url));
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
        service.setItemState(live, CacheItem.Status.QUEUED);
        service.preloadFile("other");
        await(() -> has("LOADED") && !other.exists());

        assertTrue(service.isInCache(url));
        assertTrue(service.hasEntry(live));
        assertEquals(null, AudioCacheService.getCacheMap("other"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        String url = url("/song.mp3");
        service.setCurrentFile("a");
        service.download(url);
        service.setCurrentFile("b");
        await(() -> has("DOWNLOADED") && saved("a"));

        assertFalse(service.hasEntry(url));
        assertTrue(AudioCacheLoader.load(app, "a").isCached(url));
    }
}
