/*
 * Drives the shuffle and repeat controls, the options menu and the share actions of the screen,
 * and checks both the views and the bound AudioService. start launches the screen, fetches the
 * service, and fills a PopupMenu's menu through onCreateOptionsMenu, so that select and checked
 * can call the screen's option handlers on real menu items. click and select pump the host after
 * each action, so the service has taken the change before the asserts run. Each test ends by
 * taking the screen through pause, stop and destroy before the host is reset.
 */
package com.jalnobex.zance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The shuffle and repeat modes (buttons, options menu, stored) and share. */
@RunWith(RobolectricTestRunner.class)
public class ModesAndShareTest {
    ActivityController<Audio472694> screen;
    Audio472694 a;
    AudioService s;
    Menu menu;

    @Before
    public void setUp() {
        // Every track reports a 65000 ms duration, so playback can start on any row.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        start();
    }

    void start() {
        screen = AndroidHost.launch(Audio472694.class);
        a = screen.get();
        s = AndroidHost.service(AudioService.class);
        // The PopupMenu only supplies an empty Menu for the screen to inflate its options into.
        menu = new PopupMenu(a, a.findViewById(R.id.play)).getMenu();
        a.onCreateOptionsMenu(menu);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy(); // its receivers would outlive it in the shared broadcast manager
        AndroidHost.reset();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        AndroidHost.pump();
    }

    void select(int id) {
        a.onOptionsItemSelected(menu.findItem(id));
        AndroidHost.pump();
    }

    boolean checked(int id) {
        // onPrepareOptionsMenu runs first so the check marks reflect the current modes, not those
        // of the last call.
        a.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    int icon(int id) {
        // Compares by the drawable resource id the shadow records, since the two repeat icons are
        // different resources.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The filter read before any click serves as the off tint; a mode that is on shows a different
     * filter.
     */
    ColorFilter tint(int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    String shared() {
        // Consumes the next started activity, so each share must be read exactly once and in
        // order.
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void buttonsSetTheModesWhichAreStoredAndReachTheService() {
        // Captured before any click, while both modes are still off.
        ColorFilter off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each repeat click moves through ONE_TRACK, ALL_TRACKS and OFF in turn, changing the
        // toast, icon, tint and service mode together; only the first two differ from the off
        // tint.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(R.id.indicator_repeat));
            assertEquals(i < 2, !off.equals(tint(R.id.indicator_repeat)));
            assertEquals(modes[i], s.getRepeatMode());
        }

        // One shuffle click and two repeat clicks leave shuffle on and repeat at ALL_TRACKS, which
        // the new screen must restore.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        screen.pause().stop().destroy();
        AndroidHost.reset();
        start(); // a new screen and service
        // The shuffle mode is stored by name under PLAYLIST_MODE in the AudioActivity preferences
        // file.
        assertEquals("SHUFFLE", a.getSharedPreferences("com.jalnobex.zance.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertNotEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertNotEquals(off, tint(R.id.indicator_repeat));
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
        Playlist list = s.getPlaylist();
        // Starts the row that is last in shuffle order, so that next must wrap to the first.
        a.onItemClick(list.shuffleOrder.get(list.size() - 1));
        AndroidHost.pump();
        click(R.id.next); // repeat all: from the last in shuffle order to the first
        assertEquals(list.getItem(list.shuffleOrder.get(0)), s.getCurrentItem());
        assertTrue(s.isPlaying());

        // leaving and coming back reloads the saved playlist: the service keeps its play order
        java.util.List<Integer> order = new java.util.ArrayList<>(s.getPlaylist().shuffleOrder);
        screen.pause().stop();
        AndroidHost.pump();
        screen.restart().resume();
        AndroidHost.pump();
        // The playlist object is reloaded as a new instance, yet the shuffle order is the same
        // list of indices.
        assertNotSame(list, s.getPlaylist());
        assertEquals(order, s.getPlaylist().shuffleOrder);
    }

    @Test
    public void optionsMenuSetsModesGoesToTheTrackAndStops() {
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertTrue(checked(R.id.shuffle_mode_off) && checked(R.id.repeat_mode_all));
        assertFalse(checked(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        select(R.id.repeat_mode_off);
        assertTrue(checked(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, s.getRepeatMode());

        select(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        a.onItemClick(0);
        AndroidHost.pump();
        assertTrue(s.isPlaying());
        // Stop from the options menu leaves the service stopped rather than paused.
        select(R.id.stop);
        assertTrue(s.isStopped());
    }

    @Test
    public void toolbarShareSendsTheTrackElseTheCurrentItemElseTheTitle() {
        select(R.id.share);
        // With no current track, the share text falls back to the screen title.
        assertEquals("Listening to Zance Radio", shared());
        a.onItemClick(2);
        AndroidHost.pump();
        select(R.id.share);
        // Row 2 is a remote track, so its URL follows the title.
        assertEquals("Listening to Remote Song http://localhost:8000/audio/remote_song.ogg", shared());
        a.onItemClick(0);
        AndroidHost.pump();
        select(R.id.share);
        assertEquals("Listening to Morning Tone", shared());
        click(R.id.stop);
        // The share still uses the current item after stop, and a non-empty artist is appended in
        // parentheses.
        s.getPlaylist().getItem(0).artist = "Ann";
        select(R.id.share);
        assertEquals("Listening to Morning Tone (Ann)", shared());
    }

    @Test
    public void contextShareFormatsTheRow() {
        String[][] cases = { // title, artist, album, year, path: text
            {"T", "A", "B", "Y", "t.ogg", "T (A, B, Y)"},
            {"T", "A", "B", "", "t.ogg", "T (A, B)"},
            {"T", "A", "", "Y", "t.ogg", "T (A, Y)"},
            {"T", "", "B", "Y", "t.ogg", "T (B, Y)"},
            {"T", "", "B", "", "t.ogg", "T (B)"},
            {"T", "", "", "Y", "t.ogg", "T (Y)"},
            {"T", "", "", "", "t.ogg", "T"},
            {"T", "A", "", "", "http://h/t.ogg", "T (A) http://h/t.ogg"},
            {"T", "", "", "", "https://h/t", "T https://h/t"},
            {"", "A", "B", "Y", "http://h/t.ogg", "http://h/t.ogg"},
            {"", "", "", "", "", ""},
        };
        // Row 1's item is changed in place, and the context action shares whatever that row holds
        // at the time.
        AudioItem item = s.getPlaylist().getItem(1);
        for (String[] c : cases) {
            item.title = c[0];
            item.artist = c[1];
            item.album = c[2];
            item.year = c[3];
            item.path = c[4];
            // Group 4 is the share group, and the item id 1 selects row 1.
            RoboMenuItem share = new RoboMenuItem(1);
            share.setGroupId(4);
            assertTrue(a.onContextItemSelected(share));
            assertEquals("Listening to " + c[5], shared());
        }
        // Id 99 is past the last row, so no item is found and only a toast is shown.
        RoboMenuItem none = new RoboMenuItem(99);
        none.setGroupId(4);
        a.onContextItemSelected(none);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }
}
