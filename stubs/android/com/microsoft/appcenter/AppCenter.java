/*
 * Stand-in for Visual Studio App Center (appcenter), whose services send their data to
 * Microsoft's servers. start records the app secret and the started services; nothing is sent.
 * See README.md.
 */
package com.microsoft.appcenter;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AppCenter {
    private static String appSecret;
    private static List<Class<?>> services = Collections.emptyList();

    private AppCenter() {
    }

    public static synchronized void start(Application application, String secret, Class<?>... started) {
        appSecret = secret;
        services = Arrays.asList(started);
    }

    public static synchronized boolean isConfigured() {
        return appSecret != null;
    }

    public static synchronized List<Class<?>> getStartedServices() {
        return services;
    }
}
