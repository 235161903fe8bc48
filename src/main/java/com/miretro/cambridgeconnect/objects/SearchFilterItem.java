package com.miretro.cambridgeconnect.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One radio search filter choice (a genre, location, codec or bitrate): its id and display title.
 * An id of -1 stands for a choice with no numeric id, such as "All" or a codec name.
 */
public class SearchFilterItem implements Parcelable {

    public Integer id = -1;
    public String title;

    public static final Parcelable.Creator<SearchFilterItem> CREATOR = new Parcelable.Creator<SearchFilterItem>() {

        public SearchFilterItem createFromParcel(Parcel in) {
            return new SearchFilterItem(in);
        }

        public SearchFilterItem[] newArray(int size) {
            return new SearchFilterItem[size];
        }
    };

    public SearchFilterItem() {
    }

    public SearchFilterItem(String title, int id) {
        this.title = title;
        this.id = id;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, id first, then title. Changing
     * one order without the other swaps or corrupts values.
     */
    private SearchFilterItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is unboxed here, so it must be non-null when the item is parceled.
        dest.writeInt(id);
        dest.writeString(title);
    }
}
