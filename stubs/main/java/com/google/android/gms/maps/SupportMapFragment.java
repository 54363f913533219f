// Stand-in for Google Maps' SupportMapFragment (play-services-maps): the served fragment never
// calls getMapAsync back without Google Play services, which this host lacks. This one shows a
// plain view and hands its GoogleMap to the callbacks on the main thread once that view exists.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands its GoogleMap to the callbacks queued through getMapAsync, but shows only a single-colour
 * View: unlike the real fragment, whose view renders tiles, markers and lines, nothing added to
 * that map ever appears on screen here.
 */
public class SupportMapFragment extends Fragment {
    private static final int MAP_BACKGROUND = Color.rgb(0xE8, 0xE6, 0xDF);

    private GoogleMapOptions options;
    private GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (map == null) {
            CameraPosition camera = options != null ? options.getCamera() : null;
            if (camera == null) {
                camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
            }
            map = new GoogleMap(camera);
        }
        deliverMap();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
        if (map != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        if (pendingCallbacks.isEmpty()) {
            return;
        }
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(map);
                }
                map.cameraIdle();
            }
        });
    }
}
