/*
 * Details screen for one genre, loaded by a genre-details request that uses the path of the genre
 * passed in the fragment arguments. Tapping a section header opens the full albums, playlists or
 * tracks list for that same genre, and tapping an album or playlist opens its details. A tap or
 * long press on a track records it in mSelectedItem, and the context-menu choice then starts
 * playback unless the current UPnP device is in idle mode.
 */
package com.miretro.cambridgeconnect.tidal.recommends.genres;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.BaseMultiSectionFragment;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.HeaderItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.velrevo.platinum.UPnP;

public class GenreDetailsFragment extends BaseMultiSectionFragment {

    /**
     * Genre read from the arguments in onCreate; without arguments it stays null, so the title is
     * empty and the fetch sends a null path.
     */
    private ExtraItem mGenre;
    /**
     * Track waiting for a context-menu choice, set by a tap or long press and cleared once
     * playback is launched.
     */
    private ListItem mSelectedItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The selected genre arrives as a serialized ExtraItem under the same key used for other
        // detail screens.
        if (getArguments() != null)
            mGenre = (ExtraItem) getArguments().getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
    }

    @Override
    protected String getActionBarTitle() {
        return mGenre != null ? mGenre.getTitle() : "";
    }

    @Override
    protected void onItemClicked(View targetView, ListItem selectedItem, int itemPosition) {
        if (selectedItem != null) {
            if (selectedItem.getExtraInfo() instanceof HeaderItem) {
                HeaderItem header = (HeaderItem) selectedItem.getExtraInfo();
                int titleRes = header.getTitleRes();
                String broadcastString = null;
                // Headers are told apart by their title string resource, and each maps to the
                // action for that section's full list; the genre, not the header, is sent along so
                // the list screen knows which genre to load.
                switch (titleRes) {
                    case R.string.tidal_albums:
                        broadcastString = "com.miretro.cambridgeconnect.tidal.genre_albums_fragment";
                        break;
                    case R.string.tidal_playlists:
                        broadcastString = "com.miretro.cambridgeconnect.tidal.genre_playlists_fragment";
                        break;
                    case R.string.tidal_tracks:
                        broadcastString = "com.miretro.cambridgeconnect.tidal.genre_tracks_fragment";
                        break;
                }
                HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), broadcastString, mGenre);
            } else if (selectedItem.getExtraInfo() instanceof ExtraItem) {
                ExtraItem extraInfo = (ExtraItem) selectedItem.getExtraInfo();
                if (extraInfo.getItemType() == ExtraItem.ExtraItemType.ALBUM_EXTRA_ITEM) {
                    HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.album_details_fragment", (ExtraItem) selectedItem.getExtraInfo());
                } else if (extraInfo.getItemType() == ExtraItem.ExtraItemType.PLAYLIST_EXTRA_ITEM) {
                    HelperUtils.launchContentDetails(LocalBroadcastManager.getInstance(getContext()), "com.miretro.cambridgeconnect.tidal.playlist_details_fragment", (ExtraItem) selectedItem.getExtraInfo());
                } else if (targetView != null && extraInfo.getItemType() == ExtraItem.ExtraItemType.TRACK_EXTRA_ITEM) {
                    mSelectedItem = selectedItem;
                    targetView.showContextMenu();
                }
            }
        }
    }


    @Override
    protected boolean onItemLongClicked(View targetView, ListItem selectedItem, int itemPosition) {
        // For a track only the item is recorded and false is returned; every other case is passed
        // to the parent's long-press handling.
        if (targetView != null && selectedItem != null && selectedItem.getExtraInfo() instanceof ExtraItem && ((ExtraItem) selectedItem.getExtraInfo()).getItemType() == ExtraItem.ExtraItemType.TRACK_EXTRA_ITEM) {
            mSelectedItem = selectedItem;
            return false;
        }
        return super.onItemLongClicked(targetView, selectedItem, itemPosition);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d("AbsRequestFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        // The same limit and offset the base class supplies are forwarded, with this fragment as
        // the callback for the response.
        TidalSDK.getInstance().getGenreDetails(mGenre != null ? mGenre.getPath() : null, limit, offset, this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts only when a track was recorded; otherwise the parent handles the menu choice.
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {
            UPnP upnp = SMApplication.getInstance().getUPnP();
            // When the current device is in idle mode and the host activity can show it, the
            // idle-mode dialog replaces playback, mSelectedItem is kept, and false is returned.
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled() && getActivity() instanceof BaseServiceBinderDrawerActivity) {
                ((BaseServiceBinderDrawerActivity) getActivity()).displayIdleModeDialog(upnp.currentDevice);
            } else {
                // The chosen menu item's id is forwarded to launchPlayback with the track's extra
                // and its id, and the selection is cleared so a later menu needs a fresh pick.
                HelperUtils.launchPlayback(getContext(), null, (ExtraItem) mSelectedItem.getExtraInfo(), ((ExtraItem) mSelectedItem.getExtraInfo()).getId(), item.getItemId());
                mSelectedItem = null;
                return true;
            }

            return false;
        }
        return super.onContextItemSelected(item);
    }

}
