// Stands in for the analytics service (Firebase Analytics events); it records nothing and only
// logs the event at debug level.
package org.velreria.app08;

import android.util.Log;

public final class AndromoFirebaseAnalytics {

    private static final String TAG = "AndromoFirebaseAnalytics";

    private AndromoFirebaseAnalytics() {
    }

    public static void recordEvent(String eventName, String key1, String value1, String key2, String value2) {
        Log.d(TAG, eventName + " " + key1 + "=" + value1 + " " + key2 + "=" + value2);
    }
}
