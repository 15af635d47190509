/*
 * Stand-in for the Google Maps SDK (play-services-maps), which needs Google Play services on the
 * device to draw a map. It keeps what the app puts on the map (markers, lines, polygons, the
 * camera) so the app runs without the renderer; nothing is drawn. See README.md.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** The map's place in a layout; the map is handed out once the fragment's view exists. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean ready;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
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
