/*
 * Provides an interstitial helper in which every operation does nothing. Both SDK initializers
 * return false, as do the initialize, readiness and show methods and shouldShowAds, and the
 * consent, hide and destroy methods are empty. The timing is reported as handled by the subclass,
 * and the developer id passed to the constructor is discarded.
 */
package org.velreria.app08;

import android.app.Activity;
import android.content.Context;

public class StartAppInterstitialHelper extends InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBaseBlank";

    protected static final boolean AUDIO_INCLUDED = true;

    public StartAppInterstitialHelper(String developerId) {
        super();
    }

    public static boolean initializeSDK(final Context context) {
        return false;
    }

    public static boolean initializeSDK(final Context context, final String appId) {
        return false;
    }

    public static void setPersonalizedAdsConsent(final Context context,
                                                 final boolean shouldShowPersonalizedAds) {
    }

    @Override
    protected void destroyInterstitial() {

    }

    @Override
    protected RunnableTiming getRunnableTiming() {
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }

    @Override
    protected void hideInterstitial() {

    }

    @Override
    protected boolean initializeInterstitial(final Activity context) {
        return false;
    }

    @Override
    protected boolean isReadyToShowInterstitial(final Context context) {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected boolean showInterstitial(final Activity context) {
        return false;
    }
}
