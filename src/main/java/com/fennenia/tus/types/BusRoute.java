/*
 * Plain data holders for a bus route: its identifiers, an optional line label and its ordered
 * stops, where each stop carries a number, name, map position, distance and an optional time.
 */
package com.fennenia.tus.types;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class BusRoute {

    private final String nameRuta;
    private final String ruta;
    /**
     * The caller's list is stored as is, not copied, so changes made through it or through
     * getStops are shared.
     */
    private final ArrayList<BusStop> stops;
    /**
     * Null until setLinea is called; the constructor does not set it.
     */
    private String linea;


    public BusRoute(String ruta, String nameRuta, ArrayList<BusStop> stops) {
        this.ruta = ruta;
        this.nameRuta = nameRuta;
        this.stops = stops;
    }

    public String getLinea() {
        return linea;
    }

    public String getNameRuta() {
        return nameRuta;
    }

    public String getRuta() {
        return ruta;
    }

    public ArrayList<BusStop> getStops() {
        return stops;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    /**
     * Number and name are fixed at construction, while position, distance and time can be changed
     * later.
     */
    public static class BusStop {
        private final String nameStop;
        private final String numStop;
        private LatLng latlng;
        /**
         * Null until setTime is called.
         */
        private String time;
        private double distance;

        public BusStop(String numStop, String nameStop, LatLng latlng, double distance) {
            this.latlng = latlng;
            this.numStop = numStop;
            this.distance = distance;
            this.nameStop = nameStop;
        }

        public double getDistance() {
            return distance;
        }

        public LatLng getLatlng() {
            return latlng;
        }

        public String getNameStop() {
            return nameStop;
        }

        public String getNumStop() {
            return numStop;
        }

        public String getTime() {
            return time;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public void setLatlng(LatLng latlng) {
            this.latlng = latlng;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

}
