package com.fennenia.tus.types;

import S4.c_2;

import java.util.ArrayList;

/**
 * A line number with its arrival estimations; each field takes the key named in its annotation.
 */
public class SearchResponse2 {

    @c_2("estimations")
    public ArrayList<Estimations> estimations;

    @c_2("line")
    public int line;

    public static class Estimations {

        @c_2("destination")
        public String destination;

        @c_2("remainingDist")
        public int remainingDist;

        @c_2("remainingTime")
        public int remainingTime;

        @c_2("vehicle")
        public int vehicle;

    }
}
