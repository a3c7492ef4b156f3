package com.jalnobex.zance;

/**
 * One entry of an audio cache map: the remote key (the track URL), the local file that holds the
 * downloaded copy, whether that copy is available offline, a stored progress value and the last
 * known status of the entry.
 */
public class CacheItem
{

    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String key;
    public String fileName = "";
    public boolean availableOffline;
    public int progress;
    public Status status = Status.NONE;

    public CacheItem (String key)
    {
        this.key = key;
    }

    /**
     * The one shared entry handed out for keys that have no entry. Callers only read it.
     */
    public static final CacheItem empty ()
    {
        return EMPTY;
    }

    /*package*/ final CacheItem copy ()
    {
        CacheItem retval = new CacheItem(key);
        retval.fileName = fileName;
        retval.availableOffline = availableOffline;
        retval.progress = progress;
        retval.status = status;
        return retval;

    }

}
