package com.jalnobex.zance;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background; the screen holds the current one so that
 * cancelling the progress dialog can cancel it, after which no listener is called.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
