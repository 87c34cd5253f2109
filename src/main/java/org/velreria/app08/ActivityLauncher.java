package org.velreria.app08;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can be deferred (e.g. until after an interstitial).
 */
public class ActivityLauncher implements Runnable {

    private final Context mContext;
    private final Intent mIntent;

    public ActivityLauncher(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
    }

    @Override
    public void run() {
        mContext.startActivity(mIntent);
    }
}
