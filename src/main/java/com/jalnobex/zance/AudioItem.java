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
            AudioItem audioitem = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), Type.fromName(parcel.readString()));
            audioitem.artist = parcel.readString();
            audioitem.album = parcel.readString();
            audioitem.year = parcel.readString();
            return audioitem;
        }

        @Override
        public AudioItem[] newArray(int i) {
            return new AudioItem[i];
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
    public static boolean areSame(AudioItem audioitem, AudioItem audioitem1) {
        if (audioitem == null || audioitem1 == null)
            return audioitem == audioitem1;
        return normalizePath(audioitem.path).equalsIgnoreCase(normalizePath(audioitem1.path));
    }

    public static String normalizePath(String s) {
        if (s == null)
            return "";
        String s1 = s.trim();
        while (s1.endsWith("/"))
            s1 = s1.substring(0, s1.length() - 1);
        return s1;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        if (path == null)
            return false;
        String s = path.trim().toLowerCase(Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * A live stream never ends, so only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AudioItem))
            return false;
        AudioItem audioitem = (AudioItem) obj;
        return Objects.equals(path, audioitem.path) && Objects.equals(title, audioitem.title) && Objects.equals(description, audioitem.description) && Objects.equals(artist, audioitem.artist) && Objects.equals(album, audioitem.album) && Objects.equals(year, audioitem.year) && type == audioitem.type;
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
    public void writeToParcel(Parcel parcel, int i) {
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
        public static Type fromName(String s) {
            if (s != null) {
                String s1 = s.trim();
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(s1))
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
