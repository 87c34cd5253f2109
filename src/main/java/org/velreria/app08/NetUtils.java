package org.velreria.app08;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers.
 */
public class NetUtils {

    private NetUtils() {
    }

    /**
     * Whether network use should be kept low: there is no connection, or the active one is
     * metered.
     */
    public static boolean isNetworkConstrained(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if ((null == networkInfo) || !networkInfo.isConnected()) {
            return true;
        }

        return connectivityManager.isActiveNetworkMetered();
    }
}
