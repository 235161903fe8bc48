/*
 * Switches between the search, browse and preset radio pages with three image buttons instead of a
 * pager. Each button's click stores the chosen mode in radioMode and calls switchRadioTab, which
 * marks only that button as selected and calls the matching display method. Each display method
 * creates its fragment on first use, keeps it in a field, and puts it in radio_detail_layout
 * through the child fragment manager under a fixed tag. onActivityCreated clears the cached
 * fragments and shows the search page, so search is always the starting page.
 */
package com.miretro.cambridgeconnect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.miretro.cambridgeconnect.R;

public class SMRadioTabFragment extends Fragment {


    ImageButton searchTabButton = null;
    ImageButton browseTabButton = null;
    ImageButton presetTabButton = null;

    /**
     * Cached page fragments; each is null until its display method first creates it, and all are
     * reset to null in onActivityCreated.
     */
    Fragment searchFragment = null;
    Fragment browseFragment = null;
    Fragment presetFragment = null;

    //mode
    public static final int RADIO_MODE_SEARCH = 0;
    public static final int RADIO_MODE_BROWSE = 1;
    public static final int RADIO_MODE_PRESETS = 2;


    //fragments
    public static final String searchFragmentTag = "SEARCH_FRAGMENT";
    /**
     * Passed to replace, so the fragment being shown can be found by tag in the child fragment
     * manager.
     */
    public static final String browseFragmentTag = "BROWSE_FRAGMENT";
    public static final String presetFragmentTag = "PRESET_FRAGMENT";


    /**
     * Set by the button listeners just before switchRadioTab reads it; it starts as search and is
     * reset to search in onActivityCreated.
     */
    private int radioMode = RADIO_MODE_SEARCH;


    /**
     * Fragment.instantiate and fragment re-creation need a public no-argument constructor.
     */
    public SMRadioTabFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.radio_tab_layout, container, false);

        searchTabButton = (ImageButton) rootView.findViewById(R.id.search_tab_button);
        searchTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                radioMode = SMRadioTabFragment.RADIO_MODE_SEARCH;
                switchRadioTab();
            }
        });

        browseTabButton = (ImageButton) rootView.findViewById(R.id.browse_tab_button);
        browseTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                radioMode = SMRadioTabFragment.RADIO_MODE_BROWSE;
                switchRadioTab();
            }
        });

        presetTabButton = (ImageButton) rootView.findViewById(R.id.preset_tab_button);
        presetTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                radioMode = SMRadioTabFragment.RADIO_MODE_PRESETS;
                switchRadioTab();
            }
        });


        return rootView;

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        //set default search button to true
        searchTabButton.setSelected(true);
        radioMode = RADIO_MODE_SEARCH;


        //reset the fragments and display the search fragment
        searchFragment = null;
        // Clearing the cache makes each onActivityCreated call build a new search fragment instead
        // of reusing a held one.
        browseFragment = null;
        presetFragment = null;
        displaySearchFragment();


    }


    @Override
    public void onResume() {


        super.onResume();

    }



    private void switchRadioTab() {

        // Each case selects exactly one button and deselects the other two; a mode outside the
        // three constants changes nothing.
        switch (radioMode) {
            //default is search
            case RADIO_MODE_SEARCH:

                presetTabButton.setSelected(false);
                browseTabButton.setSelected(false);
                searchTabButton.setSelected(true);
                displaySearchFragment();

                break;

            case RADIO_MODE_BROWSE:

                presetTabButton.setSelected(false);
                browseTabButton.setSelected(true);
                searchTabButton.setSelected(false);

                displayBrowseFragment();

                break;
            case RADIO_MODE_PRESETS:

                searchTabButton.setSelected(false);
                browseTabButton.setSelected(false);
                presetTabButton.setSelected(true);
                displayPresetFragment();

                break;

            default:
                break;
        }


    }



    /*
     *
     * This method is called to create SMRecivaSearchFragment object and display
     * this as the fragment in the R.layout.
     *
     */


    private void displaySearchFragment() {

        FragmentActivity act = getActivity();
        // getActivity is null when the fragment is not attached, and the method then returns
        // without creating or showing anything.
        if (act == null) {
            return;
        }

        // replace removes whatever fragment radio_detail_layout holds and adds no back-stack
        // entry. The cached instance is added again when its tab is chosen later.
        if (searchFragment == null) {
            searchFragment = Fragment.instantiate(getActivity(), SMRecivaSearchFragment.class.getName());
        }


        // show the fragment in the detail layout
        getChildFragmentManager().beginTransaction().replace(R.id.radio_detail_layout, searchFragment, searchFragmentTag).commit();

    }

    /*
     *
     * This method is called to create SMPresetFragment object and display this
     * as the fragment in the R.layout.
     *
     */


    private void displayPresetFragment() {

        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        // Reused on later visits, so switching back to presets shows the same fragment object,
        // which reloads its list in onResume.
        if (presetFragment == null) {
            presetFragment = Fragment.instantiate(getActivity(), SMPresetFragment.class.getName());

        }

        // show the fragment in the detail layout
        getChildFragmentManager().beginTransaction().replace(R.id.radio_detail_layout, presetFragment, presetFragmentTag).commit();


    }


    /**

     * This method is called to create SMRecivaBrowseFragment object and display
     * this as the fragment in the R.layout.
     */

    private void displayBrowseFragment() {

        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }

        // As with search and presets, the browse fragment is built only once per cache reset.
        if (browseFragment == null) {
            browseFragment = Fragment.instantiate(getActivity(), SMRecivaBrowseFragment.class.getName());
        }

        // show the fragment in the detail layout
        getChildFragmentManager().beginTransaction().replace(R.id.radio_detail_layout, browseFragment, browseFragmentTag).commit();

    }


}
