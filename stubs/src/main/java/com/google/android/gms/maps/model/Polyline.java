package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' polyline: it keeps its points, colour and visibility. */
public final class Polyline {

    private final PolylineOptions options;
    private boolean visible = true;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
