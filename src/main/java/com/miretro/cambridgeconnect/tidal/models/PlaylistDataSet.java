/*
 * Paged playlist list, parsed by Gson, that can also grow across calls. addPlaylists merges
 * further pages into the list and skips playlists already held, as judged by their uuid through
 * Playlist.equals.
 */
package com.miretro.cambridgeconnect.tidal.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlaylistDataSet  implements Serializable{

    @SerializedName("limit")
    @Expose
    private int mLimit;
    @SerializedName("offset")
    @Expose
    private int mOffset;
    @SerializedName("totalNumberOfItems")
    @Expose
    private int mPlaylistCount;
    /**
     * Starts null, and remains null until JSON supplies items or addPlaylists runs.
     */
    @SerializedName("items")
    @Expose
    private List<Playlist> mPlaylists = null;

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getPlaylistCount() {
        return mPlaylistCount;
    }

    public void setPlaylistCount(int playlistCount) {
        this.mPlaylistCount = playlistCount;
    }

    public List<Playlist> getPlaylists() {
        return mPlaylists;
    }

    /**
     * On the first call, copies the argument into a new ArrayList, keeping any duplicates inside
     * it. Later calls append only playlists not already held. For example, holding [A, B] and
     * adding [B, C] gives [A, B, C]. Each contains check is a linear scan, and the count, limit
     * and offset fields are not updated.
     */
    public void addPlaylists(List<Playlist> playlists) {

        if (mPlaylists == null) {
            mPlaylists = new ArrayList<>(playlists);
        }
        else {
            for (Playlist playlist : playlists) {
                if (!mPlaylists.contains(playlist)) {
                    mPlaylists.add(playlist);
                }
            }
        }
    }
}
