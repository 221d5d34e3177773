/* STAND-IN for Google Play services' FusedLocationProviderClient (Play services don't run here): the last
 * location is the newest last known location of the system LocationManager's enabled providers. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /* Without a location permission a device's LocationManager throws SecurityException, as the real client
     * does; Robolectric's LocationManager checks no permission. */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        // The task is complete on return, while the real client's task completes later, once Play
        // services answers.
        return new Task<>(last);
    }
}
