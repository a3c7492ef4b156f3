/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and drives
 * downloads, deletions, saves and loads of that map. It does this by starting worker services with
 * intents and reacting to their local broadcasts. Four inner receivers, registered in onCreate,
 * turn worker results into item status changes and into this service's own AudioCache broadcasts.
 * A static registry hands maps over by filename: saveFile registers the map before starting the
 * saver, and loaded maps are picked up from it. A count of started downloads keeps the service in
 * the foreground, and when the count reaches zero the map is saved if it changed. Until
 * setCurrentFile names a file, downloads carry an empty filename and saves do nothing, because
 * saveFile ignores empty names.
 */
package com.jalnobex.zance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing CacheItemTask lets other code push progress and status for a URI through this
 * service, and both calls land on whatever map is current at that moment.
 */
public class AudioCacheService
    extends Service
        implements CacheItemTask
{

    /**
     * Registry of maps by cache filename. It is static, so it is shared by all instances and
     * outlives a destroyed service. It stays null until the first putCacheMap, which is why
     * readers check for null. A ConcurrentHashMap accepts no null values, so putCacheMap removes
     * the entry when given a null map instead of storing it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate and used by every broadcast method and receiver here, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download is taken to be in flight. addPending builds the set lazily, and it is
     * set back to null whenever its last URI is removed, so null and empty mean the same and every
     * reader checks for null.
     */
    private Set<String> pendingSet;
    private CacheItemTask.StatusCallback externalStatusCallback;
    /**
     * Start time of the save that the saver last confirmed, not the time that save ended.
     */
    private long lastSaveTime;
    /**
     * Taken when a saver is started and copied to lastSaveTime only on SAVED. Example: a change at
     * 1000 ms, a save started at 1200, another change at 1300 and SAVED arriving at 1500 leave
     * lastSaveTime at 1200, so hasChanged still sees the change at 1300.
     */
    private long savingStartTime;
    /**
     * Stamped by each status change on a map that carries statusCallback, and after each load or
     * merge; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Downloads started by startDownload whose end has not yet been seen; the receivers lower it
     * and clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Name of the save in flight, or empty. A second saveFile for the same name is skipped until
     * the saver reports back and the receiver clears this. It is set to empty in onCreate.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. A second loadFile for the same name is skipped until
     * loaderReceiver clears this on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends. Each saver result loads it and empties it, and
     * loadFile empties it when that very file is loaded.
     */
    private String pendingFilename = "";

    /**
     * Name of the file the current map belongs to, or empty when there is none. startDownload
     * stamps it onto each download, so the receivers can tell a result for the current file from a
     * result for a file that was current earlier.
     */
    String currentFilename = "";

    /**
     * Given to every map created here and reattached to maps taken from the registry. It turns a
     * map's delete report into a DELETED broadcast, or into an ERROR broadcast whose message
     * contains the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted (String key,String path,boolean success)
        {
            if (success) {
                broadcastDeleted(key,path);
            } else {
                broadcastError(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /*package*/ AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to the current map, so each status change marks the map as changed and goes out as
     * a STATUS_CHANGE broadcast carrying the status name and the URI.
     */
    private CacheItemTask.StatusCallback statusCallback = new CacheItemTask.StatusCallback() {
        @Override
        public final void onStatusChanged (String uri,CacheItem.Status status)
        {
            // This stamp is what makes hasChanged true, and so what lets saveIfChanged and
            // ONLY_IF_CHANGED saves write anything at all.
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.jalnobex.zance.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.jalnobex.zance.extra.STATUS",status.name());
            i.putExtra("com.jalnobex.zance.extra.FILE",uri);
            broadcastManager.sendBroadcast(i);

            // The outside listener, if one is set, is told after the broadcast has gone out.
            if (externalStatusCallback != null) {
                externalStatusCallback.onStatusChanged(uri,status);
            }

        }
    };

    /**
     * Registers a map under a filename or removes it. A null or empty filename is ignored, and a
     * null map removes the entry.
     */
    public static final void putCacheMap (String filename,AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename,map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }

    }

    /**
     * Returns null for a null or empty name, for a name that was never registered, and before any
     * map has been registered at all.
     */
    public static final AudioCacheMap getCacheMap (String filename)
    {
        AudioCacheMap retval;

        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            retval = cacheMaps.get(filename);
        } else {
            retval = null;
        }

        return retval;

    }

    /*package*/ static final boolean wasNotFound (Context context,String filename)
    {
        // Reads the flag that markNotFound sets, a boolean stored as "notfound_" plus the filename
        // in the preferences named AudioCacheService; an absent key reads as false. The filename
        // must not be null, because its length is read first.
        boolean retval = false;
        if (filename.length() > 0) {
            SharedPreferences settings;
            settings = context.getSharedPreferences("AudioCacheService",0);
            if (settings != null) {
                retval = settings.getBoolean("notfound_" + filename,false);
            }
        }
        return retval;

    }

    /**
     * Sets that flag to true. apply writes the preferences to disk in the background, but later
     * reads through SharedPreferences already see the new value.
     */
    private static final void markNotFound (Context context,String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings;
            settings = context.getSharedPreferences("AudioCacheService",0);
            if (settings != null) {
                SharedPreferences.Editor editor;
                editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }

    }

    private boolean hasChanged ()
    {
        // The comparison is strict, so a change stamped in the same millisecond as the start of a
        // save counts as saved.
        return( (lastChangeTime > lastSaveTime) );

    }

    /**
     * Built once and kept. Later setContentText and setProgress calls therefore change the same
     * builder and carry over into the next build. Its channel, "audio_cache", is created in
     * onCreate on API 26 and up.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {

        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;

    }

    private void addPending (String uri)
    {
        // pendingSet is a set, so adding a URI twice leaves one entry, and a single removal clears
        // it.
        if (pendingSet == null) {
            pendingSet = new ArraySet<String>();
        }
        pendingSet.add(uri);

    }

    /**
     * Saves the current map under currentFilename, but only when hasChanged is true; when no file
     * is current, saveFile gets an empty name and does nothing.
     */
    private void saveIfChanged ()
    {
        if (hasChanged()) {
            System.currentTimeMillis();
            saveFile(currentFilename,cacheMap);
        }
    }

    private void saveFile (String filename,AudioCacheMap map)
    {
        // Nothing is saved for a null or empty name or for a null map.
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            // A save already running for the same name is not restarted. Changes it misses stay
            // unsaved, because lastSaveTime later receives that save's start time.
            if ( !filename.equals(savingFilename) ) {
                Intent intent = new Intent(this,AudioCacheSaver.class);
                // The saver receives only the filename, so the map has to be in the registry
                // before the saver starts.
                putCacheMap(filename,map);
                intent.putExtra("com.jalnobex.zance.extra.FILENAME",filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                // On API 26 and up, a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this,intent);
            }
        }

    }

    /*package*/ final void saveCache (String filename)
    {
        // Saves the current map under any given name, and saveFile also registers the map under
        // that name.
        saveFile(filename,cacheMap);
    }

    /*package*/ final void closeCacheFile (String filename)
    {
        // The map stays in the registry, where a saver started before this call still reads it.
        // It only stops reporting to this service, and no file is current until the next one is
        // set.
        if ( (filename != null) && (filename.equals(currentFilename)) ) {
            if (cacheMap != null) {
                cacheMap.statusCallback = null;
                cacheMap.deleteCallback = null;
            }
            currentFilename = "";
        }
    }

    /*package*/ final void loadFile (String filename)
    {
        // A null or empty name is ignored, and a load already running for the same name is not
        // started again. The loader reports to loaderReceiver.
        if ( (filename != null) && (filename.length() > 0) ) {
            if ( !filename.equals(loadingFilename) ) {
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra("com.jalnobex.zance.extra.FILENAME",filename);
                loadingFilename = filename;
                startService(intent);
                // Starting this file's load satisfies any request that was waiting for it.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    @Override
    public final void setProgress (String uri,int progress)
    {
        // After onDestroy the map is null, and updates are dropped.
        if (cacheMap != null) {
            cacheMap.setProgress(uri,progress);
        }
    }

    @Override
    public final void setStatus (String uri,CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(uri,status);
        }
    }

    /*package*/ final void setCurrentFile (String filename,boolean force)
    {
        // Looks the name up in the registry, so a map that a finished load left there is picked up
        // here.
        AudioCacheMap calledMap = getCacheMap(filename);
        // When there is no map yet, a fresh empty map becomes current at once and the stored
        // entries follow asynchronously through loaderReceiver, which calls back here with force
        // set.
        if (calledMap == null) {
            // create new cache map for selected item
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusCallback = statusCallback;
            // add it
            putCacheMap(filename,cacheMap);
            // load stored entries for this file
            loadFile(filename);
        } else {
            // attach callbacks
            calledMap.deleteCallback = deleteCallback;
            // A map taken from the registry may have lost its callbacks through closeCacheFile or
            // onDestroy, so both are set again before it becomes current.
            calledMap.statusCallback = statusCallback;
            // merge old and new entries
            if (force) {
                if ( (cacheMap != null) && (calledMap != cacheMap) ) {
                    calledMap.merge(cacheMap);
                }
            }
            cacheMap = calledMap;
        }
        // The name is set in both branches, even when it is null or empty.
        currentFilename = filename;

    }

    public final boolean isLoaded (String uri)
    {
        // These lookups fall back to false, an empty item or an empty path once onDestroy has
        // dropped the map.
        return( (cacheMap != null) ? (cacheMap.hasItem(uri)) : (false) );
    }

    public final boolean isCached (String uri)
    {
        return( (cacheMap != null) ? (cacheMap.isCached(uri)) : (false) );
    }

    public final CacheItem getItem (String uri)
    {
        return( (cacheMap != null) ? (cacheMap.getItem(uri)) : (CacheItem.empty()) );
    }

    /*package*/ final boolean isDownloading (String uri)
    {
        // True only while the URI is in pendingSet. URIs are added when a downloader is started
        // and when a DOWNLOADING broadcast arrives for a known item.
        return( (pendingSet != null) && (uri != null) ? (pendingSet.contains(uri)) : (false) );
    }

    public final boolean download (String uri)
    {
        // A plain download, without overwrite, autoplay or an autoplay intent.
        return( startDownload(uri,false,false,null) );
    }

    public final boolean startDownload (
              String uri
            , boolean overwrite
            , boolean autoplay
            , PendingIntent intent )
    {
        // A download already in flight counts as success and is not started again, even when
        // overwrite is set.
        if (isDownloading(uri)) {
            return true;
        }
        boolean retval = false;
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) ) {

            // dont download if already in cache
            if ( (!overwrite) && (cacheMap.isCached(uri)) ) {
                String toPath;
                File toFile;
                toPath = cacheMap.getFilePath(uri);
                toFile = new File(toPath);
                // A cached flag skips the download only while its file still exists. A flag with
                // no file behind it falls through to a new download.
                if ( (toFile.exists()) ) {
                    // The item is set READY, and listeners get ALREADY_IN_CACHE with the stored
                    // path in place of a download.
                    cacheMap.setStatus(uri,CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction("com.jalnobex.zance.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.jalnobex.zance.extra.FROM_URI",uri);
                    i.putExtra("com.jalnobex.zance.extra.TO_PATH",toPath);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }
            // Without a connection nothing is queued, and false is returned with no status change.
            if (ConnectivityChecker.isConnected()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Only a download the downloader is started for is counted, since only its
                // broadcasts lower the count again; the receivers clamp it at zero, and when it
                // reaches zero they save the map if it changed and drop the foreground notification.
                activeDownloads++;
                // Each call uses the same notification id, so only one notification is shown; the
                // PROGRESS handler later updates it through notify on that id.
                startForeground(R.id.audio_download_notification,notification);
                cacheMap.setStatus(uri,CacheItem.Status.QUEUED);
                // The target directory is created before the path is built. The new path is stored
                // on the item, so later lookups and delete find it.
                new File(cacheMap.getDirectory()).mkdirs();
                String toPath;
                toPath = cacheMap.createFilePath(uri);
                cacheMap.setFilePath(uri,toPath);
                Intent i = new Intent(this,FileDownloader.class);
                i.putExtra("com.jalnobex.zance.extra.FROM_URI",uri);
                i.putExtra("com.jalnobex.zance.extra.TO_PATH",cacheMap.getFilePath(uri));
                i.putExtra("com.jalnobex.zance.extra.ACCEPT_HEADER","audio/*");
                i.putExtra("com.jalnobex.zance.extra.AUTOPLAY",autoplay);
                // Stamping the current filename lets the receivers decide whether the result
                // belongs to the map that is current when the result arrives.
                i.putExtra("com.jalnobex.zance.extra.AUDIO_CACHE_FILENAME",currentFilename);
                i.putExtra("com.jalnobex.zance.extra.TIMESTAMP",System.currentTimeMillis());
                if (intent != null) {
                    i.putExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT",intent);
                }

                i.putExtra("com.jalnobex.zance.extra.OVERWRITE",false);
                // Responses typed text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.jalnobex.zance.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
                startService(i);
                // The URI is marked pending only after the downloader has been started, so the
                // check at the top catches repeated calls for it.
                addPending(uri);
                retval = true;
            }
        }

        return retval;

    }

    public final boolean delete (String uri)
    {
        // Deletion needs a map, a non-empty URI and a connection, and it applies only to cached
        // items; in every other case false is returned.
        if ( (cacheMap != null) && (uri != null) && (uri.length() > 0) && (ConnectivityChecker.isConnected()) ) {
            if (cacheMap.isCached(uri)) {
                String path = cacheMap.getFilePath(uri);
                // A cached item with no stored path still returns true, without any change.
                if ( (path != null) && (path.length() > 0) ) {
                    if (new File(path).exists()) {
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onFinished (boolean success)
                                {
                                    if (success) {
                                        // This runs after the task finishes, against the map the
                                        // item was deleted from, even if the service has since
                                        // been destroyed or another file made current.
                                        map.setCached(uri,false);
                                        map.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri,path);
                                    } else {
                                        broadcastError(uri,getString(R.string.unable_to_delete_file,path));
                                    }
                                }
                            })
                            .execute(path);
                        // True means the deletion has started. Its outcome arrives later as a
                        // DELETED or ERROR broadcast.
                        return true;
                    } else {
                        // When the file is already gone, the flags are cleared at once and nothing
                        // is broadcast.
                        cacheMap.setCached(uri,false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;

    }

    public final void setPinned (String uri,boolean pinned)
    {
        if (cacheMap != null) {
            // Sets the cached flag directly; no file is downloaded or deleted.
            cacheMap.setCached(uri,pinned);
        }
    }

    public final String getFilePath (String uri)
    {
        return( (cacheMap != null) ? (cacheMap.getFilePath(uri)) : ("") );
    }

    /*package*/ final void broadcastLoaded (String filename)
    {
        // Sent after a load or a merge-and-delete has put a file's entries into the current map.
        Intent i = new Intent();
        i.setAction("com.jalnobex.zance.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }

    /*package*/ final void broadcastCancelled (String filename)
    {
        // Sent when a save or a load of the named file was cancelled.
        Intent i = new Intent();
        i.setAction("com.jalnobex.zance.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(i);
    }

    /*package*/ final void broadcastGenericError ()
    {
        // An ERROR broadcast with an empty FILE and no message, used when no item or text is
        // known.
        Intent i = new Intent();
        i.setAction("com.jalnobex.zance.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.FILE","");
        broadcastManager.sendBroadcast(i);
    }

    /*package*/ final void broadcastError (String uri,String error)
    {
        // An ERROR broadcast tied to one item, carrying the message text.
        Intent i = new Intent();
        i.setAction("com.jalnobex.zance.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.ERROR_MESSAGE",error);
        i.putExtra("com.jalnobex.zance.extra.FILE",uri);
        broadcastManager.sendBroadcast(i);
    }

    /*package*/ final void broadcastDeleted (String uri,String path)
    {
        // Reports a finished deletion with the item's URI and the removed path.
        Intent i = new Intent();
        i.setAction("com.jalnobex.zance.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.FROM_URI",uri);
        i.putExtra("com.jalnobex.zance.extra.TO_PATH",path);

        broadcastManager.sendBroadcast(i);

    }

    /*package*/ final void broadcastDownloaded (String uri,String path)
    {
        // Reports a finished download with the URI and the local path, from either the downloader
        // or the updater path.
        Intent i = new Intent();
        i.setAction("com.jalnobex.zance.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnobex.zance.extra.FROM_URI",uri);
        i.putExtra("com.jalnobex.zance.extra.TO_PATH",path);

        broadcastManager.sendBroadcast(i);

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind (Intent intent)
    {
        // Each bind gets a new binder wrapping this service.
        return( new ServiceBinder<AudioCacheService>(this) );
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();

        // Set up before anything that broadcasts, because every broadcast method and receiver
        // relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and up the channel named in getNotificationBuilder must exist before a
        // notification is posted on it. It is made low importance, hidden on the lock screen, and
        // without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            NotificationChannel channel
                    = new NotificationChannel(
                              "audio_cache"
                            , getString(R.string.audio_manager_notification_channel)
                            , NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is the shared EMPTY instance is replaced, so callbacks are never attached to
        // it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // create new cache map
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver is registered at most once per instance and unregistered in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.jalnobex.zance.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalnobex.zance.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalnobex.zance.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.jalnobex.zance.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.zance.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }

        }

        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.jalnobex.zance.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalnobex.zance.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.zance.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,filter);
                // The in-flight markers start empty, because the duplicate checks in saveFile and
                // loadFile compare against them.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.jalnobex.zance.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalnobex.zance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.jalnobex.zance.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.zance.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.jalnobex.zance.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalnobex.zance.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalnobex.zance.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }

    }

    @Override
    public void onDestroy ()
    {
        // Receivers are unregistered first, so no worker result reaches this service while it is
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The last save starts here. saveFile puts the map in the registry, where the saver can
        // still find it after the field is cleared below.
        saveIfChanged();
        // Callbacks are detached so that the map, which may live on in the registry, no longer
        // broadcasts through this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();

    }

    @Override
    public void onLowMemory ()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // The intent and its action must not be null, because equals is called on the action.
        String action = intent.getAction();
        // START only brings the service up; every other action is handled below.
        if ( ! action.equals("com.jalnobex.zance.AudioCache.action.START") ) {

            if (action.equals("com.jalnobex.zance.AudioCache.action.SAVE_CACHE")) {
                // check filename
                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                // An empty or missing filename falls back to the current file. When neither
                // exists, saveCache passes on an empty or null name, and saveFile does nothing.
                if ( (filename == null) || (filename.length() == 0) ) {
                    if ( (currentFilename != null) && (currentFilename.length() > 0) ) {
                        filename = currentFilename;
                    }
                }
                // save cache
                if (intent.getBooleanExtra("com.jalnobex.zance.extra.ONLY_IF_CHANGED",false)) {
                    // With ONLY_IF_CHANGED, the save runs only if a status change or load came
                    // after the last confirmed save.
                    if (hasChanged()) {
                        saveCache(filename);
                    }
                } else {
                    saveCache(filename);
                }

            } else if (action.equals("com.jalnobex.zance.AudioCache.action.LOAD_CACHE")) {

                // check filename
                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                // The same fallback to the current file as for saving; loadFile then ignores a
                // name that is still empty.
                if ( (filename == null) || (filename.length() == 0) ) {
                    if ( (currentFilename != null) && (currentFilename.length() > 0) ) {
                        filename = currentFilename;
                    }
                }
                // load cache
                loadFile(filename);

            } else if (!action.equals("com.jalnobex.zance.AudioCache.action.SET_ITEM")) {

                // SET_ITEM is accepted without effect; only DOWNLOAD and DELETE are handled in
                // this branch.
                if (action.equals("com.jalnobex.zance.AudioCache.action.DOWNLOAD")) {
                    String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.jalnobex.zance.extra.OVERWRITE",false);
                    boolean autoplay = intent.getBooleanExtra("com.jalnobex.zance.extra.AUTOPLAY",false);
                    PendingIntent pending = intent.getParcelableExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT");
                    startDownload(uri,overwrite,autoplay,pending);
                }  else if (action.equals("com.jalnobex.zance.AudioCache.action.DELETE")) {
                    String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
                    delete(uri);
                }

            }

        }

        // The system does not restart the service after killing it.
        return( START_NOT_STICKY );

    }

    @Override
    public void onTaskRemoved (Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    //----------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {

        /**
         * Handles FileDownloader results (DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR),
         * each about one URI.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.jalnobex.zance.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while its file was current and that file is still
            // current. Otherwise a result still updates the current map, but only if that map
            // holds the URI.
            boolean itemInList = ( (filename != null) && (filename.equals(currentFilename)) );

            if ( "com.jalnobex.zance.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) ) {
                    if ( (itemInList) || ( cacheMap.hasItem(uri) ) ) {
                        String path = intent.getStringExtra("com.jalnobex.zance.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI again does no harm for a download started here, since the
                        // set keeps a single entry.
                        addPending(uri);
                        Intent i = new Intent();
                        i.setAction("com.jalnobex.zance.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.jalnobex.zance.extra.FROM_URI",uri);
                        i.putExtra("com.jalnobex.zance.extra.TO_PATH",path);
                        broadcastManager.sendBroadcast(i);
                    }
                }

            }

            if ( "com.jalnobex.zance.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {

                String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) ) {
                    if ( (itemInList) || ( cacheMap.hasItem(uri) ) ) {

                        String path = intent.getStringExtra("com.jalnobex.zance.extra.TO_PATH");
                        // The item is marked cached before its status changes, so STATUS_CHANGE
                        // listeners already see it as cached.
                        cacheMap.setCached(uri,true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // When autoplay was requested, the intent passed at start is sent; a
                        // cancelled intent is ignored.
                        if (intent.getBooleanExtra("com.jalnobex.zance.extra.AUTOPLAY",false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI leaves pendingSet, because isDownloading would
                        // be false afterwards.
                        boolean wasDownloading = (itemInList) || ( (pendingSet != null) && (isDownloading(uri)) );
                        if (pendingSet != null) {
                            pendingSet.remove(uri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(uri,path);
                        // Example: with two downloads running, the first end takes the count from
                        // 2 to 1 and the notification stays. The second end takes it to 0, saves
                        // the map if it changed and removes the notification.
                        if (wasDownloading) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // UPDATE CACHE
                    if (!itemInList) {
                        // A download for a file that is not current is written into that file's
                        // stored map by AudioCacheUpdater, which gets all of the downloader's
                        // extras plus the filename, key and path. Its reply reaches
                        // updaterReceiver. If the URI already left pendingSet above, that reply
                        // does not lower the count again.
                        String toPath = intent.getStringExtra("com.jalnobex.zance.extra.TO_PATH");
                        // The updater starts only when the filename, URI and path are all
                        // non-empty.
                        if ( (filename != null) && (!filename.isEmpty())
                                && (uri != null) && (!uri.isEmpty())
                                && (toPath != null) && (!toPath.isEmpty()) ) {

                            Intent i = new Intent(
                                    "com.jalnobex.zance.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    ,null
                                    ,getApplicationContext()
                                    ,AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.jalnobex.zance.extra.AUDIO_CACHE_FILENAME",filename);
                            i.putExtra("com.jalnobex.zance.extra.KEY",uri);
                            i.putExtra("com.jalnobex.zance.extra.PATH",toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,i);
                        }
                    }

                }

            }


            if ( "com.jalnobex.zance.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) ) {
                    if ( (itemInList) || ( cacheMap.hasItem(uri) ) ) {
                        // Byte counts default to 0 when the extras are missing.
                        long progress = intent.getLongExtra("com.jalnobex.zance.extra.PROGRESS_BYTES",0);
                        long total = intent.getLongExtra("com.jalnobex.zance.extra.TOTAL_BYTES",0);
                        // show only the file name part of the path
                        String path = intent.getStringExtra("com.jalnobex.zance.extra.TO_PATH");
                        // Only the last path segment is shown: "/a/b/song.mp3" becomes "song.mp3".
                        // A path without slashes is cut at its last backslash, and a path with
                        // neither separator is shown whole.
                        if (path == null) {
                            path = "";
                        } else {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                path = path.substring(pos+1);
                            }
                        }
                        Notification notification
                                = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total,(int) progress,false)
                                .build();

                        // Notifying on the id given to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }

                }

            }

            if ( "com.jalnobex.zance.FileDownloader.broadcast.CANCELLED".equals(action) ) {

                String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) ) {
                    if ( (itemInList) || ( cacheMap.hasItem(uri) ) ) {
                        // The status is set only for a URI the current map tracks; the count below
                        // is settled either way.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    // A download of a file that is no longer current still ends here.
                    boolean wasDownloading = (itemInList) || ( (pendingSet != null) && (isDownloading(uri)) );
                    if (wasDownloading) {
                        if (pendingSet != null) {
                            pendingSet.remove(uri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            }

            if ( "com.jalnobex.zance.FileDownloader.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) ) {
                    if ( (itemInList) || ( cacheMap.hasItem(uri) ) ) {
                        // ERROR status is set. The downloader's message is passed on when present;
                        // otherwise a generic error goes out.
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.jalnobex.zance.extra.ERROR_MESSAGE");
                        if ( (error == null) || (error.length() == 0) ) {
                            broadcastGenericError();
                        } else {
                            Intent i = new Intent();
                            i.setAction("com.jalnobex.zance.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.jalnobex.zance.extra.ERROR_MESSAGE",error);
                            i.putExtra("com.jalnobex.zance.extra.FILE",uri);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    // A download of a file that is no longer current still ends here.
                    boolean wasDownloading = (itemInList) || ( (pendingSet != null) && (isDownloading(uri)) );
                    if (wasDownloading) {
                        if (pendingSet != null) {
                            pendingSet.remove(uri);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            }

        }

    }

    //----------------------------------------------------------------------------------------------

    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {

        /**
         * Handles saver results. Any result whose filename is not the save in flight is ignored.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {

            String action = intent.getAction();

            if ( "com.jalnobex.zance.AudioCacheSaver.broadcast.SAVED".equals(action) ) {

                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // lastSaveTime is updated only on a confirmed save, so hasChanged stays true
                    // after a failed or cancelled save. It is the time the save started, so a
                    // change made while the saver was writing still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    Intent i = new Intent();
                    i.setAction("com.jalnobex.zance.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.jalnobex.zance.extra.FILENAME",filename);
                    broadcastManager.sendBroadcast(i);
                    // Clearing the marker lets the next saveFile for this name start a new save.
                    savingFilename = "";
                    // load pending if any
                    if ( (pendingFilename != null) && (pendingFilename.length() > 0) ) {
                        // A load that was waiting for the save starts only now, after the save has
                        // ended.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }

                }

            }


            if ( "com.jalnobex.zance.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // A cancelled save is reported as CANCELLED, and the waiting load still runs.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // load pending if any
                    if ( (pendingFilename != null) && (pendingFilename.length() > 0) ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ( "com.jalnobex.zance.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // A failed save is reported as an ERROR without a file or message, and the
                    // waiting load still runs.
                    broadcastGenericError();
                    savingFilename = "";
                    // load pending if any
                    if ( (pendingFilename != null) && (pendingFilename.length() > 0) ) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

        }

    }

    //----------------------------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {

        /**
         * Handles loader results for one filename each. MERGE_AND_DELETE marks a load of another
         * file whose entries are to be absorbed into the current file.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {

            String action = intent.getAction();

            if ( "com.jalnobex.zance.AudioCacheLoader.broadcast.LOADED".equals(action) ) {

                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {

                    if (intent.getBooleanExtra("com.jalnobex.zance.extra.MERGE_AND_DELETE",false)) {

                        // dont act if this file has been loaded as currently active
                        if ( ! filename.equals(currentFilename)) {

                            // The registered map of the loaded file is merged with the current
                            // map, takes its place and is registered under the current filename.
                            // Example: with "b" current and "a" loaded this way, the map loaded
                            // for "a" ends up registered under "b", and "a" loses its entry.
                            // Nothing happens if no map for "a" is registered.
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {

                                // attach callbacks
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusCallback = statusCallback;
                                // merge old and new entries
                                if ((loadedMap != cacheMap) && (cacheMap != null)) {
                                    loadedMap.merge(cacheMap);
                                }
                                cacheMap = loadedMap;
                                putCacheMap(currentFilename,cacheMap);

                                // delete loaded file
                                File loadedFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // result is ignored.
                                String loadedPath = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public final void onFinished (boolean success)
                                                {
                                                }
                                            })
                                            .execute(loadedPath);
                                }
                                // remember that will not have to try loading this file again
                                markNotFound(AudioCacheService.this,filename);
                                // drop map
                                if (cacheMaps != null) {
                                    // The entry under the loaded name is dropped, since that map
                                    // now lives on under the current filename.
                                    cacheMaps.remove(filename);
                                }
                                // record time of change
                                lastChangeTime = System.currentTimeMillis();
                                // notify
                                broadcastLoaded(filename);
                            }
                        }

                    } else {

                        // set map as current
                        if (filename.equals(currentFilename)) {
                            // A plain load is applied only if its file is still current.
                            // setCurrentFile with force then picks up the registered map and
                            // merges in the entries gathered during the load.
                            setCurrentFile(filename,true);

                            // drop pending selection if any
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // record time of change
                            lastChangeTime = System.currentTimeMillis();
                            // notify
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A load for a file that is no longer current is dropped; only the
                            // marker is cleared.
                            loadingFilename = "";
                        }

                    }
                }

            }

            if ( "com.jalnobex.zance.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            }

            if ( "com.jalnobex.zance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                // A merge-and-delete load that finds no file is only remembered as not found. A
                // plain load in flight ends in a generic error.
                if (intent.getBooleanExtra("com.jalnobex.zance.extra.MERGE_AND_DELETE",false)) {
                    // remember that will not have to try loading this file again
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }

            }

            if ( "com.jalnobex.zance.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.jalnobex.zance.extra.FILENAME");
                // Errors of merge-and-delete loads are not reported; only a plain load in flight
                // ends in a generic error.
                if ( !(intent.getBooleanExtra("com.jalnobex.zance.extra.MERGE_AND_DELETE",false)) ) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastGenericError();
                        loadingFilename = "";
                    }
                }

            }

        }

    }

    //----------------------------------------------------------------------------------------------

    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheUpdater replies for downloads of files that were not current, keyed by
         * the URI in KEY.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {

            String action = intent.getAction();

            if ( "com.jalnobex.zance.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {

                String key = intent.getStringExtra("com.jalnobex.zance.extra.KEY");
                if ( (key != null) && (key.length() > 0) ) {

                    String path = intent.getStringExtra("com.jalnobex.zance.extra.PATH");

                    // The autoplay intent, carried over from the downloader's extras, is sent
                    // here, and a cancelled intent is ignored.
                    if (intent.getBooleanExtra("com.jalnobex.zance.extra.AUTOPLAY",false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }                    }

                    // Only a URI that is still pending lowers the count; the DOWNLOADED broadcast
                    // goes out in both cases.
                    if (isDownloading(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        broadcastDownloaded(key,path);
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(key,path);
                    }

                }
            }

            // A cancelled update only settles the download count; no status is set, because the
            // item lives in another file's map.
            if ( "com.jalnobex.zance.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.jalnobex.zance.extra.KEY");
                if ( (key != null) && (key.length() > 0) ) {
                    if (isDownloading(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

            // A failed update is handled like a cancelled one: only the pending entry and the
            // count are settled.
            if ( "com.jalnobex.zance.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.jalnobex.zance.extra.KEY");
                if ( (key != null) && (key.length() > 0) ) {
                    if (isDownloading(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }

    }

}
