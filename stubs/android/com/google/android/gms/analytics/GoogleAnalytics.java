/*
 * Stand-in for Google Analytics v4 (play-services-analytics). The served release that has this
 * class needs a Google Play services base that the app's Firebase libraries replace, so it cannot
 * start here. The app only obtains the instance; nothing is reported. See README.md.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }
}
