package com.jalnobex.zance;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Playback service. It holds one playlist, plays its tracks with a MediaPlayer (assets through the
 * playlist folder, remote files and live streams by URL), advances at the end of a track as the
 * playlist's repeat and shuffle modes say, and reports its state, now-playing text, seek position
 * and errors as local broadcasts. Screens bind to it and send it PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT intents.
 */
public class AudioService
    extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{

    /**
     * Preparing lasts from the data source being set until the player is prepared. A pause while
     * preparing is honoured once preparation ends.
     */
    public enum State
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.jalnobex.zance.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.jalnobex.zance.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.jalnobex.zance.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.jalnobex.zance.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.jalnobex.zance.audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = "com.jalnobex.zance.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.jalnobex.zance.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.jalnobex.zance.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.jalnobex.zance.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.jalnobex.zance.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.jalnobex.zance.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.jalnobex.zance.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.jalnobex.zance.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.jalnobex.zance.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.jalnobex.zance.extra.TITLE";
    private static final String EXTRA_STATE = "com.jalnobex.zance.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.jalnobex.zance.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.jalnobex.zance.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.jalnobex.zance.extra.ERROR_MESSAGE";

    /**
     * The running instance, set in onCreate and cleared in onDestroy; read on the main thread
     * only, so the playlist manager's calls reach it through the main looper.
     */
    private static AudioService instance;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean prepared;
    private int playerType;

    /**
     * A PLAY intent for a playlist this service did not hold waits here until playlistLoaded
     * hands over a playlist with this id. autoPlay stays true while that request may still start
     * playback; setAutoPlay(false) from a screen taking control withdraws it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private boolean autoPlay;

    /**
     * Counts the track changes the service made on its own (end of track, previous, next, a
     * loaded playlist) since a screen last synced its list and reset it to 0.
     */
    public int syncCounter;

    @Override
    public void onCreate ()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE,playerType);
        return( new ServiceBinder<AudioService>(this) );
    }

    @Override
    public int onStartCommand (Intent intent,int flags,int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                syncCounter++;
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                syncCounter++;
                playTrack(playlist.getCurrentIndex());
            }
        }

        return( START_NOT_STICKY );
    }

    @Override
    public void onDestroy ()
    {
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Called by the playlist manager, on its worker thread, for each playlist it loads. A waiting
     * PLAY request for that playlist's id then plays its track from it.
     */
    static void playlistLoaded (final Playlist loaded)
    {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run ()
            {
                AudioService service = instance;
                if ((service != null) && (service.pendingPlaylistId != null)
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingTrackIndex;
                    String title = service.pendingTitle;
                    boolean play = service.autoPlay;
                    service.clearPending();
                    if (play) {
                        service.playlist = loaded;
                        service.syncCounter++;
                        if (!service.play(index)) {
                            service.broadcastError(service.unableToPlay(title));
                        }
                    }
                }
            }
        });
    }

    /**
     * Called by the playlist manager, on its worker thread, with the source of a playlist it has
     * just expanded. A stopped service holding that source lets it go, since its tracks are
     * superseded; the next screen to connect hands over the expanded list. A track that is playing
     * or paused keeps its list until a screen syncs it.
     */
    static void playlistExpanded (final Playlist source)
    {
        if (source == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run ()
            {
                AudioService service = instance;
                if ((service != null) && (service.playlist != null)
                        && (service.state == State.Stopped) && service.playlist.isSameAs(source)) {
                    service.playlist = null;
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    public String getActionPlay ()
    {
        return( ACTION_PLAY );
    }

    public String getActionPause ()
    {
        return( ACTION_PAUSE );
    }

    public String getActionStop ()
    {
        return( ACTION_STOP );
    }

    public String getActionPrevious ()
    {
        return( ACTION_PREVIOUS );
    }

    public String getActionNext ()
    {
        return( ACTION_NEXT );
    }

    public Playlist getPlaylist ()
    {
        return( playlist );
    }

    /**
     * Only the list changes: a track that is playing goes on, and the next PLAY, PREVIOUS, NEXT
     * or end of track works on the new list.
     */
    public void setPlaylist (Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay (boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public State getState ()
    {
        return( state );
    }

    public boolean isPlaying ()
    {
        return( state == State.Playing );
    }

    public boolean isPaused ()
    {
        return( state == State.Paused );
    }

    public boolean isStopped ()
    {
        return( state == State.Stopped );
    }

    public boolean isStreaming ()
    {
        return( (currentItem != null) && currentItem.isRemote() );
    }

    /**
     * True once the current track is prepared, until it is stopped or fails.
     */
    public boolean isTrackLoaded ()
    {
        return( prepared && (state != State.Stopped) );
    }

    public int getCurrentPosition ()
    {
        return( isTrackLoaded() ? player.getCurrentPosition() : -1 );
    }

    /**
     * Live streams and tracks not yet prepared have no known duration.
     */
    public int getDuration ()
    {
        int duration = isTrackLoaded() ? player.getDuration() : -1;
        return( (duration > 0) ? duration : -1 );
    }

    public String getNowPlayingText ()
    {
        return( ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "" );
    }

    public AudioItem getCurrentItem ()
    {
        return( currentItem );
    }

    /**
     * Seeks a loaded track of known duration and broadcasts the new position; ignored while
     * nothing is loaded and for live streams.
     */
    public void seekTo (int ms)
    {
        if (getDuration() != -1) {
            player.seekTo(ms);
            Intent i = newBroadcast(BROADCAST_POSITION_CHANGED);
            i.putExtra(EXTRA_SEEK_POSITION,ms);
            broadcastManager.sendBroadcast(i);
        }
    }

    public void setRepeatMode (Playlist.RepeatMode mode)
    {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode ()
    {
        return( ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode
                : Playlist.RepeatMode.OFF );
    }

    public Playlist.ShuffleMode getShuffleMode ()
    {
        return( ((playlist != null) && (playlist.shuffleMode != null)) ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL );
    }

    //----------------------------------------------------------------------------------------------

    /**
     * A PLAY intent naming a playlist this service does not hold, with a load intent, sends that
     * intent and waits for playlistLoaded; any other PLAY plays from the held list.
     */
    private void handlePlay (Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX,-1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE,playerType);
        clearPending();

        if ((playlistId != null) && (loadIntent != null)
                && ((playlist == null) || !playlistId.equals(playlist.id))) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            try {
                loadIntent.send();
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = title;
                autoPlay = true;
            } catch (PendingIntent.CanceledException e) {
                broadcastError(unableToPlay(title));
            }
        } else {
            play(index);
        }
    }

    /**
     * Plays the track at index of the held list, or its current track (else the first) when
     * index is negative. The track already loaded resumes if paused and goes on if playing.
     * Returns false when there is no such track.
     */
    private boolean play (int index)
    {
        if ((playlist == null) || (playlist.size() == 0)) {
            return( false );
        }
        if (index < 0) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return( false );
        }

        if ((state != State.Stopped) && AudioItem.areSame(item,currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    setState(State.Preparing);
                }
            }
        } else {
            playTrack(index);
        }
        return( true );
    }

    /**
     * Loads the track at index and prepares it asynchronously; onPrepared starts it.
     */
    private void playTrack (int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        playlist.setCurrentIndex(index);
        currentItem = item;
        prepared = false;

        MediaPlayer mp = getPlayer();
        mp.reset();

        Intent i = newBroadcast(BROADCAST_TRACK_CHANGED);
        i.putExtra(EXTRA_TRACK_INDEX,index);
        broadcastManager.sendBroadcast(i);
        i = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        i.putExtra(EXTRA_NOW_PLAYING_TEXT,getNowPlayingText());
        broadcastManager.sendBroadcast(i);
        setState(State.Preparing);

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = ((folder == null) || (folder.length() == 0)) ? item.path : folder + "/" + item.path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                } finally {
                    closeQuietly(afd);
                }
            } else {
                mp.setDataSource(item.path);
            }
            mp.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void pause ()
    {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stopPlayback ()
    {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    /**
     * The current track could not be played: the player is reset, the state goes to Stopped, and
     * then the error follows, so the screen's title line keeps the message.
     */
    private void fail ()
    {
        String name = null;
        if (currentItem != null) {
            name = ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.path;
        }
        stopPlayback();
        broadcastError(unableToPlay(name));
    }

    /**
     * The player holds its own copy of the descriptor once the data source is set.
     */
    private static void closeQuietly (AssetFileDescriptor afd)
    {
        try {
            afd.close();
        } catch (IOException e) {
        }
    }

    private void clearPending ()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    private MediaPlayer getPlayer ()
    {
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        return( player );
    }

    private void setState (State newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent i = newBroadcast(BROADCAST_STATE_CHANGED);
        i.putExtra(EXTRA_STATE,newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE,playerType);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError (String message)
    {
        Intent i = newBroadcast(BROADCAST_ERROR);
        i.putExtra(EXTRA_ERROR_MESSAGE,message);
        broadcastManager.sendBroadcast(i);
    }

    private String unableToPlay (String name)
    {
        return( ((name != null) && (name.length() > 0)) ? getString(R.string.unable_to_play,name) : getString(R.string.unable_to_play_track) );
    }

    private static Intent newBroadcast (String action)
    {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return( i );
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onPrepared (MediaPlayer mp)
    {
        if ((mp != player) || (state == State.Stopped)) {
            return;
        }
        prepared = true;
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * At the end of a track the list advances as its repeat and shuffle modes say; past the last
     * track with repeat off, playback stops.
     */
    @Override
    public void onCompletion (MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        if ((playlist != null) && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            syncCounter++;
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public boolean onError (MediaPlayer mp,int what,int extra)
    {
        if (mp == player) {
            fail();
        }
        return( true );
    }
}
