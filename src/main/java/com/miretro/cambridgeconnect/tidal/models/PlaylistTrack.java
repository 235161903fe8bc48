/*
 * Wraps one entry of a playlist's track list as Gson reads it, pairing the Track under the item
 * key with the entry's type, cut and created values.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlaylistTrack implements Serializable {

    @SerializedName("item")
    @Expose
    private Track mTrack;
    @SerializedName("type")
    @Expose
    private String mType;
    /**
     * Typed as Object, so Gson fills it with whatever its generic mapping yields for the JSON
     * value: a map, list, string, number, boolean or null.
     */
    @SerializedName("cut")
    @Expose
    private Object mCut;
    @SerializedName("created")
    @Expose
    public String mCreated;

    public Track getTrack() {
        return mTrack;
    }

    public void setTrack(Track track) {
        mTrack = track;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Object getCut() {
        return mCut;
    }

    public void setCut(Object cut) {
        mCut = cut;
    }


    public String getCreated() {
        return mCreated;
    }

    public void setCreated(String created) {
        mCreated = created;
    }

}
