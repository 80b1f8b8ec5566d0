package com.MiveNix.myapp;

/**
 * Implemented by the owner of an AudioCacheMap. The map tells its CacheStatusCallback of every
 * status change of an entry.
 */
public interface CacheStatusListener
{
    interface CacheStatusCallback
    {
        void setItemState(String key, CacheItem.Status status);
    }
}
