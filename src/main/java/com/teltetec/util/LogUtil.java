/*
 * Passes tagged debug and error messages to Android's Log.d and Log.e.
 */
package com.teltetec.util;

public final class LogUtil {

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

}
