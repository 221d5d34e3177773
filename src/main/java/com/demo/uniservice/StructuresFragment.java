/*
 * Shows a satellite map with a marker for each Struttura that has coordinates in
 * Utilities.STRUTTURE, and lets the user launch navigation to a marker. The map arrives
 * asynchronously in onMapReady. When a location permission is held, onMapReady enables the
 * my-location layer and fetches the last known position on a Needle background thread into
 * Utilities.LOCATION. The camera zooms onto Utilities.POI when it is set, consuming it, and
 * otherwise shows a wide default view.
 */
package com.demo.uniservice;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;

import needle.Needle;

public class StructuresFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Created in onCreateView and used by getDeviceLocation.
     */
    FusedLocationProviderClient client;
    /**
     * Last result of getLastLocation; null when the device has no cached position.
     */
    Location location;
    GoogleMap map;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.structures_fragment, container, false);

        client = LocationServices.getFusedLocationProviderClient(requireContext());

        // Only a warning; the map still loads without GPS.
        if (!((LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
            Toast.makeText(getContext(), getString(R.string.GPS), Toast.LENGTH_LONG).show();

        // GOOGLE MAPS
        SupportMapFragment map_fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);

        // The map calls onMapReady once it is ready.
        map_fragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        // SHOW MY LOCATION ONLY IF A LOCATION PERMISSION IS GRANTED - device location is fetched on a background thread.
        if ((ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Either fine or coarse permission is enough; with neither, setMyLocationEnabled would
            // throw SecurityException, so the layer and the fetch are skipped.
            map.setMyLocationEnabled(true);
            // The completion listener is bound to the activity, so its result handling runs on the
            // main thread.
            Needle.onBackgroundThread().execute(this::getDeviceLocation);
        }

        // MARKERS
        addMarkersOnMap();

        // CONTROLS
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);

        // IF POI CLICKED -> ZOOM
        if (Utilities.POI != null) {
            // Zooms to 16 on the stored POI and clears it so the next map shows the default view;
            // otherwise zoom 6 on fixed coordinates.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(Utilities.POI, 16f));
            Utilities.POI = null;
        } else
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.419545, 12.862919), 6f));

        // The dialog shows the marker title and its snippet, which holds the structure code.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(marker.getTitle())
                        .setMessage(marker.getSnippet())
                        .setPositiveButton(getString(R.string.get_road), (DialogInterface dialog, int which) -> {
                            // google.navigation takes latitude,longitude after q=; setPackage
                            // limits the intent to the Maps app.
                            Uri location = Uri.parse("google.navigation:q=" + marker.getPosition().latitude + "," + marker.getPosition().longitude);
                            Intent intent = new Intent(Intent.ACTION_VIEW, location);
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();

                // Returning false keeps the map's default click behaviour, centering the camera
                // and showing the info window, beside the dialog.
                return false;
            }
        });
    }

    /**
     * Runs on the background thread started in onMapReady; requireActivity throws if the fragment
     * is already detached.
     */
    private void getDeviceLocation() {
        // GETS THE LAST KNOWN LOCATION OF THE USER
        try {
            Task<Location> task = client.getLastLocation();

            task.addOnCompleteListener(requireActivity(), (Task<Location> task1) -> {
                if (task1.isSuccessful()) {
                    // A successful task can still yield null; Utilities.LOCATION is then left
                    // unchanged.
                    location = task1.getResult();

                    // SAVE THE LOCATION
                    if (location != null)
                        Utilities.LOCATION = new LatLng(location.getLatitude(), location.getLongitude());
                } else
                    Toast.makeText(getContext(), getString(R.string.GPS_error), Toast.LENGTH_SHORT).show();
            });
        } catch (SecurityException e) {
            // SecurityException occurs if the permission was revoked after the check in
            // onMapReady.
            e.printStackTrace();
        }
    }

    /* ADD STRUTTURE ONE BY ONE
     * AS GOOGLE MAPS MARKERS */
    private void addMarkersOnMap() {
        // Walks every list in the map, ignoring keys; entries with an empty coordinate string get
        // no marker, and the colour becomes an icon via getMarkerIcon.
        for (Map.Entry<String, List<Struttura>> entry : Utilities.STRUTTURE.entrySet())
            for (Struttura struttura : entry.getValue()) {
                // SHOW ONLY THOSE WITH COORDINATES
                if (struttura.getCoordinate().length() != 0)
                    map.addMarker(new MarkerOptions()
                            .position(struttura.getLatLon())
                            .title(struttura.getDescrizione())
                            .snippet(struttura.getCodice())
                            .icon(Utilities.getMarkerIcon(struttura.getColore())));
            }
    }
}
