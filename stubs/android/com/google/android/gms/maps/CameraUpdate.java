/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device to draw a map. It keeps what the app puts on the map (markers, lines, polygons, the
 * camera) so the app runs without the renderer; nothing is drawn. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    CameraPosition apply(CameraPosition current) {
        return position;
    }
}
