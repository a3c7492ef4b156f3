/*
 * Tests the "Track info" context-menu flow of the main activity by driving it as a user would,
 * with the stub server on port 8000. Each test long-presses a list row and picks the entry, checks
 * the progress dialog, lets the lookup finish with AndroidHost.pump, and reads the sections of the
 * info dialog. setUp makes Robolectric's metadata retriever return an artist and a date for the
 * bundled morning_tone.ogg asset. The shared latch gate lets a test hold file lookups mid-way, so
 * it can cancel them or recreate the activity while one is pending.
 */
package com.jalnobex.zance;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.jalnobex.zance.stubs.StubServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Context menu "Track info" -> progress dialog (3) -> lookup -> info dialog (2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * This is the stub server's /stream URL; the failing-server test expects exactly this string
     * in lastBadUrl.
     */
    private static final String STREAM = "http://localhost:8000/stream";
    /** Holds file lookups in the background until opened (or until their task is interrupted). */
    private static volatile CountDownLatch gate;
    /**
     * Replaced by a fresh instance in the failing-server test, so tearDown stops whichever server
     * is running last.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8000);
        // The device's media framework: the first asset carries an artist and a date, no album.
        gate = new CountDownLatch(0);
        // Maps an asset's file descriptor to a key built from its offset. The app's later opening
        // of the same asset therefore meets the metadata registered here, and the await blocks
        // that lookup while gate is held.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so a cancelled task still sees it; the key is
                // returned either way.
                Thread.currentThread().interrupt();
            }
            return "asset@" + offset;
        });
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("morning_tone.ogg");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_DATE, "20190501T000000");
        afd.close();
    }

    @After
    public void tearDown() {
        // Releases any lookup still waiting on a count-1 gate, so no thread stays blocked after
        // the test.
        gate.countDown();
        AndroidHost.reset();
        server.stop();
    }

    /** Long-presses the row and picks the context-menu entry with this label, as a user does. */
    static void choose(Audio472694 activity, int row, int label) {
        AppStartTest.rowTitles(activity);
        ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long-press shows an AlertDialog whose list holds the menu entries; it is the latest
        // dialog at this point.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their label rather than by position, so a change in menu
            // order does not break the tests.
            if (activity.getString(label).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no entry carries the label, for example when a row offers no "Track
        // info" entry.
        throw new AssertionError("no context-menu entry " + activity.getString(label));
    }

    /** The text of a section of the shown info dialog, or null when its heading and text are hidden. */
    static String section(String name) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        android.content.res.Resources res = info.getContext().getResources();
        // Every section needs a view with the id NAME_text; the NAME_heading view is optional, and
        // findViewById gives null for it when no such id exists.
        TextView text = info.findViewById(res.getIdentifier(name + "_text", "id", "com.jalnobex.zance"));
        View heading = info.findViewById(res.getIdentifier(name + "_heading", "id", "com.jalnobex.zance"));
        // With no heading, the text's visibility is compared with itself and always passes; the
        // section name is the failure message.
        assertEquals(name, (heading == null) ? text.getVisibility() : heading.getVisibility(), text.getVisibility());
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }

    private static Dialog progressDialog() {
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup must still be running here, shown by the progress dialog, before pump lets it
        // finish.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    @Test
    public void assetTagsShowInTheirSectionsAndEmptyOnesAreHidden() {
        Audio472694 activity = AndroidHost.launch(Audio472694.class).get();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        progressDialog();
        AndroidHost.pump();

        // Title and description are not registered in setUp; only the artist and the date come
        // from the retriever.
        assertEquals("Morning Tone", section("title"));
        assertEquals("Tone Maker", section("artist"));
        // No album was registered for the asset, so this section is hidden.
        assertNull(section("album"));
        // The year is the first four characters of the registered date "20190501T000000", which
        // gives "2019".
        assertEquals("2019", section("year"));
        assertNull(section("shoutcast"));
        assertEquals("A short 440 Hz tone.", section("description"));
    }

    @Test
    public void liveStreamShowsItsServersStatusPage() throws Exception {
        Audio472694 activity = AndroidHost.launch(Audio472694.class).get();
        // A real connection to the stream makes the server count exactly one listener from one
        // address, which the status page then reports.
        HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
        try {
            listener.getInputStream().read(); // counted by the server once its bytes flow
            choose(activity, 3, R.string.audio_context_menu_track_info);
            progressDialog();
            AndroidHost.pump();
        } finally {
            // Closing it in finally ends the server's streaming loop even when the lookup fails.
            listener.disconnect();
        }
        // The row's title, a blank line, then the song title "Live Loop" from the status page.
        assertEquals("Live Loop Radio\n\nLive Loop", section("title"));
        // Status 1 reads as online; 32 and 128 are the server's MAX_LISTENERS and BITRATE, and
        // peak and unique are 1 from the single listener.
        assertEquals("The stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                + "Maximum listeners: 32\nBitrate: 128 kbps", section("shoutcast"));
        assertNull(section("artist"));
        assertEquals("A live stream that never ends.", section("description"));
    }

    @Test
    public void failingStreamServerIsRememberedAndNotAskedAgain() throws Exception {
        Audio472694 activity = AndroidHost.launch(Audio472694.class).get();
        // With the server down, the request for the status page fails.
        server.stop();
        choose(activity, 3, R.string.audio_context_menu_track_info);
        AndroidHost.pump();
        assertEquals(STREAM, activity.lastBadUrl);
        assertEquals("Live Loop Radio", section("title"));
        assertNull(section("shoutcast"));

        // The server is back, so a status-page lookup would now succeed; the hidden shoutcast
        // section below shows that the app did not ask again.
        server = StubServer.start(8000);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        choose(activity, 3, R.string.audio_context_menu_track_info);
        // Only the main looper runs, with no pump, so a null trackInfoTask shows that no
        // background lookup was started.
        shadowOf(Looper.getMainLooper()).idle(); // no lookup: shown at once
        assertNull(activity.trackInfoTask);
        assertEquals("Live Loop Radio", section("title"));
        assertNull(section("shoutcast"));
        assertEquals("A live stream that never ends.", section("description"));
    }

    @Test
    public void unreadableFileOrCancelledLookupShowsNoInfo() {
        // The retriever throws for the remote song's URL with empty headers, so the lookup for row
        // 2 fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                "http://localhost:8000/audio/remote_song.ogg", new HashMap<>()), new IllegalArgumentException("unreadable"));
        Audio472694 activity = AndroidHost.launch(Audio472694.class).get();
        choose(activity, 2, R.string.audio_context_menu_track_info);
        Dialog progress = progressDialog();
        AndroidHost.pump();
        assertFalse(progress.isShowing());
        // No info dialog follows the progress dialog; only the toast reports the failure.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(activity.pendingTrackInfoItem); // a recreated screen does not look it up again

        // A count of 1 holds the row 0 lookup inside the transform, so it is still running when
        // the dialog is cancelled.
        gate = new CountDownLatch(1);
        choose(activity, 0, R.string.audio_context_menu_track_info);
        progress = progressDialog();
        TrackInfoTask task = activity.trackInfoTask;
        // Cancelling the progress dialog cancels the task; the held thread is released in
        // tearDown.
        progress.cancel();
        AndroidHost.pump();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreationBringsBackThePendingLookupAndTheOpenDialog() {
        ActivityController<Audio472694> controller = AndroidHost.launch(Audio472694.class);
        // The lookup is held, so it is still pending when the activity is recreated.
        gate = new CountDownLatch(1);
        choose(controller.get(), 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        // Released only after recreate, so the result has to reach the new activity.
        gate.countDown();
        AndroidHost.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", section("artist"));

        // The second recreate comes while the info dialog is open and no lookup is pending; the
        // new screen shows a new dialog with the same sections.
        controller.recreate();
        AndroidHost.pump();
        assertNotSame(info, ShadowDialog.getLatestDialog());
        assertEquals("Morning Tone", section("title"));
        assertEquals("Tone Maker", section("artist"));
        assertEquals("2019", section("year"));
        assertEquals("A short 440 Hz tone.", section("description"));
    }

    @Test
    public void statusPageParsing() {
        // The first six fields go, in order, to current listeners 3, status 1, peak 5, maximum 32,
        // unique 2 and bitrate 128. The rest, commas included, is the title, with &amp; decoded to
        // &.
        TrackMetadata m = TrackMetadata.parse("<html><body>3,1,5,32,2,128,Song, with, commas &amp; co</body></html>");
        assertArrayEquals(new int[] {3, 1, 5, 32, 2, 128}, new int[] {m.currentListeners, m.status,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        assertEquals("Song, with, commas & co", m.getStreamTitle());
        // A body without the numeric fields parses to null.
        assertNull(TrackMetadata.parse("<html><body><p>A web page, not audio.</p></body></html>"));
        // A field that is not a number, here the peak "x", also gives null.
        assertNull(TrackMetadata.parse("<html><body>3,1,x,32,2,128,Song</body></html>"));
    }
}
