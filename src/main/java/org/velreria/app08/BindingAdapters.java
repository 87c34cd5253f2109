package org.velreria.app08;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * Static setters that the generated bindings call for the layouts' attributes.
 */
public class BindingAdapters {
    private BindingAdapters() {
    }

    /**
     * Paints the view's background in the colour; without one the background is clear.
     */
    public static void setBackgroundColor(View view, AutoColor color) {
        view.setBackgroundColor(color == null ? Color.TRANSPARENT : color.getColor());
    }

    /**
     * Sets the text colours; without any the view keeps its own.
     */
    public static void setTextColor(TextView view, ColorStateList colors) {
        if (colors != null) {
            view.setTextColor(colors);
        }
    }
}
