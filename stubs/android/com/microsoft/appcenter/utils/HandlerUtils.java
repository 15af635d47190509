/*
 * Stand-in for the App Center SDK's main-thread helper (appcenter): runs the block on the main
 * thread, at once when already there. See README.md.
 */
package com.microsoft.appcenter.utils;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HandlerUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
