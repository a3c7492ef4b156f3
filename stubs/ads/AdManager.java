package com.jalnobex.zance;

import android.util.Log;

/**
 * Stand-in for the ad service: this build shows no ads. The screen calls it where an ad would be
 * loaded into its ad slot (refresh) and where ads pick up again when the screen returns (resume);
 * each call is only logged.
 */
final class AdManager
{
    private static final String TAG = "AdManager";

    private AdManager()
    {
    }

    /** Where the ad service would load an ad into the screen's ad slot: no ad is shown. */
    static void refresh()
    {
        Log.d(TAG, "refresh: no ad service in this build, no ad shown");
    }

    /** Where the ad service would resume its ads when the screen returns: nothing to resume. */
    static void resume()
    {
        Log.d(TAG, "resume: no ad service in this build, nothing to resume");
    }
}
