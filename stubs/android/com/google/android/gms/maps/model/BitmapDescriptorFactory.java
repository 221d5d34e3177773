/* STAND-IN for Google Maps' BitmapDescriptorFactory (the Maps renderer doesn't run here). */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public class BitmapDescriptorFactory {
    /* The default marker in the given hue (0 to 360), full saturation and value. */
    public static BitmapDescriptor defaultMarker(float hue) {
        // A hue outside 0 to 360 is not rejected here, unlike the real factory, which throws
        // IllegalArgumentException.
        return new BitmapDescriptor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
    }
}
