package com.jalnobex.zance;

import android.widget.Toast;

/**
 * Dismisses dialog 3, ends the failed lookup and reports it in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio472694 player;

    TrackInfoErrorRunnable(Audio472694 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearTrackInfo();
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
