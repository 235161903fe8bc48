/*
 * Parcelable holder of five package-private strings: title, artist, album, album art URI and
 * resource URI, written and read as a fixed sequence.
 */
package com.miretro.cambridgeconnect.XML;

import android.os.Parcel;
import android.os.Parcelable;

public class MetaDataItem implements Parcelable {
	String title;
	String artist;
	String album;
	String albumArtUri;
	String resUri;
	/**
	 * Writes the five strings in the order readFromParcel reads them; writeString accepts null, so
	 * unset fields survive the round trip.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(albumArtUri);
		out.writeString(resUri);
    }

    public static final Parcelable.Creator<MetaDataItem> CREATOR
            = new Parcelable.Creator<MetaDataItem>() {
        @Override
		public MetaDataItem createFromParcel(Parcel in) {
            return new MetaDataItem(in);
        }

        @Override
		public MetaDataItem[] newArray(int size) {
            return new MetaDataItem[size];
        }
    };

    public MetaDataItem(Parcel in)
    {
        readFromParcel(in);
    }
	public MetaDataItem() {}

	/**
	 * Must mirror writeToParcel field for field.
	 */
	private void readFromParcel(Parcel in)
	{

        title = in.readString();
        artist = in.readString();
        album = in.readString();
        albumArtUri = in.readString();
        resUri = in.readString();
    }
	@Override
	public int describeContents() {
		return 0;
	}
}
