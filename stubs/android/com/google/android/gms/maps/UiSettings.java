/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device to draw a map. It keeps what the app puts on the map (markers, lines, polygons, the
 * camera) so the app runs without the renderer; nothing is drawn. See README.md.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
