package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An artist as the service returns it; picture is an image id that AlbumArtUtils turns into a URL.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Artist implements Serializable {
    // Gson fills these fields from the keys named in SerializedName. Renaming a field is harmless;
    // changing an annotation value changes which key is read.
    @SerializedName("id")
    private int mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("picture")
    private String mPicture;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPicture() {
        return mPicture;
    }

    public void setPicture(String picture) {
        mPicture = picture;
    }
}
