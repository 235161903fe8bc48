package com.miretro.cambridgeconnect.fragments;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMMenuItem;
import com.miretro.cambridgeconnect.SMUPnPService;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.miretro.cambridgeconnect.activities.SMDeviceInfoActivity;
import com.miretro.cambridgeconnect.interfaces.DeviceConnectionStateChange;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.SMServiceHandler;
import com.miretro.cambridgeconnect.views.adapters.DeviceListAdapter;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Dialog listing the UPnP devices reported by the bound SMUPnPService. Tapping a row connects to
 * that device, and the row's pop-up menu offers idle, power-on, web config and info actions.
 */
public class SMDeviceDialogFragment extends DialogFragment implements ServiceConnection, DeviceListAdapter.OnPopUpMenuSelectedListener, PopupMenu.OnMenuItemClickListener{

    public SMUPnPService mBoundService = null;
    protected Messenger mService = null;
    protected Messenger serviceMessenger = null;

    private DeviceConnectionStateChange deviceConnectionStateChangeCallback;
    private SwipeRefreshLayout swipeView;

    ListView deviceList;

    DeviceListAdapter listAdapter;
    private boolean mbIsPopUpShown;
    private int positionOfPopUpMenu = -1;
    private ArrayList<SMMenuItem> nearbyDevices = new ArrayList<SMMenuItem>();
    private RelativeLayout loadingView = null;
    private SMUPnPDevice pendingConnectionObject = null;

    private boolean mbActiveAction = false;
    private boolean mbResumed;
    private boolean mbBound = false;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement DeviceConnectionStateChange. Any other host fails
            // here at attach time rather than later at first use.
            deviceConnectionStateChangeCallback = (DeviceConnectionStateChange) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnDeviceChangedListener");
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // The handler holds the fragment only weakly, so a message the service posts after the
        // fragment is gone doesn't keep it in memory.
        final WeakReference<SMDeviceDialogFragment> mContext = new WeakReference<SMDeviceDialogFragment>(this);

        // This messenger is passed to the service as replyTo during registration in
        // onServiceConnected. The service's device events come back through it.
        serviceMessenger = new Messenger(new SMServiceHandler() {
            @Override
            public void handleMessage(Message msg) {
                if (mContext.get() == null) {
                    // the application activity is still running but
                    // our fragment is not visible - therefore don't
                    // process the message (it will cause an NPE)
                    return;
                }

                switch (msg.what) {
                    // Add and remove events both trigger a full rebuild of the list from the
                    // service rather than an incremental change.
                    case SMUPnPService.MSG_DEVICE_ADDED: // device added
                    case SMUPnPService.MSG_DEVICE_REMOVED: // device removed
                        updateDeviceList();
                        break;

                    case SMUPnPService.MSG_DEVICE_CONNECTED: // device selected
                    case SMUPnPService.MSG_DEVICE_IDLE: // device deselected
                        deviceConnectionStateUpdate((SMUPnPDevice) msg.obj, msg.what);
                        break;


                    // A failed connection follows the same path as select and deselect, and
                    // deviceConnectionStateUpdate tells the three cases apart by msg.what.
                    case SMUPnPService.MSG_DEVICE_CONNECTION_FAILED: // connection failed
                        deviceConnectionStateUpdate((SMUPnPDevice) msg.obj, msg.what);
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.device_fragment_view_3, container, false);
        loadingView = (RelativeLayout) view.findViewById(R.id.loading_layout);
        loadingView.setVisibility(View.VISIBLE);

        TextView title = (TextView) view.findViewById(R.id.title_label);
        title.setText(getString(R.string.device_title));

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeView.setColorSchemeResources(R.color.sm_adobe_gray);

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is delayed by 1500 ms. The spinner is switched on and off in the same
                // run, so the list is only rebuilt at the end of the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeView.setRefreshing(true);
                        // update the device list
                        updateDeviceList();
                        swipeView.setRefreshing(false);
                    }
                }, 1500);
            }
        });

        deviceList = (ListView) view.findViewById(R.id.deviceListView);
        TextView emptyText = (TextView) view.findViewById(android.R.id.empty);
        if (emptyText != null) {
            deviceList.setEmptyView(emptyText);
        }

        // make sure swipe view can only be enabled when list first item is visible
        deviceList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = true;
                // With no visible children, getChildAt(0) would be null, so swipe-to-refresh stays
                // enabled for an empty list.
                if (visibleItemCount > 0) {
                    // enable only if the first item is visible and its top is visible
                    enable = firstVisibleItem == 0 && deviceList.getChildAt(0).getTop() >= 0;
                }
                swipeView.setEnabled(enable);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) { // pass through the key presses from the dialog to the regular key controller
        super.onViewCreated(view, savedInstanceState);
        // The key listener reads getFragmentManager() on every key press, because the fragment can
        // be detached while the dialog is still handling input.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, final KeyEvent event) {
                if (getFragmentManager() != null) {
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
    public void onResume() {
        super.onResume();
        mbResumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mbResumed = false;
    }

    @Override
    public void onDestroy() {
        if (mbBound && getActivity() != null) {
            if (mService != null) {
                try {
                    // Unregisters the client that onServiceConnected registered.
                    Message msg = Message.obtain(null, SMUPnPService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = serviceMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                }
            }
            getActivity().getApplicationContext().unbindService(this);
            mbBound = false;
            mBoundService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding goes through the application context, so the binding is tied to the application
        // rather than to this fragment's activity. onServiceConnected fills mBoundService later,
        // and until then connectToDevice queues the request.
        mbBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), SMUPnPService.class), this, Context.BIND_ADJUST_WITH_ACTIVITY);
        // The adapter shares the nearbyDevices list itself. updateDeviceList changes that list in
        // place and then notifies the adapter, so the list must never be replaced with a new
        // object.
        listAdapter = new DeviceListAdapter(getActivity(), nearbyDevices, this, loadingView);
        deviceList.setAdapter(listAdapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // ignore the selection if we're refreshing
                if (swipeView.isRefreshing() && getActivity() != null) {
                    // inform the user refresh is occurring
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.refreshing_notification), Toast.LENGTH_SHORT).show();

                    return;
                }

                // The index i comes from the adapter, which is backed by the same nearbyDevices
                // list, so it addresses the row the user tapped.
                SMMenuItem currentItem = nearbyDevices.get(i);
                SMUPnPDevice device = (SMUPnPDevice) currentItem.getUserInfo();
                // see if we're connected to the service
                UPnP localUPnP = SMApplication.getInstance().getUPnP(); // get the upnp object

                // if the service is not running tell the user and dismiss the dialog
                if (localUPnP == null && getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_cambridge_connect_upnp_service), Toast.LENGTH_LONG).show();
                    dismiss(); // rid our self of this dialog as Platinum is not running
                    return; // don't continue
                }

                // A connection is attempted when nothing is connected, when the fragment isn't
                // resumed, or when the tapped UDN differs from the current one. Tapping the device
                // that is already active only closes the dialog.
                if (localUPnP.getCurrentDevice() == null || !mbResumed || !device.udn.contentEquals(localUPnP.getCurrentDevice().udn)) {
                    // the device wasn't already connected so try and connect now
                    connectToDevice(device,i);
                    return;
                }

                // from here we don't need to attempt a connection as we are already connected
                // dismiss the dialog as the user has attempted to select a device and is already active on this device
                dismiss();
            }
        });
    }

    /**
     * Asks the device for its power state. The answer arrives asynchronously through a listener
     * that removes itself on the first GetPowerState result.
     */
    public void getDevicePowerState(final SMUPnPDevice device, final int listAdapterPosition) {
        final UPnP upnp = SMApplication.getInstance().getUPnP();
        upnp.sendActionWithArgsOnDevice("GetPowerState",null, device.udn);
        // The listener is added after the action has been sent. A result delivered before
        // registration would not reach it.
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                if (result.get("actionName").equals("GetPowerState")) {
                    // remove the listener
                    upnp.removeActionResultListener(this);
                    String powerState = result.get("RetPowerStateValue");
                    if (powerState != null && getActivity() != null) {
                        // When the user has switched off the power-on alert, the device is
                        // connected straight away whatever its power state.
                        final boolean bShowPowerOnMessage = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("SHOW_ALERT_" + Global.POWER_STATE_ON, true);
                        // set power state
                        device.setIdleModeEnabled(powerState.contentEquals("IDLE"));

                        // check the power state
                        if (powerState.contentEquals("ON") || !bShowPowerOnMessage) {
                            // device is on (or no alert is wanted) so connect straight away
                            mbActiveAction = true;
                            // mark the device as selected in the list
                            listAdapter.deviceSelected(listAdapterPosition);
                            // mBoundService is read here when the result arrives, not when the
                            // request was made. onServiceDisconnected may have cleared it in
                            // between.
                            if (mBoundService != null) {
                                mBoundService.connectToDevice(device);
                            }
                        }
                        // check if the device is In Idle state
                        else if (powerState.contentEquals("IDLE")) {
                            // notify the user that the device is In Idle state and offer the option to continue
                            // create the intent
                            Intent intent = new Intent("intent_show_idle_dialog");
                            // add the current device that we were attempting to idle
                            intent.putExtra("intent_extra_sm_upnp_device", device);
                            // send the intent to the broadcast receiver
                            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }
            }
        });
    }




    /**
     * When the service isn't bound yet, the device is kept in pendingConnectionObject and
     * onServiceConnected connects to it. Only the most recent request is kept.
     */
    private void connectToDevice(final SMUPnPDevice device, final int listAdapterPosition) {
        if (mBoundService != null) {
            getDevicePowerState(device, listAdapterPosition);
        } else { // no service - connect once devices and service have loaded
            // remember we want to connect to this device
            pendingConnectionObject = device;
            // inform the connection process that we wish to still connect to a device
            mbActiveAction = true;
            // show a notification
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Waiting for Cambridge Connect service...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Takes the service's connection messages (5 connected, 6 disconnected, 9 failed) and closes
     * the dialog once an action is active. Any other code returns without closing.
     */
    private void deviceConnectionStateUpdate(SMUPnPDevice device, int connectionStateChanged) {
        switch (connectionStateChanged) {
            case SMUPnPService.MSG_DEVICE_CONNECTED: // device has been connected to
                mbActiveAction = true;
                updateMenuItemSelectedImage(device);
                break;

            case SMUPnPService.MSG_DEVICE_IDLE: // device has been disconnected from
                updateMenuItemSelectedImage(device);
                break;

            case SMUPnPService.MSG_DEVICE_CONNECTION_FAILED: // connection failed
                try { // try to show the connection failed message to the user
                    SMApplication.getInstance().showError(getActivity(), "Connection to " + device.friendlyName + " failed.");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            default:
                return;
        }
        // we have an active action so dismiss the pop up
        if (mbActiveAction && mbResumed) {
            dismiss();
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        mBoundService = ((SMUPnPService.LocalBinder)service).getService();
        // The service's messenger is wrapped here so the registration message below can be sent to
        // it.
        mService = new Messenger(mBoundService.mMessenger.getBinder());

        if (serviceMessenger != null) {
            try {
                // register this fragment as a client of the service
                Message msg = Message.obtain(null, SMUPnPService.MSG_REGISTER_CLIENT);
                msg.replyTo = serviceMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        updateDeviceList();
        // check if we wish to connect to a device that isn't currently connected
        if (pendingConnectionObject != null) {
            // A pending connection goes straight to the service. It skips the power-state check
            // that connectToDevice performs when the service is already bound.
            mBoundService.connectToDevice(pendingConnectionObject);
            pendingConnectionObject = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mBoundService = null; // drop our reference
    }

    /**
     * The pop-up is shown only after the power state arrives, so the idle and power-on items match
     * the device. Exactly one of the two is ever visible.
     */
    private void showPopUp(final SMUPnPDevice device, final PopupMenu popup) {
        // The flag is set before the asynchronous request, so repeated taps while waiting for the
        // reply don't open a second pop-up.
        mbIsPopUpShown = true;
        final UPnP upnp = SMApplication.getInstance().getUPnP();
        upnp.sendActionWithArgsOnDevice("GetPowerState",null, device.udn);
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> result) {
                if (result.get("actionName").equals("GetPowerState")) {
                    // remove the listener
                    upnp.removeActionResultListener(this);
                    String powerState = result.get("RetPowerStateValue");
                    // A null power state leaves the device's previous idle flag in place, and the
                    // menu is then built from that flag.
                    if (powerState != null) {
                        device.setIdleModeEnabled(powerState.contentEquals("IDLE"));
                    }
                    if (device.idleModeEnabled()) {
                        popup.getMenu().findItem(R.id.idle_mode_menu_item).setVisible(false);
                        popup.getMenu().findItem(R.id.power_on_menu_item).setVisible(true);
                    } else {
                        popup.getMenu().findItem(R.id.idle_mode_menu_item).setVisible(true);
                        popup.getMenu().findItem(R.id.power_on_menu_item).setVisible(false);
                    }
                    popup.show();
                }
            }
        });
    }

    @Override
    public void showPopUpMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.device_context_menu, popup.getMenu());
        // The row index is stored for onMenuItemClick, which gets only the MenuItem. The index
        // assumes the list hasn't been rebuilt while the menu is open.
        positionOfPopUpMenu = position;
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                mbIsPopUpShown = false;
            }
        });

        SMMenuItem currentItem = nearbyDevices.get(position);
        SMUPnPDevice device = (SMUPnPDevice) currentItem.getUserInfo();

        if (!mbIsPopUpShown) {
            showPopUp(device, popup);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SMMenuItem currentItem = nearbyDevices.get(positionOfPopUpMenu);
        SMUPnPDevice device = (SMUPnPDevice) currentItem.getUserInfo();
        switch (item.getItemId()) {
            case R.id.idle_mode_menu_item:
                // show idle mode dialog
                FragmentActivity activity = getActivity();
                if (activity instanceof MainControllerActivity) {
                    ((MainControllerActivity) activity).activateIdleMode(device);
                }
                break;
            case R.id.power_on_menu_item:
                // show power on dialog
                activity = getActivity();
                if (activity instanceof MainControllerActivity) {
                    ((MainControllerActivity) activity).powerStateController(device);
                }
                break;
            case R.id.device_config_webpage:
                // hand the device web config URL to the intent
                String url = "http://" + device.ipAddress;
                // load a web page connecting to the device
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break; // break out of the switch

            case R.id.device_info_menu_item:
                Intent intent = new Intent(getActivity(), SMDeviceInfoActivity.class);
                intent.putExtra("device", device);
                startActivity(intent);
                break;
            default:
                return false;
        }

        // Every path returns false, including the handled items.
        return false;
    }

    /**
     * Rebuilds nearbyDevices from the service's current devices. It does nothing while the
     * fragment is detached from an activity.
     */
    private void updateDeviceList() {
        if (getActivity() != null) {
            // get the shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            // this is where the list of connected devices on the network is kept.
            ArrayList<SMUPnPDevice> devices = new ArrayList<SMUPnPDevice>();

            // get all the connected devices on the network
            if (mBoundService != null && mBoundService.getLocalDevices() != null) {
                devices.addAll(mBoundService.getLocalDevices());
            }

            if (loadingView != null) {
                // just incase this function has been called before the layout has completed inflating
                loadingView.setVisibility(View.INVISIBLE);
            }

            // The list is cleared before the UPnP check, so when the UPnP object is missing the
            // adapter is notified with an empty list.
            nearbyDevices.clear();

            UPnP localUPnP = SMApplication.getInstance().getUPnP(); // get the upnp object
            // if the service is not running tell the user and dismiss the dialog
            if (localUPnP == null) {
                if (mbResumed) {
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                        Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_cambridge_connect_upnp_service), Toast.LENGTH_LONG).show();
                        dismiss(); // rid our self of this dialog as Platinum is not running
                    }
                }
                return; // don't continue as the service is not running
            }

            localUPnP.injectUuVolDiscovery();
            SMUPnPDevice connectedDevice = localUPnP.getCurrentDevice(); // get the current connected device

            Iterator<SMUPnPDevice> it = devices.iterator();
            while (it.hasNext()) {
                SMUPnPDevice device = it.next();
                // Edge network players are listed only when the is_edge_enabled preference is
                // true, and it defaults to false. All other models are always listed.
                if (device.modelNumber.equals(Global.EDGE_NQ_MODEL_NUMBER)) { // model is an edge network player
                    // if we're set to use edge devices then add the edge device to the list
                    if (prefs.getBoolean("is_edge_enabled", false)) {
                        nearbyDevices.add(new SMMenuItem(device.friendlyName, getDrawableFromDeviceName(device), device));
                    }
                } else {
                    nearbyDevices.add(new SMMenuItem(device.friendlyName, getDrawableFromDeviceName(device), device));
                }

                // if we're currently connected to a device check it's UDN and set the right view to show that the device is active
                if (connectedDevice != null && device.udn.contentEquals(connectedDevice.udn)) {
                    if (null != listAdapter) {
                        listAdapter.deviceConnected(connectedDevice.udn);
                    }
                }
            }

            if (null != listAdapter) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    private void updateMenuItemSelectedImage(SMUPnPDevice device) {
        // Unlike updateDeviceList, this has no null check on listAdapter. It relies on the adapter
        // having been created in onActivityCreated.
        listAdapter.deviceConnected(device.udn);
        listAdapter.notifyDataSetChanged();
    }

    private int getDrawableFromDeviceName(SMUPnPDevice device) {
        // default icon is Cambridge Audio as most are
        int icon = R.drawable.devices_cxn;

        // Matching is exact and case-sensitive on modelName. Any model not named here gets
        // R.drawable.icon, so the devices_cxn value set at the start is never what is returned.
        if (device.modelName.contentEquals("NP30")) {
            icon = R.drawable.devices_np30;
        } else if (device.modelName.contentEquals("Minx Xi")) {
            icon = R.drawable.devices_xi;
        } else if (device.modelName.contentEquals("Stream Magic 6")) {
            icon = R.drawable.devices_sm6;
        } else if (device.modelName.contentEquals("Stream Magic 6v2")) {
            icon = R.drawable.devices_sm6;
        } else if (device.modelName.contentEquals("M:6")) {
            icon = R.drawable.devices_mx;
        } else if (device.modelName.contentEquals("851N")) {
            icon = R.drawable.devices_851n;
        } else if (device.modelName.contentEquals("CXN")) {
            icon = R.drawable.devices_cxn;
        } else if (device.modelName.contentEquals("CXR")) {
            icon = R.drawable.devices_cxr;
        } else if (device.modelName.contentEquals("CXNv2")) {
            icon = R.drawable.devices_cxn;
        } else {
            icon = R.drawable.icon;
        }

        return icon;
    }

}
