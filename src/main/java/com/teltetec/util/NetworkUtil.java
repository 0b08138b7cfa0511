/*
 * Answers connectivity questions from the active NetworkInfo. Both public checks return false when
 * there is no active network or when the lookup throws.
 */
package com.teltetec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo info = getActiveNetworkInfo(context);
            if (info != null) {
                return info.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isWifi(Context context) {
        try {
            NetworkInfo info = getActiveNetworkInfo(context);
            // Only the network type is checked here, so an active wifi network counts even if
            // isAvailable would report false.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

}
