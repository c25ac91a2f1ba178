package com.fennenia.tus.types;

import S4.c_2;

import java.util.ArrayList;

/**
 * Holds the entries read from the "resources" field of the response.
 */
public class SearchResponse {
    @c_2("resources")
    public ArrayList<Item> items;
}
