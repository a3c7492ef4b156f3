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

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source. The year falls back to the first four digits
     * of the date; null when the file has none of artist, album and year.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date.matches("\\d{4}.*"))
                year = date.substring(0, 4);
        }
        if (artist.length() == 0 && album.length() == 0 && year.length() == 0)
            return null;
        return new TrackInfo(artist, album, year);
    }

    /**
     * Frees the retriever's native resources; since API 29 release may throw, which changes
     * nothing for a lookup that is over.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
