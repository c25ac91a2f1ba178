/*
 * A sortable holder: one constructor sets an int key and a double used for ordering, and the other
 * holds two line results and a walking route text.
 */
package com.fennenia.tus.types;

public class KeyValue implements Comparable<KeyValue> {

    public Type_Lines resultA;
    public Type_Lines resultB;
    public String resultValue;

    public int key;
    private double value;

    public KeyValue(int key, double value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(Type_Lines result1, Type_Lines result2, String walkingRoute) {
        resultA = result1;
        resultB = result2;
        resultValue = walkingRoute;
    }

    /**
     * Sorts ascending by value; objects built with the second constructor keep value 0.0 and so
     * compare equal to each other.
     */
    @Override
    public int compareTo(KeyValue another) {
        return Double.compare(value, another.value);
    }

}
