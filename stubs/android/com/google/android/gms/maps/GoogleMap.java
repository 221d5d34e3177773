/* STAND-IN for Google Maps' GoogleMap (the Maps renderer doesn't run here): each added marker shows as its
 * title in its marker colour, and a click on it goes to the marker click listener. Map type, camera, my
 * location and UI settings draw nothing. */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup view;
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;

    GoogleMap(ViewGroup view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        TextView pin = new TextView(view.getContext());
        pin.setText(options.getTitle());
        pin.setTextColor(Color.BLACK);
        // Options without an icon throw NullPointerException here, while the real map draws the
        // default marker.
        pin.setBackgroundColor(options.getIcon().color);
        pin.setPadding(16, 16, 16, 16);
        pin.setOnClickListener(v -> {
            // The listener's return value is ignored, while the real map centres on the marker and
            // opens its info window when it returns false.
            if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
        });
        view.addView(pin);
        return marker;
    }
}
