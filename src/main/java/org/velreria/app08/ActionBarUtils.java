package org.velreria.app08;

import android.content.Context;

/**
 * Looks an activity up in the start screen's parallel class-name and title arrays.
 */
public final class ActionBarUtils {

    private ActionBarUtils() {
    }

    /**
     * Index of the context's class name (fully qualified) in the array, -1 when absent.
     */
    public static int getActivityIndexFromClassNamesArray(Context context, int classNamesArrayResId) {
        String[] classNames = context.getResources().getStringArray(classNamesArrayResId);
        String className = context.getClass().getName();
        for (int i = 0; i < classNames.length; i++) {
            if (className.equals(classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Title at that index, "" when the index is outside the array (an unlisted activity).
     */
    public static String getActivityTitleFromIndex(Context context, int index, int titlesArrayResId) {
        String[] titles = context.getResources().getStringArray(titlesArrayResId);
        if (index < 0 || index >= titles.length) {
            return "";
        }
        return titles[index];
    }
}
