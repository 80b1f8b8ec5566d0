package com.MiveNix.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the live one, and saves that file. It reports SAVED or ERROR by local broadcast,
 * with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go to the foreground.
        this.startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.MiveNix.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.MiveNix.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.MiveNix.myapp.extra.KEY");
        String path = intent.getStringExtra("com.MiveNix.myapp.extra.PATH");
        Intent broadcastIntent = new Intent("com.MiveNix.myapp.AudioCacheUpdater.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        try
        {
            // The file's map in memory, if a service still holds it, else the file on disk.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = this.getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastIntent.setAction("com.MiveNix.myapp.AudioCacheUpdater.broadcast.ERROR");
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
