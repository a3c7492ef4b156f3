/*
 * Tests the cache service the screen binds to, against a stub HTTP server on port 8000. Each test
 * launches the screen through launch, which also records local broadcasts into events, and then
 * drives the service either through the screen's context handlers or by calling it directly.
 * Downloads run off the main thread, so tests pump the host or poll with waitFor before checking
 * status, files on disk and events. Cache maps are kept in statics that outlive a test, so setUp
 * clears the three file names used here, and some steps clear one again to act as a new process
 * that must read its map back from the saved file.
 */
package com.jalnobex.zance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.jalnobex.zance.stubs.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screen's cache service downloads, keeps and deletes cached copies of remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Each URL names a file served by the stub on localhost:8000.
     */
    static final String SONG = "http://localhost:8000/audio/remote_song.ogg";
    static final String ONE = "http://localhost:8000/audio/list_one.ogg";
    static final String TWO = "http://localhost:8000/audio/list_two.ogg";
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts seen (action less the package); at PROGRESS the notification text and bar size. */
    private final List<String> events = new ArrayList<>();
    private ActivityController<Audio472694> screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(8000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Reports external storage as mounted before each test, ahead of any service start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // statics outlive a test: a new process starts without maps
        for (String f : new String[] {"audio_cache.dat", "Audio472694_cache.dat", "other.dat"}) {
            AudioCacheService.putCacheMap(f, null);
        }
    }

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    private Audio472694 launch() {
        screen = AndroidHost.launch(Audio472694.class);
        // after the service's receivers, so PROGRESS finds the notification it has updated
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "DELETED", "ERROR"}) {
            filter.addAction("com.jalnobex.zance.AudioCache.broadcast." + a);
        }
        filter.addAction("com.jalnobex.zance.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the package prefix, so a cache action is recorded as, for example,
                // "AudioCache.broadcast.SAVED".
                String action = intent.getAction().replace("com.jalnobex.zance.", "");
                // A PROGRESS event is recorded instead as the download notification's text plus
                // its progress maximum, for example "remote_song.ogg 8000", so the test can check
                // what the user was shown.
                if (action.endsWith("PROGRESS")) {
                    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    Bundle shown = shadowOf(nm).getNotification(R.id.audio_download_notification).extras;
                    action = shown.getCharSequence(Notification.EXTRA_TEXT) + " "
                            + shown.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                events.add(action);
            }
        }, filter);
        return screen.get();
    }

    private static AudioCacheService cache() {
        // Returns null while the screen is unbound, which the binding test relies on.
        return AndroidHost.service(AudioCacheService.class);
    }

    /** The screen's context handler of that group for the row showing this title. */
    private static void contextAction(Audio472694 activity, int group, String title) {
        // The menu item's id is the row's index in the laid-out list; the title must be on a row,
        // or indexOf gives -1.
        RoboMenuItem item = new RoboMenuItem(AppStartTest.rowTitles(activity).indexOf(title));
        item.setGroupId(group);
        // The handler must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    private static void waitFor(String uri, CacheItem.Status status) throws InterruptedException {
        // Polls at most 2000 times, idling the main looper and then sleeping 10 ms each time,
        // roughly 20 seconds in all, because the download thread changes the status on its own.
        for (int i = 0; (i < 2000) && (cache().getItem(uri).status != status); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(status, cache().getItem(uri).status);
    }

    private void write(String filename, String uri, String path, boolean cached) throws Exception {
        // Builds a one-entry map marked DOWNLOADED with the given path and cached flag, and writes
        // it to the app's private file of that name.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(uri, path);
        map.setCached(uri, cached);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        map.writeTo(app, filename);
    }

    @Test
    public void bindingLoadsTheCacheFileMergesTheScreensFileOnceAndSyncs() throws Exception {
        // A three-byte file placed in the cache directory, so that the entry pointing to it has a
        // real file on disk.
        File song = new File(AudioCacheMap.EMPTY.getDirectory(), "remote_song.ogg");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        write("audio_cache.dat", ONE, "", false);
        // a copy whose file exists but is not marked offline: the sync marks it
        write("Audio472694_cache.dat", SONG, song.getPath(), false);

        launch();
        AudioCacheService first = cache();
        // The service keeps audio_cache.dat as its current file, and the screen's own file is
        // merged into it, so both entries are loaded.
        assertEquals("audio_cache.dat", first.currentFilename);
        assertTrue(first.isLoaded(ONE) && first.isLoaded(SONG));
        // After the merge the screen's file is deleted and remembered as not found, which is what
        // stops a later bind from merging it again.
        assertFalse(app.getFileStreamPath("Audio472694_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio472694_cache.dat"));

        // onStop unbinds (the service goes), onStart binds a new one: no second merge
        write("Audio472694_cache.dat", TWO, "", true);
        screen.stop();
        AndroidHost.pump();
        // Stopping unbinds, and with no binding left the host has no service instance.
        assertEquals(null, cache());
        screen.restart();
        AndroidHost.pump();
        assertNotSame(first, cache());
        // TWO was written to the screen's file after the first merge, so it is never loaded; SONG
        // is still cached from the synced map.
        assertFalse(cache().isLoaded(TWO));
        assertTrue(cache().isCached(SONG));
    }

    @Test
    public void cacheHandlerDownloadsSavesReadsBackRewindsAndDeletes() throws Exception {
        Audio472694 activity = launch();
        // Context group 12 on the Remote Song row starts its download; the copy is then compared
        // byte for byte with the stub server's file.
        contextAction(activity, 12, "Remote Song");
        AndroidHost.pump();
        File copy = new File(cache().getFilePath(SONG));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_song.ogg").toPath()),
                Files.readAllBytes(copy.toPath()));
        // The first event is the first progress update, and the run ends with DOWNLOADED followed
        // by SAVED.
        assertEquals("remote_song.ogg 8000", events.get(0));
        assertEquals("AudioCache.broadcast.DOWNLOADED", events.get(events.size() - 2));
        assertEquals("AudioCache.broadcast.SAVED", events.get(events.size() - 1));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // the row's context menu offers none of the cache actions
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.buildItemContextMenu(menu, AppStartTest.rowTitles(activity).indexOf("Remote Song"));
        for (int i = 0; i < menu.size(); i++) {
            // Once the row is cached, none of the groups 11, 12, 13, 18 or 19 is offered in its
            // context menu.
            assertFalse(Arrays.asList(11, 12, 13, 18, 19).contains(menu.getItem(i).getGroupId()));
        }

        // a new process: the new service instance reads the saved map back
        screen.stop();
        AndroidHost.pump();
        // Clearing the static map forces the new service to read audio_cache.dat from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        screen.restart();
        AndroidHost.pump();
        assertTrue(cache().isCached(SONG));
        contextAction(activity, 12, "Remote Song");
        AndroidHost.pump();
        assertEquals("AudioCache.broadcast.ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertNull(shadowOf(cache()).getLastForegroundNotification()); // nothing to download

        // Progress is set to 5000 so that group 18 can be seen resetting it to 0.
        cache().setProgress(SONG, 5000);
        contextAction(activity, 18, "Remote Song");
        assertEquals(0, cache().getItem(SONG).progress);

        contextAction(activity, 19, "Remote Song");
        // another file is made current while the file is deleted: the entry it came from is unmarked
        AudioCacheService service = cache();
        service.closeCacheFile("audio_cache.dat");
        service.setCurrentFile("other.dat", false);
        AndroidHost.pump();
        assertTrue(events.contains("AudioCache.broadcast.DELETED"));
        assertFalse(copy.exists());
        // The entry is unmarked in the static map of the file it came from, even though another
        // file is now current.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(SONG));
        assertFalse(service.isLoaded(SONG));
    }

    @Test
    public void streamAndPlayDownloadsThenPlaysTheRow() {
        // Every prepared source reports a 2000 ms duration, which the player must pass on through
        // getDuration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Audio472694 activity = launch();
        // Group 11 on a list track first caches it and then hands it to AudioService, which ends
        // up Playing with ONE as its current item.
        contextAction(activity, 11, "List Song One");
        AndroidHost.pump();
        assertTrue(cache().isCached(ONE));
        AudioService player = AndroidHost.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(ONE, player.getCurrentItem().path);
        assertEquals(2000, player.getDuration());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Audio472694 activity = launch();
        // A stub URL that keeps the download running long enough for a cancel to reach it.
        String stream = "http://localhost:8000/stream";
        cache().download(stream);
        // The cancel is sent only after the status shows DOWNLOADING, so it stops a transfer that
        // is under way.
        waitFor(stream, CacheItem.Status.DOWNLOADING);
        contextAction(activity, 13, "Live Loop Radio");
        waitFor(stream, CacheItem.Status.CANCELLED);
        AndroidHost.pump();
        String path = cache().getFilePath(stream);
        // Neither the finished file nor its ".part" file is left after cancelling.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void refusedTypeIsAnErrorAndAnotherFilesDownloadGoesToThatFile() throws Exception {
        launch();
        String page = "http://localhost:8000/page.html";
        // The stub's HTML page is refused: its status becomes ERROR, an ERROR broadcast is sent,
        // and no file is kept.
        cache().download(page);
        AndroidHost.pump();
        assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
        assertTrue(events.contains("AudioCache.broadcast.ERROR"));
        assertFalse(new File(cache().getFilePath(page)).exists());

        // another screen makes its own file current while the download runs
        AudioCacheService service = cache();
        // TWO and the page are queued on the same instance before audio_cache.dat is closed and
        // other.dat made current.
        service.download(TWO);
        service.download(page);
        service.closeCacheFile("audio_cache.dat");
        service.setCurrentFile("other.dat", false);
        AndroidHost.pump();
        // TWO is not in the now-current map, but the saved audio_cache.dat read back from disk
        // lists it as cached with an existing file.
        assertFalse(service.isLoaded(TWO));
        // the refused page ends too, though the current file no longer lists it
        assertFalse(service.isDownloading(page));
        // With both downloads ended, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap saved = AudioCacheMap.readFrom(app, "audio_cache.dat");
        assertTrue(saved.isCached(TWO));
        assertTrue(new File(saved.getFilePath(TWO)).exists());
        assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED"));
    }
}
