/*
 * Holds one preset's title, description, numeric id and a flag for whether it is playing, and
 * makes it Parcelable so it can travel in an Intent or Bundle. writeToParcel and readFromParcel
 * must handle the fields in the same order: string, string, int, byte.
 */
package com.miretro.cambridgeconnect.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Preset implements Parcelable {

    public String title;
    public String description;
    public int presetId;
    public boolean isPlaying;

    /**
     * Used by CREATOR, which rebuilds a Preset from a parcel written by writeToParcel.
     */
    public Preset(Parcel in) {
        readFromParcel(in);
    }

    public Preset() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeInt(presetId);
        // The boolean travels as a byte; on reading, only 1 counts as true.
        out.writeByte((byte) (isPlaying ? 1 : 0));
    }

    public static final Creator<Preset> CREATOR = new Creator<Preset>() {
        @Override
        public Preset createFromParcel(Parcel in) {
            return new Preset(in);
        }

        @Override
        public Preset[] newArray(int size) {
            return new Preset[size];
        }
    };

    private void readFromParcel(Parcel in) {
        title = in.readString();
        description = in.readString();
        presetId = in.readInt();
        isPlaying = in.readByte() == 1;
    }
}
