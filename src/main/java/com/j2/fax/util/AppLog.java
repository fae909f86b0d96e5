package com.j2.fax.util;

import android.util.Log;

/**
 * Debug logging of the app.
 */
public class AppLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
