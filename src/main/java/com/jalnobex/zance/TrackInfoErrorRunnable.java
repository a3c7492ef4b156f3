package com.jalnobex.zance;

import android.widget.Toast;

/**
 * Dismisses dialog 3, ends the failed lookup and reports it; 1 is the long toast duration.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio472694 player;

    TrackInfoErrorRunnable(Audio472694 mediaplayer) {
        player = mediaplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
