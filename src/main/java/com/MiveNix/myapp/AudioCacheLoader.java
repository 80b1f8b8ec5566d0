/*
 * Loads a saved cache file into memory and announces the outcome. Each FILENAME intent is handled
 * on the IntentService worker thread, one at a time, through load. Success hands the map to
 * AudioCacheService. The result broadcast goes out through the manager that onCreate sets up.
 * onDestroy raises cancelled, so a load that ends after the service stops is dropped, not
 * registered. AudioCacheUpdater also calls load directly to read a file that no service holds.
 */
package com.MiveNix.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Loads the app's private cache file FILENAME into a new cache map, registers it with
 * AudioCacheService.putCacheMap under that name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR by local broadcast, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads a file written by AudioCacheSaver.save into a new map, never while a save is writing.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // Entries are put back in file order, which rebuilds the least-recently-used order. If the
        // file holds more entries than defaultCacheSize, the earliest are evicted while loading,
        // and that deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // AudioCacheSaver.save is static synchronized, so it locks this same monitor; a read and a
        // write can never overlap.
        synchronized (AudioCacheSaver.class)
        {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
            {
                for (CacheItem item : (ArrayList<CacheItem>) in.readObject())
                    map.putItem(item);
            }
            catch (ClassNotFoundException | ClassCastException e)
            {
                // A wrong or unknown class in the file surfaces as IOException, so callers handle
                // one failure type.
                throw new IOException(e);
            }
        }

        return map;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.MiveNix.myapp.extra.FILENAME");
        // This is the default, kept when the file does not exist; load is never tried then.
        String action = "com.MiveNix.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        File file = this.getFileStreamPath(filename);
        if (file.exists())
        {
            try
            {
                AudioCacheMap map = load(this, filename);
                // Stopped while reading: the map is thrown away and AudioCacheService is not
                // changed.
                if (this.cancelled)
                {
                    action = "com.MiveNix.myapp.AudioCacheLoader.broadcast.CANCELLED";
                }
                else
                {
                    AudioCacheService.putCacheMap(filename, map);
                    action = "com.MiveNix.myapp.AudioCacheLoader.broadcast.LOADED";
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Any read or format failure ends here, and nothing is registered.
                action = "com.MiveNix.myapp.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, or false when absent, so the receiver knows
        // what to do with the loaded map.
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.MiveNix.myapp.extra.MERGE_AND_DELETE", false));
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
