package org.velreria.app08;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The context wrapped in the given theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's android:textColorPrimary (the default colour of its state list).
     */
    public static int getTextColorPrimary(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed by the theme's android:disabledAlpha.
     */
    public static int getDisabledColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
        int alpha = Math.round(Color.alpha(color) * disabledAlpha);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The colour value of a theme attribute, 0 when the theme does not set it.
     */
    public static int getColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrResId});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
