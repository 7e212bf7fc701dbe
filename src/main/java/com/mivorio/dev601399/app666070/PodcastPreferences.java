package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio preferences, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, or STREAM when none (or an unknown name) is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
