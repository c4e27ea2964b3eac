/*
 * Every message goes under tag hnlocal.
 */
package com.fenrorex.logger;

import android.util.Log;

/**
 * Stand-in for the host app's logger: prints through android.util.Log.
 */
public final class Logger {
    private static final String TAG = "hnlocal";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
