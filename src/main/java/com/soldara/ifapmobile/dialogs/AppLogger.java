/*
 * Stateless singleton that sends info, error and debug messages to Android's Log, using the
 * caller-supplied class name wrapped in square brackets as the tag, so "Main" logs under "[Main]".
 */
package com.soldara.ifapmobile.dialogs;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class AppLogger {
    public static final com.soldara.ifapmobile.dialogs.AppLogger INSTANCE = new AppLogger();

    public final void logInfo(java.lang.String className, java.lang.String message) {
        Intrinsics.checkNotNullParameter(className, "className");
        Intrinsics.checkNotNullParameter(message, "message");
        Log.i("[" + className + "]", message);
    }

    public final void logError(java.lang.String className, java.lang.Exception ex) {
        Intrinsics.checkNotNullParameter(className, "className");
        Intrinsics.checkNotNullParameter(ex, "ex");
        // The exception's message becomes the log text, and passing the exception as well also
        // logs its stack trace.
        Log.e("[" + className + "]", ex.getMessage(), ex);
    }

    public final void logDebug(java.lang.String className, java.lang.String message) {
        Intrinsics.checkNotNullParameter(className, "className");
        Intrinsics.checkNotNullParameter(message, "message");
        Log.d("[" + className + "]", message);
    }

    private AppLogger() {
        super();
    }
}
