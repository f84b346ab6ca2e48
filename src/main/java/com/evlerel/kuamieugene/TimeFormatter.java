/*
 * Static formatting of playback times.
 */
package com.evlerel.kuamieugene;

/**
 * Formats a playback position for the time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds: 83000 gives "1:23".
     */
    static String format(int millis) {
        // Negative values show as 0:00. Minutes are not wrapped into hours, so 3723000 gives
        // "62:03".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
