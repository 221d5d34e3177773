/* STAND-IN for Google Maps' BitmapDescriptor (the Maps renderer doesn't run here): a marker's colour. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final int color;

    BitmapDescriptor(int color) {
        this.color = color;
    }
}
