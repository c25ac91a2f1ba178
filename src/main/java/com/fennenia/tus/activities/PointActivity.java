/*
 * Lets the user pick a point on a map and hands it back to the calling activity as latitude,
 * longitude and a geocoded address line. onCreate reads an optional starting point from the intent
 * extras and asks for the map asynchronously. onMapReady then routes map clicks to placeMarker,
 * which keeps a single marker titled with its address. Accept sends the marker's position back
 * with RESULT_OK, while back and discard both finish with RESULT_CANCELED. Between onResume and
 * onPause, fused location updates overwrite selectedPoint, and the floating button recenters the
 * camera on that point.
 */
package com.fennenia.tus.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fennenia.tus.R;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PointActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs, so anything used before then (such as centerOnPoint) must check
     * it.
     */
    private GoogleMap map;
    /**
     * Set from the intent extras or by location updates. It drives the initial marker and
     * recentering, but the accepted result is read from marker instead.
     */
    private LatLng selectedPoint = null;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * The only marker on the map. It stays null until a point is chosen, which makes accept a
     * no-op until then.
     */
    private Marker marker;
    private FusedLocationProviderClient locationClient;
    private FloatingActionButton fab;

    static {
        // Runs once per process when the class loads, so compat vector drawables can be used from
        // resources in this screen's layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it fires the permission
     * request with code 104 and returns false, so onMapReady skips the my-location layer on that
     * call.
     */
    private boolean ensureLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 104);
            return false; // FALSE SI NO SE ACEPTA
        } else
            return true;
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Asks for a fix every 10 s, but accepts them as often as every 5 s.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Reverse-geocodes synchronously on the calling thread, which is the UI thread for both
     * callers. It returns the first line of the first result, an empty string when nothing
     * matches, or null when the geocoder throws IOException.
     */
    private String getAddress(LatLng point) {
        double latitude = point.latitude;
        double longitude = point.longitude;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                return address.getAddressLine(0);
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void cancelSelection(View v) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    private void centerOnPoint(View v) {
        // Does nothing before the map is ready or while no point is known.
        if (map != null && selectedPoint != null)
            map.moveCamera(CameraUpdateFactory.newLatLng(selectedPoint));
    }

    /**
     * Does nothing until a marker is set, either in onMapReady from a preselected point or by a
     * map click; the address sent back may be empty or null, as getAddress returns.
     */
    private void returnSelectedPoint(View v) {
        if (marker == null)
            return;
        Intent result = new Intent();
        result.putExtra("lat", marker.getPosition().latitude);
        result.putExtra("lng", marker.getPosition().longitude);
        // The "direction" extra carries the marker title, which is whatever getAddress produced
        // for that point.
        result.putExtra("direction", marker.getTitle());
        setResult(RESULT_OK, result);
        finish();
    }

    private void discardSelection(View v) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    private  void placeMarker(LatLng point) {
        // Clearing first removes the previous marker, so at most one exists and accept returns the
        // last clicked point. The camera moves without changing zoom.
        map.clear();
        marker=map.addMarker(new MarkerOptions().position(point).title(getAddress(point)));
        map.moveCamera(CameraUpdateFactory.newLatLng(point));
        marker.showInfoWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        Intent intent = getIntent();
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);
        // A zero is treated as a missing extra. For example, lat 43.4 with lng 0 leaves
        // selectedPoint null, so no preselected marker appears.
        if (lat != 0 && lng != 0) {
            selectedPoint = new LatLng(lat, lng);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.point_map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        findViewById(R.id.btnBack).setOnClickListener(this::cancelSelection);
        fab = findViewById(R.id.fab_point_location);
        fab.setOnClickListener(this::centerOnPoint);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Every fix in the batch overwrites the previous one, so the last location
                // delivered wins.
                for (Location location : locationResult.getLocations()) {
                    selectedPoint = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        };

        findViewById(R.id.btnAccept).setOnClickListener(this::returnSelectedPoint);
        findViewById(R.id.btnDiscard).setOnClickListener(this::discardSelection);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow is handled like the up navigation.
                onSupportNavigateUp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while the screen is not in the foreground; onResume starts them again.
        stopLocationUpdates();
    }

    private void startLocationUpdates() {
        // A fresh request object is built on every start.
        createLocationRequest();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startLocationUpdates();
        // The recenter button's visibility is decided only here, from selectedPoint as it stands
        // at resume time.
        if (fab != null) {
            if (selectedPoint == null)
                fab.hide();
            else
                fab.show();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        if (ensureLocationPermission())
            map.setMyLocationEnabled(true);
        // The built-in my-location button and map toolbar are hidden; the floating button handles
        // recentering instead.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMapClickListener(this::placeMarker);

        if (selectedPoint != null) {
            // Unlike placeMarker, this preselected marker does not open its info window, and the
            // camera zooms to level 14.
            marker = map.addMarker(new MarkerOptions().position(selectedPoint).title(getAddress(selectedPoint)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPoint, 14f));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.461297, -3.814133), 14f)); //center on Santander
        }
    }
}
