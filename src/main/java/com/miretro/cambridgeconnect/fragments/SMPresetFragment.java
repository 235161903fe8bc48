/*
 * Shows the presets stored on the current UPnP player as a list, and lets the user play or delete
 * them. Loading is a chain of asynchronous device actions: getNumberOfPresets asks for a count,
 * its result listener calls getPresetList for presets 1 through that count, and that listener
 * posts the returned XML to a Handler whose handleMessage calls presetUpdate to parse it into
 * presetList. presetList is shared with the adapter, so each change to it is followed by
 * notifyDataSetChanged. The receiver registered in onResume restarts the load when a preset is
 * added or the player connects or turns on, and a generation counter makes replies from superseded
 * loads be ignored. Every device action first checks for the UPnP service and a current, non-idle
 * device; otherwise it toasts and shows the no-device view.
 */
package com.miretro.cambridgeconnect.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.XML.PresetXMLHandler;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.Preset;
import com.miretro.cambridgeconnect.views.adapters.PresetAdapter;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class SMPresetFragment extends Fragment {


    private ListView listview = null; //preset list view
    private PresetAdapter m_adapter = null; //adapter used for listview
    /**
     * Backing list handed to m_adapter; it is emptied when each load starts and appended to by
     * presetUpdate, so its positions match the list rows.
     */
    private ArrayList<Preset> presetList = new ArrayList<Preset>(); //list of presets

    /**
     * Shown while presets load; refreshViews and presetUpdate toggle it against the list and the
     * no-device message.
     */
    private RelativeLayout loadingView = null;
    private RelativeLayout noDeviceConnectedMessage = null;


    /**
     * Fragment.instantiate, which creates this fragment, needs a public no-argument constructor.
     */
    public SMPresetFragment() {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.preset_fragment, container, false);

        listview = (ListView) view.findViewById(R.id.listview);

        loadingView = (RelativeLayout) view.findViewById(R.id.loading_layout);


        noDeviceConnectedMessage = (RelativeLayout) view.findViewById(R.id.no_device_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The adapter gets the same presetList that the load and delete paths edit, and each of
        // those paths calls notifyDataSetChanged after changing it.
        m_adapter = new PresetAdapter(getActivity(), R.layout.preset_row_item, presetList, loadingView);
        listview.setAdapter(m_adapter);


        // Long-pressing a row opens the menu built in onCreateContextMenu, and
        // onContextItemSelected handles the choice.
        registerForContextMenu(listview);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // selectPreset takes a 1-based position and subtracts one again, so tapping the
                // first row (position 0) passes 1 and reads presetList.get(0).
                selectPreset(position + 1);
            }


        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // With no UPnP service the receiver is not registered, and only the no-device view is
        // shown.
        UPnP upnp = SMApplication.getInstance().getUPnP();


        if (upnp != null) {

            IntentFilter filter = new IntentFilter();
            filter.addAction("INTENT_LOCALBROADCAST_PRESET_ADDED");
            filter.addAction("INTENT_LOCALBROADCAST_DEVICE");
            // Registered here and removed in onPause, so broadcasts are handled only while the
            // fragment is resumed.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDeviceConnectedReceiver, filter);


            // get a list of presets from the current device
            final SMUPnPDevice currentDevice = upnp.getCurrentDevice();

            //if there is no usable device show the no device view

            if (currentDevice == null) {


                refreshViews(false);
            } else if (currentDevice.idleModeEnabled()) {

                refreshViews(false);

            }

            // Runs even when the checks above failed; it repeats them, so a missing or idle device
            // also produces a toast.
            getNumberOfPresets();
        } else {
            refreshViews(false);
        }

    }

    @Override
    public void onPause() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDeviceConnectedReceiver);

        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.preset_menu_context, menu);


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row index, which deletePreset uses directly as an index into
        // presetList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;
        switch (item.getItemId()) {

            case R.id.delete_preset:

                deletePreset(listPosition);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }



    /*****

     broadcast receiver called when a new preset is added or the device status changes

     ******/

    private BroadcastReceiver mDeviceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();


            switch (action) {
                case "INTENT_LOCALBROADCAST_PRESET_ADDED":

                    //a preset was added, reload the list
                    getNumberOfPresets();

                    break;
                case "INTENT_LOCALBROADCAST_DEVICE":

                    // This status decides between reloading the list and showing the no-device
                    // view.
                    Global.CONNECTED_PLAYER_STATUS status = (Global.CONNECTED_PLAYER_STATUS) intent.getSerializableExtra("INTENT_EXTRA_DEVICE_STATUS");

                    final UPnP upnp = SMApplication.getInstance().getUPnP();
                    switch (status) {
                        // CONNECTED has no break and falls through to ON, so both statuses reload
                        // when a current device exists.
                        case CONNECTED:


                        case ON:

                            // reload the presets if there is a current device

                            if (upnp != null && upnp.getCurrentDevice() != null) {
                                getNumberOfPresets();
                            }

                            break;
                        // Any other status swaps the list for the no-device view, while presetList
                        // itself is left as it is.
                        default:

                            //if there is no currentdevice display no device view
                            refreshViews(false);
                            break;


                    }

                    break;

            }


        }
    };

    /********************************************************************

     method calls an upnp action on the current upnp device that removes
     a preset from the player.

     @param index - this is the index of the item to be removed from list

     *********************************************************************/
    private void deletePreset(final int index) {

        boolean errorflag = false;
        //get errors
        String errormessage = "";


        //this is the index in the preset list
        final int __index = index;


        UPnP upnp = SMApplication.getInstance().getUPnP();

        SMUPnPDevice currentDevice = null;

        //check for errors
        if (upnp == null) {
            errorflag = true;
            errormessage = getString(R.string.no_cambridge_connect_upnp_service);
            Toast.makeText(getActivity(), errormessage, Toast.LENGTH_LONG).show();
        } else {
            currentDevice = upnp.getCurrentDevice();

            if (currentDevice == null) {
                errorflag = true;
                errormessage = getString(R.string.no_player_detected);
                Toast.makeText(getActivity(), errormessage, Toast.LENGTH_LONG).show();
            } else if (currentDevice.idleModeEnabled()) {
                errorflag = true;
                errormessage = currentDevice.friendlyName + getString(R.string.idle_mode_no_access);
                Toast.makeText(getActivity(), errormessage, Toast.LENGTH_LONG).show();
            }
        }


        //display no device screen if there is no device connected
        if (errorflag) {


            refreshViews(false);
            return;
        }


        // The row position picks the Preset, but the device receives its presetId, not the
        // position.
        final Preset __preset = presetList.get(index);

        Map<String, String> args = new HashMap<String, String>();

        args.put("PresetNumber", Integer.toString(__preset.presetId));
        //call action on the upnp device
        upnp.sendActionWithArgsOnDevice("DeletePreset", args, currentDevice.udn);


        //listen for the action result
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> message) {

                String action = message.get("actionName");

                // Only a DeletePreset result is acted on; other action results pass by and leave
                // this listener registered.
                if (action.equals("DeletePreset")) {

                    upnp.removeActionResultListener(this);

                    // __index was captured when the delete was requested, and the row at that
                    // position is removed on the first DeletePreset reply, because the reply's
                    // values are not read.
                    presetList.remove(__index);

                    m_adapter.notifyDataSetChanged();

                }


            }
        });

    }

    /**
     * true shows only the loading view and false shows only the no-device message. Neither branch
     * makes the list visible; presetUpdate does that after a successful parse.
     */
    private void refreshViews(boolean isLoading) {

        if (isLoading) {

            loadingView.setVisibility(View.VISIBLE);
            listview.setVisibility(View.INVISIBLE);
            noDeviceConnectedMessage.setVisibility(View.INVISIBLE);

        } else {

            //update UI
            loadingView.setVisibility(View.INVISIBLE);
            listview.setVisibility(View.INVISIBLE);
            noDeviceConnectedMessage.setVisibility(View.VISIBLE);


        }


    }

    /****************************************************************************************************************************************************

     private method for handling the selection of a preset in the list view.
     the position value needs to be converted to the preset object in the presetList.

     ******************************************************************************************************************************************************/
    private void selectPreset(final int position) {

        //get the item in the list with the position id.
        Preset p = presetList.get(position - 1);


        //call play current preset method
        playPresetAtIndex(p.presetId);


    }


    /****************************************************************************************************************************************************

     * send a play preset to upnp
     * @param index

     *
     *
     ******************************************************************************************************************************************************/


    private void playPresetAtIndex(final int index) {


        UPnP upnp = SMApplication.getInstance().getUPnP();
        boolean errorFlag = false;

        SMUPnPDevice currentDevice = null;


        if (upnp == null) {
            Toast.makeText(getActivity(), getString(R.string.no_cambridge_connect_upnp_service), Toast.LENGTH_LONG).show();
            errorFlag = true;
        } else {
            currentDevice = upnp.getCurrentDevice();

            if (currentDevice == null) {
                Toast.makeText(getActivity(), getString(R.string.no_player_detected), Toast.LENGTH_LONG).show();
                errorFlag = true;
            } else if (currentDevice.idleModeEnabled()) {

                Toast.makeText(getActivity(), currentDevice.friendlyName + getString(R.string.idle_mode_no_access), Toast.LENGTH_LONG).show();
                errorFlag = true;
            }
        }


        if (errorFlag) {

            //if there is no device connected

            refreshViews(false);
            return;

        }


        Map<String, String> arg = new HashMap<String, String>();

        // index here holds the presetId that selectPreset passes, and it is sent as the device's
        // preset number.
        arg.put("NewPresetNumberValue", Integer.toString(index));

        // No result listener is registered for PlayPreset, so its reply is not handled in this
        // fragment.
        Toast.makeText(getActivity(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();

        //call action on the upnp device
        upnp.sendActionWithArgsOnDevice("PlayPreset", arg, currentDevice.udn);

    }



    /****************************************************************************************************************************************************

     method to get the number of preset available on the current device .
     an action result listener receives the result and then requests the preset list.

     ******************************************************************************************************************************************************/

    private void getNumberOfPresets() {


        UPnP upnp = SMApplication.getInstance().getUPnP();
        boolean errorFlag = false;

        SMUPnPDevice currentDevice = null;


        if (upnp == null) {
            Toast.makeText(getActivity(), getString(R.string.no_cambridge_connect_upnp_service), Toast.LENGTH_LONG).show();
            errorFlag = true;
        } else {
            currentDevice = upnp.getCurrentDevice();

            if (currentDevice == null) {
                Toast.makeText(getActivity(), getString(R.string.no_player_detected), Toast.LENGTH_LONG).show();
                errorFlag = true;
            } else if (currentDevice.idleModeEnabled()) {

                Toast.makeText(getActivity(), currentDevice.friendlyName + getString(R.string.idle_mode_no_access), Toast.LENGTH_LONG).show();
                errorFlag = true;
            }
        }


        if (errorFlag) {

            //if there is no device connected

            refreshViews(false);
            return;

        }

        // The loading view is shown and the list emptied before asking, so rows from an earlier
        // load or device never mix with the new ones.
        refreshViews(true);


        presetList.clear();
        m_adapter.notifyDataSetChanged();

        // Each load bumps the generation, and listeners compare their captured value with the
        // field so replies to a superseded load are dropped. getPresetList reads this value but
        // does not bump it.
        final int requestGeneration = ++presetRequestGeneration;


        //call action on the upnp device
        upnp.sendActionWithArgsOnDevice("GetNumberOfPresets", null, currentDevice.udn);


        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> message) {

                String action = message.get("actionName");

                if (action.equals("GetNumberOfPresets")) {


                    // The listener is removed before the generation check, so a stale listener is
                    // detached even when its reply is ignored.
                    upnp.removeActionResultListener(this);

                    if (requestGeneration != presetRequestGeneration) {
                        return;
                    }

                    String presetlistXML = message.get("RetNumberOfPresetsValue");

                    // A reply without the count leaves the loading view showing and the list
                    // empty.
                    if (presetlistXML == null) {
                        return;
                    }

                    // request all presets from the device
                    numberOfPresets = Integer.parseInt(message.get("RetNumberOfPresetsValue"));


                    // Requests the whole range in one action; a count of 20 asks for presets 1 to
                    // 20. Integer.parseInt above throws NumberFormatException if the value is not
                    // a plain integer.
                    getPresetList(1, numberOfPresets);

                }


            }
        });

    }

    /**
     * Last count reported by the device; it is set only in the GetNumberOfPresets listener.
     */
    private int numberOfPresets;

    /**
     * Increased on each preset reload so listeners of an older request ignore the replies.
     */
    private volatile int presetRequestGeneration;
    /*****************

     method is called from the parse handler with the preset list xml

     @param xmlString

     ******************/


    private void presetUpdate(String xmlString) {
        try {


            PresetXMLHandler parser = new PresetXMLHandler();

            // Xml.parse throws SAXException on malformed XML; the catch below then leaves the
            // loading view up and the list empty.
            Xml.parse(xmlString, parser);
            Log.i("PRESET_PARSER", xmlString);

            // Items are appended, not replaced, because getNumberOfPresets emptied the list when
            // the load began.
            for (Preset p : parser.presetList) {

                presetList.add(p);
            }


            // Only the loading view and the list are toggled here; the no-device message was
            // hidden by refreshViews(true) when the load began.
            loadingView.setVisibility(View.INVISIBLE);
            listview.setVisibility(View.VISIBLE);

            m_adapter.notifyDataSetChanged();


        } catch (SAXException e) {
            e.printStackTrace();
            Log.i("PRESET_PARSER", "parse failed");
        }


    }

    /****************************************************************************************************************************************************

     private method for obtaining a list of preset for the current device

     ******************************************************************************************************************************************************/


    private void getPresetList(int startIndex, int endIndex) {


        UPnP upnp = SMApplication.getInstance().getUPnP();
        boolean errorFlag = false;

        SMUPnPDevice currentDevice = null;


        if (upnp == null) {
            Toast.makeText(getActivity(), getString(R.string.no_cambridge_connect_upnp_service), Toast.LENGTH_LONG).show();
            errorFlag = true;
        } else {
            currentDevice = upnp.getCurrentDevice();

            if (currentDevice == null) {
                Toast.makeText(getActivity(), getString(R.string.no_player_detected), Toast.LENGTH_LONG).show();
                errorFlag = true;
            } else if (currentDevice.idleModeEnabled()) {

                Toast.makeText(getActivity(), currentDevice.friendlyName + getString(R.string.idle_mode_no_access), Toast.LENGTH_LONG).show();
                errorFlag = true;
            }
        }


        if (errorFlag) {

            //if there is no device connected

            refreshViews(false);
            return;

        }


        // Created once and reused by later loads. A Handler built without a Looper argument
        // delivers messages on the Looper of the thread that constructed it.
        if (mPresetXMLParseHandler == null) {
            mPresetXMLParseHandler = new PresetXMLParseHandler(this);
        }

        Map<String, String> args = new HashMap<String, String>();

        //first preset of the range
        args.put("Start", Integer.toString(startIndex));
        //last preset of the range
        args.put("End", Integer.toString(endIndex));
        //call action on the upnp device
        final int requestGeneration = presetRequestGeneration;
        // The generation captured just above is the one set by the getNumberOfPresets call that
        // led here, so a newer load started meanwhile causes this reply to be ignored.
        upnp.sendActionWithArgsOnDevice("GetPresetList", args, currentDevice.udn);

        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> message) {

                String action = message.get("actionName");

                if (action.equals("GetPresetList")) {

                    upnp.removeActionResultListener(this);

                    if (requestGeneration != presetRequestGeneration) {
                        return;
                    }

                    String presetlistXML = message.get("RetPresetListXML");

                    // As with the count, a missing XML value leaves the loading view showing.
                    if (presetlistXML == null) {
                        return;
                    }

                    // parse the xml on the handler's thread
                    Message m = mPresetXMLParseHandler.obtainMessage();

                    m.obj = presetlistXML;
                    // The fragment is not touched on this thread; presetUpdate runs from the
                    // handler's handleMessage.
                    mPresetXMLParseHandler.sendMessage(m);

                }

            }
        });

    }


    /**
     * Null until the first getPresetList call creates it.
     */
    private PresetXMLParseHandler mPresetXMLParseHandler;

    /**
     * Static and holding only a WeakReference, so queued messages do not keep the fragment
     * reachable; if the fragment has been collected, the XML is dropped.
     */
    private static final class PresetXMLParseHandler extends Handler {

        WeakReference<SMPresetFragment> mContext;


        PresetXMLParseHandler(SMPresetFragment c) {
            mContext = new WeakReference<SMPresetFragment>(c);
        }

        @Override
        public void handleMessage(Message msg) {

            SMPresetFragment context = mContext.get();


            if (context != null) {
                String xmlupdate = (String) msg.obj;
                //call update method
                context.presetUpdate(xmlupdate);
            }
        }
    }

}
