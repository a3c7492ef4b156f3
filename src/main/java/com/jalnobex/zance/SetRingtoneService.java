/*
 * Handles each request on the IntentService worker thread, one at a time: onHandleIntent checks
 * the item, the sound type and the storage, copyTrack writes the file, then RingtoneManager is
 * pointed at it. The same int type picks the folder through getDirectoryForType, selects which
 * default is set, and is echoed in either broadcast. Results go only through the process-local
 * broadcastManager, so only receivers in this app hear them.
 */
package com.jalnobex.zance;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset from the playlist folder, or a remote file fetched by its URL) into the
 * shared storage folder for its kind of sound and makes the copy the default ringtone (type 1),
 * notification sound (2) or alarm (4). Each request ends in a RINGTONE_SET or an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String ACTION_BASE = "com.jalnobex.zance.SetRingtoneService.";
    private static final String BROADCAST_ERROR = ACTION_BASE + "ERROR";
    private static final String BROADCAST_RINGTONE_SET = ACTION_BASE + "RINGTONE_SET";
    private static final String EXTRA_AUDIO_FOLDER = ACTION_BASE + "AUDIO_FOLDER";
    private static final String EXTRA_AUDIO_ITEM = ACTION_BASE + "AUDIO_ITEM";
    private static final String EXTRA_FILE_PATH = ACTION_BASE + "FILE_PATH";
    private static final String EXTRA_MESSAGE = ACTION_BASE + "MESSAGE";
    private static final String EXTRA_RINGTONE_TYPE = ACTION_BASE + "RINGTONE_TYPE";
    /**
     * Used for both connect and read, so a stalled server fails each phase separately and ends in
     * an ERROR broadcast.
     */
    private static final int TIMEOUT_MILLISECS = 15000;
    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, which needs it
        // for every outcome.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no type to report, so it ends without any broadcast.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra reads as 0, which getDirectoryForType maps to null, so the request ends
        // in "Unknown sound type 0".
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectoryForType(type);
        // The first failing check decides the message: a live stream sent with type 0 reports the
        // unknown type, not the stream.
        if (item == null) {
            broadcastError(type, "No audio item");
        } else if (directory == null) {
            broadcastError(type, "Unknown sound type " + type);
        } else if (item.type.isLiveStream()) {
            broadcastError(type, "A live stream can't be copied: " + item.path);
        } else if (!item.isAsset() && item.type != AudioItem.Type.REMOTE_FILE) {
            broadcastError(type, "Not an audio file: " + item.path);
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(type, "No writable external storage");
        } else {
            try {
                File file = copyTrack(item, folder, Environment.getExternalStoragePublicDirectory(directory));
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
                Intent ringtoneSet = new Intent();
                ringtoneSet.setAction(BROADCAST_RINGTONE_SET);
                ringtoneSet.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneSet.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
                ringtoneSet.putExtra(EXTRA_RINGTONE_TYPE, type);
                broadcastManager.sendBroadcast(ringtoneSet);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(type, e.toString());
            } catch (RuntimeException e) {
                // Setting the default needs WRITE_SETTINGS; without it Android throws SecurityException.
                e.printStackTrace();
                broadcastError(type, e.toString());
            }
        }
    }

    /**
     * Writes the track under its own file name in the directory, through a temporary file so a
     * failed copy leaves an earlier file of that name as it was.
     */
    private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
        String name = item.isAsset() ? new File(item.path).getName() : Uri.parse(item.path).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + item.path);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Can't create " + directory);
        File file = new File(directory, name);
        // The partial file sits in the same directory, so the rename stays on one file system.
        File part = new File(directory, name + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder == null || "".equals(folder) ? item.path : folder + "/" + item.path);
            } else {
                connection = (HttpURLConnection) new URL(item.path).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // Any answer other than 200 fails before a partial file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.path);
                in = connection.getInputStream();
            }
            out = new FileOutputStream(part);
            byte buffer[] = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Closed before the rename so every byte is flushed; clearing out keeps the finally
            // block from closing it twice.
            out.close();
            out = null;
            if (!part.renameTo(file))
                throw new IOException("Can't rename " + part + " to " + file);
            return file;
        } finally {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            if (connection != null)
                connection.disconnect();
            // After a successful rename the partial file no longer exists, so this deletes only
            // what a failed copy left behind.
            if (part.exists())
                part.delete();
        }
    }

    private void broadcastError(int type, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The shared storage folder for each RingtoneManager type; null for any other value.
     */
    private static String getDirectoryForType(int type) {
        // Each case pairs a RingtoneManager type with the matching public Environment directory,
        // so the copy lands where that kind of sound is expected.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }
}
