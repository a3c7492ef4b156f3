/*
 * Robolectric tests that drive the Audio472694 screen and the AudioService behind it, then check
 * that the service's state, the shared Playlist cursor and the screen's views agree. setUp
 * launches the screen through AndroidHost with ShadowMediaPlayer reporting each source as 65 s
 * long and ready at once. After each UI action the helpers pump the host, so service commands and
 * broadcasts settle before anything is asserted. The player field is replaced by the create
 * listener each time a MediaPlayer shadow is made, so it tracks the newest one. Tests act through
 * buttons, the seek bar, row clicks, the context menu and direct intents.
 */
package com.jalnobex.zance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService plays the screen's playlist and the screen follows it. Without the stub
 * server the remote .m3u entry drops out, so the rows are the two assets, the remote file and the
 * live stream (tests use list.size() for the last row, in case a server answers).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Track length in milliseconds given to each prepared source; 65000 ms shows as "1:05", and
     * idling this long carries a track to its end.
     */
    static final int LENGTH = 65000;
    /**
     * Data source of the remote row; the failure test registers an IOException for exactly this
     * URL.
     */
    static final String REMOTE = "http://localhost:8000/audio/remote_song.ogg";
    ActivityController<Audio472694> screen;
    Audio472694 a;
    AudioService s;
    Playlist list;
    ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // MediaInfo(LENGTH, 0) means a 65000 ms duration and no preparation delay; later tests
        // swap the provider for the live stream and for a source that never prepares.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(LENGTH, 0)); // the device
        // Set before the screen is launched so that any player created from then on lands in the
        // player field.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        screen = AndroidHost.launch(Audio472694.class);
        a = screen.get();
        // The service instance the host holds; list is the playlist it plays, whose rows the
        // screen shows.
        s = AndroidHost.service(AudioService.class);
        list = s.getPlaylist();
    }

    @After
    public void tearDown() {
        // AndroidHost.reset afterwards clears the host for the next test.
        screen.pause().stop().destroy(); // its receivers would outlive it in the shared broadcast manager
        AndroidHost.reset();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Pumping after the click lets the service handle the resulting command before the test reads
     * its state.
     */
    void click(int id) {
        a.findViewById(id).performClick();
        AndroidHost.pump();
    }

    /**
     * Unlike play, this goes through the laid-out row view's own click listener.
     */
    void tapRow(int row) {
        AppStartTest.rowTitles(a); // lays the rows out
        ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
        AndroidHost.pump();
    }

    /**
     * The group id picks the action and the item id is the row; onContextItemSelected must report
     * the item handled.
     */
    void context(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(a.onContextItemSelected(item));
        AndroidHost.pump();
    }

    /**
     * Calls the screen's item-click callback directly, without laying out rows.
     */
    void play(int row) {
        a.onItemClick(row);
        AndroidHost.pump();
    }

    /**
     * Advances the main looper's clock by ms, running the callbacks and player events due in that
     * span, then pumps.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AndroidHost.pump();
    }

    /**
     * Fails with the service's state name if it is not playing, and checks that service and
     * playlist hold the same item, so every use checks playback and the shared cursor at once.
     */
    String playing() {
        assertTrue(s.getState().name(), s.isPlaying());
        assertEquals(s.getCurrentItem(), list.getCurrentItem());
        return s.getCurrentItem().title;
    }

    /**
     * Takes one track through play, progress, pause with a blinking time, seek, next and previous,
     * stop and restart, then switches to the live stream.
     */
    @Test
    public void screenPlaysPausesSeeksMovesAndStops() {
        SeekBar bar = a.findViewById(R.id.seekbar);
        tapRow(0);
        assertEquals("Morning Tone", playing());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // 65000 ms formats as 1:05, and the bar's maximum is the duration in milliseconds.
        assertEquals("1:05", text(R.id.time_total));
        assertTrue(bar.isEnabled());
        assertEquals(LENGTH, bar.getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        idle(3500); // the time follows the player each second
        // With an update each second, 3.5 s leaves the bar near 3000, above 2000 but never past
        // the player's own position.
        assertTrue(bar.getProgress() > 2000 && bar.getProgress() <= s.getCurrentPosition());
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        assertTrue(s.isPaused() && !player.isReallyPlaying());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The blink period is half a second: hidden after 500 ms, shown again after the next 500
        // ms.
        idle(500);
        assertFalse(shown(R.id.time_current)); // the time blinks while paused
        idle(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals("Morning Tone", playing());
        assertTrue(player.isReallyPlaying() && shown(R.id.pause));
        // Once playing again, the time is not left hidden after 1.5 s, so the blinking ends with
        // the pause.
        idle(1500);
        assertTrue(shown(R.id.time_current));

        // A change with fromUser true seeks the service to 30000 ms, which the screen shows as
        // 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AndroidHost.pump();
        assertEquals(30000, s.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Evening Chime", playing());
        assertEquals("Evening Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", playing());

        click(R.id.stop);
        // After stop no track is loaded and the position reads -1, while the screen clears the
        // title and shows 0:00.
        assertTrue(s.isStopped() && !s.isTrackLoaded() && !player.isReallyPlaying());
        assertEquals(-1, s.getCurrentPosition());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play); // plays the current row again
        assertEquals("Morning Tone", playing());

        ShadowMediaPlayer.setMediaInfoProvider(ds -> { // the live stream: no length, no end
            // A duration of -1 is the unknown length that the service reports as -1 and the screen
            // shows as 0:00.
            MediaInfo info = new MediaInfo(-1, 0);
            info.scheduleInfoAtOffset(Integer.MAX_VALUE, 0, 0);
            return info;
        });
        tapRow(3);
        assertEquals("Live Loop Radio", playing());
        assertTrue(s.isStreaming());
        assertEquals(-1, s.getDuration());
        assertEquals("0:00", text(R.id.time_total));
    }

    /**
     * Each idle(LENGTH) runs the current track to its completion, and the repeat mode then decides
     * the next step.
     */
    @Test
    public void endOfTrackAdvancesAsTheRepeatModeSays() {
        int last = list.size() - 1;
        play(0);
        idle(LENGTH); // OFF: on to the next track
        assertEquals("Evening Chime", playing());
        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(LENGTH);
        assertEquals("Evening Chime", playing());
        // Under ONE_TRACK the same track starts over, so the position is back under half the
        // length rather than near its end.
        assertTrue(s.getCurrentPosition() < LENGTH / 2);
        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(last);
        idle(LENGTH);
        assertEquals("Morning Tone", playing()); // wraps to the first
        s.setRepeatMode(Playlist.RepeatMode.OFF);
        play(last);
        idle(LENGTH); // OFF past the last track: stops
        assertTrue(s.isStopped());
        // Stopping past the end leaves the cursor on the last row.
        assertEquals(last, list.getCurrentIndex());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    /**
     * Buttons move the cursor and wrap only under ALL_TRACKS or ONE_TRACK; with OFF they hold at
     * the first or last row.
     */
    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeating() {
        int last = list.size() - 1;
        click(R.id.play); // no current row yet: the first
        assertEquals("Morning Tone", playing());
        click(R.id.prev); // OFF: nothing before the first
        assertEquals(0, list.getCurrentIndex());
        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        click(R.id.prev);
        assertEquals(last, list.getCurrentIndex());
        s.setRepeatMode(Playlist.RepeatMode.OFF);
        click(R.id.next);
        assertEquals(last, list.getCurrentIndex());
        s.setRepeatMode(Playlist.RepeatMode.ONE_TRACK); // the next button repeats all
        click(R.id.next);
        assertEquals("Morning Tone", playing());

        click(R.id.stop);
        // TRACK_INDEX equal to list.size() is one past the last valid index.
        Intent play = new Intent(s.getActionPlay(), null, a, AudioService.class)
                .putExtra("com.jalnobex.zance.extra.TRACK_INDEX", list.size());
        a.startService(play);
        AndroidHost.pump();
        assertTrue(s.isStopped()); // no such track

        s.setPlaylist(null); // the service holds another list: only the screen's cursor moves
        click(R.id.next);
        // The wrap left the cursor on row 0, so next moves it to row 1 without starting playback.
        assertEquals(1, list.getCurrentIndex());
        assertTrue(s.isStopped());
        // The row at the cursor keeps a bold title even while nothing plays.
        assertEquals(android.graphics.Typeface.BOLD, ((TextView) ((ViewGroup) a.findViewById(
                R.id.recycler)).getChildAt(1).findViewById(android.R.id.text1)).getTypeface().getStyle());
    }

    /**
     * shuffle builds an order that starts at the current row with no index twice; the test then
     * sets a known order and checks that a track end and next clicks both follow it and wrap under
     * ALL_TRACKS.
     */
    @Test
    public void shuffleWalksItsOrderFromTheCurrentTrack() {
        play(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals(2, (int) list.shuffleOrder.get(0));
        // A set of the order's entries as large as the list means as many distinct indices as
        // rows.
        assertEquals(list.size(), new java.util.HashSet<>(list.shuffleOrder).size());

        // With the four rows present without a server this gives [2, 3, 1, 0].
        List<Integer> order = new ArrayList<>(); // 2, then the rest backwards
        order.add(2);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (i != 2) {
                order.add(i);
            }
        }
        list.shuffleOrder = new ArrayList<>(order);
        s.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        List<Integer> walked = new ArrayList<>();
        // The cursor is recorded before each step, and order.size() steps take it once round the
        // order back to row 2.
        for (int i = 0; i < order.size(); i++) {
            walked.add(list.getCurrentIndex());
            if (i == 0) {
                idle(LENGTH); // the end of a track follows the order too
            } else {
                click(R.id.next);
            }
        }
        assertEquals(order, walked);
        assertEquals(2, list.getCurrentIndex()); // wrapped
        // prev from the start of the order wraps to its last entry.
        click(R.id.prev);
        assertEquals(order.get(order.size() - 1), (Integer) list.getCurrentIndex());
        playing();
    }

    /**
     * A source that throws when set, and one whose player errors while preparing, both leave the
     * service stopped with "Unable to play" and the title in the title line.
     */
    @Test
    public void aTrackThatFailsShowsTheErrorInTheTitleLine() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        tapRow(2);
        assertTrue(s.isStopped());
        assertEquals("Unable to play Remote Song", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(LENGTH, -1)); // never prepares
        tapRow(1);
        assertEquals(AudioService.State.Preparing, s.getState());
        // While preparing, the duration is unknown and reported as -1.
        assertEquals(-1, s.getDuration());
        // Fires the error listener of the player made for row 1 while it is still preparing.
        player.invokeErrorListener(1, 0);
        AndroidHost.pump();
        assertTrue(s.isStopped());
        assertEquals("Unable to play Evening Chime", text(R.id.track_title));
    }

    /**
     * The play intent names a playlist id together with a PendingIntent that loads the list; the
     * service runs the load, takes the loaded list, then plays index 1.
     */
    @Test
    public void playIntentForAnotherPlaylistLoadsItThenPlaysTheTrack() {
        String id = list.id;
        // With the service holding no list, the intent's PLAYLIST_ID matches nothing it has.
        s.setPlaylist(null);
        Intent load = Audio472694_PlaylistManager.createLoadIntent(a, "Audio472694_playlist.json");
        Intent play = new Intent(s.getActionPlay(), null, a, AudioService.class)
                .putExtra("com.jalnobex.zance.extra.PLAYLIST_ID", id)
                .putExtra("com.jalnobex.zance.extra.TRACK_INDEX", 1)
                .putExtra("com.jalnobex.zance.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(a, 0, load, 0));
        a.startService(play);
        AndroidHost.pump();
        // Re-read because the service now holds the playlist the load produced.
        list = s.getPlaylist();
        assertEquals(id, list.id);
        assertEquals("Evening Chime", playing());
        assertEquals("Evening Chime", text(R.id.track_title));
    }

    /**
     * As used here, group 14 plays a row, 15 resumes, 16 pauses and 17 stops; pause and stop on a
     * row that is not current change nothing.
     */
    @Test
    public void contextMenuPlaysPausesAndStopsItsRow() {
        context(14, 1);
        assertEquals("Evening Chime", playing());
        context(16, 0); // not the current row
        context(17, 0);
        assertTrue(s.isPlaying());
        context(16, 1);
        assertTrue(s.isPaused() && shown(R.id.play));
        context(15, 1); // resumes the paused track
        assertEquals("Evening Chime", playing());
        assertTrue(s.getCurrentPosition() >= 0 && shown(R.id.pause));
        context(17, 1);
        assertTrue(s.isStopped() && shown(R.id.play));
    }
}
