/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent chooses the work by
 * action: load reads a file into a Playlist, expand builds a new playlist from lastPlaylist plus
 * string-array resources and can save it, and save writes lastPlaylist to a file. Every status
 * change goes through setStatus, which keeps the status in a volatile field and also in shared
 * preferences, so the static helpers such as isExpanding can read it from other components. The
 * static lastPlaylist carries a playlist from one request to the next, so expand and save need an
 * earlier load, expansion or setLastPlaylist. A cancel is handled in onStartCommand on the main
 * thread by flagging the volatile fields that the worker checks.
 */
package com.jalnobex.zance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472694_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names share the prefix from getActionPrefix, which is public so
     * receivers can build the same broadcast names.
     */
    private static final String ACTION_BASE = getActionPrefix();
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnobex.zance.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.jalnobex.zance.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.jalnobex.zance.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnobex.zance.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalnobex.zance.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnobex.zance.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.jalnobex.zance.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.jalnobex.zance.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnobex.zance.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file and key holding the status as its enum constant name; readStatus parses it
     * back with valueOf.
     */
    private static final String PREFERENCES = "com.jalnobex.zance.Audio472694.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance within the process; it is set after a
     * successful load or expansion and is the input for expand and save.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The fields below are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status;

    public Audio472694_PlaylistManager() {
        super("Audio472694_PlaylistManager");
        // Only held in memory; nothing is written to preferences until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472694_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns the staleness check off; without this extra the default is
        // 86400000 ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on failure. It sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; if the file reader ends cancelled or FAILED without an exception, the status
     * stays at the LOADING that onHandleIntent set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading so that a cancel arriving in onStartCommand can mark
        // this reader cancelled mid-load.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist;
        if (playlistFile == null) {
            playlist = null;
        } else {
            PlaylistStatus failure;
            try {
                // Taken before the read, so time spent reading the file does not count toward the
                // playlist's age.
                long loadTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    return null;
                }
                // A positive max age rejects playlists saved too long ago or in the future
                long age = loadTime - playlistFile.timestamp;
                // Example with the default maxAge of 86400000: a file stamped 90000000 ms before
                // loadTime gives age 90000000 > maxAge, so STALE; a timestamp after loadTime gives
                // a negative age, also STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(playlistFile);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told of the new playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.playlistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
            playlist = null;
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences preferences = context.
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS))
            return PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        else
            return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.jalnobex.zance.Audio472694.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and goes straight to
     * ERROR_SAVING plus an error broadcast. Otherwise the file is written in the app's private
     * storage with MODE_PRIVATE, replacing any file of that name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // RUNNING while writing; onDestroy leaves the file state alone while status is
                // SAVING, so a save in progress is not marked cancelled.
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.RUNNING;
                DataOutputStream out = null;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.write(out);
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                    // Rethrown so the outer catch skips the SAVED path and falls through to
                    // ERROR_SAVING.
                    throw e;
                } finally {
                    if (out != null) {
                        // Runs on failure too; an IOException from flush or close also ends in
                        // ERROR_SAVING, and the file is closed even when flush fails.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new status before
     * any broadcast sent after this call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the failure status first, as every
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, not the field, so they work without a reference to
     * the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast from onHandleIntent needs it, and onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a file operation still PENDING or RUNNING is marked CANCELLED, and never during a
        // save; an expander in the same states is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING) || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)))
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit; createLoadIntent passes 0 to turn the
                // check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so even a successfully loaded
                    // playlist is reported as CANCELLED_LOADING if a cancel arrived.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist changes only on this success path; failed or cancelled
                            // loads keep the previous playlist.
                            lastPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the reader failed without an exception.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion works on one playlist even if setLastPlaylist
                // is called meanwhile.
                Playlist source = lastPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Missing resource-id extras default to 0, which getStringArray would reject
                    // with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    Playlist expanded;
                    // Saving needs the extra set to true and a filename other than empty; a
                    // missing filename still passes here, and savePlaylist then reports
                    // ERROR_SAVING.
                    if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveAfterExpanding = false;
                    else
                        saveAfterExpanding = true;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(source.id, source.folder);
                                if (playlistExpander != null) {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    // The new playlist takes the source's owner, modes and name;
                                    // folder is replaced with source.sourceFolder after the
                                    // constructor received source.folder.
                                    playlistExpander.sourceOwner = source.sourceOwner;
                                    playlistExpander.sourceModes = source.sourceModes;
                                    playlistExpander.sourceName = source.sourceName;
                                    playlistExpander.folder = source.sourceFolder;
                                    expanded = playlistExpander.addEntries(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // As with loading, a cancelled expander wins over any result it built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while lastPlaylist is
                        // replaced by the expanded one just below.
                        AudioService.playlistExpanded(source);
                        if (expanded != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // Runs after the expanded broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // the load or expansion that the worker is busy with. The cancel intent is still queued
        // afterward, and onHandleIntent does nothing for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
