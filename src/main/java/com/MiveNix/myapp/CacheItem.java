package com.MiveNix.myapp;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the URL, the name of its file in the cache folder, whether that
 * file has been downloaded, and the entry's status and progress.
 */
public class CacheItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String url = "";
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String url)
    {
        this.url = url;
    }

    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
