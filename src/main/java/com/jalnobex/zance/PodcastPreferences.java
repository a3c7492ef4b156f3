package com.jalnobex.zance;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings, kept in the app's preferences file "PodcastPreferences".
 */
final class PodcastPreferences
{
    private PodcastPreferences() {}

    /**
     * The stored player type name, or STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);

        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
