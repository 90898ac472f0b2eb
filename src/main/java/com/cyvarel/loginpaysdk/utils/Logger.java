/*
 * Static pass-through to android.util.Log at debug, info and warning levels, with no filtering or
 * formatting.
 */
package com.cyvarel.loginpaysdk.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
