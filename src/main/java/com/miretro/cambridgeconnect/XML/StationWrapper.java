/*
 * Groups a station list with its id, item count and menu id so the whole set can be parcelled as
 * one object. The stations list starts empty and is filled by StationXMLHandler. Parcelling writes
 * the three Integer fields as ints and the list as a typed list of StationItem.
 */
package com.miretro.cambridgeconnect.XML;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StationWrapper implements Parcelable {

    public Integer stationId;
    public Integer itemsCount;
    public Integer menuId;
    public ArrayList<StationItem> stations = new ArrayList<>();
    public static final Parcelable.Creator<StationWrapper> CREATOR = new Parcelable.Creator<StationWrapper>() {

        public StationWrapper createFromParcel(Parcel in) {
            return new StationWrapper(in);
        }

        public StationWrapper[] newArray(int size) {
            return new StationWrapper[size];
        }
    };

    public StationWrapper() {
    }

    /**
     * Reads the three ints, then the stations written last.
     */
    private StationWrapper(Parcel in) {
        stationId = in.readInt();
        itemsCount = in.readInt();
        menuId = in.readInt();
        // createTypedArrayList builds each element with StationItem.CREATOR, pairing with
        // writeTypedList on the write side.
        stations = in.createTypedArrayList(StationItem.CREATOR);
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stationId);
        dest.writeInt(itemsCount);
        dest.writeInt(menuId);
        // Written after the three ints, and read back last by the parcel constructor.
        dest.writeTypedList(stations);
    }
}
