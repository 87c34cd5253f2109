package org.velreria.app08;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * One tile of the start screen: a screen's title and colours, and the activity class it opens.
 * The getters are observable; their field ids are given at each one.
 */
public class Item extends BaseObservable {
    /** Text on the tiles is drawn at 87% opacity, as Material's primary text. */
    private static final int ALMOST_PRIMARY_TEXT_ALPHA = 0xDE;

    /** Square tile images by background index; 0 stands for no image. */
    private static final int[] SQUARE_IMAGES = {0, R.drawable.grid_square_tile};

    private final String className;
    private final CharSequence title;
    private final int primaryColor;
    private final int backgroundIndex = 1;
    private final AutoColor backgroundColor;
    private final AutoColor auto1;

    public Item(String className, CharSequence title, int primaryColor) {
        this.className = className;
        this.title = title;
        this.primaryColor = primaryColor;
        this.backgroundColor = new AutoColor(primaryColor);
        this.auto1 = new AutoColor(ColorUtils.blendARGB(primaryColor, Color.WHITE, 0.25f));
    }

    /** Colour behind the square image; field id 3. */
    @Bindable
    public AutoColor getAuto1() {
        return auto1;
    }

    /** Colour of the tile; field id 17. */
    @Bindable
    public AutoColor getBackgroundColor() {
        return backgroundColor;
    }

    /** Which square image the tile shows (see SQUARE_IMAGES); field id 18. */
    @Bindable
    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    /** Field id 44. */
    @Bindable
    public int getPrimaryColor() {
        return primaryColor;
    }

    /** Field id 50. */
    @Bindable
    public CharSequence getTitle() {
        return title;
    }

    /**
     * The square image for this background index, or null when the index stands for none.
     */
    public ImageInfo.Builder squareImage(int backgroundIndex) {
        if (SQUARE_IMAGES[backgroundIndex] == 0) {
            return null;
        }
        return new ImageInfo.Builder().backgroundIndex(backgroundIndex);
    }

    /**
     * Colour shown in place of the image while it loads or when it can't: the primary colour,
     * lightened.
     */
    public ColorStateList placeholderColor(int primaryColor, Context context) {
        return ColorStateList.valueOf(ColorUtils.blendARGB(primaryColor, Color.WHITE, 0.5f));
    }

    /**
     * The readable text colour of the background, at primary-text opacity.
     */
    public ColorStateList almostPrimaryTextColor(AutoColor background, TextView textView) {
        return ColorStateList.valueOf(ColorUtils.setAlphaComponent(background.getTextColor(), ALMOST_PRIMARY_TEXT_ALPHA));
    }

    public Drawable background(AutoColor color, View itemRoot, ViewDataBinding binding) {
        return new ColorDrawable(color.getColor());
    }

    /**
     * Shows the image the builder describes, loaded by Picasso under the context's tag (so
     * PicassoScrollListener can pause it); without a builder the image is cleared.
     */
    public static void loadImageSrc(ImageView view, ImageInfo.Builder builder) {
        final Context context = view.getContext();
        final Picasso picasso = Picasso.with(context);
        final ImageInfo info = builder == null ? null : builder.build();
        if (info == null || info.imageResId == 0) {
            picasso.cancelRequest(view);
            view.setImageDrawable(info == null ? null : info.fallback());
            return;
        }
        final Drawable fallback = info.fallback();
        picasso.load(info.imageResId).placeholder(fallback).error(fallback).tag(context).into(view);
    }

    /**
     * Opens the screen this tile stands for.
     */
    public void onClick(View view, ItemViewHolder holder) {
        final Context context = view.getContext();
        context.startActivity(new Intent().setClassName(context, className));
    }

    /**
     * Tiles have no long-press action; the press is left unconsumed.
     */
    public boolean onLongClick(View view, ItemViewHolder holder) {
        return false;
    }

    /**
     * A tile image and what to show in its place while it loads or when it fails.
     */
    public static class ImageInfo {
        final int imageResId;
        final int fallbackBackgroundColor;
        final ColorStateList fallbackTint;

        ImageInfo(Builder builder) {
            this.imageResId = SQUARE_IMAGES[builder.backgroundIndex];
            this.fallbackBackgroundColor = builder.fallbackBackgroundColor;
            this.fallbackTint = builder.fallbackTint;
        }

        /** The fallback colour, tinted when a tint is given. */
        Drawable fallback() {
            final Drawable drawable = DrawableCompat.wrap(new ColorDrawable(fallbackBackgroundColor));
            if (fallbackTint != null) {
                DrawableCompat.setTintList(drawable, fallbackTint);
            }
            return drawable;
        }

        public static class Builder {
            private int backgroundIndex;
            private int fallbackBackgroundColor;
            private ColorStateList fallbackTint;

            public Builder backgroundIndex(int backgroundIndex) {
                this.backgroundIndex = backgroundIndex;
                return this;
            }

            public Builder fallbackBackgroundColor(int color) {
                this.fallbackBackgroundColor = color;
                return this;
            }

            public Builder fallbackTint(ColorStateList tint) {
                this.fallbackTint = tint;
                return this;
            }

            public ImageInfo build() {
                return new ImageInfo(this);
            }
        }
    }
}
