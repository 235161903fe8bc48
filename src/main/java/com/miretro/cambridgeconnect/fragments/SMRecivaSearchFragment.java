/*
 * Lists internet radio station search results and lets the user tune the current player to a
 * station or save it as a preset. Results arrive as local broadcasts on
 * "search_results-available-event" and replace the contents of resultsList, which the adapter
 * reads from directly. A tap first checks the UPnP service, the current device and its idle mode,
 * then sends SetStationId to that device. A long press or a row's add button opens the preset
 * dialog. onActivityCreated relies on the list and search views that onCreateView finds.
 */
package com.miretro.cambridgeconnect.fragments;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.StationItem;
import com.miretro.cambridgeconnect.XML.StationWrapper;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SMRecivaSearchFragment extends Fragment {
    private SearchView searchView = null;

    private RelativeLayout loadingView = null;
    private RelativeLayout noDeviceConnectedView = null;

    private SearchResultsAdapter m_adapter = null;
    ListView listview = null;
    private ArrayList<StationItem> resultsList = new ArrayList<StationItem>();

    /**
     * Handles the broadcast according to its "ARG" extra. "SEARCHING" does nothing,
     * "NO_SEARCH_RESULTS" shows a short toast, and "SEARCH_RESULTS" unpacks a StationWrapper and
     * swaps in its stations. Any other value has no effect.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The intent filter already limits delivery to this action; this check also returns
            // early on a null intent.
            if (intent == null || !intent.getAction().contentEquals("search_results-available-event"))
                return;

            String arg = intent.getStringExtra("ARG");
            switch (arg) {
                case "SEARCHING":
                    break;
                case "NO_SEARCH_RESULTS":
                    Toast.makeText(getActivity(), getString(R.string.no_results_found_text), Toast.LENGTH_SHORT).show();
                    break;
                case "SEARCH_RESULTS":
                    StationWrapper results =
                            (StationWrapper) intent.getParcelableExtra("SEARCH_RESULTS");
                    // m_adapter is created in onActivityCreated, before the receiver is registered
                    // there, so it exists by the time a broadcast can arrive.
                    m_adapter.updateData(results.stations);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.iradio_search_layout, container, false);

        listview = (ListView) view.findViewById(R.id.iRadioSearchresultsListView);

        loadingView = (RelativeLayout) view.findViewById(R.id.loading_layout);
        // The loading overlay starts hidden, and getCount hides it again whenever the adapter
        // reports at least one result.
        loadingView.setVisibility(View.INVISIBLE);

        noDeviceConnectedView = (RelativeLayout)view.findViewById(R.id.no_device_layout);
        // This overlay stays hidden until a tap finds no usable player.
        noDeviceConnectedView.setVisibility(View.INVISIBLE);

        searchView = (SearchView) view.findViewById(R.id.iRadioSearchView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // The adapter is given resultsList itself, so updateData's clear and addAll change the
        // same list the ArrayAdapter reads.
        m_adapter = new SearchResultsAdapter(getActivity(), R.layout.preset_row_item, resultsList);
        listview.setAdapter(m_adapter);
        listview.setFastScrollEnabled(true);

        this.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final UPnP upnp = SMApplication.getInstance().getUPnP();
                // Set by any of three failure cases: no UPnP service, no current device, or a
                // device in idle mode. Each case shows its own long toast first.
                boolean showNoDeviceScreen = false;
                SMUPnPDevice spf = null;
                if(upnp == null) {
                    Toast.makeText(getActivity(), getString(R.string.no_cambridge_connect_upnp_service), Toast.LENGTH_LONG).show();
                    showNoDeviceScreen = true;
                }
                else {
                    spf = upnp.getCurrentDevice();
                    if (spf == null) {
                        Toast.makeText(getActivity(), getString(R.string.no_player_detected), Toast.LENGTH_LONG).show();
                        showNoDeviceScreen = true;
                    }
                    else {
                        // idling
                        if (spf.idleModeEnabled()) {
                            Toast.makeText(getActivity(), spf.friendlyName + getString(R.string.idle_mode_no_access), Toast.LENGTH_LONG).show();
                            showNoDeviceScreen = true;
                        }
                    }
                }
                if (!showNoDeviceScreen) {
                    // When showNoDeviceScreen is false, both upnp and spf passed their null
                    // checks, so they can be used below without further checks.
                    final StationItem stationSelected = m_adapter.getItem(position);
                    if (stationSelected == null) {
                        return;
                    }

                    // Vertical toast offset from the bottom edge: 120 on phones, 20 on tablets.
                    // For example, on a tablet the connecting toast sits 20 pixels up.
                    int offset = 120;
                    if (SMApplication.getInstance().isTablet()) {
                        offset = 20;
                    }
                    Toast screenToast = Toast.makeText(getActivity(), getString(R.string.connecting_to_station) + " " + stationSelected.stationName, Toast.LENGTH_SHORT);
                    screenToast.setGravity(Gravity.BOTTOM, 0, offset);
                    screenToast.show();
                    Map<String, String> argList = new HashMap<String, String>();
                    // The station id is sent as a string under the argument name NewStationIdValue
                    // and addressed to the device by its udn.
                    argList.put("NewStationIdValue", stationSelected.stationId.toString());
                    upnp.sendActionWithArgsOnDevice("SetStationId", argList, spf.udn);
                    // The listener removes itself once a result arrives whose actionName is
                    // SetStationId. Results for other actions leave it registered.
                    upnp.addActionResultListener(new ActionUpdateListener() {
                        @Override
                        public void actionResult(HashMap<String, String> resultDictionary) {
                            String action = resultDictionary.get("actionName");
                            if (action.equals("SetStationId")) {
                                upnp.removeActionResultListener(this);
                            }
                        }
                    });
                }
                else {
                    noDeviceConnectedView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Long press goes straight to the preset dialog without checking for a player, unlike a
        // tap.
        this.listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final StationItem stationSelected = m_adapter.getItem(position);
                savePreset(stationSelected);
                // Returning true consumes the event, so the list does not treat the press as an
                // ordinary click afterwards.
                return true;
            }
        });

        // Ties the view to the activity's searchable configuration and keeps the query field
        // expanded with a submit button.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);

        searchView.setSubmitButtonEnabled(true);
        // update UI

        int search_plate_id =
                searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        // The plate, text field and magnifier are framework-internal views with no public ids, so
        // they are looked up by their "android:id/..." names at runtime; the null checks skip
        // styling when a lookup finds nothing.
        View search_plate = searchView.findViewById(search_plate_id);
        if (search_plate != null) {
            search_plate.setBackgroundColor(getResources().getColor(R.color.sm_search_button_gray));
            int search_text_id =
                    search_plate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView search_text = (TextView) search_plate.findViewById(search_text_id);
            if (search_text != null) {
                search_text.setTextColor(Color.WHITE);
                search_text.setHintTextColor(Color.WHITE);
            }

            int magnifier_icon_id =
                    getResources().getIdentifier("android:id/search_mag_icon", null, null);
            // Swaps in the app's search icon and paints the icon's parent layout the same gray as
            // the plate, so the whole bar matches.
            ImageView searchViewIcon = (ImageView) searchView.findViewById(magnifier_icon_id);
            searchViewIcon.setImageResource(R.drawable.icon_search);
            LinearLayout linearLayoutSearchView = (LinearLayout) searchViewIcon.getParent();
            linearLayoutSearchView.setBackgroundColor(getResources().getColor(R.color.sm_search_button_gray));
        }

        // register for search result notifications
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("search_results-available-event"));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated; it must happen here, while
        // getActivity() still returns the host.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Hands the station to SMPresetDialogFragment under the "STATION_ITEM" key and shows it with
     * no tag. Called from both the long press and each row's add button.
     */
    private void savePreset(StationItem stationItem) {
        SMPresetDialogFragment confirm = new SMPresetDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("STATION_ITEM", stationItem);
        confirm.setArguments(args);
        confirm.show(getFragmentManager(), null);
    }

    /**
     * Caches a row's title and add-preset button in the row's tag, so a recycled row skips
     * findViewById.
     */
    private class ViewHolder
    {
        public TextView itemTitle;
        public ImageButton itemAddPreset;
    }

    private class SearchResultsAdapter extends ArrayAdapter<StationItem> {

        /**
         * The same list passed to super, which is resultsList, so reads here and in ArrayAdapter
         * stay in step.
         */
        private ArrayList<StationItem> mItems;

        public SearchResultsAdapter(Context context, int textViewResourceId, ArrayList<StationItem> items) {
            super(context, textViewResourceId, items);

            mItems = items;
        }

        /**
         * Replaces every item with the new batch, then notifies the list so visible rows are
         * rebound. An empty batch leaves the list empty.
         */
        public void updateData(ArrayList<StationItem> items) {
            mItems.clear();
            mItems.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public StationItem getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getCount() {
            // Counting also has a side effect: any non-empty result hides the loading overlay. An
            // empty list leaves the overlay as it is.
            if (mItems.size() > 0) {
                loadingView.setVisibility(View.INVISIBLE);
            }
            return mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater)getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // this is the layout of the list item
                convertView = inflater.inflate(
                        R.layout.iradio_search_results_item,
                        parent,
                        false);

                holder = new ViewHolder();
                holder.itemTitle = (TextView) convertView.findViewById(R.id.station_title_text);
                holder.itemAddPreset = (ImageButton) convertView.findViewById(R.id.add_radio_preset);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            // Reads from mItems, the same list super.getItem uses, so the row shown and the
            // station a tap selects match by position.
            final StationItem item = mItems.get(position);

            if (item != null) {
                holder.itemTitle.setText(item.stationName);
            }

            // The listener is reset on every bind, so a recycled row's button saves the station
            // now shown rather than the one the row first held.
            holder.itemAddPreset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePreset(item);
                }
            });

            return convertView;
        }

    }
}
