package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' marker: it keeps its options, visibility and open info window, and
 * the map's markers, from which remove takes it.
 */
public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> map;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
