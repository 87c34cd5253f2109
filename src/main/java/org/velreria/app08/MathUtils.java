package org.velreria.app08;

import java.util.Locale;

final class MathUtils {

    private MathUtils() {
    }

    /** A position or duration as a counter "m:ss", e.g. 0 gives "0:00" and 754000 gives "12:34". */
    static String formatCounterStringFromMillisecs(int millisecs) {
        int seconds = millisecs / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
