/*
 * Hosts the recommendations screen as four swipeable tabs in this order: playlists, albums, tracks
 * and genres, each backed by a fresh fragment instance. The fragment registers itself as the page
 * listener. onPageSelected stores the chosen tab index in the application object, and
 * getCurrentTabPosition reads it back, so the screen reopens on the last tab used.
 */
package com.miretro.cambridgeconnect.tidal.recommends;

import android.support.v4.view.ViewPager;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.tidal.Logger;
import com.miretro.cambridgeconnect.tidal.widgets.AbsSlidingTabFragment;
import com.miretro.cambridgeconnect.tidal.widgets.FragmentTagItem;

import java.util.ArrayList;
import java.util.List;

public class TidalRecommendsFragment extends AbsSlidingTabFragment implements ViewPager.OnPageChangeListener {
    @Override
    protected List<FragmentTagItem> getFragmentTagList() {
        // List order sets the tab positions, so reordering it changes which tab a stored index
        // points to.
        final List<FragmentTagItem> list = new ArrayList<>();
        list.add(new FragmentTagItem(new TidalRecommendsPlaylistFragment(), getString(R.string.tidal_playlists)));
        list.add(new FragmentTagItem(new TidalRecommendsAlbumsFragment(), getString(R.string.tidal_albums)));
        list.add(new FragmentTagItem(new TidalRecommendsTracksFragment(), getString(R.string.tidal_tracks)));
        list.add(new FragmentTagItem(new TidalRecommendsGenresFragment(), getString(R.string.tidal_genres)));

        return list;
    }

    @Override
    protected String getActionBarTitle() {
        return getResources().getString(R.string.tidal_recommends);
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected int getCurrentTabPosition() {
        return SMApplication.getInstance().getTidalRecommendTabIndex();
    }

    @Override
    public void onPageScrolled(final int i, final float v, final int i1) {

    }

    @Override
    public void onPageSelected(final int i) {
        Logger.d("onPageSelected -> position : " + i);
        SMApplication.getInstance().setTidalRecommendTabIndex(i);
    }

    @Override
    public void onPageScrollStateChanged(final int i) {

    }

    @Override
    protected ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return this;
    }
}
