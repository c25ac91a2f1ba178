package com.fennenia.tus.types;

import java.util.ArrayList;

/**
 * One stop of a subline. The static list holds the stops of every subline of one line, subline
 * after subline, and the positions where each subline begins; InfoDataImporter.loadSublines
 * fills both.
 */
public class Type_Sublines {

    private static ArrayList<Type_Sublines> sublines = new ArrayList<>();
    private static int[] sublineasPos = new int[0];

    private final String nParada;

    public Type_Sublines(String nParada) {
        this.nParada = nParada;
    }

    public static ArrayList<Type_Sublines> getSublines() {
        return sublines;
    }

    public static int[] getSublineasPos() {
        return sublineasPos;
    }

    public static void setSublines(ArrayList<Type_Sublines> sublines, int[] sublineasPos) {
        Type_Sublines.sublines = sublines;
        Type_Sublines.sublineasPos = sublineasPos;
    }

    public String getnParada() {
        return nParada;
    }
}
