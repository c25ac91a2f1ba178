package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Google Play services' fused location: its client hands on to LocationManager. */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
