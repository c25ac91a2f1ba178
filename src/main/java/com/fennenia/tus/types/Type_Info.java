package com.fennenia.tus.types;

/**
 * The next arrival of one line towards one destination at a stop, in whole minutes.
 */
public class Type_Info {

    private final String linea;
    private final String ruta;
    private final int tiempo1;

    public Type_Info(String linea, String ruta, int tiempo1) {
        this.linea = linea;
        this.ruta = ruta;
        this.tiempo1 = tiempo1;
    }

    public String getLinea() {
        return linea;
    }

    public String getRuta() {
        return ruta;
    }

    public int getTiempo1() {
        return tiempo1;
    }
}
