/*
 * Grid of playlists for one genre, taken from the fragment arguments, requesting each page of that
 * genre's playlists with the base grid's limit and offset.
 */
package com.miretro.cambridgeconnect.tidal.recommends.playlists;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;

public class GenrePlaylistsFragment extends BasePlaylistFragment {


    /**
     * Genre from the arguments; when it is absent, the request is sent with a null path.
     */
    private ExtraItem mGenre;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            mGenre = (ExtraItem) getArguments().getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.tidal_playlists);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // The genre's path identifies which playlists to fetch, and this fragment receives the
        // response.
        TidalSDK.getInstance().getPlaylistsByGenre(mGenre != null ? mGenre.getPath() : null, limit, offset, this);
    }

}
