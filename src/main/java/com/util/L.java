/*
 * Passes an info-level message with its tag straight to Android's Log.
 */
package com.util;

import android.util.Log;

/** Log shorthand. */
public class L {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
