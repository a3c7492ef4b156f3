package com.jalnobex.zance;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the cache service's current one,
 * as a foreground service: the map registered under that file name, else the map read from the
 * file (a new one when there is no file yet), gets the item marked cached and DOWNLOADED with its
 * path, and is written back. Reports SAVED or ERROR with the KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT of the request.
 */
public class AudioCacheUpdater
    extends IntentService
{

    private static final int NOTIFICATION_ID = 0x5a4e0002;

    public AudioCacheUpdater ()
    {
        super("AudioCacheUpdater");
    }

    private void broadcast (String action,Intent request)
    {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.KEY",request.getStringExtra("com.jalnobex.zance.extra.KEY"));
        i.putExtra("com.jalnobex.zance.extra.PATH",request.getStringExtra("com.jalnobex.zance.extra.PATH"));
        i.putExtra("com.jalnobex.zance.extra.AUTOPLAY",request.getBooleanExtra("com.jalnobex.zance.extra.AUTOPLAY",false));
        PendingIntent pending = request.getParcelableExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT");
        if (pending != null) {
            i.putExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT",pending);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand (Intent intent,int flags,int startId)
    {
        // Started with startForegroundService, so it enters the foreground before any work.
        startForeground(NOTIFICATION_ID,AudioCacheSaver.buildNotification(this));
        return( super.onStartCommand(intent,flags,startId) );

    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.jalnobex.zance.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalnobex.zance.extra.KEY");
        String path = intent.getStringExtra("com.jalnobex.zance.extra.PATH");
        if ( (filename == null) || (filename.length() == 0)
                || (key == null) || (key.length() == 0)
                || (path == null) || (path.length() == 0) ) {
            broadcast("com.jalnobex.zance.AudioCacheUpdater.broadcast.ERROR",intent);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this,filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key,path);
            map.setCached(key,true);
            map.setStatus(key,CacheItem.Status.DOWNLOADED);
            map.writeTo(this,filename);
            broadcast("com.jalnobex.zance.AudioCacheUpdater.broadcast.SAVED",intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.jalnobex.zance.AudioCacheUpdater.broadcast.ERROR",intent);
        }

    }

    @Override
    public void onDestroy ()
    {
        stopForeground(true);
        super.onDestroy();
    }

}
