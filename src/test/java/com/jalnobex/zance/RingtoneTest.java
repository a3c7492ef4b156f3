/*
 * Robolectric tests for setting a track as the alarm, notification or ringtone sound from the
 * screen's context menu. Each test starts StubServer on port 8000 and marks external storage as
 * mounted before launching the screen, then chooses through TrackInfoTest.choose with a row and a
 * menu string. defaultSound reads back the file behind RingtoneManager's default for a type, so
 * tests compare its bytes with the asset or the server's file. Refusals show as toasts, and the
 * write-settings path runs through the AppOps mode, a confirm dialog and faked activity results.
 */
package com.jalnobex.zance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.jalnobex.zance.stubs.StubServer;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Context menu -> WRITE_SETTINGS -> storage permission -> SetRingtoneService sets the sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted per test through the application shadow before any choice that should succeed.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private StubServer server;
    private Audio472694 activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(8000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = AndroidHost.launch(Audio472694.class).get();
    }

    @After
    public void tearDown() {
        AndroidHost.reset();
        server.stop();
    }

    /** The bytes of the file the default sound of this type points at, or null when it has none. */
    private byte[] defaultSound(int type) throws Exception {
        // The default is a file URI here, so its path is read straight from disk.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        return (uri == null) ? null : Files.readAllBytes(new File(uri.getPath()).toPath());
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the WRITE_SETTINGS app op for this uid and package; MODE_ALLOWED
        // grants it.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void chosenTrackBecomesTheDefaultSoundOfItsType() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Row 0 is the asset morning_tone.ogg; row 2 is the remote file served by StubServer.
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        TrackInfoTest.choose(activity, 2, R.string.audio_context_menu_notification_sound);
        // Pumping lets the queued work finish before the defaults are read.
        AndroidHost.pump();

        try (InputStream asset = activity.getAssets().open("morning_tone.ogg")) {
            // available() is taken as the asset's whole size, and the single read must return that
            // many bytes.
            byte[] bytes = new byte[asset.available()];
            assertEquals(bytes.length, asset.read(bytes));
            assertArrayEquals(bytes, defaultSound(RingtoneManager.TYPE_ALARM));
        }
        // The notification sound must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/remote_song.ogg")),
                defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        // Only the two chosen types get a default.
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamsRingtonesWithoutTelephonyAndMissingStorageAreRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Row 3 is the live stream.
        TrackInfoTest.choose(activity, 3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, choose throws AssertionError for the ringtone entry, so group 1, row
        // 0 is sent straight to onContextItemSelected, which shows the wifi toast.
        assertThrows(AssertionError.class, () -> TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_ringtone));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as no storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage is available to set the alarm sound", ShadowToast.getTextOfLatestToast());

        AndroidHost.pump();
        // None of the refused choices changed any default.
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void choiceResumesOnceWriteSettingsAndStorageAreGranted() throws Exception {
        ShadowActivity screen = shadowOf(activity);
        // The first round returns without the permission, the second with it.
        for (boolean granted : new boolean[] {false, true}) {
            allowWriteSettings(false);
            TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_notification_sound);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.write_settings_permission_request),
                    ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            // Accepting the dialog starts the write-settings screen for a result with request code
            // 50.
            confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
            AndroidHost.pump();
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals(50, settings.requestCode);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            allowWriteSettings(granted);
            // Delivers RESULT_OK to the activity as if the settings screen had returned.
            screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
            if (!granted) { // back without the permission: the choice is forgotten
                // Once the choice is forgotten, a second result asks for nothing even with the
                // permission now allowed.
                allowWriteSettings(true);
                screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
                assertNull(screen.getLastRequestedPermission());
            }
        }
        // back with it: the choice resumes and asks for storage
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // The resumed choice asks only for WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AndroidHost.pump();
        // The asset is copied into the public notifications directory, and its file URI becomes
        // the default notification sound.
        assertEquals(Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS)
                + "/morning_tone.ogg"), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
