/* STAND-IN for Google Maps' CameraUpdateFactory (the Maps renderer doesn't run here: the stand-in map has no camera). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Target and zoom are ignored here, while the real factory's update carries both to the
        // camera.
        return new CameraUpdate();
    }
}
