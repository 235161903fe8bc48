/*
 * Shows a titleless dialog listing genre or location filters fetched from the current UPnP device.
 * Once the activity exists it binds to SMUPnPService. When the service connects, it sends
 * GetGenreList or GetLocationList to the current device and registers a listener that removes
 * itself when a matching result arrives. The returned XML is parsed into SearchFilterItem rows
 * with an "All" entry in front, and the adapter redraws. Tapping a row passes the browse type and
 * item to SMRadioActivity and dismisses the dialog.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMUPnPService;
import com.miretro.cambridgeconnect.XML.SearchFilterXMLHandler;
import com.miretro.cambridgeconnect.activities.SMRadioActivity;
import com.miretro.cambridgeconnect.objects.SearchFilterItem;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.SAXException;

public class SMBrowseDialogFragment extends DialogFragment implements ServiceConnection {
    /**
     * Set only while the service is bound, and cleared again on unbind or disconnect.
     */
    public SMUPnPService mBoundService = null;
    private BrowseAdapter adapter;
    private ListView listView;

    /**
     * The adapter is built around this same list object, but browseUpdate later points this field
     * at a freshly parsed list.
     */
    private ArrayList<SearchFilterItem> itemList = new ArrayList<>();

    // 110 = genre browse, 112 = location browse
    private int browseType = -1;

    private RelativeLayout loadingView = null;
    private RelativeLayout noDeviceConnectedMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must have been set or this throws. A missing key yields 0, which matches
        // neither browse type, so no title is set and no action is sent.
        browseType = this.getArguments().getInt("BROWSE_TYPE");

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.browse_fragment, container, false);
        loadingView = (RelativeLayout)rootView.findViewById(R.id.loading_layout);
        loadingView.setVisibility(View.VISIBLE);
        noDeviceConnectedMessage = (RelativeLayout)rootView.findViewById(R.id.no_device_layout);
        noDeviceConnectedMessage.setVisibility(View.INVISIBLE);
        listView = (ListView)rootView.findViewById(R.id.listview);

        TextView titleView = (TextView)rootView.findViewById(R.id.title_label);
        if(browseType == 112) {
            titleView.setText( getString(R.string.browse_locations_title));
        }
        else if ( browseType == 110) {
            titleView.setText(getString(R.string.browse_genre_title));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bound through the application context, so onDestroyView must unbind through that same
        // context.
        this.getActivity().getApplicationContext().bindService(new Intent(this.getActivity(),
                SMUPnPService.class), this, Context.BIND_ADJUST_WITH_ACTIVITY);

        adapter = new BrowseAdapter(this.getActivity(), R.layout.preset_row_item, itemList, loadingView);
        listView.setAdapter(adapter);
        listView.setFastScrollAlwaysVisible(true);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position indexes itemList, whose contents match the adapter's rows. The cast
            // requires the hosting activity to be an SMRadioActivity.
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                ((SMRadioActivity)getActivity()).setSearchFilter(browseType, itemList.get(position));
                SMBrowseDialogFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keys are forwarded to the application's controller dispatch. A missing fragment
                // manager or a thrown exception returns false, so the dialog handles the key
                // normally.
                if(getFragmentManager() != null) {
                    try {
                        return SMApplication.getInstance().dispatchKeyEventController(event, getFragmentManager());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        SMUPnPService.LocalBinder binder = (SMUPnPService.LocalBinder) service;
        mBoundService = binder.getService();

        final UPnP upnp = mBoundService.getUPnP();
        // With no UPnP instance nothing changes and the loading view stays up.
        if(upnp != null){
            if(upnp.getCurrentDevice() == null){
                loadingView.setVisibility(View.INVISIBLE);
                noDeviceConnectedMessage.setVisibility(View.VISIBLE);
            }
            else {
                final SMUPnPDevice currentDevice = upnp.getCurrentDevice();
                if(browseType == 110) {
                    upnp.sendActionWithArgsOnDevice("GetGenreList", null, currentDevice.udn);
                } else if(browseType == 112) {
                    upnp.sendActionWithArgsOnDevice("GetLocationList", null, currentDevice.udn);
                } else {
                    // Any other browse type sends no action and registers no listener.
                    return;
                }
                // The listener receives every action result. Results with unrelated action names
                // return early and leave it registered.
                upnp.addActionResultListener(new ActionUpdateListener() {
                    @Override
                    public void actionResult(HashMap<String, String> actionData) {
                        String actionName = actionData.get("actionName");
                        String responseChar = "";
                        if (actionName.equals("GetGenreList")) {
                            // Removal happens before the null check, so a response without a
                            // payload still unregisters the listener.
                            upnp.removeActionResultListener(this);
                            responseChar = actionData.get("GenreXML");
                            if (responseChar == null) return;

                            browseUpdate(responseChar);
                        } else if (actionName.equals("GetCodecList")) {
                            upnp.removeActionResultListener(this);
                            responseChar = actionData.get("CodecList");
                            if(responseChar == null) return;

                            // For example "MP3,AAC" gives the rows All, MP3 and AAC, each with id
                            // -1. These are appended straight to itemList rather than going
                            // through browseUpdate.
                            String[] codecArray = responseChar.split(",");
                            SearchFilterItem firstItem = new SearchFilterItem("All", -1);
                            itemList.add(firstItem);
                            for(String codec : codecArray) {
                                SearchFilterItem item = new SearchFilterItem();
                                item.title = codec;
                                item.id = -1;
                                itemList.add(item);
                            }
                        } else if (actionName.equals("GetLocationList")) {
                            upnp.removeActionResultListener(this);
                            responseChar = actionData.get("LocationXML");
                            if (responseChar == null) return;

                            browseUpdate(responseChar);
                        } else
                            return;

                        // Reached only after one of the three matching branches has run.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        this.getActivity().getApplicationContext().unbindService(this);
        // Cleared here because unbinding does not trigger onServiceDisconnected.
        mBoundService = null;
        super.onDestroyView();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        mBoundService = null;
    }

    private void browseUpdate(String result){
        try{
            SearchFilterXMLHandler searchObj = new SearchFilterXMLHandler();
            Xml.parse(result, searchObj);
            // The adapter still holds the list it was created with, so the parsed items reach the
            // screen only through updateData below.
            this.itemList = searchObj.itemsArray;
            SearchFilterItem firstItem = new SearchFilterItem("All", -1);
            // For example, a parsed [Rock, Jazz] becomes [All, Rock, Jazz], with "All" carrying id
            // -1.
            itemList.add(0, firstItem);
            loadingView.setVisibility(View.INVISIBLE);
            adapter.updateData(itemList);
        }catch(SAXException e){
            e.printStackTrace();
            Log.i("locationXMLParseHandler", "parse failed");
        }
    }

    /**
     * Keeps its own reference to the list it was given and draws each row with only the item's
     * title.
     */
    private class BrowseAdapter extends ArrayAdapter<SearchFilterItem> {
        private ArrayList<SearchFilterItem> mItems;
        private RelativeLayout loadingView = null;
        private Context context = null;

        BrowseAdapter(Context context, int textViewResourceId, ArrayList<SearchFilterItem> objects, RelativeLayout loadingView) {
            super(context, textViewResourceId, objects);
            mItems = objects;
            this.loadingView = loadingView;
            this.context = context;
        }

        void updateData(ArrayList<SearchFilterItem> objects) {
            // Clears and refills the adapter's own list in place, so the list object ArrayAdapter
            // was built with stays in use.
            mItems.clear();
            mItems.addAll(objects);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The loading view is hidden the first time the list view asks for a non-zero count,
            // which covers both the XML and codec paths.
            if (mItems.size() > 0) {
                loadingView.setVisibility(View.INVISIBLE);
            }
            return mItems.size();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView,@NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given, and inflates a new one only otherwise.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.search_results_row_item, parent, false);
            }
            SearchFilterItem item = mItems.get(position);

            TextView title = (TextView)convertView.findViewById(R.id.station_title_text);
            title.setText(item.title);

            return convertView;
        }
    }
}
