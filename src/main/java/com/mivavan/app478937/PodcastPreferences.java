package com.mivavan.app478937;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens use, "player_type" in the default preferences; STREAM when unset. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // Throws IllegalArgumentException when the stored name matches no PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
