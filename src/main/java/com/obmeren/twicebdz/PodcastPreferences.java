package com.obmeren.twicebdz;

import android.content.Context;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type ("player_type" in the app's default preferences), STREAM when none is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
