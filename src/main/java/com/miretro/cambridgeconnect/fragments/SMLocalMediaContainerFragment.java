/*
 * Shows the top level of the on-device music library as a menu of three entries (Albums, Artist
 * albums and Genres), in a grid or a list depending on the "GridViewOn" preference. onCreateView
 * rebuilds the entries and finds both views. onActivityCreated then shows one view, attaches a
 * matching adapter and listens for clicks. A click builds an SMLocalMediaFragment whose arguments
 * carry the container type and title for that position, and hands it to itemSelected. The toolbar
 * title comes from the "TITLE" argument.
 */
package com.miretro.cambridgeconnect.fragments;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.views.adapters.GridAdapter;
import com.miretro.cambridgeconnect.views.adapters.MenuAdapter;

import java.util.ArrayList;

public class SMLocalMediaContainerFragment extends SMBaseFragment implements
        AdapterView.OnItemClickListener {
	
	ListView listView;
    GridView gridview = null;

    /**
     * The order of this list sets the position each entry takes in the adapters. Those positions
     * are what the two lookup methods below map.
     */
    ArrayList<DIDLItem> menuArray = new ArrayList<DIDLItem>();
    /**
     * Taken from the "TITLE" argument; null when that argument is absent.
     */
    private String mCurrentPathName;

    @Override
    protected void ccUpnpServiceConnected() {

    }

    @Override
    protected void ccUpnpServiceDisconnected() {

    }

    @Override
    protected String getToolBarTitle() {
        // Returns an empty string instead of null when no title was passed.
        if (mCurrentPathName == null)
            return "";
        else
            return mCurrentPathName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null)
            mCurrentPathName = this.getArguments().getString("TITLE");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.music_container_fragment,
                container, false);

        DIDLItem item;

        // The list is cleared before refilling so that recreating the view, for example when the
        // fragment returns from the back stack, does not append a second set of entries.
        menuArray.clear();
        item = new DIDLItem();
        item.title = getString(R.string.albums_title);
        // The first two entries share the album class and differ only in title. onItemClick tells
        // them apart by position, not by class.
        item.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_ALBUM;
        menuArray.add(item);

        item = new DIDLItem();
        item.title = getString(R.string.artist_albums_title);
        item.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_ALBUM;
        menuArray.add(item);

        item = new DIDLItem();
        item.title = getString(R.string.genres_title);
        item.upnp_class = DIDLItem.UPnPClass.UPNP_CLASS_CONTAINER_GENRE;
        menuArray.add(item);

        // Both views are in the layout; onActivityCreated decides which one is shown.
        gridview = (GridView) rootView.findViewById(R.id.music_container_gridview);
        listView = (ListView) rootView.findViewById(R.id.music_container_listview);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Grid is the default when the preference has never been set. The hidden view is made
        // INVISIBLE rather than GONE, so it still takes up its place in the layout.
        if (prefs.getBoolean("GridViewOn", true)) {
            isGrid = true;
            GridAdapter gridAdapter = new GridAdapter(getActivity(), menuArray,
                    null);
            gridview.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            gridview.setAdapter(gridAdapter);
            gridview.setOnItemClickListener(this);
        } else {
            isGrid = false;
            MenuAdapter adapter = new MenuAdapter(getActivity(), 0, menuArray, null);
            gridview.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the flag is refreshed here. The adapter and visibility chosen in onActivityCreated
        // stay as they were.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("GridViewOn", true)) {
            isGrid = true;
        } else {
            isGrid = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so the grid or list state is carried in the saved instance state.
        outState.putBoolean("GRID_STATE", isGrid);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position,
                            long arg3) {
        // Example: tapping the first entry passes CONTAINER_TYPE 1 with the Albums title, and
        // tapping the third passes 4 with the Genres title.
        SMLocalMediaFragment localMediaView = new SMLocalMediaFragment();
        Bundle args = new Bundle();
        args.putInt("CONTAINER_TYPE", getMediaItemForPosition(position));
        args.putString("TITLE", getMediaTitleForPosition(position));
        localMediaView.setArguments(args);
        itemSelected(localMediaView);
    }

    /**
     * Returns the title string for a menu position, or an empty string for a position outside 0 to
     * 4.
     */
    private String getMediaTitleForPosition(int aPostion) {
        String mediaTitle = "";
        switch (aPostion) {
            case 0:
                mediaTitle = getString(R.string.albums_title);
                break;
            case 1:
                mediaTitle = getString(R.string.artist_albums_title);
                break;
            case 2:
                mediaTitle = getString(R.string.genres_title);
                break;
            case 3:
                mediaTitle = getString(R.string.songs_title);
                break;
            case 4:
                mediaTitle = getString(R.string.playlists_title);
                break;
        }
        return mediaTitle;
    }

    // Maps a menu position to the container type passed to SMLocalMediaFragment
    private int getMediaItemForPosition(int aPostion) {
        // Returns -1 for positions outside 0 to 4. Positions 0 and 1 map to 1 and 0, so Albums
        // gets type 1 and Artist albums gets type 0.
        int mediaItem = -1;
        switch (aPostion) {
            case 0:
                mediaItem = 1;
                break;
            case 1:
                mediaItem = 0;
                break;
            case 2:
                mediaItem = 4;
                break;
            case 3:
                mediaItem = 2;
                break;
            case 4:
                mediaItem = 3;
                break;
        }
        return mediaItem;
    }


}
