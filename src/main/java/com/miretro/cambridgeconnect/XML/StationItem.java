/*
 * Holds one station's id, menu id and name, and parcels them as two ints followed by a string. The
 * private Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.miretro.cambridgeconnect.XML;

import android.os.Parcel;
import android.os.Parcelable;

public class StationItem implements Parcelable {

    public Integer stationId;
    public Integer menuId;
    public String stationName;
    public static final Parcelable.Creator<StationItem> CREATOR = new Parcelable.Creator<StationItem>() {

        public StationItem createFromParcel(Parcel in) {
            return new StationItem(in);
        }

        public StationItem[] newArray(int size) {
            return new StationItem[size];
        }
    };

    public StationItem() {
        this.stationName = null;
    }

    private StationItem(Parcel in) {
        stationId = in.readInt();
        menuId = in.readInt();
        stationName = in.readString();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt takes an int, so the Integer fields are unboxed here. The order stationId,
        // menuId, stationName must match the Parcel constructor.
        dest.writeInt(stationId);
        dest.writeInt(menuId);
        dest.writeString(stationName);
    }
}
