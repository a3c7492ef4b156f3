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
    private static final int TIMEOUT_MILLISECS = 15000;
    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem audioitem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectoryForType(type);
        if (audioitem == null) {
            broadcastError(type, "No audio item");
        } else if (directory == null) {
            broadcastError(type, "Unknown sound type " + type);
        } else if (audioitem.type.isLiveStream()) {
            broadcastError(type, "A live stream can't be copied: " + audioitem.path);
        } else if (!audioitem.isAsset() && audioitem.type != AudioItem.Type.REMOTE_FILE) {
            broadcastError(type, "Not an audio file: " + audioitem.path);
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(type, "No writable external storage");
        } else {
            try {
                File file = copyTrack(audioitem, folder, Environment.getExternalStoragePublicDirectory(directory));
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_RINGTONE_SET);
                intent1.addCategory("android.intent.category.DEFAULT");
                intent1.putExtra(EXTRA_FILE_PATH, file.getAbsolutePath());
                intent1.putExtra(EXTRA_RINGTONE_TYPE, type);
                broadcastManager.sendBroadcast(intent1);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                broadcastError(type, ioexception.toString());
            } catch (RuntimeException runtimeexception) {
                // Setting the default needs WRITE_SETTINGS; without it Android throws SecurityException.
                runtimeexception.printStackTrace();
                broadcastError(type, runtimeexception.toString());
            }
        }
    }

    /**
     * Writes the track under its own file name in the directory, through a temporary file so a
     * failed copy leaves an earlier file of that name as it was.
     */
    private File copyTrack(AudioItem audioitem, String folder, File directory) throws IOException {
        String name = audioitem.isAsset() ? new File(audioitem.path).getName() : Uri.parse(audioitem.path).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + audioitem.path);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Can't create " + directory);
        File file = new File(directory, name);
        File part = new File(directory, name + ".part");
        HttpURLConnection connection = null;
        InputStream inputstream = null;
        OutputStream outputstream = null;
        try {
            if (audioitem.isAsset()) {
                inputstream = getAssets().open(folder == null || "".equals(folder) ? audioitem.path : folder + "/" + audioitem.path);
            } else {
                connection = (HttpURLConnection) new URL(audioitem.path).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + audioitem.path);
                inputstream = connection.getInputStream();
            }
            outputstream = new FileOutputStream(part);
            byte abyte0[] = new byte[8192];
            int i;
            while ((i = inputstream.read(abyte0)) != -1)
                outputstream.write(abyte0, 0, i);
            outputstream.close();
            outputstream = null;
            if (!part.renameTo(file))
                throw new IOException("Can't rename " + part + " to " + file);
            return file;
        } finally {
            if (outputstream != null)
                outputstream.close();
            if (inputstream != null)
                inputstream.close();
            if (connection != null)
                connection.disconnect();
            if (part.exists())
                part.delete();
        }
    }

    private void broadcastError(int type, String s) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_MESSAGE, s);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The shared storage folder for each RingtoneManager type; null for any other value.
     */
    private static String getDirectoryForType(int type) {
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
