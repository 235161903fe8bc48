/*
 * Hosts the three radio pages (search, browse and presets) in a ViewPager with a SlidingTabLayout
 * tab strip. onCreateView inflates the layout, gives the pager a MyPagerAdapter built on the child
 * fragment manager, and then hands the pager to the tab strip. The adapter creates each page
 * fragment on first request, keeps it in a field, and gives each position a fixed title.
 */
package com.miretro.cambridgeconnect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.vanilla.SlidingTabLayout;

public class SMRadioSlidingTabFragment extends Fragment {


    ViewPager viewPager;
    SlidingTabLayout slidingTabLayout;
    /**
     * Must equal the number of positions that getItem and getPageTitle handle; a larger value
     * would make getItem return null for the extra page.
     */
    public final int NUM_OF_FRAGMENTS = 3;


    public SMRadioSlidingTabFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager_sliding_tab, container, false);



        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_sliding_tab);


        slidingTabLayout = (SlidingTabLayout)rootView.findViewById(R.id.slidingTab);

        // The adapter uses getChildFragmentManager, not the activity's fragment manager, so the
        // pages belong to this fragment.
        viewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));

        slidingTabLayout.setViewPager(viewPager);
        return rootView;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    @Override
    public void onResume() {


        super.onResume();

    }


    //Fragments
    class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Created lazily by getItem and reused if the same position is requested again by this
         * adapter instance.
         */
        Fragment searchFragment = null;
        Fragment browseFragment = null;
        Fragment presetFragment = null;

        final String SEARCH_FRAGMENT_TEXT = "Search";
        final String BROWSE_FRAGMENT_TEXT = "Browse";
        final String PRESETS_FRAGMENT_TEXT = "Presets";

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);

        }


        /**
         * FragmentPagerAdapter calls this only when its fragment manager has no fragment for the
         * position yet. Position 0 is search, 1 is browse and 2 is presets.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case 0:   // Fragment # 0

                    if(searchFragment == null){

                        searchFragment =Fragment.instantiate(getActivity(),SMRecivaSearchFragment.class.getName());
                    }

                    return searchFragment;


                case 1:   // Fragment # 1


                    if(browseFragment == null){

                        browseFragment =Fragment.instantiate(getActivity(), SMRecivaBrowseFragment.class.getName());

                    }

                    return browseFragment;
                case 2:


                    if(presetFragment == null){

                        presetFragment =Fragment.instantiate(getActivity(),SMPresetFragment.class.getName());

                    }

                    return presetFragment;
                default:
                    // Positions outside 0 to 2 have no page, and getCount keeps the pager from
                    // asking for them.
                    return null;
            }
        }




        @Override
        public CharSequence getPageTitle(int position) {


            switch (position) {
                case 0:
                    return SEARCH_FRAGMENT_TEXT;
                case 1:
                    return BROWSE_FRAGMENT_TEXT;
                case 2:
                    return PRESETS_FRAGMENT_TEXT;
                default:
                    // Positions outside 0 to 2 fall back to the superclass title.
                    return super.getPageTitle(position);
            }


        }

        @Override
        public int getCount() {
            return NUM_OF_FRAGMENTS;
        }
    }

}
