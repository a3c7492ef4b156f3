/*
 * Tag reading runs in doInBackground, which records any failure in the failed field; onPostExecute
 * reads that field to pick between onError and the listener.
 */
package com.jalnobex.zance;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes afterwards. A file
 * that can't be opened or read runs onError instead of calling the listener.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    final TrackInfoListener listener;
    final Runnable onError;
    private boolean failed;

    AssetTrackInfoTask(TrackInfoListener listener, Runnable onError) {
        this.listener = listener;
        this.onError = onError;
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor passed in is read.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return null;
        } finally {
            // The retriever is released and the descriptor closed on success and failure alike,
            // after the result has been read.
            TrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        // Without a failure, the listener receives whatever TrackInfo.read returned.
        if (failed)
            onError.run();
        else
            listener.onTrackInfo(trackInfo);
    }
}
