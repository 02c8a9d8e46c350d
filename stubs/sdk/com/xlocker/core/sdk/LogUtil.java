/*
 * Stand-in for the lockscreen host app's SDK (no registry serves it): logging goes to
 * android.util.Log.
 */
package com.xlocker.core.sdk;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
