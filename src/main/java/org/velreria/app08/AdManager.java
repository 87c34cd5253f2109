package org.velreria.app08;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Places ads in the screens. This build has no ad network, so no banner or interstitial is ever
 * shown; work waiting for an interstitial runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would put a banner into the container; with no ad network it leaves the container as it is.
     */
    public static void insertBannerAd(Activity activity, LinearLayout container, boolean reverseStacking) {
    }

    /**
     * Shows an interstitial if one is due, then runs the Runnable. None is ever due here, so the
     * Runnable runs at once.
     */
    public static void showInterstitialAndRun(Activity activity, Runnable runnable) {
        runnable.run();
    }
}
