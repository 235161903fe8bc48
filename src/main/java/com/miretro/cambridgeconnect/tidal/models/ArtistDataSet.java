/*
 * Container, with no Gson annotations, that groups everything shown for one artist: the artist
 * itself, a biography, an album set and a track set. Callers fill each part through its setter.
 */
package com.miretro.cambridgeconnect.tidal.models;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ArtistDataSet implements Serializable {
    private Artist mArtist;
    private ArtistBio mArtistBio;
    private AlbumDataSet mAlbumDataSet;
    private TrackDataSet mTrackDataSet;

    // Every part starts null. Getters return null for any part whose setter has not been called
    // yet, so readers must check each one.
    public ArtistDataSet() {

    }

    public Artist getArtist() {
        return mArtist;
    }

    public void setArtist(Artist artist) {
        mArtist = artist;
    }

    public ArtistBio getArtistBio() {
        return mArtistBio;
    }

    public void setArtistBio(ArtistBio artistBio) {
        mArtistBio = artistBio;
    }

    public AlbumDataSet getAlbumDataSet() {
        return mAlbumDataSet;
    }

    public void setAlbumDataSet(AlbumDataSet albumDataSet) {
        mAlbumDataSet = albumDataSet;
    }

    public TrackDataSet getTrackDataSet() {
        return mTrackDataSet;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        mTrackDataSet = trackDataSet;
    }
}
