/* STAND-IN for Google Maps' OnMapReadyCallback (the Maps renderer doesn't run here). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
