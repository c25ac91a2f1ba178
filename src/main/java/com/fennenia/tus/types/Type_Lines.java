package com.fennenia.tus.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One subline of a line: its id in info.db, the line number, the line's name and the subline's
 * name. The static list holds every subline of the network in line order, and the positions
 * where each line's sublines begin; InfoDataImporter.loadData fills both.
 */
public class Type_Lines implements Parcelable {

    private static ArrayList<Type_Lines> sublines = new ArrayList<>();
    private static int[] sublineasPos = new int[0];

    private final int id;
    private final String linea;
    private final String nombre;
    private final String sublinea;

    public static final Creator<Type_Lines> CREATOR = new Creator<Type_Lines>() {
        @Override
        public Type_Lines createFromParcel(Parcel in) {
            return new Type_Lines(in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Type_Lines[] newArray(int size) {
            return new Type_Lines[size];
        }
    };

    public Type_Lines(int id, String linea, String nombre, String sublinea) {
        this.id = id;
        this.linea = linea;
        this.nombre = nombre;
        this.sublinea = sublinea;
    }

    public static ArrayList<Type_Lines> getSublines() {
        return sublines;
    }

    public static int[] getSublineasPos() {
        return sublineasPos;
    }

    public static void setSublines(ArrayList<Type_Lines> sublines, int[] sublineasPos) {
        Type_Lines.sublines = sublines;
        Type_Lines.sublineasPos = sublineasPos;
    }

    public int getId() {
        return id;
    }

    public String getLinea() {
        return linea;
    }

    public String getNombre() {
        return nombre;
    }

    public String getSublinea() {
        return sublinea;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(linea);
        parcel.writeString(nombre);
        parcel.writeString(sublinea);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
