/*
 * Runs a screen that lists one playlist of audio tracks and drives its playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded and cached copies. The
 * playlist is either built at once from string-array resources or, when expandable, loaded,
 * expanded and saved by a separate playlist manager service. That service's results arrive as
 * local broadcasts and are handed over through its static last-playlist slot. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it. Previous
 * and next act on the service only while isCurrentPlaylistLoaded holds; otherwise they move the
 * activity's own copy of the playlist. Track-info lookups run in background tasks behind two
 * managed dialogs, and the ringtone, notification and alarm actions go through settings and
 * storage permission prompts before a separate service sets the sound.
 */
package com.jalnobex.zance;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. Taps on rows arrive in onItemClick, and long-press menus are filled by
 * buildItemContextMenu and answered by onContextItemSelected.
 */
public class Audio472694 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable hands it this activity and the string material.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * Index of this class inside the activity_000_classes string array, looked up once in
     * onCreate. It stays -1 when the class is not listed, and it is passed to
     * AppActivities.getTitle to name the screen in share messages.
     */
    int activityIndex = -1;

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * dialog, onPrepareDialog scrolls back to it when a description is shown, and each new track
     * info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Path that onPrepareDialog compares against before fetching live stream metadata: a live
     * stream whose path equals it skips the lookup and shows the stored info right away. It is
     * saved and restored with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is not found. It survives
     * recreation through the StatusText key, and several places compare it with the no_track
     * string to tell whether a real title is on screen.
     */
    private String statusText;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, as the context menu groups use them) and
     * track position of a request that is waiting on a permission step; -1 in both means nothing
     * is pending.
     */
    private int pendingSoundType = -1, pendingSoundPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Toolbar swatch colour last received in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int swatchColor;
    /**
     * A single Toast reused by showToast, so a quick series of shuffle or repeat changes replaces
     * the text on screen instead of queueing one toast per change.
     */
    private Toast toast = null;

    /**
     * Tint for the active controls: play, pause, previous, next, the time and title texts, and the
     * shuffle or repeat indicator while that mode is on. applyThemeColors replaces the starting
     * value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from the toolbar theme or, when there is no theme, copies primaryColor.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBinding marks a bindService call made for the player, and serviceBound marks a
     * connection that has arrived; onStop unbinds when either is set. cacheServiceBound tracks the
     * cache connection on its own.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheServiceBound;
    /**
     * Each flag gates both adding its entry in buildItemContextMenu and acting on that entry in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
            alarmMenuEnabled = true, shareMenuEnabled = true;
    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with its icon; otherwise
     * the item is removed from the menu.
     */
    private boolean shareInToolbar = true;
    /**
     * Asks for track 0 to start as soon as both the playlist and the player service are available.
     * onServiceConnected and bindPlaylist clear it once they have acted on it.
     */
    private boolean playFirstTrackPending;

    /**
     * Player service taken from the binder on connection and dropped in onDestroy. Nearly every
     * use checks it for null first, because it is null until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Cache service taken from the binder on connection. The context menu actions fall back to
     * starting the service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheObserver cacheObserver;

    /**
     * Background pass started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean enabledByDefault = true;

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Playlist rows. onCreate looks the view up, and many later steps read its adapter to redraw
     * the rows after a state change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Current phase of the time blink: the blinker runnable applies it to currentTimeView and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created on the main thread that builds the activity, so runnables posted to it from task
     * callbacks touch the dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * autoPlayTrack holds the track index from the launching intent's AutoPlayTrack extra, or -1
     * for none. It is consumed once, by whichever of onServiceConnected or bindPlaylist first has
     * both a playlist and a service.
     */
    private int lastRotation = -1, autoPlayTrack = -1;


    /**
     * The activity's copy of the playlist. After a connection where the service holds a playlist
     * that isSameAs this one, the field points at the service's own object, so index changes on
     * either side are shared.
     */
    private Playlist playlist;

    /**
     * needRefreshAction keeps the refresh menu item for expandable playlists.
     * startProgressWhenReady records that the refresh animation was asked for before that item
     * existed, so onCreateOptionsMenu can start it.
     */
    private boolean needRefreshAction, startProgressWhenReady;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the menu has none; the refresh
     * animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It decides whether onStop saves, whether onRestart reloads and whether the refresh action
     * exists.
     */
    private boolean playlistExpandable;

    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track info dialog; an empty or null one hides its whole section. All of
     * them are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * True while the track info dialog is meant to be up. showTrackInfo sets it, and the dialog's
     * OK and cancel paths clear it.
     */
    boolean showingTrackInfo;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. A non-null value
     * is what makes that dialog's prepare step start a lookup, and it is saved so a recreated
     * activity can resume.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup started for pendingTrackInfoItem. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Receives the player binding. On connection it refreshes the controls, then reconciles the
     * two playlists, and finally starts any track that the launching intent or a pending request
     * asked for.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service object is read from its
            // serviceRef; later steps still check the result for null.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            // Controls are refreshed before the playlist hand-over, so at this point they reflect
            // whatever the service was already doing.
            updatePlayerUi();

            // A service that is already paused on this playlist gets the blinking time display
            // right away.
            if ((audioService != null) && isCurrentPlaylistLoaded()
                    && (audioService.getState() == AudioService.State.Paused))
            {
                startProgressBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist pl = audioService.getPlaylist();

                // A service holding its own non-empty playlist keeps it unless it is the same
                // list. A different list is left playing untouched, and this activity only
                // displays its own copy.
                if ((pl != null) && (pl.size() != 0))
                {
                    if (playlist.isSameAs(pl))
                    {
                        // Adopting the service's object makes the rows show the service's current
                        // index and order; the adapter is pointed at the same object.
                        playlist = pl;

                        // The same pair of steps, syncCounter to 0 and auto-play off, also follows
                        // the playlist hand-over in playTrack and the context menu pause and stop
                        // actions.
                        audioService.syncCounter = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (null != playlistAdapter)
                        {
                            playlistAdapter.setPlaylist(pl);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // copy.
                    audioService.setPlaylist(playlist);
                    audioService.syncCounter = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent wins over the play-first request. Both are
                // cleared so that neither fires again on a later connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                }
                else if (playFirstTrackPending)
                {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache binding. It makes audio_cache.dat the current cache file, asks the loader
     * to merge this screen's own cache file into it, then starts a CacheSyncTask that lines the
     * cache entries up with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheServiceBound = true;

            // Load the shared cache file, saving and closing any other cache file that is loaded.
            if ("audio_cache.dat".length() > 0)
            {
                // A non-null cacheMap means some cache file is already loaded; nothing is switched
                // when that file is already audio_cache.dat.
                if (audioCacheService.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename))
                    {
                        // A different named file is saved and closed before audio_cache.dat
                        // becomes current, so its entries are written out first. Without a
                        // recorded name, the switch is made with the second argument true.
                        if ((audioCacheService.currentFilename != null)
                                && (audioCacheService.currentFilename.length() > 0))
                        {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCacheFile(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                        else
                        {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        }
                    }
                }
                else
                {
                    // No map is loaded yet, so the file is set with the second argument false.
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // Merge this activity's cache file into the shared cache if it is not loaded.
            if (("Audio472694_cache.dat".length() > 0)
                    && !AudioCacheService.wasNotFound(audioCacheService, "Audio472694_cache.dat")
                    && !"Audio472694_cache.dat".equals(audioCacheService.currentFilename))
            {
                // The merge runs in AudioCacheLoader, started through the cache service's context
                // with the file name and MERGE_AND_DELETE set to true. It is skipped when
                // wasNotFound reports the file or when that file is already the current one.
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);

                loadIntent.putExtra("com.jalnobex.zance.extra.FILENAME", "Audio472694_cache.dat");
                loadIntent.putExtra("com.jalnobex.zance.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadIntent);
            }

            // A new task is made on each connection because an AsyncTask can be executed only
            // once. activity is assigned before execute because doInBackground reads the playlist
            // and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio472694.this;
            cacheSyncTask.execute();
        }


        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Toggles the current time view on each tick to signal a paused track. How often it ticks is
     * the Blinker's interval; startProgressBlink and stopProgressBlink post and remove its
     * runnable on the Blinker's handler.
     */
    private Blinker blinker = new Blinker(new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Moves the seek bar and time text to the service's position, then reposts itself one second
     * later only while the service still plays, so a pause or stop ends the loop at the next tick.
     * A position of -1 sets the bar to -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // seekBar is set to null in onStop, so the loop also ends once the
                        // activity stops.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the music control buttons by view id; any other id falls through the switch without
     * effect.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands this activity's playlist to the service even when the service held
                // another list. It then starts the current index, or 0 when there is no playlist,
                // through a startService intent.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.syncCounter = 0;

                        Intent intent = new Intent(audioService.getActionPlay(), null, this,
                                audioService.getClass());

                        intent.putExtra("com.jalnobex.zance.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.jalnobex.zance.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                // Pause and stop go to the service whichever playlist it holds; nothing happens
                // before the service connects.
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getActionPause(), null, this,
                                audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                // With this playlist loaded in the service, the service moves to the previous
                // track. Otherwise only the local index moves and the rows are redrawn, so the
                // next play starts from there.
                case R.id.prev:
                    if (isCurrentPlaylistLoaded())
                    {
                        Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                // Same three-way choice as previous; the local step uses the MANUAL advance mode.
                case R.id.next:
                    if (isCurrentPlaylistLoaded())
                    {
                        Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                // Any mode other than SEQUENTIAL counts as on, so a tap from it turns shuffle off.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                    switch (currentRepeatMode)
                    {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                    }

                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The running flag makes repeated calls post the runnable only once; the first toggle comes
     * after one interval.
     */
    private void startProgressBlink()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * The time view is left visible after stopping, so a blink cut off in its hidden phase does
     * not leave the time blank.
     */
    private void stopProgressBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.handler.removeCallbacks(blinker.runnable);
                blinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same resource array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when this activity's playlist is the one the service holds, as judged by isSameAs.
     * Every branch that must not disturb another list's playback relies on it.
     */
    private boolean isCurrentPlaylistLoaded()
    {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for a non-null path that differs from lastBadUrl; while lastBadUrl is null, every
     * non-null path counts as new.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Checks the disk at the path the cache service gives for the name. It returns false when
     * there is no cache service or the name is null or empty. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Attaches the playlist to the rows, restores the last scroll position and starts any track
     * still waiting to play. The adapter is created once, with this activity as all three of its
     * listeners; later calls only swap its playlist.
     */
    private void bindPlaylist()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the value savePlaylistState wrote from the first fully visible row, or 0
        // when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending track once both the playlist and the service are available.
        if ((playlist != null) && (audioService != null))
        {
            // A pending index starts only when the service is stopped, or paused on a different
            // list, so a track already playing is not cut off; the index is consumed either way.
            // For example, a service that is playing anything leaves autoPlayTrack dropped to -1
            // without playing.
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (!playFirstTrackPending)
            {
                // With no pending work the method returns here, before the flag reset below.
                return;
            }
            else
            {
                // Track 0 follows the same rule as the pending index above.
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }

            playFirstTrackPending = false;
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The text colour is applied either way,
     * and a text colour of -1 makes applyThemeColors read it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }


    /**
     * Builds the two managed dialogs: id 2 shows track info, and id 3 is the spinner shown while
     * info is fetched. showDialog calls this only the first time for an id, until removeDialog
     * drops that dialog, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // Inflated without a parent because the dialog supplies its own frame; each
                // creation replaces trackInfoView with the new view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both ways of closing clear showingTrackInfo, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage((getString(R.string.getting_track_info)));
                dialog.setIndeterminate(true);

                // Cancelling the spinner stops the lookup and forgets its item, and removeDialog
                // makes the next showDialog(3) build a fresh dialog. If no task is running, the
                // cancel changes nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the track info fields. For dialog 3 it starts the lookup for
     * pendingTrackInfoItem, which is why showDialog(3) alone begins fetching.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section below follows one rule: a non-empty text shows its heading, divider
                // line and text, and an empty or null one hides all three with GONE so the dialog
                // closes up.
                if (showingTrackInfo && (trackInfoView != null))
                {

                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        // A missing title is replaced by the track_has_no_title text rather than
                        // hidden.
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText;

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (trackArtistHeading != null)
                        {
                            trackArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackArtistLine != null)
                        {
                            trackArtistLine.setVisibility(View.VISIBLE);
                        }

                        artistText = trackInfoView.findViewById(R.id.artist_text);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackArtistHeading != null)
                        {
                            trackArtistHeading.setVisibility(View.GONE);
                        }

                        if (trackArtistLine != null)
                        {
                            trackArtistLine.setVisibility(View.GONE);
                        }

                        artistText = trackInfoView.findViewById(R.id.artist_text);

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText;


                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (trackAlbumHeading != null)
                        {
                            trackAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackAlbumLine != null)
                        {
                            trackAlbumLine.setVisibility(View.VISIBLE);
                        }

                        albumText = trackInfoView.findViewById(R.id.album_text);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackAlbumHeading != null)
                        {
                            trackAlbumHeading.setVisibility(View.GONE);
                        }

                        if (trackAlbumLine != null)
                        {
                            trackAlbumLine.setVisibility(View.GONE);
                        }

                        albumText = trackInfoView.findViewById(R.id.album_text);

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYearText;

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (trackYearHeading != null)
                        {
                            trackYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackYearLine != null)
                        {
                            trackYearLine.setVisibility(View.VISIBLE);
                        }

                        trackYearText = trackInfoView.findViewById(R.id.year_text);

                        if (trackYearText != null)
                        {
                            trackYearText.setText(trackInfoYear);
                            trackYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackYearHeading != null)
                        {
                            trackYearHeading.setVisibility(View.GONE);
                        }

                        if (trackYearLine != null)
                        {
                            trackYearLine.setVisibility(View.GONE);
                        }

                        trackYearText = trackInfoView.findViewById(R.id.year_text);

                        if (trackYearText != null)
                        {
                            trackYearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText;

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText;

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        descriptionText = trackInfoView.findViewById(R.id.description_text);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text; a scroll done earlier would be limited to the old content
                            // height.
                            final ScrollView scrollView = trackInfoView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        descriptionText = trackInfoView.findViewById(R.id.description_text);

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                // Three paths start here. A live stream with a new path runs TrackMetadataLoader,
                // and a live stream whose path equals lastBadUrl shows the stored info without a
                // lookup. Any other track is read by AssetTrackInfoTask for bundled assets, or by
                // RemoteTrackInfoTask otherwise.
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;

                    if (item.type.isLiveStream())
                    {
                        if (isNewUrl(item.path))
                        {
                            pendingTrackInfoItem = item;

                            TrackMetadataLoader task = new TrackMetadataLoader(
                                    new TrackMetadataLoadListener(this, item));

                            // Stored before execute so that the spinner's cancel and onDestroy can
                            // stop it.
                            this.trackInfoTask = task;
                            task.execute(
                                    new String[] { item.path });

                            return;
                        }

                        // Posted rather than run inline, so the info dialog is shown only after
                        // this prepare step has finished.
                        handler.post(new ShowTrackInfoRunnable(this, item));

                        return;
                    }

                    pendingTrackInfoItem = item;

                    // Asset and remote lookups report through the same listener and use the error
                    // runnable for failures.
                    TrackInfoResultListener listener = new TrackInfoResultListener(this, item);

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener,
                                new TrackInfoErrorRunnable(this));

                        trackInfoTask = task;

                        try
                        {
                            // Asset paths are relative to the playlist folder: folder "music" with
                            // path "a.mp3" opens "music/a.mp3". A null or empty folder uses the
                            // path alone, and so does a playlist not loaded yet (recreation).
                            String folder = (playlist != null) ? playlist.folder : null;
                            String fullPath;

                            if ((folder == null) || ("".equals(folder)))
                            {
                                fullPath = item.path;
                            }
                            else
                            {
                                fullPath = folder + "/" + item.path;
                            }

                            // openFd gives the task a file descriptor into the packaged assets. It
                            // throws IOException for a missing asset, and also for one stored
                            // compressed.
                            task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(fullPath) });
                        }
                        catch (IOException e)
                        {
                            // On failure the task never started, so both fields are cleared and
                            // the error is posted rather than shown from inside onPrepareDialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }

                        return;
                    }

                    // Remote tracks are read from their path string, which is passed as the task's
                    // only parameter.
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener,
                            new TrackInfoErrorRunnable(this));

                    trackInfoTask = task;
                    task.execute(
                            new String[] { item.path });

                    return;
                }
                else
                {
                    // There is no item to fetch, for example after the spinner was cancelled, so
                    // the spinner is removed. The removal is posted so it happens after the
                    // current show call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Share, stop and refresh are handled here. The shuffle items are passed on to the superclass
     * after acting, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String msg = "";

                // A track loaded in the service, whichever playlist it came from, is shared as the
                // listening_to text with the now-playing title, followed by its path when the item
                // is remote. For example, the title Song on a remote item gives the listening text
                // for Song, a space and the path.
                if ((audioService != null) && audioService
                        .isTrackLoaded())
                {
                    String trackText = audioService.getNowPlayingText();
                    AudioItem currentItem;

                    if ((trackText != null) && (trackText.length() > 0) &&
                            !trackText.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, trackText);
                    }

                    currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        msg += (msg.length() > 0) ? " " : "";
                        msg += currentItem.path;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a loaded service track, the local current item is described by
                    // formatTrackText.
                    msg = formatTrackText(playlist.getCurrentItem());
                }

                // If nothing could be said about a track, the message names this screen's title
                // from AppActivities instead.
                if (msg.length() == 0)
                {
                    String activityTitle = AppActivities.getTitle(this,
                            activityIndex);

                    msg = getString(R.string.listening_to, activityTitle);
                }

                // Sent as plain text with ACTION_SEND to whichever app handles it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;

                break;
            }

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            // handled stays false for both shuffle items, so after the mode change the superclass
            // also sees the selection, and its answer is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Without a playlist, the repeat items fall through to the superclass without changing
            // anything.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            // Refresh stores the scroll position first, then asks the playlist manager to expand
            // the playlist again and starts the refresh animation through expandPlaylist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;

            // Stop is marked handled even before the service connects.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;

                break;

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Context menu entries carry the track position as their item id and the action as their group
     * id, so one switch on the group picks the action for that row. An id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm all need WRITE_SETTINGS first; without it the
            // request is stored and the system settings screen is offered. Each case returns true
            // even when its flag is off.
            case 1:
                // Ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsSound(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                return true;

            case 2:
                // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsSound(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                return true;

            case 3:
                // Alarm
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAudioAsSound(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                return true;

            // Shares the pressed track's description. A missing item or playlist shows an error
            // toast and sends nothing.
            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null)
                        {
                            String msg = formatTrackText(trackItem);

                            if (msg.length() == 0)
                            {
                                String activityTitle = AppActivities.getTitle(this, activityIndex);

                                msg = getString(R.string.listening_to, activityTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);

                        return true;
                    }
                }

                return true;

            // Storing the item and showing the spinner is all that is needed, because the
            // spinner's prepare step starts the lookup.
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }

                return true;

            // Streams a cacheable, non-live track through the cache service. The service gets a
            // PendingIntent that starts playback with the track index, playlist id, playlist
            // manager prefix and title, plus a second PendingIntent that reloads this screen's
            // playlist file.
            case 11:
                // Stream
                if (playlist != null)
                {
                    AudioItem streamItem = playlist.getItem(position);

                    if ((streamItem != null) && streamItem.isCacheable() &&
                            !streamItem.type.isLiveStream())
                    {
                        // Extras do not count when PendingIntents are matched, so with equal
                        // request codes and flags 0, a second call for another track would get
                        // back the earlier PendingIntent with its old extras. Each PendingIntent
                        // here takes its request code from its own UniqueIds call.
                        int requestCode = UniqueIds.getAPIAdjustedUniqueID();
                        String trackTitle = streamItem.title;

                        Intent playIntent = new Intent("com.jalnobex.zance.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.jalnobex.zance.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.jalnobex.zance.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.jalnobex.zance.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.jalnobex.zance.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio472694_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.jalnobex.zance.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio472694_PlaylistManager.createLoadIntent(this,
                                "Audio472694_playlist.json");

                        playIntent.putExtra(
                                "com.jalnobex.zance.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.getAPIAdjustedUniqueID(),
                                        loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (pendingPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(streamItem.path, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                // Start the cache service to stream and play the track.
                                Intent streamIntent = new Intent("com.jalnobex.zance.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                streamIntent.putExtra("com.jalnobex.zance.extra.FROM_URI", streamItem.path);
                                streamIntent.putExtra("com.jalnobex.zance.extra.AUTOPLAY", true);
                                streamIntent.putExtra(
                                        "com.jalnobex.zance.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(streamIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;

            // Downloads a cacheable, non-live track for offline use without playing it.
            case 12:
                // Cache
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(position);

                    if ((cacheItem != null) && cacheItem.isCacheable() &&
                            !cacheItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(cacheItem.path);
                        }
                        else
                        {
                            // Download only; do not autoplay.
                            intent = new Intent("com.jalnobex.zance.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.jalnobex.zance.extra.FROM_URI", cacheItem.path);
                            intent.putExtra("com.jalnobex.zance.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;

            // Cancels only a transfer that the cache map lists as QUEUED or DOWNLOADING. The
            // request goes to FileDownloader through the cache service's context, carrying the
            // path, the current time and the name of the cache file in use.
            case 13:
                // Cancel caching
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem cacheItem = playlist.getItem(position);

                    if (cacheItem != null)
                    {
                        String path = cacheItem.path;

                        if ((audioCacheService.cacheMap != null) && (path != null) && (path.length() > 0))
                        {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(path);

                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                            {
                                Intent cancelIntent = new Intent("com.jalnobex.zance.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);

                                cancelIntent.putExtra("com.jalnobex.zance.extra.FROM_URI", path);
                                cancelIntent.putExtra("com.jalnobex.zance.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.jalnobex.zance.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }

                return true;

            // Both groups play the track at this position.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only on the row that is the current track of this playlist in the
            // service, so a long-press on another row cannot stop unrelated playback.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.syncCounter = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getActionPause(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                return true;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.syncCounter = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                return true;

            // For the current track of this playlist in the service, playback seeks to 0 and the
            // cached progress is reset. For any other track only the cached progress is reset,
            // which needs the cache service. The rows are redrawn only when something was reset.
            case 18:
                // Rewind the track and reset its cached progress.
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.syncCounter = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemPath(position), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemPath(position), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes the cached copy of the track: directly when the cache service is bound,
            // otherwise through a DELETE intent.
            case 19:
                // Delete cache.
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(position);

                    if (cacheItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(cacheItem.path);
                        }
                        else
                        {
                            intent = new Intent("com.jalnobex.zance.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.jalnobex.zance.extra.FROM_URI", cacheItem.path);
                            startService(intent);
                        }
                    }
                }

                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu, then keeps or removes share and refresh. A refresh animation
     * asked for before the menu existed starts here, once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes, read through
     * getShuffleMode and getRepeatMode each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode), subItem;
        SubMenu subMenu;

        if (item != null)
        {
            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                subItem = subMenu
                        .findItem((getShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            Playlist.RepeatMode currentRepeatMode;

            subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                currentRepeatMode = getRepeatMode();

                int selectedId;

                switch (currentRepeatMode)
                {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;

                        break;

                    case OFF:
                        selectedId = R.id.repeat_mode_off;

                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;

                        break;

                    default:
                        selectedId = R.id.repeat_mode_off;

                        break;
                }

                subItem = subMenu.findItem(selectedId);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. With permission granted, the stored sound request resumes;
     * without it, the request is forgotten. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                pendingSoundType = -1;
                pendingSoundPosition = -1;
            }
            else if ((pendingSoundType != -1) && (pendingSoundPosition != -1))
            {
                setAudioAsSound(pendingSoundType, pendingSoundPosition);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and the list and restores the dialog and status state. It then either
     * builds the playlist from resources at once or asks the playlist manager to load it; the
     * services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoreTrackInfo = false;

        setToolbarTitle(R.string.Audio472694_activity_title);

        // The stub is replaced by the music_controls layout, and NO_ID as the inflated id leaves
        // the inflated root with the id from its own layout. A null inflation result hides the
        // stub.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already held, and every control shares this
        // activity as its click listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that changes to the rows do not resize the list view
        // itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // Finds this class in activity_000_classes, whose entries are relative to the package:
        // entry "Audio472694" matches "com.jalnobex.zance.Audio472694". When nothing matches,
        // the loop ends with i == count and the index stays -1.
        if (activityIndex == -1)
        {
            String[] classArr = getResources().getStringArray(R.array.activity_000_classes);
            String classPath = getClass().getName();
            String prefix = getPackageName() + ".";
            int count = classArr.length, i;

            for (i = 0; i < count; i++)
            {
                if (classPath.equals(prefix + classArr[i]))
                {
                    break;
                }
            }

            activityIndex = (i == count) ? -1 : i;
        }

        // Restore the track info dialog state and the status text.
        if (savedInstanceState != null)
        {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running also counts, so a pending item alone is enough to
            // change how the playlist is loaded below.
            restoreTrackInfo = (pendingTrackInfoItem != null) || restoreTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh animation running before recreation resumes once
            // onCreateOptionsMenu finds the refresh item.
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Index of a track to start as soon as the playlist and service are ready, or -1 when
            // the intent does not ask for one.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;

        // Load or create the playlist.
        if (!Audio472694_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from its saved file with a maximum age of 86400000
            // ms (one day), or with 0 while track info is being shown or restored; results arrive
            // through PlaylistManagerReceiver. Otherwise the playlist is built here from the four
            // resource arrays and bound at once.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoreTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // The fixed playlist uses the same id as expandPlaylist and takes its shuffle and
                // repeat modes from the stored preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio472694/playlist_902101_367906_472694";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FIXED;

                Resources res = getResources();

                expander.setTracks(res.getStringArray(R.array.Audio472694_track_files),
                        res.getStringArray(R.array.Audio472694_track_titles),
                        res.getStringArray(R.array.Audio472694_track_descriptions),
                        res.getStringArray(R.array.Audio472694_track_types));

                expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // build turns the expander's settings and tracks into the Playlist object that
                // bindPlaylist then attaches to the rows.
                playlist = expander.build();

                bindPlaylist();
            }
        }
        else
        {
            // The manager is already busy with this playlist, so no second request is sent. On a
            // fresh start the expandable flag is read here, and a running expansion shows the
            // refresh animation.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio472694_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.refresh();

        // Remember the rotation to detect when the rotation changes.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme, before any swatch
        // is known.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.refresh();
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and the pending item dropped before the activity goes
        // away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the list's scroll position, player state and current index through
        // savePlaylistState.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is brought up to date when the activity comes back: status
        // EXPANDED asks for a new expansion, and SAVED reloads the file with the one-day age
        // limit.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio472694_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being retained, which happens across a
        // configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services and registers the three local receivers. Each receiver
     * registration is guarded so a repeated call does not register twice, and onStop reverses all
     * of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding)
        {
            // Bind to the audio service.
            Intent intent = new Intent("com.jalnobex.zance.audio.action.START", null, this,
                    AudioService.class);

            // serviceBinding is set before bindService so onStop unbinds even if the connection
            // has not arrived yet.
            this.serviceBinding = true;
            intent.putExtra("com.jalnobex.zance.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            // Player broadcasts for state, now-playing text, position, track changes and errors
            // all go to AudioServiceReceiver, which ignores them unless this playlist is the
            // service's.
            IntentFilter filter = new IntentFilter(
                    "com.jalnobex.zance.broadcast.STATE_CHANGED");

            filter.addAction("com.jalnobex.zance.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnobex.zance.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnobex.zance.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnobex.zance.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalnobex.zance.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.jalnobex.zance.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            // Playlist manager results use action names containing this screen's name, so this
            // receiver gets only this playlist's events.
            IntentFilter filter = new IntentFilter(
                    "com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Controls are redrawn even before the service connects, which shows the no-track state
        // until onServiceConnected refreshes them.
        updatePlayerUi();
    }

    /**
     * Named preference file holding the shuffle and repeat modes, shared by any code that uses the
     * same name. The list position goes instead to getPreferences, which is private to this
     * activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalnobex.zance.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the player state name and the current index; a list with
     * no fully visible row stores 0. commit writes synchronously, before onPause returns.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    /**
     * The stored name wins, falling back to OFF when nothing is stored; for example, a stored
     * ONE_TRACK gives ONE_TRACK. valueOf throws IllegalArgumentException for a name that is not a
     * constant. The playlist and service fallbacks are reached only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = ((prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null);
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            else if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            return Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = ((prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager already reports it SAVED. It then stops
        // the cache pass, unbinds both services, unregisters the receivers and lets go of the seek
        // bar and title views.
        super.onStop();

        if (playlistExpandable && (Audio472694_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is held too.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // These two views are fetched again by updatePlayerUi and setTrackTitle after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is not found, so the text is still saved and
        // reapplied on recreation.
        statusText = text;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up once and kept; currentTimeView is also the view the blinker toggles.
     */
    private void setCurrentTime(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Puts the bar and time text back at the start, finding the seek bar first if onStop dropped
     * it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Apply the mode to the local and the service playlist and remember it.
        SharedPreferences prefs = null;
        // Sets the mode on both playlists, redraws the indicator, stores the mode name under
        // PLAYLIST_MODE and shows the toast text if there is any. Turning shuffle off only changes
        // the mode and leaves each list's order as it is.
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (this.audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse the local shuffle order when it matches the service playlist.
                if ((playlist != null) && (playlist != null)
                        && (playlist.shuffleOrder != null) && ((servicePlaylist.items == null)
                        || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder
                        .size() == servicePlaylist.items.size())))
                {
                    // The copy is a list of its own, so a later reshuffle of one playlist leaves
                    // the other's order alone. It is made when the service list is empty or has as
                    // many items as the local order. For example, a local order of 10 entries is
                    // copied to a service list of 10 tracks, while a service list of 12 tracks is
                    // reshuffled by itself.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator and the stored mode follow the requested mode even when neither playlist
        // exists.
        updateShuffleIndicator(mode);
        prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service first and then to the local playlist. It then redraws
     * the indicator, stores the name under REPEAT_MODE and shows any toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        SharedPreferences prefs = null;

        if (this.audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, whose ids
     * travel as extras, and to save it to Audio472694_playlist.json afterwards. The template
     * playlist goes through the manager's static last-playlist slot, and the outcome is handled in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalnobex.zance.Audio472694.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio472694_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio472694/playlist_902101_367906_472694";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio472694_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio472694_track_files);
        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio472694_track_titles);
        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio472694_track_descriptions);
        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio472694_track_types);
        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.FILENAME",
                "Audio472694_playlist.json");
        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private static String getAnalyticsEventName()
    {
        // Builds audio_event from the type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio472694_activity_title);
    }

    /**
     * Works out primaryColor and secondaryColor and tints the player controls with them. A
     * textColor of -1 reads the primary text colour of the toolbar theme, and when there is no
     * such theme the previous primaryColor stays. secondaryColor comes from the same theme with
     * primaryColor as its base, or equals primaryColor when there is no theme.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeResId = AndromoUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                textColor = AndromoUtils.getPrimaryTextColor(
                        AndromoUtils.getThemedContext(this, themeResId));

                this.primaryColor = textColor;
            }
        }
        else
        {
            this.primaryColor = textColor;
        }

        this.secondaryColor = this.primaryColor;

        int textColorId = AndromoUtils.getThemeResId(this,
                R.attr.toolbar_theme);

        if (textColorId != 0)
        {
            this.secondaryColor = AndromoUtils.getSecondaryTextColor(
                    AndromoUtils.getThemedContext(this, textColorId),
                    this.primaryColor);
        }

        // Playback buttons and texts take the primary colour. The shuffle and repeat indicators
        // start with the secondary colour, and their update methods switch them when a mode turns
        // on.
        ImageView imageView = findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static last-playlist slot rather than in the
        // intent; only the file name travels as an extra.
        Intent intent = new Intent("com.jalnobex.zance.Audio472694.PlaylistManager.action.SAVE", null, this,
                Audio472694_PlaylistManager.class);

        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.FILENAME",
                "Audio472694_playlist.json");

        Audio472694_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        // maxAge is passed to the manager as MAX_AGE_MILLISECS. Its answers, PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, are handled by PlaylistManagerReceiver, where NOT_LOADED starts an
        // expansion.
        Intent intent = new Intent("com.jalnobex.zance.Audio472694.PlaylistManager.action.LOAD", null, this,
                Audio472694_PlaylistManager.class);

        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.FILENAME",
                "Audio472694_playlist.json");

        intent.putExtra("com.jalnobex.zance.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    private void playTrack(int index)
    {
        // Makes index current in the local playlist. If the adapter's playlist has an item there
        // and the service is connected, it also hands the playlist over and starts that index;
        // without a service only the local index changes.
        AudioItem item = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            // The item comes from the adapter's playlist, which bindPlaylist and
            // onServiceConnected point at the same object as the field.
            item = (adapter.playlist != null) ? adapter.playlist.getItem(index) : null;
        }

        if ((item != null) && (audioService != null))
        {
            // Hand the playlist to the service and start the selected track.
            audioService.setPlaylist(playlist);
            audioService.syncCounter = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this,
                    audioService.getClass());

            intent.putExtra("com.jalnobex.zance.extra.TRACK_INDEX", index);
            startService(intent);

            // Bind to it if necessary.
            this.trackTitleView = null;

            // The play intent doubles as the bind intent when no connection exists yet; otherwise
            // the controls are refreshed at once. trackTitleView was cleared above, so the next
            // title update looks the view up again.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Describes a track for sharing as title (artist, album, year), keeping only the non-empty
     * parts inside the brackets and adding the path for remote items; with no title it uses the
     * path. For example, Song with artist Band and year 1999 gives Song (Band, 1999). The result
     * is always wrapped in the listening_to text.
     */
    private String formatTrackText(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            String title = item.title, artist, album, year;

            if ((title != null) && (title.length() > 0))
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0),
                        haveAlbum = (album != null) && (album.length() > 0),
                        haveYear = (year != null) && (year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    String displayTitle = title + " (";

                    if (haveArtist)
                    {
                        displayTitle += artist;

                        if (haveAlbum)
                        {
                            displayTitle += ", " + album;
                        }

                        if (haveYear)
                        {
                            displayTitle += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        displayTitle += album;

                        if (haveYear)
                        {
                            displayTitle += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        displayTitle += year;
                    }

                    title = displayTitle + ")";
                }

                if (item.isRemote())
                {
                    // The title is non-empty on this branch, so the path is joined to it with one
                    // space.
                    trackText = ((title.length() > 0) ? title + " " : title) + item.path;
                }
                else
                {
                    trackText = title;
                }
            }
            else
            {
                String path = item.path;

                if (path != null)
                {
                    if (path.length() > 0)
                    {
                        trackText = item.path;
                    }
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Fills the dialog fields from an item and its metadata. Real metadata adds the stream title
     * under the item title after two line separators and builds a status block, one line each,
     * with the online or offline state, current and unique listeners, peak listeners, maximum
     * listeners and bitrate. Without metadata only the item title is used. Artist, album and year
     * are always emptied, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;

        if ((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (metadata.getStreamTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;

            shoutcast = getString((metadata.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the pending lookup and empties every track info field.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * A new track info starts at the top of the dialog.
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Tags often carry padding; the looked-up fields are shown trimmed, and a missing one as empty.
     */
    void updateTrackInfo()
    {
        trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist.trim() : "";
        trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum.trim() : "";
        trackInfoYear = (trackInfoYear != null) ? trackInfoYear.trim() : "";
    }

    /**
     * Called when a lookup finishes. The task fields are cleared at once, and the dialog work is
     * posted to the handler: remove the spinner, fill the fields, reset the scroll and show the
     * info dialog, in that order, so the spinner never sits on top of the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.path);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's play order and current track
     * when both describe the same tracks. When the activity's current playlist differs from the
     * service's and the service's tracks differ from newPlaylist, the method returns without
     * touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.verifyState();

            Playlist currentPlaylist = playlist;
            boolean playlistsAreEqual = true;

            // The activity's current playlist counts as equal when it is the same object as the
            // service's or matches it field by field, items and shuffle order included. In that
            // case newPlaylist is handed over with only its player state updated.
            if (currentPlaylist != servicePlaylist)
            {
                if (currentPlaylist instanceof Playlist)
                {
                    playlistsAreEqual =
                            ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
                            && ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, currentPlaylist.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.refreshMode, currentPlaylist.refreshMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.currentIndex, currentPlaylist.currentIndex)
                            && ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder);
                }
                else
                {
                    playlistsAreEqual = false;
                }
            }

            if (!playlistsAreEqual)
            {
                // Leave the service's playlist alone if it holds different tracks.
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }

                // The same tracks keep the service's play order, so a reload does not redraw it.
                newPlaylist.shuffleOrder = servicePlaylist.shuffleOrder;

                // The service's own index is trusted only when it points at the item the service
                // is actually playing. Otherwise the current item is searched for in newPlaylist,
                // first by equals and then by case-insensitive path. For example, a service index
                // 3 whose row is not the current item, with the current path a.mp3 matching only
                // row 5, written A.MP3, gives index 5.
                int trackIndex = servicePlaylist.getCurrentIndex();

                if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(
                        trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    trackIndex = -1;

                    if (currentItem != null)
                    {
                        if ((newPlaylist.items != null) && (currentItem != null))
                        {
                            int trackCount = newPlaylist.items.size();

                            for (int i = 0; i < trackCount; i++)
                            {
                                if (currentItem.equals(newPlaylist.items.get(i)))
                                {
                                    trackIndex = i;

                                    break;
                                }
                            }
                        }

                        if (trackIndex == -1)
                        {
                            String filePath = currentItem.path;

                            if ((newPlaylist.items != null) && (filePath != null))
                            {
                                int trackCount = newPlaylist.items.size();

                                for (int i = 0; i < trackCount; i++)
                                {
                                    if (filePath.equalsIgnoreCase(newPlaylist.items.get(i).path))
                                    {
                                        trackIndex = i;

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index that is still -1 or out of range leaves newPlaylist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(trackIndex))
                {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // Keep the player state in line with the service.
            newPlaylist.playerState = audioService.getState();
        }

        // The service gets newPlaylist in every case that reaches here, including when it had no
        // playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.syncCounter = 0;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. While there is no item yet,
     * startProgressWhenReady stays true so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the indicator and also drops a start request that had not reached the menu yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When this
     * playlist is not the service's, everything is reset to the no-track look and the rows are
     * redrawn so they pick up the change.
     */
    private void updatePlayerUi()
    {
        this.seekBar = findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistLoaded())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    // The bar's range is the track duration, so positions from the service map
                    // directly onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // held or the no_track text is shown, so an error or a cleared title set by a
                    // broadcast stays.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String timeText;

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);

                    int total = audioService.getDuration();

                    timeText = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTime(timeText);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress loop while the track plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every refresh. A drag by the user shows the dragged
                // time at once, but seeks the service only if this playlist is still the loaded
                // one when the drag happens.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistLoaded())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // Notify available UI items that no track is loaded.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored; any other position
        // plays that row.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void buildItemContextMenu(ContextMenu menu, int position)
    {
        // Fills a row's long-press menu: each entry's group id selects the action in
        // onContextItemSelected, and its item id carries the row position. An invalid position or
        // missing playlist leaves the menu empty, and the ringtone entry is added only on a device
        // with telephony.
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The track info entry needs an item, since the action looks the item up again by
            // position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The second argument is the track position from the context menu. It is kept in
     * pendingSoundPosition until onActivityResult resumes with it. Any answer other than the
     * positive button forgets the request, and so does cancelling the dialog.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingSoundType = type;
        this.pendingSoundPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // Opens the system screen where the user lets this package change
                                // settings; the answer returns to onActivityResult with request
                                // code 50.
                                intent.setData(Uri.parse("package:com.jalnobex.zance"));
                                startActivityForResult(intent, 50);

                                break;

                            default:
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                    }
                });
    }

    /**
     * Entry point for the ringtone, notification and alarm actions once WRITE_SETTINGS is
     * available. The storage permission request uses the sound type itself (1, 2 or 3) as its
     * request code, so onRequestPermissionsResult can tell which sound to set from the code alone.
     * The track position travels in pendingSoundPosition. Both pending fields are set first so
     * they survive the permission prompt, and they are cleared here only after a sound was
     * actually set.
     */
    private void setAudioAsSound(int type, int position)
    {
        pendingSoundType = type;
        this.pendingSoundPosition = position;

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has refused the permission before but further prompts are still
            // allowed. In that case an explanation with OK and cancel comes first; otherwise the
            // system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType serves as the request code here, the
                                        // same value as type.
                                        ActivityCompat.requestPermissions(Audio472694.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);

                                        break;

                                    default:
                                        pendingSoundType = -1;
                                        pendingSoundPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            return;
        }

        // The sound type maps to the update type passed to setRingtone: 1 to 1, 2 to 2 and 3 to 4,
        // the values that getRingtoneTypeName names as ringtone, notification sound and alarm
        // sound.
        switch (type)
        {
            case 1:
                setRingtone(position, 1);

                break;

            case 2:
                setRingtone(position, 2);

                break;

            case 3:
                setRingtone(position, 4);

                break;
        }

        pendingSoundType = -1;
        this.pendingSoundPosition = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults)
    {
        // requestCode is the sound type passed in by setAudioAsSound, so these cases must keep the
        // same 1→1, 2→2, 3→4 mapping. pendingSoundPosition holds the track position.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingSoundPosition, 1);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingSoundPosition, 2);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingSoundPosition, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // The pending request is cleared after any result: granted, denied, or for another request
        // code.
        pendingSoundType = -1;
        this.pendingSoundPosition = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23, WRITE_SETTINGS is granted at install time, so there is nothing to ask at
        // run time; Settings.System.canWrite exists from API 23.
        return (Build.VERSION.SDK_INT < 23) ? true : Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        // A device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a
        // missing manager is treated as telephony.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and cancel share one click listener, which tells them apart by its which argument;
        // dismissing the dialog without a button goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);

        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Shuffle on keeps the current icon and tints it with the primary colour; sequential and
        // any other mode reset the plain shuffle icon with the secondary colour.
        ImageButton imageShuffle = findViewById(R.id.indicator_shuffle);

        if (imageShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageShuffle.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    imageShuffle.setColorFilter(this.primaryColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    imageShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageShuffle.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ALL_TRACKS and ONE_TRACK show their icons in the primary colour, ONE_TRACK with the
        // repeat-one icon. OFF and any other mode show the plain repeat icon in the secondary
        // colour.
        ImageView imageRepeat = findViewById(R.id.indicator_repeat);

        if (imageRepeat != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    imageRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageRepeat.setColorFilter(AndromoUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    imageRepeat.setColorFilter(this.primaryColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case OFF:
                    imageRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageRepeat.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    imageRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageRepeat.setColorFilter(this.primaryColor,
                            PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    imageRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageRepeat.setColorFilter(this.secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRingtone(int position, int updateType)
    {
        // A service sets the sound; this only checks that the selected track can be used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks the request and passes it to SetRingtoneService. It needs mounted external
            // storage, a valid position in the playlist and a track that is not a live stream, and
            // for a ringtone (update type 1) it also needs telephony; each failed check ends with
            // a toast. The service gets the item, the playlist folder and the update type.
            AudioItem audioItem = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(updateType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && (updateType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.jalnobex.zance.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.jalnobex.zance.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalnobex.zance.SetRingtoneService.RINGTONE_TYPE", updateType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(updateType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int updateType)
    {
        // Maps update types 1, 2 and 4 to their string resources; any other value throws
        // IllegalArgumentException, so callers pass only those three.
        int stringResId = 0;

        switch (updateType)
        {
            case 1:
                stringResId = R.string.ringtone;
                break;

            case 2:
                stringResId = R.string.notification_sound;
                break;

            case 4:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + updateType);
        }

        return getString(stringResId);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause shows only while the service is playing
        // this activity's playlist. For example, a service playing another screen's list still
        // shows play here.
        boolean playingThisList = playing && isCurrentPlaylistLoaded();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingThisList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingThisList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String msg)
    {
        // Ignores null or empty text; otherwise the shared toast gets the new text and is shown
        // again.
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the dialog and status state under the keys onCreate reads back. The dialog's
        // scroll offset is taken from its live view and written only while the info dialog is
        // showing.
        super.onSaveInstanceState(outState);

        // Save the state of the track info dialog.
        if (pendingTrackInfoItem != null)
        {
            // Saved only while a lookup is pending, so a restored activity gets a null item when
            // no lookup was running.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {

            View dialogScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (dialogScrollView != null)
            {
                trackInfoScrollY = dialogScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    // Nested classes.

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalnobex.zance.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jalnobex.zance.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless this
     * activity's playlist is the one the service holds, so another screen's playback does not move
     * these controls, and each handled state change also redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistLoaded())
            {
                return;
            }

            if ("com.jalnobex.zance.broadcast.STATE_CHANGED".equals(
                    action))
            {
                String stateName = intent
                        .getStringExtra("com.jalnobex.zance.extra.STATE");

                intent.getIntExtra("com.jalnobex.zance.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State
                        .valueOf(stateName);

                // Paused starts the blink, and Playing rebuilds the whole player view, which also
                // restarts the progress loop. Preparing shows the new title with a zeroed
                // position, and Stopped resets the bar and clears a real title.
                switch (state)
                {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();

                        break;

                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Notify available UI items of state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalnobex.zance.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the bar and time text to the position carried by the broadcast, or 0 when
                // the extra is absent.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.jalnobex.zance.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.jalnobex.zance.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no_track title.
                String nowPlayingText = intent.getStringExtra("com.jalnobex.zance.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && audioService.getState() == AudioService.State.Stopped)
                {
                    // Keep the title cleared while the service is stopped.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.jalnobex.zance.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jalnobex.zance.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title slot until the next now-playing text
                // replaces them.
                String error = intent.getStringExtra("com.jalnobex.zance.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Takes results from the playlist manager. A loaded or expanded playlist replaces the field,
     * takes the stored modes, is synced with and possibly handed to the service, and is bound to
     * the list. A failed load starts an expansion, and a failed expansion stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = false;

            if ("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced: the service takes the new playlist here
                // only if it has none or holds the same list as the old one.
                updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio472694_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    // The loaded object comes from the manager's static slot, and the stored modes
                    // override whatever modes it carries.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    bindPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager, with the modes just
                    // applied.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.syncCounter = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isCurrentPlaylistLoaded()
                            && (audioService.getState() == AudioService.State.Paused))
                    {
                        startProgressBlink();
                    }
                }
            }
            else if ("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that did not produce a playlist is followed by an expansion from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                updateService = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio472694_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    bindPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.syncCounter = 0;
                    }
                }

                // Runs whether or not a playlist arrived, ending the animation that expandPlaylist
                // started.
                stopRefreshAnimation();
            }
            else if ("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalnobex.zance.Audio472694.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.jalnobex.zance.PlaylistManager.extra.STATUS");

                if (error != null)
                {
                    // The status travels as a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Lines up the cache entries for this playlist's tracks with the files on disk and with the
     * player's state, on a background thread. It reaches the playlist and both services through
     * the activity field and reports whether anything changed, so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio472694 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfObjects)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage counts as present when mounted read-write or read-only, since only the
                // files' existence is checked.
                boolean isDeviceMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads are started only when ConnectivityChecker reports a connection.
                boolean allowStreaming = ConnectivityChecker.isConnected();

                if (activity.audioService != null)
                {
                    // When the service is not playing this list, isSameList is false and the
                    // current track is AudioItem.empty(), so no row is treated as current.
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            boolean isCurrentTrack = false;

                            if ((currentTrack != null) && (item.path != null) && (currentTrack.path != null))
                            {
                                // Paths are normalised and compared without regard to case, so two
                                // spellings of the same path still mark the current row.
                                isCurrentTrack = AudioItem.normalizePath(item.path).equalsIgnoreCase(
                                        AudioItem.normalizePath(currentTrack.path));
                            }

                            if (activity.audioCacheService.isLoaded(item.path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(item.path);

                                // An offline entry whose file is gone, or whose storage is not
                                // mounted, loses its pinned mark. A DOWNLOADED entry is pinned
                                // when its file exists and falls back to NONE when it does not.
                                // For example, a DOWNLOADED entry with storage mounted and its
                                // file on disk is pinned, and changed becomes true.
                                if (cacheItem.availableOffline)
                                {
                                    if (!(isDeviceMounted && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setPinned(item.path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (isDeviceMounted && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(item.path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(item.path, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                if (allowStreaming && (status == CacheItem.Status.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.path);
                                    }
                                }
                                else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) && (!isSameList || !isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track of this list is out of date and
                                    // becomes STOPPED.
                                    activity.audioCacheService.setStatus(item.path, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise.
                            if (isSameList && isCurrentTrack)
                            {
                                CacheItem.Status status;

                                if (activity.audioService.isPlaying())
                                {
                                    status = activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING :
                                            CacheItem.Status.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    status = CacheItem.Status.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(item.path, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service, only the disk checks run. Pinned entries without a
                    // file are unpinned, and DOWNLOADED entries are pinned or reset to NONE
                    // depending on whether their file exists.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            if (activity.audioCacheService.isLoaded(item.path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(item.path);

                                if (cacheItem.availableOffline)
                                {
                                    if (isDeviceMounted && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setPinned(item.path, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (isDeviceMounted && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(item.path, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(item.path, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o)
        {
            // Runs on the main thread after the pass; a cancelled pass, or one that changed
            // nothing, leaves the rows alone.
            Boolean changed = (Boolean)o;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
