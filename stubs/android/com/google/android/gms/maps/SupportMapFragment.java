/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device to draw a map. It keeps what the app puts on the map (markers, lines, polygons, the
 * camera) so the app runs without the renderer, and draws them plainly around the camera's target
 * on a plain background (no tiles). See README.md.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/** The map's place in a layout; the map is handed out once the fragment's view exists. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Drawing(inflater.getContext(), map);
    }

    /** The map's shapes, projected linearly around the camera's target at its zoom. */
    private static final class Drawing extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Drawing(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        private float x(LatLng point, double scale) {
            return (float) (getWidth() / 2.0 + (point.longitude - map.getCameraPosition().target.longitude) * scale);
        }

        private float y(LatLng point, double scale) {
            return (float) (getHeight() / 2.0 - (point.latitude - map.getCameraPosition().target.latitude) * scale);
        }

        private Path path(List<LatLng> points, double scale) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) {
                    path.moveTo(x(points.get(i), scale), y(points.get(i), scale));
                } else {
                    path.lineTo(x(points.get(i), scale), y(points.get(i), scale));
                }
            }
            return path;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xDD, 0xE8, 0xCC));
            double scale = 256 * Math.pow(2, map.getCameraPosition().zoom) / 360 * getResources().getDisplayMetrics().density;
            for (Polygon polygon : map.getPolygons()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor() != 0 ? polygon.getFillColor() : Color.argb(0x80, 0xFB, 0x8C, 0x00));
                canvas.drawPath(path(polygon.getPoints(), scale), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            for (Polyline line : map.getPolylines()) {
                paint.setColor(line.getColor() != 0 ? line.getColor() : Color.BLACK);
                canvas.drawPath(path(line.getPoints(), scale), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            for (Marker marker : map.getMarkers()) {
                canvas.drawCircle(x(marker.getPosition(), scale), y(marker.getPosition(), scale), 8, paint);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(() -> {
            ready = true;
            for (OnMapReadyCallback callback : waiting) {
                callback.onMapReady(map);
            }
            waiting.clear();
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }
}
