/*
 * Stands in for a Facebook interstitial helper that never shows ads: every boolean hook returns
 * false, so readiness, initialization, ad permission and showing all report failure, and the hide
 * and destroy hooks do nothing.
 */
package org.velreria.app08;

import android.app.Activity;
import android.content.Context;

public class FacebookInterstitialHelper extends InterstitialHelperBase {

    @SuppressWarnings("unused")
    private static final String TAG = "InterstitialHelperBaseBlank";

    /**
     * The placement ID is neither stored nor read, so any value, including null, is accepted.
     */
    public FacebookInterstitialHelper(String facebookPlacementId) {
    }

    @Override
    protected boolean isReadyToShowInterstitial(Context context) {
        // A false answer here means a caller that checks readiness before showing never reaches
        // the show step.
        return false;
    }

    @Override
    protected boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected void hideInterstitial() {
    }

    @Override
    protected void destroyInterstitial() {
    }

    @Override
    protected RunnableTiming getRunnableTiming() {
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }

    protected static final boolean AUDIO_INCLUDED = true;

    // Static methods; all are no-ops in this build
    public static boolean initializeSDK(Context context, String debugDeviceHash){
        // Both overloads return false without touching the context, so SDK setup always reports
        // failure.
        return false;
    }
    public static boolean initializeSDK(Context context){
        return false;
    }
    /**
     * The consent flag is discarded and nothing is persisted.
     */
    public static void setPersonalizedAdsConsent(Context context, boolean showAndroidPersonalizedAds) {};


}
