package org.velreria.app08;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * A colour together with the text colour that reads on it: dark text on light colours, white
 * text on dark ones.
 */
public class AutoColor {
    private static final int DARK_TEXT = 0xDE000000;
    private static final int LIGHT_TEXT = Color.WHITE;

    private final int color;

    public AutoColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public int getTextColor() {
        return ColorUtils.calculateLuminance(color) > 0.5 ? DARK_TEXT : LIGHT_TEXT;
    }
}
