package com.bravenix.religiopick.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {

    /** The saved player type, STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        int type = PreferenceManager.getDefaultSharedPreferences(context).getInt("PLAYER_TYPE", PlayerType.STREAM.ordinal());
        // The saved int is an ordinal, so the order of PlayerType's constants must stay as it is.
        return PlayerType.values()[type];
    }
}
