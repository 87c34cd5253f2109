// Stands in for the analytics service (Google Analytics events); it records nothing and only
// logs the event at debug level.
package org.velreria.app08;

import android.util.Log;

public final class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    private AnalyticsUtils() {
    }

    public static void trackUserEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "user event " + category + "/" + action + "/" + label);
    }

    public static void trackAndromoEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "app event " + category + "/" + action + "/" + label);
    }
}
