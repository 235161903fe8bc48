/*
 * Gson model of an artist biography: its source, last-updated string, full text and summary. Each
 * field has a plain getter and setter.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ArtistBio implements Serializable {

    /**
     * Expose only matters when Gson is built with excludeFieldsWithoutExposeAnnotation. Without
     * that option, these fields are mapped the same way with or without it.
     */
    @SerializedName("source")
    @Expose
    private String mSource;
    @SerializedName("lastUpdated")
    @Expose
    private String mLastUpdated;
    @SerializedName("text")
    @Expose
    private String mText;
    @SerializedName("summary")
    @Expose
    private String mSummary;

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    public String getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.mLastUpdated = lastUpdated;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }
}
