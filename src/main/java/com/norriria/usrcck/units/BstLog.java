/*
 * Passes error and info messages unchanged to android.util.Log under the given tag.
 */
package com.norriria.usrcck.units;

import android.util.Log;

public class BstLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
