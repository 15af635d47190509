/*
 * Stand-in for App Center Crashes (appcenter-crashes): the service the app names when it starts
 * App Center; nothing is reported. See README.md.
 */
package com.microsoft.appcenter.crashes;

public final class Crashes {
    private Crashes() {
    }
}
