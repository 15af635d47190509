/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device to draw a map. It keeps what the app puts on the map (markers, lines, polygons, the
 * camera) so the app runs without the renderer; nothing is drawn. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom, 0f, 0f));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
