package com.miretro.cambridgeconnect.XML;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StationWrapper implements Parcelable {

    public Integer stationId;
    /**
     * Taken from the "count" attribute, not from the number of parsed stations, so the two can
     * differ.
     */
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
     * Only the three ints are read; the stations written last are not restored, so a round trip
     * leaves the list empty.
     */
    private StationWrapper(Parcel in) {
        stationId = in.readInt();
        itemsCount = in.readInt();
        menuId = in.readInt();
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
        // Written after the three ints, which the parcel constructor does not read back.
        dest.writeSerializable(stations);
    }
}
