// Stand-in for SafeDK's Logger, which is not served: writes the line through android.util.Log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
