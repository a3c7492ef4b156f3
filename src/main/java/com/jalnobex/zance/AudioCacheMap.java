package com.jalnobex.zance;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a cache item per track URL, with the local path of its
 * downloaded copy, whether that copy is available offline, and the item's status. Status changes
 * go to statusCallback. The map is written to and read from an app-private file in one format
 * shared by the saver, the loader and the updater.
 */
public class AudioCacheMap
    implements CacheItemTask
{

    public interface DeleteCallback
    {
        void onDeleted (String key,String path,boolean success);
    }

    /** A map that holds nothing and is never changed. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;
    private static final String DIRECTORY = "/Android/data/com.jalnobex.zance/files/audio_cache";

    private final Map<String,CacheItem> items = new ConcurrentHashMap<>();

    /*package*/ volatile CacheItemTask.StatusCallback statusCallback;
    /*package*/ volatile DeleteCallback deleteCallback;

    public AudioCacheMap (DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    //----------------------------------------------------------------------------------------------

    private CacheItem findItem (String uri)
    {
        return( ((uri != null) && (uri.length() > 0)) ? (items.get(uri)) : (null) );
    }

    private synchronized CacheItem obtainItem (String uri)
    {
        CacheItem retval = findItem(uri);

        if ( (retval == null) && (uri != null) && (uri.length() > 0) && (this != EMPTY) ) {
            retval = new CacheItem(uri);
            items.put(uri,retval);
        }

        return retval;

    }

    /**
     * Takes the other map's items into this one. An item of the other map replaces the one here,
     * unless only the item here has an offline copy.
     */
    public final synchronized void merge (AudioCacheMap other)
    {
        if ( (other != null) && (other != this) && (this != EMPTY) ) {
            for (CacheItem theirs : new ArrayList<CacheItem>(other.items.values())) {
                CacheItem mine = items.get(theirs.key);
                if ( (mine == null) || (theirs.availableOffline) || (!mine.availableOffline) ) {
                    items.put(theirs.key,theirs.copy());
                }
            }
        }

    }

    public final boolean hasItem (String uri)
    {
        return( findItem(uri) != null );
    }

    public final boolean isCached (String uri)
    {
        CacheItem item = findItem(uri);
        return( (item != null) && (item.availableOffline) );
    }

    public final CacheItem getItem (String uri)
    {
        CacheItem item = findItem(uri);
        return( (item != null) ? (item) : (CacheItem.empty()) );
    }

    public final CacheItem.Status getStatus (String uri)
    {
        CacheItem item = findItem(uri);
        return( (item != null) ? (item.status) : (CacheItem.Status.NONE) );
    }

    @Override
    public final void setProgress (String uri,int progress)
    {
        CacheItem item = obtainItem(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public final void setStatus (String uri,CacheItem.Status status)
    {
        CacheItem item = obtainItem(uri);
        if ( (item != null) && (status != null) ) {
            item.status = status;
            CacheItemTask.StatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(uri,status);
            }
        }

    }

    /**
     * Marks whether the downloaded copy of the item is available offline.
     */
    public final void setCached (String uri,boolean cached)
    {
        CacheItem item = (cached) ? (obtainItem(uri)) : (findItem(uri));
        if (item != null) {
            item.availableOffline = cached;
        }
    }

    /**
     * The local path of the item's downloaded copy, "" when it has none. A key without an item
     * that is a file name or a local path, not a URL, gives that file's path in the cache
     * directory.
     */
    public final String getFilePath (String key)
    {
        String retval;

        CacheItem item = findItem(key);
        if (item != null) {
            retval = (item.fileName != null) ? (item.fileName) : ("");
        } else if ( (key == null) || (key.length() == 0) || (key.contains("://")) ) {
            retval = "";
        } else if (new File(key).isAbsolute()) {
            retval = key;
        } else {
            retval = new File(getDirectory(),key).getAbsolutePath();
        }

        return retval;

    }

    public final void setFilePath (String uri,String path)
    {
        CacheItem item = obtainItem(uri);
        if (item != null) {
            item.fileName = (path != null) ? (path) : ("");
        }
    }

    /**
     * A new path in the cache directory for the copy of the URL, named after the URL's file name.
     * A name already used by another item or by an existing file gets a number added before its
     * extension. The item's own path is kept while it is free.
     */
    public final synchronized String createFilePath (String uri)
    {
        String name = null;
        if (uri != null) {
            name = Uri.parse(uri).getLastPathSegment();
        }
        if (name != null) {
            name = name.replaceAll("[^A-Za-z0-9._-]","_");
        }
        if ( (name == null) || (name.length() == 0) || (name.matches("\\.*")) ) {
            name = "audio";
        }

        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0,dot);
            extension = name.substring(dot);
        }

        String ownPath = getFilePath(uri);
        String retval = new File(getDirectory(),name).getAbsolutePath();
        for (int n = 1; isPathTaken(retval,uri,ownPath); n++) {
            retval = new File(getDirectory(),base + "-" + n + extension).getAbsolutePath();
        }

        return retval;

    }

    private boolean isPathTaken (String path,String uri,String ownPath)
    {
        for (CacheItem item : items.values()) {
            if ( (path.equals(item.fileName)) && (!item.key.equals(uri)) ) {
                return true;
            }
        }
        return( (!path.equals(ownPath)) && (new File(path).exists()) );

    }

    /**
     * The directory of the downloaded copies, on external storage.
     */
    public final String getDirectory ()
    {
        return( Environment.getExternalStorageDirectory().getAbsolutePath() + DIRECTORY );
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Writes the map to the app-private file of that name, replacing it.
     */
    /*package*/ final void writeTo (Context context,String filename)
        throws IOException
    {
        DataOutputStream out
                = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename,Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }

    }

    /**
     * Reads a new map from the app-private file of that name. Throws FileNotFoundException when
     * there is no such file.
     */
    /*package*/ static final AudioCacheMap readFrom (Context context,String filename)
        throws IOException
    {
        AudioCacheMap retval = new AudioCacheMap(null);

        DataInputStream in
                = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            retval.read(in);
        } finally {
            in.close();
        }

        return retval;

    }

    private void write (DataOutputStream out)
        throws IOException
    {
        ArrayList<CacheItem> list = new ArrayList<CacheItem>(items.values());
        out.writeInt(FILE_VERSION);
        out.writeInt(list.size());
        for (CacheItem item : list) {
            out.writeUTF(item.key);
            out.writeUTF((item.fileName != null) ? (item.fileName) : (""));
            out.writeBoolean(item.availableOffline);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }

    }

    private synchronized void read (DataInputStream in)
        throws IOException
    {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unsupported audio cache file version " + version);
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Bad audio cache item count " + count);
        }
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            item.availableOffline = in.readBoolean();
            item.progress = in.readInt();
            String status = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            // A download that was running when the map was written did not finish in that
            // process, so it is queued again.
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            if (item.key.length() > 0) {
                items.put(item.key,item);
            }
        }

    }

}
