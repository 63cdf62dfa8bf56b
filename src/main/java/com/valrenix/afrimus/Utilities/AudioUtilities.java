/*
 * Turns playback positions in milliseconds into clock text and a whole-number percent, using only
 * arithmetic and no shared state.
 */
package com.valrenix.afrimus.Utilities;

import java.util.Locale;

/** Timer text and progress for audio playback. */
public class AudioUtilities {

    /**
     * Truncates to whole seconds. For example, 3725000 ms gives 1 h 2 min 5 s, shown as "1:02:05",
     * and 65000 ms gives "1:05" with no hour field.
     */
    public String milliSecondsToTimer(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * A zero or negative total returns 0 instead of dividing. Otherwise the result truncates, so
     * 45000 of 180000 gives 25.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        return (int) (currentDuration * 100 / totalDuration);
    }
}
