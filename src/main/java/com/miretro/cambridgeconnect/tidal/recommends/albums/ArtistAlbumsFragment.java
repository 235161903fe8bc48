/*
 * Paged album grid for one artist, whose Artist object is read from the fragment arguments in
 * onCreate and whose id drives each album fetch.
 */
package com.miretro.cambridgeconnect.tidal.recommends.albums;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.models.Artist;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;

public class ArtistAlbumsFragment extends BaseAlbumsFragment {

    private Artist mArtist;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The artist is read from the selected-item key; with no arguments mArtist stays null.
            mArtist = (Artist) getArguments().getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.tidal_albums);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // The artist's numeric id is sent as a string, together with the page limit and offset
        // from the base class.
        TidalSDK.getInstance().getArtistAlbums(String.valueOf(mArtist.getId()), limit, offset, this);
    }

}
