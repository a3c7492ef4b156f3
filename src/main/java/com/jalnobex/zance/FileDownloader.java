/*
 * Queues download requests from other components and runs them one after another on a worker
 * thread, reporting each step through LocalBroadcastManager. onStartCommand runs on the main
 * thread and records every request and cancel in two synchronized collections before the request
 * joins the queue. onHandleIntent then takes requests off the queue, skips cancel intents and
 * calls download. download checks for a cancel before connecting, after the response headers and
 * after each chunk. Each request's bookkeeping is removed once it has been handled, so a later
 * request for the same URI starts clean.
 */
package com.jalnobex.zance;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads a URL over HTTP into a local file, one request at a time on a worker thread. The body
 * goes to a temporary file that is renamed to TO_PATH once complete. Reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, echoing the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT. A CANCEL action with FROM_URI stops that download whether it is
 * queued or running.
 */
public class FileDownloader
    extends IntentService
{

    /**
     * Cancel intents are only recorded by onStartCommand; onHandleIntent drops them without doing
     * any work.
     */
    private static final String ACTION_CANCEL = "com.jalnobex.zance.FileDownloader.action.CANCEL";
    /**
     * Both timeouts are in milliseconds. When one expires the connection throws an IOException,
     * which is reported as ERROR unless the download was already cancelled.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Progress is broadcast for the first chunk, then at most once per interval, and once more at
     * completion.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    private static final int BUFFER_SIZE = 16384;

    // Request time of each queued or running download, and the downloads asked to cancel. Both
    // are guarded by the service: the main thread adds, the worker removes.
    private final Map<String,Long> requested = new HashMap<>();
    /**
     * Holds only URIs that also appear in requested, because addCancel ignores URIs it does not
     * know.
     */
    private final Set<String> cancelled = new HashSet<>();
    /**
     * Set in onCreate, so every broadcast helper needs onCreate to have run first.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader ()
    {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    //----------------------------------------------------------------------------------------------

    private synchronized void addRequest (String uri,long timestamp)
    {
        // A second request for the same URI replaces the stored time, so a cancel is then compared
        // against the newer request.
        requested.put(uri,timestamp);
    }

    /**
     * A cancel reaches the download of the URI that is queued or running, when it was requested
     * no later than the cancel was sent.
     */
    private synchronized void addCancel (String uri,long timestamp)
    {
        // Example: a request stamped 1000 and a cancel stamped 999 are left alone, while a cancel
        // stamped 1000 or later marks the URI. A cancel for an unknown URI records nothing, so it
        // cannot block a later request.
        Long requestTime = requested.get(uri);
        if ( (requestTime != null) && (timestamp >= requestTime) ) {
            cancelled.add(uri);
        }
    }

    private synchronized boolean isCancelled (String uri)
    {
        return( cancelled.contains(uri) );
    }

    private synchronized void removeRequest (String uri)
    {
        // Clears the URI from both collections, so a cancel aimed at this download cannot stop a
        // later one.
        requested.remove(uri);
        cancelled.remove(uri);
    }

    private Intent createBroadcast (String action,Intent request)
    {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes the request's extras so receivers can match the broadcast to the request. Extras
        // missing from the request are passed on as null, and AUTOPLAY as false.
        i.putExtra("com.jalnobex.zance.extra.FROM_URI",request.getStringExtra("com.jalnobex.zance.extra.FROM_URI"));
        i.putExtra("com.jalnobex.zance.extra.TO_PATH",request.getStringExtra("com.jalnobex.zance.extra.TO_PATH"));
        i.putExtra("com.jalnobex.zance.extra.AUDIO_CACHE_FILENAME",request.getStringExtra("com.jalnobex.zance.extra.AUDIO_CACHE_FILENAME"));
        i.putExtra("com.jalnobex.zance.extra.AUTOPLAY",request.getBooleanExtra("com.jalnobex.zance.extra.AUTOPLAY",false));
        PendingIntent pending = request.getParcelableExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT");
        // The autoplay PendingIntent is copied only when the request carried one.
        if (pending != null) {
            i.putExtra("com.jalnobex.zance.extra.AUTOPLAY_INTENT",pending);
        }
        return i;

    }

    private void broadcast (String action,Intent request)
    {
        broadcastManager.sendBroadcast(createBroadcast(action,request));
    }

    private void broadcastProgress (Intent request,long bytes,long total)
    {
        Intent i = createBroadcast("com.jalnobex.zance.FileDownloader.broadcast.PROGRESS",request);
        i.putExtra("com.jalnobex.zance.extra.PROGRESS_BYTES",bytes);
        // Receivers get a total of 0 when the length is unknown, never a negative value.
        i.putExtra("com.jalnobex.zance.extra.TOTAL_BYTES",total);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError (Intent request,String message)
    {
        Intent i = createBroadcast("com.jalnobex.zance.FileDownloader.broadcast.ERROR",request);
        i.putExtra("com.jalnobex.zance.extra.ERROR_MESSAGE",message);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The media type of a Content-Type header, without parameters, lower-cased; "" when absent.
     */
    private static String mediaType (String contentType)
    {
        String retval = "";
        if (contentType != null) {
            // Example: "Audio/MPEG; charset=x" gives "audio/mpeg". Locale.US keeps lower-casing
            // independent of the device locale.
            int pos = contentType.indexOf(';');
            retval = ((pos >= 0) ? (contentType.substring(0,pos)) : (contentType)).trim().toLowerCase(Locale.US);
        }
        return retval;

    }

    //----------------------------------------------------------------------------------------------

    private void download (Intent request,String uri,String toPath)
    {
        String accept = request.getStringExtra("com.jalnobex.zance.extra.ACCEPT_HEADER");
        boolean overwrite = request.getBooleanExtra("com.jalnobex.zance.extra.OVERWRITE",false);
        ArrayList<String> unacceptable = request.getStringArrayListExtra("com.jalnobex.zance.extra.UNACCEPTABLE_MIME_TYPES");

        File toFile = new File(toPath);
        // A cancel that arrived while the request was queued stops it before any network access.
        if (isCancelled(uri)) {
            broadcast("com.jalnobex.zance.FileDownloader.broadcast.CANCELLED",request);
            return;
        }
        // An existing destination file counts as done without fetching it again, unless OVERWRITE
        // is set.
        if ( (!overwrite) && (toFile.exists()) ) {
            broadcast("com.jalnobex.zance.FileDownloader.broadcast.DOWNLOADED",request);
            return;
        }
        broadcast("com.jalnobex.zance.FileDownloader.broadcast.DOWNLOADING",request);

        // The body is written beside the destination, so a broken download never leaves a partial
        // file at TO_PATH.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        boolean stopped = false;
        try {
            URLConnection urlConnection = new URL(uri).openConnection();
            // Example: a file: URL opens a connection that is not HTTP, and it ends up as an ERROR
            // through the catch below.
            if ( !(urlConnection instanceof HttpURLConnection) ) {
                throw new IOException("Not an HTTP URL: " + uri);
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            if ( (accept != null) && (accept.length() > 0) ) {
                connection.setRequestProperty("Accept",accept);
            }

            // Asking for the response code connects and sends the request. Network failures
            // therefore land in the IOException handler.
            int code = connection.getResponseCode();
            String type = mediaType(connection.getContentType());
            if ( (code < 200) || (code > 299) ) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri;
            } else if ( (unacceptable != null) && (type.length() > 0) && (unacceptable.contains(type)) ) {
                error = "Unacceptable content type " + type + ": " + uri;
            } else if (isCancelled(uri)) {
                stopped = true;
            } else {
                // getContentLength returns -1 when the length is unknown or too large for an int.
                long total = connection.getContentLength();
                File parent = partFile.getParentFile();
                // The result of mkdirs is not checked. If the directory cannot be made, the
                // FileOutputStream below throws and the failure is reported as ERROR.
                if (parent != null) {
                    parent.mkdirs();
                }
                in = connection.getInputStream();
                out = new FileOutputStream(partFile);
                byte[] buffer = new byte[BUFFER_SIZE];
                long bytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer,0,count);
                    bytes += count;
                    // The chunk is written before the cancel check. The partial file is deleted in
                    // the finally block.
                    if (isCancelled(uri)) {
                        stopped = true;
                        break;
                    }
                    long now = System.currentTimeMillis();
                    // Example: chunks arriving at 1000, 1200 and 1500 ms produce broadcasts at
                    // 1000 and 1500 only.
                    if ( (lastProgressTime == 0) || (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) ) {
                        lastProgressTime = now;
                        broadcastProgress(request,bytes,(total > 0) ? (total) : (0));
                    }
                }
                // Closed before the rename, and set to null so the finally block does not close it
                // again.
                out.close();
                out = null;
                if (!stopped) {
                    // With a known length, a short body fails; for example, 300 of 1000 bytes is
                    // an error. With length -1 the check is skipped.
                    if ( (total >= 0) && (bytes != total) ) {
                        error = "Incomplete download (" + bytes + " of " + total + " bytes): " + uri;
                    } else {
                        // Final progress with bytes equal to total, so a listener sees a full
                        // count.
                        broadcastProgress(request,bytes,bytes);
                        if ( (overwrite) && (toFile.exists()) ) {
                            toFile.delete();
                        }
                        // A file that appeared meanwhile at TO_PATH is kept when not overwriting.
                        if ( (!toFile.exists()) && (!partFile.renameTo(toFile)) ) {
                            error = "Unable to save " + toPath;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure after a cancel is reported as CANCELLED rather than ERROR.
            if (isCancelled(uri)) {
                stopped = true;
            } else {
                error = "Download failed: " + uri + " (" + e + ")";
            }
        } finally {
            try {
                // Closes the streams on the paths that left them open, such as an exception or a
                // break.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, so this only removes
            // leftovers.
            partFile.delete();
        }

        // Exactly one final broadcast is sent, with cancel taking priority over error and error
        // over success.
        if (stopped) {
            broadcast("com.jalnobex.zance.FileDownloader.broadcast.CANCELLED",request);
        } else if (error != null) {
            broadcastError(request,error);
        } else {
            broadcast("com.jalnobex.zance.FileDownloader.broadcast.DOWNLOADED",request);
        }

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate ()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent,int flags,int startId)
    {
        // Runs on the main thread, ahead of the queue, so a cancel reaches a queued download and
        // the one the worker is running. Every request, a cancel too, still goes to the queue so
        // the service stops once the queue is empty.
        if (intent != null) {
            // Requests without FROM_URI are not recorded, and cancels without it have no effect.
            String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
            if (uri != null) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    // A cancel without TIMESTAMP uses the current time. A request without one uses
                    // 0, so such a cancel always reaches a request that was recorded.
                    addCancel(uri,intent.getLongExtra("com.jalnobex.zance.extra.TIMESTAMP",System.currentTimeMillis()));
                } else {
                    addRequest(uri,intent.getLongExtra("com.jalnobex.zance.extra.TIMESTAMP",0));
                }
            }
        }
        // The superclass queues the intent for onHandleIntent and stops the service after the last
        // queued intent.
        return( super.onStartCommand(intent,flags,startId) );

    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if ( (intent == null) || (ACTION_CANCEL.equals(intent.getAction())) ) {
            return;
        }
        String uri = intent.getStringExtra("com.jalnobex.zance.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.jalnobex.zance.extra.TO_PATH");
        // The ERROR broadcast still echoes whatever extras the request had.
        if ( (uri == null) || (uri.length() == 0) || (toPath == null) || (toPath.length() == 0) ) {
            broadcastError(intent,"No URL or destination path to download");
            return;
        }
        try {
            download(intent,uri,toPath);
        } finally {
            // Runs even if download throws, so the URI's entries never outlive the request.
            removeRequest(uri);
        }

    }

}
