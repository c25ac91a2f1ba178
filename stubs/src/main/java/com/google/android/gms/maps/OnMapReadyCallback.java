package com.google.android.gms.maps;

/** Stand-in for Google Maps (which needs Google Play services): called once the map exists. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
