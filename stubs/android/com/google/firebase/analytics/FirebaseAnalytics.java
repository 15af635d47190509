/*
 * Stand-in for Firebase Analytics (firebase-analytics), which needs the project's Google services
 * configuration and sends its data to Google's servers. The app only obtains the instance;
 * nothing is recorded or sent. See README.md.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
