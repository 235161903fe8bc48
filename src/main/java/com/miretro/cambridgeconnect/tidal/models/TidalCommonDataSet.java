/*
 * Groups the result sections of one JSON response, where the playlists, albums, tracks, artists
 * and videos keys each map to their own dataset field. Each field is read and replaced through its
 * own getter and setter. Any key absent from the JSON leaves its field null, so each getter may
 * return null.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TidalCommonDataSet implements Serializable {

    @SerializedName("playlists")
    private PlaylistDataSet mPlaylistDataSet;
    @SerializedName("albums")
    private AlbumDataSet mAlbumDataSet;
    @SerializedName("tracks")
    private TrackDataSet mTrackDataSet;
    @SerializedName("artists")
    private ArtistCollection mArtistCollection;
    /**
     * Videos are parsed with the same TrackDataSet type as tracks, so the two sections share one
     * structure and differ only in the JSON key they come from.
     */
    @SerializedName("videos")
    private TrackDataSet mVideoTracksDataSet;

    public PlaylistDataSet getPlaylistDataSet() {
        return mPlaylistDataSet;
    }

    public void setPlaylistDataSet(PlaylistDataSet playlistDataSet) {
        mPlaylistDataSet = playlistDataSet;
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

    public ArtistCollection getArtistCollection() {
        return mArtistCollection;
    }

    public void setArtistCollection(ArtistCollection artistCollection) {
        mArtistCollection = artistCollection;
    }

    public TrackDataSet getVideoTracksDataSet() {
        return mVideoTracksDataSet;
    }

    public void setVideoTracksDataSet(TrackDataSet videoTracksDataSet) {
        mVideoTracksDataSet = videoTracksDataSet;
    }

}
