/*
 * Stand-in for the fused location provider (play-services-location), which needs Google Play
 * services on the device. Fixes come from the platform LocationManager (GPS, then network), so
 * whatever sets the device location there reaches the app. See README.md.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
