/*
 * Shows the playlists for one mood, read from the fragment arguments, and lets the user start
 * playback of a track row through a context menu. onCreate must run before the title or a fetch so
 * the mood item is in place. onFetchRequest then asks TidalSDK for pages of that mood's playlists,
 * with this fragment as the callback. A click or long click on a track row stores it in
 * mSelectedItem, and onContextItemSelected later uses that field, passing the chosen menu item id
 * to playback unless the current UPnP device is in idle mode.
 */
package com.miretro.cambridgeconnect.tidal.recommends;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.HelperUtils;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.recommends.genres.BaseGenresMoodsFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.miretro.cambridgeconnect.tidal.widgets.ListItem;
import com.velrevo.platinum.UPnP;

public class MoodsDetailsFragment extends BaseGenresMoodsFragment {

    /**
     * Mood picked for this screen; it stays null when no arguments were supplied, and then the
     * title and the fetch path fall back to empty strings.
     */
    private ExtraItem mMoodItem;

    /**
     * Track row waiting for a context-menu choice; set by a click or long click, and cleared only
     * after playback has been launched.
     */
    private ListItem mSelectedItem;


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The key must match the one used to build this fragment's arguments; if it does not
            // match, mMoodItem stays null.
            mMoodItem = (ExtraItem) getArguments()
                    .getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
        }
    }

    @Override
    protected String getActionBarTitle() {
        return (mMoodItem != null) ? mMoodItem.getTitle() : "";
    }

    @Override
    protected boolean isPaginationSupported() {
        return true;
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        Logger.d("AbsRequestFragment", "onFetchRequest() called with: limit = [" + limit + "], offset = [" + offset + "]");
        TidalSDK.getInstance().getPlaylistsByMood((mMoodItem != null) ? mMoodItem.getPath() : "",
                limit, offset, this);
    }

    @Override
    protected void onItemClicked(View view, ListItem item, int position) {

        // Only rows whose extra info is a track ExtraItem open the context menu; every other row
        // goes straight to the superclass call below.
        if (view != null && item != null && item.getExtraInfo() instanceof ExtraItem &&
                ((ExtraItem) item.getExtraInfo()).getItemType() == ExtraItem.ExtraItemType.TRACK_EXTRA_ITEM) {
            mSelectedItem = item;
            view.showContextMenu();
        }

        // Runs for every row, including track rows right after their menu was shown.
        super.onItemClicked(view, item, position);
    }

    @Override
    protected boolean onItemLongClicked(View view, ListItem item, int position) {
        if (view != null && item != null && item.getExtraInfo() instanceof ExtraItem &&
                ((ExtraItem) item.getExtraInfo()).getItemType() == ExtraItem.ExtraItemType.TRACK_EXTRA_ITEM) {
            mSelectedItem = item;
        } else {
            return super.onItemLongClicked(view, item, position);
        }

        // Not consume so that the context menu is shown next
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {

            UPnP upnp = SMApplication.getInstance().getUPnP();
            // In idle mode a dialog is shown instead, mSelectedItem is kept, and returning false
            // lets normal menu processing go on.
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled()
                    && getActivity() instanceof BaseServiceBinderDrawerActivity) {
                ((BaseServiceBinderDrawerActivity) getActivity()).displayIdleModeDialog(upnp.currentDevice);
                return false;
            }

            // The clicked menu item id is passed through, so launchPlayback can tell which menu
            // entry was chosen for this track.
            HelperUtils.launchPlayback(getContext(), null, (ExtraItem) mSelectedItem.getExtraInfo(),
                    ((ExtraItem) mSelectedItem.getExtraInfo()).getId(), item.getItemId());
            mSelectedItem = null;
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected int getHomeAsUpIndicatorIconRes() {
        return 0;
    }
}
