/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device to draw a map. It keeps what the app puts on the map (markers, lines, polygons, the
 * camera) so the app runs without the renderer; nothing is drawn. See README.md.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The marker image, or null for the default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
