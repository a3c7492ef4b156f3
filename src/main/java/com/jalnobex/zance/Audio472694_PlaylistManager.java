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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each step
 * is persisted to preferences so other components can read progress through readStatus.
 */
public class Audio472694_PlaylistManager extends IntentService {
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
    private static final String PREFERENCES = "com.jalnobex.zance.Audio472694.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Static, so it survives service restarts and is shared between load, expand and save
     * requests.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy set these on the main thread while
     * onHandleIntent reads them on the worker.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile PlaylistStatus status;

    public Audio472694_PlaylistManager() {
        super("Audio472694_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent(ACTION_LOAD, null, context, com.jalnobex.zance.Audio472694_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        // A zero max age turns the staleness check off; without this extra the default is
        // 0x5265c00 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file; only a cancellation or
     * failed state leaves the status unset by this method.
     */
    private Playlist loadPlaylist(String s, long l) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist.PlaylistFile PlaylistFile = playlistFile;
        Playlist playlist;
        if (PlaylistFile == null) {
            playlist = null;
        } else {
            PlaylistStatus failure;
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                long l1 = System.currentTimeMillis();
                playlistFile.load(this, s);
                if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    return null;
                }
                // A positive max age rejects playlists saved too long ago or in the future
                long l2 = l1 - playlistFile.timestamp;
                if (l > 0L && (l2 < 0L || l2 > l)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                PlaylistFile = playlistFile;
                playlist = new Playlist(PlaylistFile, this, (byte) 0);
                setStatus(PlaylistStatus.FRESH);
                // The service learns of the playlist here, before the caller broadcasts it or
                // stores it as lastPlaylist.
                AudioService.playlistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException filenotfoundexception) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
            playlist = null;
        }
        return playlist;
    }

    /**
     * Unknown names make valueOf throw IllegalArgumentException, so only enum names may be stored
     * under this key.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.
                getSharedPreferences(PREFERENCES, 0);
        if (sharedpreferences != null && sharedpreferences.contains(PREFERENCE_STATUS))
            return PlaylistStatus.valueOf(sharedpreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        else
            return playliststatus;
    }

    public static String getActionPrefix() {
        return "com.jalnobex.zance.Audio472694.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null name skips writing and reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                Playlist.PlaylistFile PlaylistFile = playlistFile;
                PlaylistFile.state = Playlist.PlaylistFile.PlaylistFileState.RUNNING;
                DataOutputStream dataoutputstream = null;
                try {
                    dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(s, 0)));
                    PlaylistFile.write(dataoutputstream);
                    PlaylistFile.state = Playlist.PlaylistFile.PlaylistFileState.FINISHED;
                } catch (IOException ioexception) {
                    PlaylistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                    // Rethrown so the outer handler sets ERROR_SAVING instead of SAVED.
                    throw ioexception;
                } finally {
                    if (dataoutputstream != null) {
                        // Runs on failure too; an IOException from flush or close also ends in
                        // ERROR_SAVING, and the file is closed even when flush fails.
                        try {
                            dataoutputstream.flush();
                        } finally {
                            dataoutputstream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, s);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit writes synchronously, so a status read right after this call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES, 0);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Sends the current status, so setStatus must be called before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (s != null)
            intent.putExtra(EXTRA_FILENAME, s);
        if (s1 != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so the file write is allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING) || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)))
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String s = intent.getAction();
            if (ACTION_LOAD.equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is absent; createLoadIntent always
                // sends 0.
                long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
                if (s1 != null && !"".equals(s1)) {
                    Playlist playlist = loadPlaylist(s1, l);
                    // Cancellation takes priority over the result, even when a playlist was
                    // loaded.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory("android.intent.category.DEFAULT");
                            lastPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, s1);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, s1);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                }
            } else if (ACTION_EXPAND.equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = lastPlaylist;
                if (playlist1 != null) {
                    String s2 = playlist1.id;
                    int i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int l1 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String s3 = intent.getStringExtra(EXTRA_FILENAME);
                    boolean flag;
                    Playlist playlist2;
                    // Saves only when requested and a filename is given; a null filename sets the
                    // flag here and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(s3) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        flag = false;
                    else
                        flag = true;
                    // Only the flag is checked here; when it is set, playlistExpander may still be
                    // left over from an earlier request when the check below runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        playlist2 = null;
                    } else {
                        if (playlist1 != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before building so a cancel from
                                // onStartCommand can reach this expander.
                                playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.folder);
                                if (playlistExpander != null) {
                                    // Each getStringArray call throws when its resource extra is
                                    // absent and defaults to 0.
                                    String as[] = resources.getStringArray(i);
                                    String as1[] = resources.getStringArray(j);
                                    String as2[] = resources.getStringArray(k);
                                    String as3[] = resources.getStringArray(l1);
                                    Playlist.PlaylistExpander playlistexpander = playlistExpander;
                                    playlistexpander.sourceId = playlist1.fileId;
                                    playlistexpander.sourcePath = playlist1.descriptionName;
                                    playlistexpander.sourceName = playlist1.titleName;
                                    playlistexpander.folder = playlist1.trackTypeName;
                                    Playlist.PlaylistExpander playlistexpander1 = playlistexpander.addEntries(as, as1, as2, as3);
                                    playlist2 = playlistexpander1.build();
                                } else {
                                    playlist2 = null;
                                }
                            } else {
                                playlist2 = null;
                            }
                        } else {
                            playlist2 = null;
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, s2);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the source playlist, not the expanded one.
                        AudioService.playlistExpanded(playlist1);
                        if (playlist2 != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the source as lastPlaylist before any
                            // save, so a later ACTION_SAVE writes the expanded version.
                            lastPlaylist = playlist2;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (flag)
                            savePlaylist(playlist2, s3);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, s2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(s)) {
                // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING
                // otherwise.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(s))
                ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // Handled here on the main thread because onHandleIntent only runs after the current
        // request finishes.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // The cancel request is still passed to super and queued, where onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
