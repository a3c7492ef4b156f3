package com.jalnobex.zance;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: where it is (an asset path, relative to the playlist folder, or a
 * URL), what the rows show, the tags found by a track-info lookup, and its kind. Parcelable so
 * the screen can keep the item whose info is being looked up across recreation.
 */
public class AudioItem implements Parcelable {
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), Type.fromName(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);
    public String path;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * Null strings are stored as "", and a null type as ASSET; the tags start empty.
     */
    public AudioItem(String path, String title, String description, Type type) {
        this.path = path != null ? path : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : Type.ASSET;
        artist = "";
        album = "";
        year = "";
    }

    /**
     * One shared instance, so callers must not change it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls are the same; otherwise both must be non-null with equal normalized paths,
     * ignoring case.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null)
            return first == second;
        return normalizePath(first.path).equalsIgnoreCase(normalizePath(second.path));
    }

    public static String normalizePath(String path) {
        if (path == null)
            return "";
        String normalized = path.trim();
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        if (path == null)
            return false;
        String url = path.trim().toLowerCase(Locale.US);
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * A live stream never ends, so only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        return Objects.equals(path, item.path) && Objects.equals(title, item.title) && Objects.equals(description, item.description) && Objects.equals(artist, item.artist) && Objects.equals(album, item.album) && Objects.equals(year, item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(path);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(type.getName());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    /**
     * The names in the track-types array are these constants lower-cased. PLAYLIST marks a remote
     * .m3u or .pls entry that has not been expanded yet.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST;

        /**
         * Case and surrounding blanks are ignored; a null or unknown name gives ASSET, the
         * plainest kind.
         */
        public static Type fromName(String name) {
            if (name != null) {
                String trimmed = name.trim();
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(trimmed))
                        return type;
                }
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        String getName() {
            return name().toLowerCase(Locale.US);
        }
    }
}
