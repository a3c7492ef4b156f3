package com.jalnobex.zance;

/**
 * Something that keeps cache items by URI and lets callers set their progress and status, with a
 * callback for the status changes.
 */
public interface CacheItemTask
{

    void setProgress (String uri,int progress);

    void setStatus (String uri,CacheItem.Status status);

    interface StatusCallback
    {
        void onStatusChanged (String uri,CacheItem.Status status);
    }

}
