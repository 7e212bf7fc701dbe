package com.mivorio.dev601399.app666070;

import java.util.Locale;

/**
 * Formats player positions and durations for the control bar.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", for example 75000 as "1:15". A negative value (the player's
     * "unknown") gives "0:00".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
