package com.MiveNix.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.putCacheMap) to the app's
 * private file of that name, and reports SAVED, CANCELLED or ERROR by local broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map's entries to the app's private file of the given name.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            out.writeObject(map.getItems());
        }
    }

    /**
     * The notification of a cache service started with startForegroundService, on the channel
     * that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).setOnlyAlertOnce(true).build();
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
        this.startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.MiveNix.myapp.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                save(this, filename, map);
                action = this.cancelled ? "com.MiveNix.myapp.AudioCacheSaver.broadcast.CANCELLED" : "com.MiveNix.myapp.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MiveNix.myapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
