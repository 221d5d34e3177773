/* STAND-IN for Google Maps' SupportMapFragment (the Maps renderer doesn't run here): the map is a plain
 * vertical list in which each marker shows. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(requireContext());
        view.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(view);
        return view;
    }

    /* The map is ready once this fragment's view is made: the callback runs next on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Called before the view exists, this hands over a null map, while the real fragment waits
        // until the map is ready.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
