/*
 * Stand-in for the fused location provider (play-services-location), which needs Google Play
 * services on the device. Fixes come from the platform LocationManager (GPS, then network), so
 * whatever sets the device location there reaches the app. See README.md.
 */
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
