/*
 * Hosts the four My Tidal pages (playlists, albums, artists and tracks) as tabs in a ViewPager set
 * up by AbsSlidingTabFragment. The selected tab index is kept in the SMApplication singleton.
 * getCurrentTabPosition reads that index, and onPageSelected writes it back and refreshes the
 * action bar title, so both the title and the remembered tab follow the user's swipes. Titles are
 * looked up by position, so the tab list order and the switch in getActionBarTitle(int) must stay
 * in step.
 */
package com.miretro.cambridgeconnect.tidal.mytidal;

import android.support.v4.view.ViewPager;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSlidingTabFragment;
import com.miretro.cambridgeconnect.tidal.widgets.FragmentTagItem;

import java.util.ArrayList;
import java.util.List;

/**
 * My Tidal fragment. Sub fragments includes Playlists, Albums, Artists and Tracks and they are
 * added to a page view hosted on this fragment.
 * This fragment extends AbsSlidingTabFragment which implements and initialise the necessary for
 * TabLayout and ViewPager.
 */

public class MyTidalFragment extends AbsSlidingTabFragment implements ViewPager.OnPageChangeListener{

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected List<FragmentTagItem> getFragmentTagList() {
        List<FragmentTagItem> fragmentTagItems = new ArrayList<>();

        // The order here sets tab positions 0 to 3, which getActionBarTitle(int) maps to titles;
        // reordering tabs needs the switch changed to match.
        fragmentTagItems.add(new FragmentTagItem(new MyPlaylistsFragment(), getString(R.string.tidal_playlists)));
        fragmentTagItems.add(new FragmentTagItem(new MyAlbumsFragment(), getString(R.string.tidal_albums)));
        fragmentTagItems.add(new FragmentTagItem(new MyArtistsFragment(), getString(R.string.tidal_artists)));
        fragmentTagItems.add(new FragmentTagItem(new MyTracksFragment(), getString(R.string.tidal_tracks)));

        return fragmentTagItems;
    }

    @Override
    protected String getActionBarTitle() {
        // Uses the stored tab index rather than asking the pager, so the title matches the last
        // selected page.
        return getActionBarTitle(getCurrentTabPosition());
    }

    @Override
    protected ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return this;
    }

    @Override
    protected int getCurrentTabPosition() {
        return SMApplication.getInstance().getMyTidalTabIndex();
    }

    @Override
    public void onPageSelected(int position) {
        // Update action bar title
        Logger.d("onPageSelected -> position : " + position);
        setActionBarTitle(getActionBarTitle(position));
        // Saving the index makes getCurrentTabPosition return this tab on its next call.
        SMApplication.getInstance().setMyTidalTabIndex(position);
    }

    public String getActionBarTitle(int position) {
        // Any position outside 0 to 3 falls through the switch and yields an empty title.
        String actionBarTitle = "";
        switch (position) {
            case 0:
                actionBarTitle = getResources().getString(R.string.tidal_my_playlists);
                break;
            case 1:
                actionBarTitle = getResources().getString(R.string.tidal_my_albums);
                break;
            case 2:
                actionBarTitle = getResources().getString(R.string.tidal_my_artists);
                break;
            case 3:
                actionBarTitle = getResources().getString(R.string.tidal_my_tracks);
                break;
        }
        return actionBarTitle;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing...
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing...
    }

}
