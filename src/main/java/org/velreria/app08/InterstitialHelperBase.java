package org.velreria.app08;

import android.app.Activity;
import android.content.Context;

/**
 * Hooks of one ad network's interstitial. The SDK-wide set-up (initializeSDK,
 * setPersonalizedAdsConsent) is static in each subclass.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isReadyToShowInterstitial(Context context);

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean shouldShowAds();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void hideInterstitial();

    protected abstract void destroyInterstitial();

    /**
     * Who runs the work waiting for the interstitial, and when.
     */
    protected abstract RunnableTiming getRunnableTiming();
}
