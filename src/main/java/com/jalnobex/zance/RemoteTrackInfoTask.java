package com.jalnobex.zance;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL. A file that can't be opened or read runs
 * onError instead of calling the listener.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    final TrackInfoListener listener;
    final Runnable onError;
    private boolean failed;

    RemoteTrackInfoTask(TrackInfoListener listener, Runnable onError) {
        this.listener = listener;
        this.onError = onError;
    }

    @Override
    protected final TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (failed)
            onError.run();
        else
            listener.onTrackInfo(trackInfo);
    }
}
