/*
 * Gson target that maps the JSON field "resources" to the items list.
 */
package com.fennenia.tus.types;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchResponse {
    @SerializedName("resources")
    public ArrayList<Item> items;
}
