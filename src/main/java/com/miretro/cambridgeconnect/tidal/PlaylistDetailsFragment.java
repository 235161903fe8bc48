/*
 * Shows one playlist's tracks by feeding BaseTracksFragment the values it asks for. onCreate reads
 * the playlist ExtraItem from the arguments; the header and action bar getters then build their
 * values from it, falling back to empty values when it is missing. onFetchRequest asks TidalSDK
 * for one page of the playlist at a time in playlist order, with this fragment as the listener for
 * the result. The context menu handler starts playback through HelperUtils, either from the chosen
 * track or for the whole playlist, unless the current device is in idle mode.
 */
package com.miretro.cambridgeconnect.tidal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.MenuItem;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.activities.BaseServiceBinderDrawerActivity;
import com.miretro.cambridgeconnect.tidal.models.OrderDirectionEnum;
import com.miretro.cambridgeconnect.tidal.models.OrderEnum;
import com.miretro.cambridgeconnect.tidal.recommends.tracks.BaseTracksFragment;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.AbsProgressFragment;
import com.miretro.cambridgeconnect.tidal.widgets.ExtraItem;
import com.velrevo.platinum.UPnP;

/**
 * Shows the tracks of one TIDAL playlist in playlist order, with its image, title and creator in
 * the header.
 */
public class PlaylistDetailsFragment extends BaseTracksFragment {

    /**
     * Set only in onCreate; stays null when the fragment has no arguments or the key is absent.
     */
    private ExtraItem mPlaylistExtraItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field stays null.
        if (getArguments() != null) {
            mPlaylistExtraItem = (ExtraItem)
                    getArguments().getSerializable("com.miretro.cambridgeconnect.tidal.extra.selected_item");
        }
    }

    @Override
    protected boolean displayFloatingActionButton() {
        // The floating button appears only when the playlist reports at least one track; a count
        // of 0 hides it.
        return mPlaylistExtraItem != null && mPlaylistExtraItem.getItemCount() > 0;
    }

    @Override
    protected AbsProgressFragment.HeaderViewType getHeaderViewType() {
        return AbsProgressFragment.HeaderViewType.ALBUM_ART_TITLE_SUBTITLE;
    }

    @Override
    protected String getHeaderTitleText() {
        return mPlaylistExtraItem != null ? mPlaylistExtraItem.getTitle() : "";
    }

    @Override
    protected SparseArray<String> getHeaderSubTitles() {
        // The creator, keyed by creator id; absent when the playlist has none.
        SparseArray<String> subtitles = new SparseArray<>();
        // Pairs ids and subtitles by index, so the subtitles list needs at least as many entries
        // as the ids list; e.g. ids [42] and subtitles ["Name"] give {42: "Name"}.
        if (mPlaylistExtraItem != null && mPlaylistExtraItem.getSubtitleIds() != null && mPlaylistExtraItem.getSubtitles() != null) {
            for (int i = 0; i < mPlaylistExtraItem.getSubtitleIds().size(); i++) {
                subtitles.put(mPlaylistExtraItem.getSubtitleIds().get(i), mPlaylistExtraItem.getSubtitles().get(i));
            }
        }
        return subtitles;
    }

    @Override
    protected String getHeaderAlbumArtUri() {
        // An empty string when no playlist was passed in.
        return mPlaylistExtraItem != null ? mPlaylistExtraItem.getAlbumArtURI() : "";
    }

    @Override
    protected int getHeaderDefaultAlbumArt() {
        return R.drawable.missing_artwork_album;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.tidal_playlist);
    }

    @Override
    protected void onFetchRequest(int limit, int offset) {
        // Requests limit tracks starting at offset, in ascending playlist position; e.g. limit 50
        // with offset 100 asks for positions 100 to 149.
        TidalSDK.getInstance().getPlaylistDetails(mPlaylistExtraItem.getId(), OrderEnum.INDEX, OrderDirectionEnum.ASC,
                limit, offset, this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A row carrying an ExtraItem is selected, so playback starts from that track.
        if (mSelectedItem != null && mSelectedItem.getExtraInfo() instanceof ExtraItem) {
            final UPnP upnp = SMApplication.getInstance().getUPnP();
            // With idle mode on, the idle mode dialog is shown instead, and nothing is played.
            if (upnp != null && upnp.currentDevice != null && upnp.currentDevice.idleModeEnabled()
                    && getActivity() instanceof BaseServiceBinderDrawerActivity) {
                ((BaseServiceBinderDrawerActivity) getActivity()).displayIdleModeDialog(upnp.currentDevice);
                return false;
            }
            ExtraItem track = (ExtraItem) mSelectedItem.getExtraInfo();
            // The menu item id chooses the play action; the track and its id mark where playback
            // starts within the playlist.
            HelperUtils.launchPlayback(getContext(), mPlaylistExtraItem, track, track.getId(), item.getItemId());
            // Cleared so a later menu opened with no row selected does not reuse this track.
            mSelectedItem = null;
            return true;
        }
        if (mPlaylistExtraItem != null) {
            // No track selected (the header's play button): the whole playlist is queued.
            HelperUtils.launchPlayback(getContext(), mPlaylistExtraItem, null, null, item.getItemId());
            return true;
        }
        // Nothing was selected and there is no playlist, so the item is not handled.
        return false;
    }

    @Override
    protected boolean displayHeaderView() {
        return true;
    }

    @Override
    protected int getMenuLayoutResourceId() {
        return R.menu.tidal_track_play_from_here_context;
    }
}
