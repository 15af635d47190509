/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device to draw a map. It keeps what the app puts on the map (markers, lines, polygons, the
 * camera) so the app runs without the renderer; nothing is drawn. See README.md.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> map;
    private final List<LatLng> points;
    private final int fillColor;
    private boolean clickable;

    public Polygon(PolygonOptions options, List<Polygon> map) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.fillColor = options.fillColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        map.remove(this);
    }
}
