package com.bravenix.religiopick.mp3;

import java.util.Locale;

/**
 * Formats a playback time as "m:ss".
 */
public class TimeFormat {

    public static String format(int millis) {
        // Negative times show as 0:00. For example, 125000 ms gives "2:05". Minutes never roll
        // over into hours.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
