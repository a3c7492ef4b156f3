package com.jalnobex.zance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new AudioCacheMap, one request at a time, and registers it
 * under the file name (AudioCacheService.putCacheMap) before reporting LOADED. A missing file is
 * FILE_NOT_FOUND, a bad one ERROR. The MERGE_AND_DELETE extra is passed back with the result.
 */
public class AudioCacheLoader
    extends IntentService
{

    public AudioCacheLoader ()
    {
        super("AudioCacheLoader");
    }

    private void broadcast (String action,String filename,boolean mergeAndDelete)
    {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.FILENAME",filename);
        i.putExtra("com.jalnobex.zance.extra.MERGE_AND_DELETE",mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.jalnobex.zance.extra.MERGE_AND_DELETE",false);
        if ( (filename == null) || (filename.length() == 0) ) {
            broadcast("com.jalnobex.zance.AudioCacheLoader.broadcast.ERROR",filename,mergeAndDelete);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheMap.readFrom(this,filename);
            AudioCacheService.putCacheMap(filename,map);
            broadcast("com.jalnobex.zance.AudioCacheLoader.broadcast.LOADED",filename,mergeAndDelete);
        } catch (FileNotFoundException e) {
            broadcast("com.jalnobex.zance.AudioCacheLoader.broadcast.FILE_NOT_FOUND",filename,mergeAndDelete);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.jalnobex.zance.AudioCacheLoader.broadcast.ERROR",filename,mergeAndDelete);
        }

    }

}
