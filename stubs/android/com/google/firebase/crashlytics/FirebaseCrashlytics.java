/*
 * Stand-in for Firebase Crashlytics (firebase-crashlytics), which needs the project's Google
 * services configuration and sends crash reports to Google's servers. It keeps the collection
 * switch the app sets; nothing is sent. See README.md.
 */
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
