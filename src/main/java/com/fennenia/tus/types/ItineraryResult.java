/*
 * A parcelable result holding a connection type and a list of line IDs, so it can be passed
 * between Android components in a Bundle or Intent.
 */
package com.fennenia.tus.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ItineraryResult implements Parcelable {
    private final int conectionType;
    /**
     * Replaced, not filled, when the object is read from a parcel.
     */
    private List<String> lineID = new ArrayList<>();

    public static final Creator<ItineraryResult> CREATOR = new Creator<ItineraryResult>() {
        @Override
        public ItineraryResult createFromParcel(Parcel in) {
            return new ItineraryResult(in);
        }

        @Override
        public ItineraryResult[] newArray(int size) {
            return new ItineraryResult[size];
        }
    };

    public int getConectionType() {
        return conectionType;
    }

    public List<String> getLineID() {
        return lineID;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the parcel constructor: the int first, then the string list.
        parcel.writeInt(conectionType);
        parcel.writeStringList(lineID);
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    public ItineraryResult(int type, List<String> lid) {
        conectionType = type;
        // The given list is copied, so later changes to it don't reach this object; it must not be
        // null.
        lineID.addAll(lid);
    }

    private ItineraryResult(Parcel in) {
        conectionType = in.readInt();
        lineID = in.createStringArrayList();
    }
}
