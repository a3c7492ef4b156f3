/*
 * Each request is put in the foreground by onStartCommand, queued by the IntentService, then
 * handled in onHandleIntent on its worker thread, which looks up the registered map and writes it;
 * onDestroy drops the notification once the queue is done.
 */
package com.jalnobex.zance;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a cache file name (AudioCacheService.getCacheMap)
 * to that app-private file, one request at a time, as a foreground service. Reports SAVED,
 * CANCELLED (no map is registered under the name any more) or ERROR.
 */
public class AudioCacheSaver
    extends IntentService
{

    /**
     * Kept apart from AudioCacheUpdater's id so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 0x5a4e0001;

    public AudioCacheSaver ()
    {
        super("AudioCacheSaver");
    }

    private void broadcast (String action,String filename)
    {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.FILENAME",filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    //----------------------------------------------------------------------------------------------

    /*package*/ static final Notification buildNotification (Service service)
    {
        // Also used by AudioCacheUpdater; ongoing, so it stays shown while the service runs.
        return( new NotificationCompat.Builder(service.getApplicationContext(),"audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build() );
    }

    @Override
    public int onStartCommand (Intent intent,int flags,int startId)
    {
        // Started with startForegroundService, so it enters the foreground before any work.
        startForeground(NOTIFICATION_ID,buildNotification(this));
        // The superclass queues the intent for onHandleIntent and returns its restart mode.
        return( super.onStartCommand(intent,flags,startId) );

    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
        // A missing or empty name is reported as ERROR without looking up any map.
        if ( (filename == null) || (filename.length() == 0) ) {
            broadcast("com.jalnobex.zance.AudioCacheSaver.broadcast.ERROR",filename);
            return;
        }

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no registered map, nothing is written and the file keeps its earlier contents.
        if (map == null) {
            broadcast("com.jalnobex.zance.AudioCacheSaver.broadcast.CANCELLED",filename);
        } else {
            try {
                map.writeTo(this,filename);
                broadcast("com.jalnobex.zance.AudioCacheSaver.broadcast.SAVED",filename);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast("com.jalnobex.zance.AudioCacheSaver.broadcast.ERROR",filename);
            }
        }

    }

    @Override
    public void onDestroy ()
    {
        // true removes the notification as well as leaving the foreground.
        stopForeground(true);
        super.onDestroy();
    }

}
