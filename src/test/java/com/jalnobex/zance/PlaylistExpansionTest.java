/*
 * Robolectric tests of the playlist manager as the Audio472694 screen uses it: expanding the
 * remote playlist from an HTTP server on port 8000, saving it to a JSON file, loading that file on
 * a later start while fresh, cancelling work under way, and refreshing from the toolbar. A
 * receiver registered in setUp logs each manager broadcast in events as its action suffix, plus
 * ":STATUS" when a status extra comes with it, so tests compare ordered event lists. Some tests
 * use StubServer; others run their own HttpServer whose handler blocks on a CountDownLatch gate,
 * holding a request open while the test cancels or recreates the screen. await runs the main
 * looper with short sleeps until background work is seen.
 */
package com.jalnobex.zance;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import com.jalnobex.zance.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screen has the playlist manager expand, save, reload and refresh the remote playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpansionTest {
    /**
     * Name of the file the manager saves to and loads from in the app's files directory.
     */
    private static final String FILE = "Audio472694_playlist.json";
    private static final long HOUR = 3600000L;
    /**
     * Rows after a full expansion: the four direct entries, then the two songs of the remote list
     * in place of the list entry.
     */
    private static final List<String> EXPANDED = Arrays.asList("Morning Tone", "Evening Chime",
            "Remote Song", "Live Loop Radio", "List Song One", "List Song Two");
    /**
     * The broadcasts that follow a start needing a fresh expansion.
     */
    private static final List<String> EXPANSION = Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

    private final List<String> events = new ArrayList<>();
    private StubServer stub;
    private HttpServer own;
    /** What the own server answers per path (missing: 404), once the gate is open. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * A count of zero lets requests through; tests that must hold a request replace it with a
     * count of one, which the handler reads when each request arrives.
     */
    private CountDownLatch gate = new CountDownLatch(0);
    /**
     * Counted as a request arrives and before it waits on the gate, so a test can see that a
     * request is in flight.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Application app;
    private ActivityController<Audio472694> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Catches the four PLAYLIST_ actions and ERROR under the manager's prefix; the DEFAULT
        // category lets broadcasts that carry it still match.
        for (String a : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(Audio472694_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_" + a);
        }
        filter.addAction(Audio472694_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.jalnobex.zance.PlaylistManager.extra.STATUS");
                // The greedy pattern strips up to the last "broadcast.", so a NOT_LOADED broadcast
                // with status NOT_FOUND is logged as "PLAYLIST_NOT_LOADED:NOT_FOUND".
                events.add(intent.getAction().replaceFirst(".*broadcast\\.", "")
                        + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Opening the gate first releases any handler still blocked on it before the servers are
        // stopped.
        gate.countDown();
        AndroidHost.reset();
        if (stub != null) {
            stub.stop();
        }
        if (own != null) {
            own.stop(0);
        }
    }

    /** Serves pages on port 8000 in place of the stub server, each request held until the gate opens. */
    private void serve() throws Exception {
        // Bound to loopback on port 8000, the port StubServer uses, so a test runs one or the
        // other.
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        own.createContext("/", ex -> {
            requests.incrementAndGet();
            try {
                // Blocks the server thread until the gate counts down; an interrupt ends the wait
                // and the page is served anyway.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String body = pages.get(ex.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; an unknown path gets 404 with
            // nothing in it.
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        own.start();
    }

    /** A saved playlist of one track, dated by the app's own clock plus the shift. */
    private void saveFile(long shift) throws Exception {
        // Built with the app's own expander: one track, "Saved Track" from saved.ogg.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander("Audio472694/saved", "");
        pe.setTracks(new String[] {"saved.ogg"}, new String[] {"Saved Track"}, null, null);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(pe.build());
        // Shifting the timestamp by -23 h or +1 h makes a file that old or dated ahead.
        file.timestamp += shift;
        // Mode 0 writes the file private to the app, replacing any earlier one.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            file.write(out);
        }
    }

    /** Starts the screen as the launcher does, and returns the manager's broadcasts it led to. */
    private List<String> start() {
        // events is copied right after launch returns, so only broadcasts sent during the launch
        // are counted.
        events.clear();
        screen = AndroidHost.launch(Audio472694.class);
        return new ArrayList<>(events);
    }

    private void stop() {
        screen.pause().stop().destroy();
        AndroidHost.pump();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of idle plus a 10 ms sleep bound the wait at about 10 s; the sleeps let the
        // server and manager threads progress between idles.
        for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoadsTheFile() throws Exception {
        stub = StubServer.start(8000);

        // With no file yet the load reports NOT_FOUND, then the playlist is expanded and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                start());
        assertEquals(EXPANDED, AppStartTest.rowTitles(screen.get()));
        assertEquals(PlaylistStatus.SAVED, Audio472694_PlaylistManager.readStatus(app));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8");
        // The file holds the expanded tracks, not the remote list's own entry.
        assertTrue(saved, saved.contains("List Song Two") && !saved.contains("Remote Playlist"));
        stop();

        // The server is gone: only the saved file can give the playlist's own tracks now.
        stub.stop();
        stub = null;
        // Clears the playlist the manager kept from the first start, so this start has to read the
        // file.
        Audio472694_PlaylistManager.setLastPlaylist(null);
        // A successful load is followed by a save, as the events show.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), start());
        assertEquals(EXPANDED, AppStartTest.rowTitles(screen.get()));
    }

    @Test
    public void savedFileIsLoadedOnlyWhileFreshAndReadable() throws Exception {
        stub = StubServer.start(8000);

        // 23 h old is within the maximum age, so the file loads and its one track is the only row.
        saveFile(-23 * HOUR);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), start());
        assertEquals(Arrays.asList("Saved Track"), AppStartTest.rowTitles(screen.get()));
        stop();

        // older than the 24 h maximum age, or dated in the future: stale, expanded again
        for (long shift : new long[] {-25 * HOUR, HOUR}) {
            saveFile(shift);
            List<String> expected = new ArrayList<>(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"));
            expected.addAll(EXPANSION);
            assertEquals(expected, start());
            assertEquals(EXPANDED, AppStartTest.rowTitles(screen.get()));
            stop();
        }

        // A truncated JSON document fails to parse, reported as ERROR_LOADING, and the playlist is
        // expanded again.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        List<String> expected = new ArrayList<>(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"));
        expected.addAll(EXPANSION);
        assertEquals(expected, start());
        assertEquals(EXPANDED, AppStartTest.rowTitles(screen.get()));
    }

    @Test
    public void cancelStopsAnExpansionOrALoadUnderWay() throws Exception {
        serve();
        // Holds every request to the own server until counted down.
        gate = new CountDownLatch(1);
        Intent cancel = new Intent(Audio472694_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
                app, Audio472694_PlaylistManager.class);

        // first start: the expansion waits for the server when the cancel comes
        screen = Robolectric.buildActivity(Audio472694.class).setup();
        // Waits until the expansion's request has reached the server, so the cancel lands while it
        // is under way.
        await(() -> requests.get() == 1);
        app.startService(cancel);
        shadowOf(getMainLooper()).idle();
        // Releasing the gate after the cancel lets the held request finish; the manager then
        // reports CANCELLED_EXPANDING rather than an expansion.
        gate.countDown();
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING"), events);
        AndroidHost.pump();

        // a load still reading the file (a pipe here) when the cancel comes
        File fifo = new File(app.getFilesDir(), FILE);
        saveFile(0);
        byte[] content = Files.readAllBytes(fifo.toPath());
        assertTrue(fifo.delete());
        // Swaps the saved file for a named pipe made by the mkfifo command, so the load blocks
        // reading until a writer comes; the assertion needs mkfifo to succeed.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        events.clear();
        app.startService(Audio472694_PlaylistManager.createLoadIntent(app, FILE));
        // LOADING shows the load has begun and is waiting on the pipe.
        await(() -> Audio472694_PlaylistManager.readStatus(app) == PlaylistStatus.LOADING);
        app.startService(cancel);
        shadowOf(getMainLooper()).idle();
        // Writing the saved bytes into the pipe unblocks the reader only after the cancel; as a
        // daemon, a writer left blocked cannot keep the JVM alive.
        Thread writer = new Thread(() -> {
            try {
                Files.write(fifo.toPath(), content);
            } catch (Exception ignored) {
                // nothing read it
            }
        });
        writer.setDaemon(true);
        writer.start();
        await(() -> events.size() == 1);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
    }

    /**
     * Refresh expands the list again; the toolbar's progress view stays shown until the EXPANDED
     * broadcast, even across a recreated screen.
     */
    @Test
    public void refreshExpandsAgainWithItsProgressViewShownMeanwhile() throws Exception {
        serve();
        // The first start expands this list, so the refresh's request is the second.
        pages.put("/playlist.m3u", "#EXTINF:1,First\n/audio/a.ogg\n");
        start();
        // The gate is set after the first start so only the refresh's request is held.
        gate = new CountDownLatch(1);
        pages.put("/playlist.m3u", "#EXTINF:1,Second\n/audio/b.ogg\n");
        events.clear();
        assertTrue(screen.get().onOptionsItemSelected(refreshItem()));
        // The second request means the refresh expansion is in flight.
        await(() -> requests.get() == 2);
        assertTrue(refreshItem().isActionViewExpanded());
        // a screen recreated meanwhile waits for the broadcast and keeps the progress view
        screen.recreate();
        assertTrue(refreshItem().isActionViewExpanded());
        gate.countDown();
        await(() -> events.contains("PLAYLIST_EXPANDED"));
        // The EXPANDED broadcast collapses the progress view.
        assertFalse(refreshItem().isActionViewExpanded());
        AndroidHost.pump();
        // The remote entry now gives the one track titled "Second".
        assertEquals(Arrays.asList("Morning Tone", "Evening Chime", "Remote Song", "Live Loop Radio", "Second"),
                AppStartTest.rowTitles(screen.get()));
        // Recreating the screen sent no extra request.
        assertEquals(2, requests.get());
    }

    private MenuItem refreshItem() {
        // The toolbar is found under appcompat's action_bar id, and the refresh item in its menu.
        Toolbar bar = screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.refresh);
    }

    @Test
    public void m3uAndPlsEntriesAreReadAndUnfetchableOnesLeftOut() throws Exception {
        serve();
        String host = "http://localhost:8000/";
        // In M3U, EXTINF gives a title, blank and other # lines are skipped, relative paths
        // resolve against the list's URL, and an empty title falls back to the file name, giving
        // "other.ogg".
        pages.put("/a.m3u", "#EXTM3U\n#EXTINF:3,Titled\nsong1.ogg\n\n#EXTINF:4,\n# note\n" + host + "x/other.ogg\n");
        // PLS entries come out by FileN number, not line order, and a missing TitleN falls back to
        // the file name.
        pages.put("/b.pls", "[playlist]\nFile2=two.ogg\nTitle2=Two\nFile1=one.ogg\nNumberOfEntries=2\n");
        // gone.m3u answers 404 and drops out; b.pls is read as a playlist though its type is
        // remote_file, and types come back as REMOTE_FILE and ASSET.
        Playlist playlist = new Playlist.PlaylistExpander("id", "").addEntries(
                new String[] {host + "a.m3u", host + "gone.m3u", host + "b.pls", "keep.ogg"},
                new String[] {"A", "Gone", "B", "Keep"}, null,
                new String[] {"playlist", "playlist", "remote_file", "asset"}).build();
        List<String> items = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            items.add(item.title + " " + item.path + " " + item.type);
        }
        assertEquals(Arrays.asList("Titled " + host + "song1.ogg REMOTE_FILE",
                "other.ogg " + host + "x/other.ogg REMOTE_FILE", "one.ogg " + host + "one.ogg REMOTE_FILE",
                "Two " + host + "two.ogg REMOTE_FILE", "Keep keep.ogg ASSET"), items);

        // no track at all: no playlist, which the manager reports as ERROR_EXPANDING
        Playlist.PlaylistExpander none = new Playlist.PlaylistExpander("id", "");
        assertNull(none.addEntries(new String[] {host + "gone.m3u"}, null, null, null).build());
        // The expander's state records the failure as FAILED.
        assertEquals(Playlist.PlaylistExpander.ExpanderState.FAILED, none.state);
    }
}
