/*
 * Static holder for player settings; the private constructor prevents instances.
 */
package com.evlerel.kuamieugene;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * This app plays its tracks through the streaming player only.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
