/*
 * Gson target for a JSON reply with an "estimations" array and an integer "line"; each Estimations
 * entry carries a destination, remaining distance, remaining time and a vehicle number.
 */
package com.fennenia.tus.types;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchResponse2 {

    @SerializedName("estimations")
    public ArrayList<Estimations> estimations;

    @SerializedName("line")
    public int line;

    public static class Estimations {

        @SerializedName("destination")
        public String destination;

        @SerializedName("remainingDist")
        public int remainingDist;

        @SerializedName("remainingTime")
        public int remainingTime;

        @SerializedName("vehicle")
        public int vehicle;

    }
}
