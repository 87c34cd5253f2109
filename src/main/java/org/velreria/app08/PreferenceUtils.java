package org.velreria.app08;

/**
 * App-wide preference settings fixed when the app was built.
 */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    /**
     * Whether every screen offers the global preferences item. This app has no global preferences,
     * so only podcast screens offer it.
     */
    public static boolean areGlobalPrefsEnabled() {
        return false;
    }
}
