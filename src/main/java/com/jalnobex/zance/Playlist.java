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
     * Audio472694_PlaylistManager hands them to a PlaylistExpander as sourceOwner, sourceName,
     * sourceModes and folder: the owner class name, the name, the modes (the refresh, shuffle and
     * repeat names joined by '/'), and the folder the expanded tracks are found in.
     */
    public String sourceOwner;
    public String sourceName;
    public String sourceModes;
    public String sourceFolder;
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

    Playlist(PlaylistFile file) {
        this();
        id = file.id;
        name = file.name;
        ownerClassName = file.ownerClassName;
        folder = file.folder;
        refreshMode = file.refreshMode;
        shuffleMode = file.shuffleMode;
        repeatMode = file.repeatMode;
        items.addAll(file.items);
        setCurrentIndex(file.currentIndex);
        shuffle();
        describeSource();
    }

    /**
     * True when the track arrays name a remote .m3u or .pls playlist, which the playlist manager
     * has to expand into tracks.
     */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        String files[] = resources.getStringArray(R.array.Audio472694_track_files);
        String types[] = resources.getStringArray(R.array.Audio472694_track_types);
        for (int i = 0; i < files.length; i++) {
            AudioItem item = new AudioItem(files[i], null, null, AudioItem.Type.fromName(i < types.length ? types[i] : null));
            if (item.isRemote() && isPlaylistEntry(item))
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

    private static boolean isPlaylistEntry(AudioItem item) {
        if (item.type == AudioItem.Type.PLAYLIST)
            return true;
        String path = stripQuery(item.path).toLowerCase(Locale.US);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static String stripQuery(String path) {
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        int fragment = path.indexOf('#');
        return fragment >= 0 ? path.substring(0, fragment) : path;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index clears the cursor to -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Without a current track this moves to the first one in play order. At the end of the order
     * it wraps unless repeat is OFF, in which case the index stays and false is returned.
     */
    public boolean next(AdvanceMode advanceMode) {
        int count = size();
        if (count == 0)
            return false;
        int current = getCurrentIndex();
        if (current == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        int position = positionOf(current) + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The mirror of next with AdvanceMode.MANUAL: before the first track it wraps to the last
     * unless repeat is OFF.
     */
    public boolean previous() {
        int count = size();
        if (count == 0)
            return false;
        int current = getCurrentIndex();
        if (current == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        int position = positionOf(current) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The current track, if any, goes first, so the rest of the list follows it before the order
     * wraps.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        int current = getCurrentIndex();
        if (current != -1)
            Collections.swap(order, order.indexOf(current), 0);
        shuffleOrder = order;
    }

    public boolean isSameAs(Playlist other) {
        if (other == null || !(id == null ? other.id == null : id.equals(other.id)) || size() != other.size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Position 0..size-1 in play order to item index; a shuffle order that no longer fits the
     * items is drawn again first.
     */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return position;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.get(position);
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return shuffleOrder.indexOf(index);
    }

    private void describeSource() {
        sourceOwner = ownerClassName;
        sourceName = name;
        sourceModes = refreshMode.name() + "/" + shuffleMode.name() + "/" + repeatMode.name();
        sourceFolder = folder;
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
     * load, after which new Playlist(file) rebuilds it. state may be set to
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

        private static String text(String value) {
            return value != null ? value : "";
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Leaves a CANCELLED state set by another thread in place.
         */
        private synchronized void moveTo(PlaylistFileState newState) {
            if (state != PlaylistFileState.CANCELLED)
                state = newState;
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable or malformed one
         * IOException, both with state FAILED. A cancel stops the read and keeps the fields as
         * they were.
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(PlaylistFileState.RUNNING);
            if (isCancelled())
                return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    byte buffer[] = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled())
                            return;
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                read(new JSONObject(new String(bytes.toByteArray(), UTF_8)));
            } catch (IOException e) {
                moveTo(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException exception) {
                moveTo(PlaylistFileState.FAILED);
                throw new IOException("Playlist file " + filename + " is not readable", exception);
            }
            moveTo(PlaylistFileState.FINISHED);
        }

        private void read(JSONObject json) throws JSONException {
            long savedTimestamp = json.getLong("timestamp");
            String savedId = json.getString("id");
            String savedName = json.optString("name");
            String savedOwner = json.optString("owner");
            String savedFolder = json.optString("folder");
            RefreshMode savedRefreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
            ShuffleMode savedShuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            RepeatMode savedRepeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray jsonItems = json.getJSONArray("items");
            ArrayList<AudioItem> savedItems = new ArrayList<AudioItem>();
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.getString("path"), jsonItem.optString("title"), jsonItem.optString("description"), AudioItem.Type.fromName(jsonItem.optString("type")));
                item.artist = jsonItem.optString("artist");
                item.album = jsonItem.optString("album");
                item.year = jsonItem.optString("year");
                savedItems.add(item);
            }
            timestamp = savedTimestamp;
            id = savedId;
            name = savedName;
            ownerClassName = savedOwner;
            folder = savedFolder;
            refreshMode = savedRefreshMode;
            shuffleMode = savedShuffleMode;
            repeatMode = savedRepeatMode;
            items = savedItems;
            currentIndex = json.optInt("currentIndex", -1);
        }

        /**
         * Writes the JSON text as UTF-8 bytes; the caller owns and closes the stream.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", text(id));
                json.put("name", text(name));
                json.put("owner", text(ownerClassName));
                json.put("folder", text(folder));
                json.put("refreshMode", refreshMode.name());
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("path", text(item.path));
                    jsonItem.put("title", text(item.title));
                    jsonItem.put("description", text(item.description));
                    jsonItem.put("type", item.type.getName());
                    jsonItem.put("artist", text(item.artist));
                    jsonItem.put("album", text(item.album));
                    jsonItem.put("year", text(item.year));
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                json.put("currentIndex", currentIndex);
                out.write(json.toString(2).getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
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
        public String sourceOwner;
        public String sourceName;
        public String sourceModes;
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

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
            ownerClassName = "";
            refreshMode = RefreshMode.AUTOMATIC;
            shuffleMode = ShuffleMode.SEQUENTIAL;
            repeatMode = RepeatMode.OFF;
            state = ExpanderState.PENDING;
            entries = new ArrayList<AudioItem>();
        }

        private static AudioItem entry(String files[], String titles[], String descriptions[], String types[], int index) {
            return new AudioItem(files[index], at(titles, index), at(descriptions, index), AudioItem.Type.fromName(at(types, index)));
        }

        private static String at(String values[], int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * The fixed tracks, taken as they are.
         */
        public void setTracks(String files[], String titles[], String descriptions[], String types[]) {
            for (int i = 0; i < files.length; i++)
                entries.add(entry(files, titles, descriptions, types, i));
        }

        /**
         * Adds every entry, a playlist entry replaced by the tracks it lists; one that cannot be
         * fetched or read is left out. A cancel stops before the next entry.
         */
        public PlaylistExpander addEntries(String files[], String titles[], String descriptions[], String types[]) {
            expanding = true;
            moveTo(ExpanderState.RUNNING);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                AudioItem item = entry(files, titles, descriptions, types, i);
                if (isPlaylistEntry(item))
                    entries.addAll(fetchEntries(item));
                else
                    entries.add(item);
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
            playlist.ownerClassName = sourceOwner != null ? sourceOwner : ownerClassName;
            playlist.folder = folder != null ? folder : "";
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (sourceModes != null) {
                String modes[] = sourceModes.split("/");
                try {
                    if (modes.length == 3) {
                        RefreshMode savedRefreshMode = RefreshMode.valueOf(modes[0]);
                        ShuffleMode savedShuffleMode = ShuffleMode.valueOf(modes[1]);
                        RepeatMode savedRepeatMode = RepeatMode.valueOf(modes[2]);
                        playlist.refreshMode = savedRefreshMode;
                        playlist.shuffleMode = savedShuffleMode;
                        playlist.repeatMode = savedRepeatMode;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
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

        private synchronized void moveTo(ExpanderState newState) {
            if (state != ExpanderState.CANCELLED && state != ExpanderState.FIXED)
                state = newState;
        }

        private List<AudioItem> fetchEntries(AudioItem entry) {
            ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                URL url = new URL(entry.path.trim());
                ArrayList<String> lines = new ArrayList<String>();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setConnectTimeout(TIMEOUT_MILLISECS);
                    connection.setReadTimeout(TIMEOUT_MILLISECS);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return tracks;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null)
                            lines.add(line.replace("\uFEFF", "").trim());
                    } finally {
                        reader.close();
                    }
                } finally {
                    connection.disconnect();
                }
                boolean isPls = stripQuery(url.getPath()).toLowerCase(Locale.US).endsWith(".pls") || lines.contains("[playlist]");
                if (isPls)
                    readPls(url, lines, entry, tracks);
                else
                    readM3u(url, lines, entry, tracks);
            } catch (IOException e) {
                e.printStackTrace();
                tracks.clear();
            }
            return tracks;
        }

        /**
         * "#EXTINF:duration,Title" names the location on the next line that is not a comment.
         */
        private void readM3u(URL url, List<String> lines, AudioItem entry, List<AudioItem> tracks) {
            String title = null;
            for (String line : lines) {
                if (line.length() == 0)
                    continue;
                if (line.startsWith("#")) {
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                addRemote(url, line, title, entry, tracks);
                title = null;
            }
        }

        /**
         * FileN=location and TitleN=title pairs, in the order of N.
         */
        private void readPls(URL url, List<String> lines, AudioItem entry, List<AudioItem> tracks) {
            TreeMap<Integer, String> files = new TreeMap<Integer, String>();
            TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals < 0)
                    continue;
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                try {
                    if (key.startsWith("file"))
                        files.put(Integer.parseInt(key.substring(4)), value);
                    else if (key.startsWith("title"))
                        titles.put(Integer.parseInt(key.substring(5)), value);
                } catch (NumberFormatException e) {
                    // A File or Title key without a number names no entry.
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet())
                addRemote(url, file.getValue(), titles.get(file.getKey()), entry, tracks);
        }

        /**
         * A relative location is taken from the playlist's URL; without a title the file name is
         * shown. The track keeps the description of the playlist entry it came from.
         */
        private void addRemote(URL url, String location, String title, AudioItem entry, List<AudioItem> tracks) {
            if (location.length() == 0)
                return;
            try {
                URL trackUrl = new URL(url, location);
                String trackTitle = title;
                if (trackTitle == null || trackTitle.length() == 0) {
                    String path = trackUrl.getPath();
                    trackTitle = path.substring(path.lastIndexOf('/') + 1);
                    if (trackTitle.length() == 0)
                        trackTitle = trackUrl.toString();
                }
                tracks.add(new AudioItem(trackUrl.toString(), trackTitle, entry.description, AudioItem.Type.REMOTE_FILE));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        public enum ExpanderState {
            PENDING, RUNNING, FIXED, FINISHED, FAILED, CANCELLED
        }
    }
}
