package com.jalnobex.zance;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year read from an audio file's tags; a missing tag is an empty string.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String trackartist, String trackalbum, String trackyear) {
        artist = trackartist;
        album = trackalbum;
        year = trackyear;
    }

    /**
     * Reads the tags of the retriever's data source. The year falls back to the first four digits
     * of the date; null when the file has none of artist, album and year.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String s = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String s1 = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String s2 = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (s2.length() == 0) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date.matches("\\d{4}.*"))
                s2 = date.substring(0, 4);
        }
        if (s.length() == 0 && s1.length() == 0 && s2.length() == 0)
            return null;
        return new TrackInfo(s, s1, s2);
    }

    /**
     * Frees the retriever's native resources; since API 29 release may throw, which changes
     * nothing for a lookup that is over.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String s = retriever.extractMetadata(key);
        return s == null ? "" : s.trim();
    }
}
