package com.jalnobex.zance;

/**
 * Receives the result of a file lookup on the main thread: the tags found, or null when the file
 * has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackinfo);
}
