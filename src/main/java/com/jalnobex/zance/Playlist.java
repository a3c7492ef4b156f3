package com.jalnobex.zance;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The list of tracks the screen shows and AudioService plays, with its cursor (currentIndex),
 * its shuffle order and its modes. It is built by a PlaylistExpander, from the track arrays or
 * from an expansion of remote .m3u/.pls entries, or from a PlaylistFile saved earlier.
 */
public class Playlist {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int TIMEOUT_MILLISECS = 10000;
    public String id;
    public String name;
    public String ownerClassName;
    /**
     * Asset paths are relative to this folder; "" opens an asset by its path alone.
     */
    public String folder;
    /**
     * These four describe this playlist as the source of an expansion, and
     * Audio472694_PlaylistManager hands them to a PlaylistExpander as sourceId, sourceName,
     * sourcePath and folder: the owner class name, the name, the modes (the refresh, shuffle and
     * repeat names joined by '/'), and the folder the expanded tracks are found in.
     */
    public String fileId;
    public String titleName;
    public String descriptionName;
    public String trackTypeName;
    public RefreshMode refreshMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public int currentIndex;
    public ArrayList<AudioItem> items;
    /**
     * A permutation of the item indices; with SHUFFLE, next and previous walk the items in this
     * order.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState;

    private Playlist() {
        id = "";
        name = "";
        ownerClassName = "";
        folder = "";
        refreshMode = RefreshMode.AUTOMATIC;
        shuffleMode = ShuffleMode.SEQUENTIAL;
        repeatMode = RepeatMode.OFF;
        currentIndex = -1;
        items = new ArrayList<AudioItem>();
        shuffleOrder = new ArrayList<Integer>();
        playerState = AudioService.State.Stopped;
    }

    /**
     * The byte only tells this constructor apart; the context is not needed once the file is
     * loaded.
     */
    Playlist(PlaylistFile playlistfile, Context context, byte byte0) {
        this();
        id = playlistfile.id;
        name = playlistfile.name;
        ownerClassName = playlistfile.ownerClassName;
        folder = playlistfile.folder;
        refreshMode = playlistfile.refreshMode;
        shuffleMode = playlistfile.shuffleMode;
        repeatMode = playlistfile.repeatMode;
        items.addAll(playlistfile.items);
        setCurrentIndex(playlistfile.currentIndex);
        shuffle();
        describeSource();
    }

    /**
     * True when the track arrays name a remote .m3u or .pls playlist, which the playlist manager
     * has to expand into tracks.
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        String as[] = resources.getStringArray(R.array.Audio472694_track_files);
        String as1[] = resources.getStringArray(R.array.Audio472694_track_types);
        for (int i = 0; i < as.length; i++) {
            AudioItem audioitem = new AudioItem(as[i], null, null, AudioItem.Type.fromName(i < as1.length ? as1[i] : null));
            if (audioitem.isRemote() && isPlaylistEntry(audioitem))
                return true;
        }
        return false;
    }

    /**
     * Playlists carry no lock: the screen and AudioService share one instance and change its
     * cursor and modes, so they may only be handed over on the main thread.
     */
    public static void verifyState() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are shared with AudioService on the main thread only");
    }

    private static boolean isPlaylistEntry(AudioItem audioitem) {
        if (audioitem.type == AudioItem.Type.PLAYLIST)
            return true;
        String s = stripQuery(audioitem.path).toLowerCase(Locale.US);
        return s.endsWith(".m3u") || s.endsWith(".pls");
    }

    private static String stripQuery(String s) {
        int i = s.indexOf('?');
        if (i >= 0)
            s = s.substring(0, i);
        int j = s.indexOf('#');
        return j >= 0 ? s.substring(0, j) : s;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemPath(int i) {
        AudioItem audioitem = getItem(i);
        return audioitem != null ? audioitem.path : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index clears the cursor to -1.
     */
    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return i != -1 && i == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Without a current track this moves to the first one in play order. At the end of the order
     * it wraps unless repeat is OFF, in which case the index stays and false is returned.
     */
    public boolean next(AdvanceMode advancemode) {
        int i = size();
        if (i == 0)
            return false;
        int j = getCurrentIndex();
        if (j == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (advancemode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        int k = positionOf(j) + 1;
        if (k >= i) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            k = 0;
        }
        currentIndex = indexAt(k);
        return true;
    }

    /**
     * The mirror of next with AdvanceMode.MANUAL: before the first track it wraps to the last
     * unless repeat is OFF.
     */
    public boolean previous() {
        int i = size();
        if (i == 0)
            return false;
        int j = getCurrentIndex();
        if (j == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        int k = positionOf(j) - 1;
        if (k < 0) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            k = i - 1;
        }
        currentIndex = indexAt(k);
        return true;
    }

    /**
     * The current track, if any, goes first, so the rest of the list follows it before the order
     * wraps.
     */
    public void shuffle() {
        ArrayList<Integer> arraylist = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++)
            arraylist.add(i);
        Collections.shuffle(arraylist);
        int j = getCurrentIndex();
        if (j != -1)
            Collections.swap(arraylist, arraylist.indexOf(j), 0);
        shuffleOrder = arraylist;
    }

    public boolean isSameAs(Playlist playlist) {
        if (playlist == null || !(id == null ? playlist.id == null : id.equals(playlist.id)) || size() != playlist.size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Position 0..size-1 in play order to item index; a shuffle order that no longer fits the
     * items is drawn again first.
     */
    private int indexAt(int i) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return i;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.get(i);
    }

    private int positionOf(int i) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return i;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.indexOf(i);
    }

    private void describeSource() {
        fileId = ownerClassName;
        titleName = name;
        descriptionName = refreshMode.name() + "/" + shuffleMode.name() + "/" + repeatMode.name();
        trackTypeName = folder;
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum RefreshMode {
        AUTOMATIC, MANUAL
    }

    /**
     * AUTOMATIC is the end of a track and obeys ONE_TRACK; MANUAL is the next button, for which
     * ONE_TRACK acts like ALL_TRACKS.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /**
     * A playlist saved as JSON text: written from a Playlist through write, or read back through
     * load, after which new Playlist(file, context, (byte) 0) rebuilds it. state may be set to
     * CANCELLED from another thread while loading.
     */
    public static class PlaylistFile {
        public volatile PlaylistFileState state;
        /**
         * When the playlist was taken for saving, in System.currentTimeMillis time.
         */
        public long timestamp;
        private String id;
        private String name;
        private String ownerClassName;
        private String folder;
        private RefreshMode refreshMode;
        private ShuffleMode shuffleMode;
        private RepeatMode repeatMode;
        private ArrayList<AudioItem> items;
        private int currentIndex;

        public PlaylistFile() {
            state = PlaylistFileState.PENDING;
            items = new ArrayList<AudioItem>();
            currentIndex = -1;
        }

        public PlaylistFile(Playlist playlist) {
            state = PlaylistFileState.PENDING;
            timestamp = System.currentTimeMillis();
            id = playlist.id;
            name = playlist.name;
            ownerClassName = playlist.ownerClassName;
            folder = playlist.folder;
            refreshMode = playlist.refreshMode;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            items = new ArrayList<AudioItem>(playlist.items);
            currentIndex = playlist.getCurrentIndex();
        }

        private static String text(String s) {
            return s != null ? s : "";
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Leaves a CANCELLED state set by another thread in place.
         */
        private synchronized void moveTo(PlaylistFileState playlistfilestate) {
            if (state != PlaylistFileState.CANCELLED)
                state = playlistfilestate;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable or malformed one
         * IOException, both with state FAILED. A cancel stops the read and keeps the fields as
         * they were.
         */
        public void load(Context context, String s) throws IOException {
            moveTo(PlaylistFileState.RUNNING);
            if (isCancelled())
                return;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            try {
                InputStream inputstream = context.openFileInput(s);
                try {
                    byte abyte0[] = new byte[8192];
                    int i;
                    while ((i = inputstream.read(abyte0)) != -1) {
                        if (isCancelled())
                            return;
                        bytearrayoutputstream.write(abyte0, 0, i);
                    }
                } finally {
                    inputstream.close();
                }
                read(new JSONObject(new String(bytearrayoutputstream.toByteArray(), UTF_8)));
            } catch (IOException ioexception) {
                moveTo(PlaylistFileState.FAILED);
                throw ioexception;
            } catch (JSONException | IllegalArgumentException exception) {
                moveTo(PlaylistFileState.FAILED);
                throw new IOException("Playlist file " + s + " is not readable", exception);
            }
            moveTo(PlaylistFileState.FINISHED);
        }

        private void read(JSONObject jsonobject) throws JSONException {
            long l = jsonobject.getLong("timestamp");
            String s = jsonobject.getString("id");
            String s1 = jsonobject.optString("name");
            String s2 = jsonobject.optString("owner");
            String s3 = jsonobject.optString("folder");
            RefreshMode refreshmode = RefreshMode.valueOf(jsonobject.getString("refreshMode"));
            ShuffleMode shufflemode = ShuffleMode.valueOf(jsonobject.getString("shuffleMode"));
            RepeatMode repeatmode = RepeatMode.valueOf(jsonobject.getString("repeatMode"));
            JSONArray jsonarray = jsonobject.getJSONArray("items");
            ArrayList<AudioItem> arraylist = new ArrayList<AudioItem>();
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject1 = jsonarray.getJSONObject(i);
                AudioItem audioitem = new AudioItem(jsonobject1.getString("path"), jsonobject1.optString("title"), jsonobject1.optString("description"), AudioItem.Type.fromName(jsonobject1.optString("type")));
                audioitem.artist = jsonobject1.optString("artist");
                audioitem.album = jsonobject1.optString("album");
                audioitem.year = jsonobject1.optString("year");
                arraylist.add(audioitem);
            }
            timestamp = l;
            id = s;
            name = s1;
            ownerClassName = s2;
            folder = s3;
            refreshMode = refreshmode;
            shuffleMode = shufflemode;
            repeatMode = repeatmode;
            items = arraylist;
            currentIndex = jsonobject.optInt("currentIndex", -1);
        }

        /**
         * Writes the JSON text as UTF-8 bytes; the caller owns and closes the stream.
         */
        public void write(DataOutputStream dataoutputstream) throws IOException {
            try {
                JSONObject jsonobject = new JSONObject();
                jsonobject.put("timestamp", timestamp);
                jsonobject.put("id", text(id));
                jsonobject.put("name", text(name));
                jsonobject.put("owner", text(ownerClassName));
                jsonobject.put("folder", text(folder));
                jsonobject.put("refreshMode", refreshMode.name());
                jsonobject.put("shuffleMode", shuffleMode.name());
                jsonobject.put("repeatMode", repeatMode.name());
                JSONArray jsonarray = new JSONArray();
                for (AudioItem audioitem : items) {
                    JSONObject jsonobject1 = new JSONObject();
                    jsonobject1.put("path", text(audioitem.path));
                    jsonobject1.put("title", text(audioitem.title));
                    jsonobject1.put("description", text(audioitem.description));
                    jsonobject1.put("type", audioitem.type.getName());
                    jsonobject1.put("artist", text(audioitem.artist));
                    jsonobject1.put("album", text(audioitem.album));
                    jsonobject1.put("year", text(audioitem.year));
                    jsonarray.put(jsonobject1);
                }
                jsonobject.put("items", jsonarray);
                jsonobject.put("currentIndex", currentIndex);
                dataoutputstream.write(jsonobject.toString(2).getBytes(UTF_8));
            } catch (JSONException jsonexception) {
                throw new IOException(jsonexception);
            }
        }

        public enum PlaylistFileState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }
    }

    /**
     * Builds a Playlist. The screen gives it the tracks of a fixed list through setTracks, or only
     * the id, owner and modes of a source playlist to be expanded later. The playlist manager gives
     * it the track arrays through addEntries, which fetches every remote .m3u or .pls entry over
     * HTTP and puts its tracks in its place, with the source's owner, name and modes.
     */
    public static class PlaylistExpander {
        public String id;
        public String ownerClassName;
        public String folder;
        /**
         * The source playlist's owner class name, name and modes ("refresh/shuffle/repeat"); when
         * set they win over ownerClassName and the mode fields.
         */
        public String sourceId;
        public String sourceName;
        public String sourcePath;
        public RefreshMode refreshMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public volatile ExpanderState state;
        private final ArrayList<AudioItem> entries;
        private boolean expanding;

        public PlaylistExpander(Context context) {
            this("", "");
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String s, String s1) {
            id = s;
            folder = s1;
            ownerClassName = "";
            refreshMode = RefreshMode.AUTOMATIC;
            shuffleMode = ShuffleMode.SEQUENTIAL;
            repeatMode = RepeatMode.OFF;
            state = ExpanderState.PENDING;
            entries = new ArrayList<AudioItem>();
        }

        private static AudioItem entry(String as[], String as1[], String as2[], String as3[], int i) {
            return new AudioItem(as[i], at(as1, i), at(as2, i), AudioItem.Type.fromName(at(as3, i)));
        }

        private static String at(String as[], int i) {
            return as != null && i < as.length ? as[i] : null;
        }

        /**
         * The fixed tracks, taken as they are.
         */
        public void setTracks(String as[], String as1[], String as2[], String as3[]) {
            for (int i = 0; i < as.length; i++)
                entries.add(entry(as, as1, as2, as3, i));
        }

        /**
         * Adds every entry, a playlist entry replaced by the tracks it lists; one that cannot be
         * fetched or read is left out. A cancel stops before the next entry.
         */
        public PlaylistExpander addEntries(String as[], String as1[], String as2[], String as3[]) {
            expanding = true;
            moveTo(ExpanderState.RUNNING);
            for (int i = 0; i < as.length; i++) {
                if (isCancelled())
                    return this;
                AudioItem audioitem = entry(as, as1, as2, as3, i);
                if (isPlaylistEntry(audioitem))
                    entries.addAll(fetchEntries(audioitem));
                else
                    entries.add(audioitem);
            }
            moveTo(ExpanderState.FINISHED);
            return this;
        }

        /**
         * Null when cancelled, or when addEntries found no track; a source with no tracks yet,
         * which addEntries has not seen, still gives a playlist.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            if (expanding && entries.isEmpty()) {
                moveTo(ExpanderState.FAILED);
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : "";
            playlist.name = sourceName != null ? sourceName : "";
            playlist.ownerClassName = sourceId != null ? sourceId : ownerClassName;
            playlist.folder = folder != null ? folder : "";
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (sourcePath != null) {
                String as[] = sourcePath.split("/");
                try {
                    if (as.length == 3) {
                        RefreshMode refreshmode = RefreshMode.valueOf(as[0]);
                        ShuffleMode shufflemode = ShuffleMode.valueOf(as[1]);
                        RepeatMode repeatmode = RepeatMode.valueOf(as[2]);
                        playlist.refreshMode = refreshmode;
                        playlist.shuffleMode = shufflemode;
                        playlist.repeatMode = repeatmode;
                    }
                } catch (IllegalArgumentException illegalargumentexception) {
                    illegalargumentexception.printStackTrace();
                }
            }
            playlist.items.addAll(entries);
            playlist.shuffle();
            playlist.describeSource();
            return playlist;
        }

        /**
         * Takes effect between entries; the entry being fetched finishes first.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private synchronized void moveTo(ExpanderState expanderstate) {
            if (state != ExpanderState.CANCELLED && state != ExpanderState.FIXED)
                state = expanderstate;
        }

        private List<AudioItem> fetchEntries(AudioItem audioitem) {
            ArrayList<AudioItem> arraylist = new ArrayList<AudioItem>();
            try {
                URL url = new URL(audioitem.path.trim());
                ArrayList<String> arraylist1 = new ArrayList<String>();
                HttpURLConnection httpurlconnection = (HttpURLConnection) url.openConnection();
                try {
                    httpurlconnection.setConnectTimeout(TIMEOUT_MILLISECS);
                    httpurlconnection.setReadTimeout(TIMEOUT_MILLISECS);
                    if (httpurlconnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return arraylist;
                    BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream(), UTF_8));
                    try {
                        String s;
                        while ((s = bufferedreader.readLine()) != null)
                            arraylist1.add(s.replace("\uFEFF", "").trim());
                    } finally {
                        bufferedreader.close();
                    }
                } finally {
                    httpurlconnection.disconnect();
                }
                boolean flag = stripQuery(url.getPath()).toLowerCase(Locale.US).endsWith(".pls") || arraylist1.contains("[playlist]");
                if (flag)
                    readPls(url, arraylist1, audioitem, arraylist);
                else
                    readM3u(url, arraylist1, audioitem, arraylist);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                arraylist.clear();
            }
            return arraylist;
        }

        /**
         * "#EXTINF:duration,Title" names the location on the next line that is not a comment.
         */
        private void readM3u(URL url, List<String> list, AudioItem audioitem, List<AudioItem> list1) {
            String s = null;
            for (String s1 : list) {
                if (s1.length() == 0)
                    continue;
                if (s1.startsWith("#")) {
                    if (s1.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int i = s1.indexOf(',');
                        s = i >= 0 ? s1.substring(i + 1).trim() : null;
                    }
                    continue;
                }
                addRemote(url, s1, s, audioitem, list1);
                s = null;
            }
        }

        /**
         * FileN=location and TitleN=title pairs, in the order of N.
         */
        private void readPls(URL url, List<String> list, AudioItem audioitem, List<AudioItem> list1) {
            TreeMap<Integer, String> treemap = new TreeMap<Integer, String>();
            TreeMap<Integer, String> treemap1 = new TreeMap<Integer, String>();
            for (String s : list) {
                int i = s.indexOf('=');
                if (i < 0)
                    continue;
                String s1 = s.substring(0, i).trim().toLowerCase(Locale.US);
                String s2 = s.substring(i + 1).trim();
                try {
                    if (s1.startsWith("file"))
                        treemap.put(Integer.parseInt(s1.substring(4)), s2);
                    else if (s1.startsWith("title"))
                        treemap1.put(Integer.parseInt(s1.substring(5)), s2);
                } catch (NumberFormatException numberformatexception) {
                    // A File or Title key without a number names no entry.
                }
            }
            for (Map.Entry<Integer, String> entry : treemap.entrySet())
                addRemote(url, entry.getValue(), treemap1.get(entry.getKey()), audioitem, list1);
        }

        /**
         * A relative location is taken from the playlist's URL; without a title the file name is
         * shown. The track keeps the description of the playlist entry it came from.
         */
        private void addRemote(URL url, String s, String s1, AudioItem audioitem, List<AudioItem> list) {
            if (s.length() == 0)
                return;
            try {
                URL url1 = new URL(url, s);
                String s2 = s1;
                if (s2 == null || s2.length() == 0) {
                    String s3 = url1.getPath();
                    s2 = s3.substring(s3.lastIndexOf('/') + 1);
                    if (s2.length() == 0)
                        s2 = url1.toString();
                }
                list.add(new AudioItem(url1.toString(), s2, audioitem.description, AudioItem.Type.REMOTE_FILE));
            } catch (MalformedURLException malformedurlexception) {
                malformedurlexception.printStackTrace();
            }
        }

        public enum ExpanderState {
            PENDING, RUNNING, FIXED, FINISHED, FAILED, CANCELLED
        }
    }
}
