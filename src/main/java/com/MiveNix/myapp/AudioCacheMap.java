package com.MiveNix.myapp;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by URL, least recently used first. Past its capacity the map drops the least
 * recently used entry and deletes that entry's file, telling deleteListener. Every status change
 * is told to statusCallback.
 */
public class AudioCacheMap
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public DeleteListener deleteListener;
    public CacheStatusListener.CacheStatusCallback statusCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity)
                    return false;

                String path = getPath(eldest.getKey());
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    /**
     * The entry for the URL, created if the map lacks it.
     */
    private CacheItem item(String url)
    {
        CacheItem item = this.items.get(url);
        if (item == null)
        {
            item = new CacheItem(url);
            this.items.put(url, item);
        }

        return item;
    }

    public synchronized boolean hasItem(String url)
    {
        return this.items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String url)
    {
        return this.getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status)
    {
        CacheStatusListener.CacheStatusCallback callback;
        synchronized (this)
        {
            CacheItem item = this.item(url);
            if (item.status == status)
                return;

            item.status = status;
            callback = this.statusCallback;
        }

        if (callback != null)
            callback.setItemState(url, status);
    }

    public synchronized void setProgress(String url, int progress)
    {
        this.item(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status)
    {
        this.setProgress(url, progress);
        this.setStatus(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded)
    {
        this.item(url).downloaded = downloaded;
    }

    public synchronized boolean isCached(String url)
    {
        return this.getItem(url).downloaded;
    }

    /**
     * A file name of the map's own for the URL, keeping the extension that the URL shows.
     */
    public String createFileName(String url)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    public synchronized void setFileName(String url, String fileName)
    {
        this.item(url).fileName = fileName;
    }

    public synchronized String getFileName(String url)
    {
        return this.getItem(url).fileName;
    }

    /**
     * The entry's file in getDirectory(), or "" while the entry has no file name.
     */
    public String getPath(String url)
    {
        String fileName = this.getFileName(url);
        return fileName.length() > 0 ? new File(this.getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * The folder that downloads land in: the app's own folder on external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.MiveNix.myapp/cache/audio").getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this map lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        for (CacheItem item : other.getItems())
        {
            if (!this.items.containsKey(item.url))
                this.putItem(item);
        }
    }

    /**
     * The entries, least recently used first.
     */
    public synchronized ArrayList<CacheItem> getItems()
    {
        return new ArrayList<>(this.items.values());
    }

    public synchronized void putItem(CacheItem item)
    {
        this.items.put(item.url, item);
    }
}
