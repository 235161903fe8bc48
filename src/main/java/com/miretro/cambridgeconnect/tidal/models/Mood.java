/*
 * Gson model of a mood, with the same keys as Genre: name, path, image and five has* flags. Unlike
 * Genre, every field has a setter and carries Expose, and the class pins its serialVersionUID.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Mood implements Serializable {

    @SerializedName("name")
    @Expose
    private String mName;
    @SerializedName("path")
    @Expose
    private String mPath;
    /**
     * As with the other flags, a missing key leaves this false. Exposed fields take part in both
     * parsing and writing when Gson is limited to Expose fields.
     */
    @SerializedName("hasPlaylists")
    @Expose
    private boolean mbHasPlaylists;
    @SerializedName("hasArtists")
    @Expose
    private boolean mbHasArtists;
    @SerializedName("hasAlbums")
    @Expose
    private boolean mbHasAlbums;
    @SerializedName("hasTracks")
    @Expose
    private boolean mbHasTracks;
    @SerializedName("hasVideos")
    @Expose
    private boolean mbHasVideos;
    @SerializedName("image")
    @Expose
    private String mImage;

    /**
     * Fixed serialVersionUID, so Java serialization does not compute one from the class shape.
     * Previously serialized Moods remain readable only while this value stays the same.
     */
    private final static long serialVersionUID = 6728957915416501894L;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    /**
     * These accessors use a get prefix, where Genre uses an is prefix, so code that switches
     * between the two types must use different method names.
     */
    public boolean getHasPlaylists() {
        return mbHasPlaylists;
    }

    public void setHasPlaylists(boolean hasPlaylists) {
        this.mbHasPlaylists = hasPlaylists;
    }

    public boolean getHasArtists() {
        return mbHasArtists;
    }

    public void setHasArtists(boolean hasArtists) {
        this.mbHasArtists = hasArtists;
    }

    public boolean getHasAlbums() {
        return mbHasAlbums;
    }

    public void setHasAlbums(boolean hasAlbums) {
        this.mbHasAlbums = hasAlbums;
    }

    public boolean getHasTracks() {
        return mbHasTracks;
    }

    public void setHasTracks(boolean hasTracks) {
        this.mbHasTracks = hasTracks;
    }

    public boolean getHasVideos() {
        return mbHasVideos;
    }

    public void setHasVideos(boolean hasVideos) {
        this.mbHasVideos = hasVideos;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

}
