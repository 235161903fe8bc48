/*
 * Paged album grid for one genre: the genre's ExtraItem is read from the arguments in onCreate,
 * and its path drives each album fetch.
 */
package com.miretro.cambridgeconnect.tidal.recommends.albums;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;

public class GenreAlbumsFragment extends BaseAlbumsFragment {

    private ExtraItem mGenre;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The genre is read from the selected-item key; with no arguments mGenre stays null.
            mGenre = (ExtraItem) getArguments().getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
        }
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.tidal_albums);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d(TAG, "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // If no genre was set, null is passed as the path.
        TidalSDK.getInstance().getAlbumsByGenre(mGenre != null ? mGenre.getPath() : null, limit, offset, this);
    }

}
