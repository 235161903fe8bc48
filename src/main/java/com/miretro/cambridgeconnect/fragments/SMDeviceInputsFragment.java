/*
 * Shows the audio inputs of the current UPnP player in a list, marks the active one and lets a tap
 * switch inputs. A refresh runs when the fragment resumes, on a swipe, or on a device or zone
 * broadcast. refreshAudioInputsMenu checks the device and zone state and calls getActiveSource,
 * whose result listener posts validateSourceList. That method builds rows from the device's cached
 * source map; if the map is empty it first fetches the source list, and if a name is empty it
 * fetches the names. Each path ends with a message to AudioSourceHandler, which redraws on the
 * handler's thread. The updatingSources flag and the request and response counters are shared
 * across these callbacks and keep refreshes from overlapping.
 */
package com.miretro.cambridgeconnect.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMMenuItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
import com.miretro.cambridgeconnect.objects.Global;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMDeviceSourceIndex;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SMDeviceInputsFragment extends Fragment {

    /**
     * Every message the handler acts on carries this code in arg1; it ignores any other arg1.
     */
    private final int AUDIO_SOURCE_UPDATE_MSG = 100;
    /**
     * Put in arg2 to tell the handler to start the name round instead of only redrawing.
     */
    private final int AUDIO_SOURCE_UPDATE_MSG_GET_NAMES = 101;

    private static final String SPOTIFY_PKG_NAME = "com.spotify.music";
    /**
     * Compared with the source number reported after a selection; on a match it is passed in arg2
     * and the handler sends "launch_spotify_intent_action".
     */
    private static final Integer SPOTIFY_SOURCE = 24;

    /**
     * Chooses which text setNoDeviceMessage puts in noDeviceTextView; NO_DEVICE is also the
     * default branch there.
     */
    private enum DEVICE_STATE_MESSAGE
    {
        NO_DEVICE,
        ZONE_OFF,
        ZONE_TIED_TOGETHER
    }

    /**
     * Wraps the same list object as audioInputs, so any change to that list appears after
     * notifyDataSetChanged.
     */
    private InputsListAdapter m_adapter;

    private ListView listView = null;
    private RelativeLayout loadingView = null;
    private TextView noDeviceTextView = null;

    private SwipeRefreshLayout swipeView;

    /**
     * Count the GetAudioSourceName requests sent and the answers received in the current name
     * round; the names listener removes itself once the answers reach the requests.
     */
    private int requestCount;
    private int responseCount;

    /**
     * Source number last reported by the device; while it is null no row shows the selected icon.
     */
    private Integer currentSourceNumber = null;
    /**
     * Set when getActiveSource sends its query. Cleared when the list is rebuilt, a query returns
     * no value, or a name round ends. While set, broadcasts and refreshes start no new query and
     * the handler leaves the loading view up.
     */
    private boolean updatingSources = false;

    /**
     * Rows in display order; the user info of each SMMenuItem holds the device source number as an
     * Integer.
     */
    private ArrayList<SMMenuItem> audioInputs = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, so it reacts only while the fragment is
     * resumed.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null)
            {
                String action = intent.getAction();

                switch (action)
                {
                    case "INTENT_LOCALBROADCAST_DEVICE":
                        Global.CONNECTED_PLAYER_STATUS status = (Global.CONNECTED_PLAYER_STATUS) intent
                                .getSerializableExtra("INTENT_EXTRA_DEVICE_STATUS");
                        // ON and CONNECTED start a refresh unless a query is already running;
                        // every other status hides the list and shows the no-device text.
                        switch (status)
                        {
                            case ON:
                            case CONNECTED:
                                // refresh UI
                                if (!updatingSources)
                                {
                                    refreshAudioInputsMenu();
                                }
                                break;
                            default:
                                setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
                                break;
                        }
                        break;
                    // A zone switch changes which zone's source is active, so the list is
                    // re-queried unless a query is in flight.
                    case "intent_cxr_zone_switch_event":
                        if (!updatingSources)
                        {
                            refreshAudioInputsMenu();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private AudioSourceHandler mAudioSourceHandler;

    /**
     * Static, holding the fragment only weakly, so a queued message does not keep a destroyed
     * fragment alive. It is built in onCreate, so handleMessage runs on that thread's looper; the
     * UPnP listeners route all list and view work through it.
     */
    static final class AudioSourceHandler extends Handler
    {
        private WeakReference<SMDeviceInputsFragment> mContext;

        AudioSourceHandler(SMDeviceInputsFragment context) {
            mContext= new WeakReference<>(context);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            // Drops the message when the fragment has been collected or is no longer attached to
            // an activity.
            SMDeviceInputsFragment thisObj = mContext.get();
            if (thisObj == null) return;

            Activity mContext = thisObj.getActivity();
            if (mContext == null) return;

            if (msg.arg1 == thisObj.AUDIO_SOURCE_UPDATE_MSG)
            {
                // Checks the service, the device and idle mode again, because they may have
                // changed since the request was sent; any failure toasts and shows the no-device
                // view.
                UPnP upnp = SMApplication.getInstance().getUPnP();
                SMUPnPDevice device = null;
                boolean hasError = false;

                if (upnp == null)
                {
                    hasError = true;
                    Toast.makeText(mContext, mContext.getString(R.string.no_cambridge_connect_upnp_service),
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    device = upnp.getCurrentDevice();

                    if (device == null)
                    {
                        hasError = true;
                        Toast.makeText(mContext, mContext.getString(R.string.no_player_detected),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (device.idleModeEnabled())
                        {
                            hasError = true;
                            Toast.makeText(mContext, device.friendlyName + mContext.getString(R.string.idle_mode_no_access),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                if (hasError)
                {
                    thisObj.setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
                    return;
                }

                // Sent by getDeviceAvailableAudioSources after it has filled the device's source
                // list; the name round starts here with the spinner shown.
                if (msg.arg2 == thisObj.AUDIO_SOURCE_UPDATE_MSG_GET_NAMES)
                {
                    thisObj.loadingView.setVisibility(View.VISIBLE);
                    thisObj.getAudioSourceNames(device);
                }
                else
                {
                    // While a name round is still running the spinner stays up. Otherwise it is
                    // hidden and the host, which this cast requires to be a
                    // MainControllerActivity, refreshes its playback details.
                    if (!thisObj.updatingSources)
                    {
                        thisObj.loadingView.setVisibility(View.INVISIBLE);
                        ((MainControllerActivity) mContext).refreshPlaybackDetailsProxy();
                    }
                    
                    // Redraws in every case, so rows added so far and the selected icon appear.
                    thisObj.m_adapter.notifyDataSetChanged();
                    
                    // arg2 equals SPOTIFY_SOURCE only when setAudioInput's listener saw that
                    // number come back from the device.
                    if (msg.arg2 == SPOTIFY_SOURCE)
                    {
                        LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(new Intent("launch_spotify_intent_action"));
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onResume so it exists for the first refresh and for every listener
        // callback.
        mAudioSourceHandler = new AudioSourceHandler(this);
    }

    @Override
    @TargetApi(16)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.device_inputs_fragment, container, false);

        swipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        swipeView.setColorSchemeResources
                (
                        R.color.primaryColor,
                        R.color.primaryColorDark,
                        R.color.primaryColorDark
                );

        listView = (ListView) rootView.findViewById(R.id.device_inputs_listview);
        // Allows the pull-to-refresh gesture only when the list is scrolled fully to the top.
        // Otherwise a downward drag scrolls the list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (firstVisibleItem == 0)
                {
                    if (visibleItemCount > 0)
                    {
                        // The first row counts as at the top only if its top edge is not above the
                        // list's top. For example, a top of -12 px disables swiping.
                        if (listView.getChildAt(0).getTop() >= 0)
                        {
                            swipeView.setEnabled(true);
                            return;
                        }
                    }
                }

                swipeView.setEnabled(false);
            }
        });

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The refresh runs 1500 ms after the swipe. refreshAudioInputsMenu only sends
                // queries and returns, so the indicator is cleared right after it; row taps are
                // refused while it shows.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeView.setRefreshing(true);

                        refreshAudioInputsMenu();

                        swipeView.setRefreshing(false);
                    }
                }, 1500);

            }
        });

        loadingView = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
        // Stays visible until a handler message or setNoDeviceMessage hides it.
        loadingView.setVisibility(View.VISIBLE);

        noDeviceTextView = (TextView) rootView.findViewById(R.id.no_device_text);
        noDeviceTextView.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Built here, after onCreateView has set listView, over the shared audioInputs list.
        m_adapter = new InputsListAdapter(audioInputs);

        listView.setAdapter(m_adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (swipeView.isRefreshing())
                {
                    Toast.makeText(getContext().getApplicationContext(), getString(R.string.refreshing_notification),
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Checks the same three conditions as the handler before acting on the tap.
                    UPnP upnp = SMApplication.getInstance().getUPnP();
                    SMUPnPDevice device = null;
                    boolean hasError = false;

                    if (upnp == null)
                    {
                        hasError = true;
                        Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_cambridge_connect_upnp_service),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        device = upnp.getCurrentDevice();

                        if (device == null)
                        {
                            hasError = true;
                            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_player_detected),
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if (device.idleModeEnabled())
                            {
                                hasError = true;
                                Toast.makeText(getContext().getApplicationContext(), device.friendlyName + getString(R.string.idle_mode_no_access),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    if (hasError)
                    {
                        setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
                        return;
                    }

                    // The TV ARC input is refused when zone 2 is active; any other row is sent to
                    // the device through setAudioInput.
                    if((audioInputs.get(position).getUserInfo() == SMDeviceSourceIndex.AUD_SRC_TV_ARC) && (device.cxrActiveZone == SMUPnPDevice.CXR.ZONE_2) ){
                        Toast.makeText(getContext().getApplicationContext(), "Selectable from Main zone only",
                                            Toast.LENGTH_LONG).show();
                    }else {
                        setAudioInput(position);
                    }
                }
            }
        });

        // A long press shows the row's source number; returning false reports the event as not
        // consumed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (swipeView.isRefreshing())
                {
                    Toast.makeText(getContext().getApplicationContext(), getString(R.string.refreshing_notification), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String noteText = String.valueOf(audioInputs.get(position).getUserInfo());
                    Toast.makeText(getContext().getApplicationContext(), noteText, Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });
        // Cleared before onResume's refresh, so a flag left set by an earlier view does not block
        // the first query.
        updatingSources = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Listens for both broadcast actions the receiver handles, then refreshes at once so the
        // list matches the device on every resume.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INTENT_LOCALBROADCAST_DEVICE");
        intentFilter.addAction("intent_cxr_zone_switch_event");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                intentFilter);

        refreshAudioInputsMenu();
    }

    @Override
    public void onPause()
    {
        // Unregistered here to pair with the registration in onResume.
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(mBroadcastReceiver);

        super.onPause();
    }

    /**
     * Shared failure path for every method here. It hides both the spinner and the list, so only
     * the message is shown, and it needs the fragment to be attached because it reads strings
     * through getActivity().
     */
    private void setNoDeviceMessage(DEVICE_STATE_MESSAGE deviceMessage)
    {
        switch (deviceMessage)
        {
            case ZONE_OFF:
                noDeviceTextView.setText(getActivity().getString(R.string.zone_off_text));
                break;
            case ZONE_TIED_TOGETHER:
                noDeviceTextView.setText(getActivity().getString(R.string.zones_tied_together));
                break;
            default:
                noDeviceTextView.setText(getActivity().getString(R.string.no_device_text));
                break;
        }

        loadingView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.INVISIBLE);
        noDeviceTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the device state and shows the matching message, or shows the list with the spinner
     * and asks for the active source.
     */
    private void refreshAudioInputsMenu()
    {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        if (upnp != null)
        {
            SMUPnPDevice device = upnp.getCurrentDevice();

            // && binds tighter than ||, so the test is null device OR (single-zone AND idle). A
            // zoned device in idle mode passes here but is stopped by getActiveSource's idle
            // check.
            if ( (device == null) || !device.hasZones && device.idleModeEnabled() )
            {
                setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
                return;
            }
            else
            {
                if (device.hasZones)
                {
                    //cxr device

                    //the active zone must be powered on
                    if (device.cxrActiveZonePowerState.intValue() != 1)
                    {
                        setNoDeviceMessage(DEVICE_STATE_MESSAGE.ZONE_OFF);
                        return;
                    }

                    //Zone2 cannot be controlled while it is tied to Main
                    if ((device.cxrActiveZone == SMUPnPDevice.CXR.ZONE_2) && (device.cxrZonesTiedTogether))
                    {
                        setNoDeviceMessage(DEVICE_STATE_MESSAGE.ZONE_TIED_TOGETHER);
                        return;
                    }
                }

                // The list is shown and the spinner started before the query; the handler hides
                // the spinner once the round ends.
                listView.setVisibility(View.VISIBLE);
                noDeviceTextView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);

                // If a query is already in flight, only the visibility above changes; the running
                // query will refresh the rows.
                if (!updatingSources)
                {
                    getActiveSource(device);
                }
            }
        }
        else
        {
            setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
        }
    }

    /**
     * Sends the source of row `which` to the device and registers a one-shot listener that records
     * the confirmed source and redraws.
     */
    private void setAudioInput(int which)
    {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        SMUPnPDevice device = null;
        boolean hasError = false;

        if (upnp == null)
        {
            hasError = true;
            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_cambridge_connect_upnp_service),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            device = upnp.getCurrentDevice();

            if (device == null)
            {
                hasError = true;
                Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_player_detected),
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                if (device.idleModeEnabled())
                {
                    hasError = true;
                    Toast.makeText(getContext().getApplicationContext(), device.friendlyName + getString(R.string.idle_mode_no_access),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        if (hasError)
        {
            setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
            return;
        }

        // The row's source number as a decimal string, as the action argument.
        String audioInputValue = String.valueOf(audioInputs.get(which).getUserInfo());
        Map<String, String> args = new HashMap<>();
        args.put("NewAudioSourceValue", audioInputValue);

        // Zoned devices take the zone as the ordinal of cxrActiveZone. For example, the enum's
        // second constant is sent as "1".
        if (device.hasZones)
        {
            //cxr device
            args.put("Zone", Integer.toString(device.cxrActiveZone.ordinal()));
            upnp.sendActionWithArgsOnDevice("SetAudioSourceByZone", args, device.udn);
        }
        else
        {
            //single-zone device
            upnp.sendActionWithArgsOnDevice("SetAudioSourceByNumber", args, device.udn);
        }

        // Ignores answers to other actions and stays registered until the first Set answer, then
        // removes itself. A missing field ends the callback without a redraw.
        upnp.addActionResultListener(new ActionUpdateListener()
        {
            @Override
            public void actionResult(HashMap<String, String> updateDetails)
            {
                if (updateDetails.get("actionName").equals("SetAudioSourceByNumber"))
                {
                    upnp.removeActionResultListener(this);

                    if (updateDetails.get("NewAudioSourceValue") == null)
                    {
                        return;
                    }
                }
                else if (updateDetails.get("actionName").equals("SetAudioSourceByZone"))
                {
                    upnp.removeActionResultListener(this);

                    if (updateDetails.get("Zone") == null)
                    {
                        return;
                    }
                    
                    if (updateDetails.get("NewAudioSourceValue") == null)
                    {
                        return;
                    }
                }
                else
                {
                    return;
                }

                // Stored before redrawing, so getView marks the newly selected row.
                currentSourceNumber = Integer.parseInt(updateDetails.get("NewAudioSourceValue"));
                
                // arg2 stays 0 unless the source is SPOTIFY_SOURCE, so the handler then only
                // redraws. For example, "24" gives 24, which equals SPOTIFY_SOURCE, so arg2 is set
                // to 24.
                Message uiUpdateMsg = new Message();
                uiUpdateMsg.arg1 = AUDIO_SOURCE_UPDATE_MSG;

                if (currentSourceNumber.equals(SPOTIFY_SOURCE))
                {
                    uiUpdateMsg.arg2 = SPOTIFY_SOURCE;
                }

                mAudioSourceHandler.sendMessage(uiUpdateMsg);
            }
        });
    }

    /**
     * Asks the device for its current source. The flag is set before sending, and the listener
     * posts validateSourceList to the handler. When no value comes back, the flag is cleared and
     * the existing rows are just redrawn.
     */
    private void getActiveSource(SMUPnPDevice device)
    {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        boolean error = false;

        if (upnp == null)
        {
            error = true;
            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_cambridge_connect_upnp_service),
                    Toast.LENGTH_LONG).show();
        }
        else if (device == null)
        {
            error = true;
            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_player_detected),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (device.idleModeEnabled())
            {
                error = true;
                Toast.makeText(getContext().getApplicationContext(), device.friendlyName + getString(R.string.idle_mode_no_access),
                        Toast.LENGTH_LONG).show();
            }
        }

        if (error)
        {
            setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
            return;
        }

        // Set before the request, so broadcasts arriving meanwhile do not start a second query.
        updatingSources = true;

        if (device.hasZones)
        {
            //cxr - get current source via GetAudioSourcesByZone
            upnp.sendActionWithArgsOnDevice("GetAudioSourcesByZone", null, device.udn);
        }
        else
        {
            //single-zone - get current source via GetAudioSourceByNumber
            upnp.sendActionWithArgsOnDevice("GetAudioSourceByNumber", null, device.udn);
        }

        upnp.addActionResultListener(new ActionUpdateListener(){

            @Override
            public void actionResult(HashMap<String, String> update)
            {
                if (update.get("actionName").equals("GetAudioSourceByNumber"))
                {
                    upnp.removeActionResultListener(this);

                    if (update.get("RetAudioSourceValue") == null)
                    {
                        updatingSources = false;
                        // what 0, arg1 the update code, arg2 0; with the flag cleared the handler
                        // hides the spinner and redraws the current rows.
                        mAudioSourceHandler.sendMessage(mAudioSourceHandler.obtainMessage(0, AUDIO_SOURCE_UPDATE_MSG, 0));
                        return;
                    }

                    currentSourceNumber = Integer.parseInt(update.get("RetAudioSourceValue"));
                }
                else if (update.get("actionName").equals("GetAudioSourcesByZone"))
                {
                    upnp.removeActionResultListener(this);

                    if (update.get("RetAudioSourcesByZone") == null)
                    {
                        updatingSources = false;
                        mAudioSourceHandler.sendMessage(mAudioSourceHandler.obtainMessage(0, AUDIO_SOURCE_UPDATE_MSG, 0));
                        return;
                    }

                    // A comma-separated value with one source per zone, indexed by zone ordinal;
                    // "5,7" with ordinal 1 gives 7. On a parse or index error an error is shown,
                    // currentSourceNumber keeps its old value, and the list is still rebuilt.
                    String sourceBytes = update.get("RetAudioSourcesByZone");
                    try{
                        currentSourceNumber = Integer.parseInt(sourceBytes.split(",")[device.cxrActiveZone.ordinal()]);
                    }
                    catch(Exception e){
                        SMApplication.getInstance().showError(getActivity(),e.getMessage());
                    }
                }
                else
                {
                    return;
                }

                // Posted so the rebuild, which changes the adapter's list, runs on the handler's
                // thread.
                mAudioSourceHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        validateSourceList(device);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the rows from the device's cached map in the map's iteration order. An empty map
     * goes to the source list request, and any empty name goes to the name round. Only a complete
     * build clears the flag and sends a redraw.
     */
    private void validateSourceList(SMUPnPDevice device)
    {
        audioInputs.clear ();
        if (device.audioSourceMap.isEmpty ()) {

            getDeviceAvailableAudioSources (device);
            return;
        }

        for (Map.Entry<Integer, String> entry : device.audioSourceMap.entrySet())
        {
            Integer deviceSourceNumber = entry.getKey();
            String deviceSourceName = entry.getValue();
            // One empty name abandons the build; getAudioSourceNames clears the rows again and
            // requests a name for every key.
            if (deviceSourceName.isEmpty ()) {
                // need to refresh names
                getAudioSourceNames(device);
                return;
            }
            SMMenuItem item = new SMMenuItem(deviceSourceName, R.drawable.upnp_device, deviceSourceNumber);
            audioInputs.add(item);
        }

        updatingSources = false;

        Message uiUpdateMsg = new Message();
        uiUpdateMsg.arg1 = AUDIO_SOURCE_UPDATE_MSG;
        mAudioSourceHandler.sendMessage(uiUpdateMsg);
    }

    /**
     * Asks the device which sources it has and adds each offered number through
     * upnp.addToSourceList. It then sends the handler a GET_NAMES message so the name round
     * starts.
     */
    private void getDeviceAvailableAudioSources (final SMUPnPDevice device) {
        UPnP upnp = SMApplication.getInstance().getUPnP();

        boolean hasError = false;
        if (upnp == null)
        {
            hasError = true;
            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_cambridge_connect_upnp_service),
                    Toast.LENGTH_LONG).show();
        }
        else if (device == null)
        {
            hasError = true;
            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_player_detected),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (device.idleModeEnabled())
            {
                hasError = true;
                Toast.makeText(getContext().getApplicationContext(), device.friendlyName + getString(R.string.idle_mode_no_access),
                        Toast.LENGTH_LONG).show();
            }
        }

        if (hasError)
        {
            setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
            return;
        }

        upnp.sendActionWithArgsOnDevice ("GetAudioSourcesByNumber", null, device.udn);

        upnp.addActionResultListener(new ActionUpdateListener(){

            @Override
            public void actionResult(HashMap<String, String> update)
            {
                if (update.get("actionName").equals("GetAudioSourcesByNumber"))
                {
                    // Answers for another device are ignored and leave this listener registered
                    // for the right answer.
                    if (!update.get("deviceUdn").contentEquals(device.udn)) {
                        return;
                    }
                    upnp.removeActionResultListener(this);

                    String sources = update.get("RetAudioSourceListValue");
                    String[] sourceBytes = sources.split(",");

                    // Each comma-separated entry is parsed; the numbers in the cases below are
                    // skipped. For example, "1,3,5" adds 1 and 5.
                    for (String b : sourceBytes) {
                        Integer sourceNumber = Integer.parseInt(b);
                        // these source numbers are not offered in the list
                        switch (sourceNumber) {
                            case 3:
                            case 8:
                            case 10:
                            case 12:
                            case 17:
                            case 18:
                            case 20:
                            case 21:
                            case 22:
								continue;
                            default:
                                upnp.addToSourceList(device, sourceNumber);
                        }
                    }
                    Message uiUpdateMsg = new Message();
                    uiUpdateMsg.arg1 = AUDIO_SOURCE_UPDATE_MSG;
                    uiUpdateMsg.arg2 = AUDIO_SOURCE_UPDATE_MSG_GET_NAMES;
                    mAudioSourceHandler.sendMessage(uiUpdateMsg);
                }
            }
        });

    }

    /**
     * Runs one name round: one GetAudioSourceName request per cached source number, answered
     * through a single listener. The listener is registered before the counters are reset and
     * before any request is sent.
     */
    private void getAudioSourceNames (final SMUPnPDevice device)
    {
        UPnP upnp = SMApplication.getInstance().getUPnP();
        boolean error = false;

        if (upnp == null)
        {
            error = true;
            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_cambridge_connect_upnp_service),
                    Toast.LENGTH_LONG).show();
        }
        else if (device == null)
        {
            error = true;
            Toast.makeText(getContext().getApplicationContext(), getString(R.string.no_player_detected),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (device.idleModeEnabled())
            {
                error = true;
                Toast.makeText(getContext().getApplicationContext(), device.friendlyName + getString(R.string.idle_mode_no_access),
                        Toast.LENGTH_LONG).show();
            }
        }

        if (error)
        {
            setNoDeviceMessage(DEVICE_STATE_MESSAGE.NO_DEVICE);
            return;
        }

        final Map<String, String> args = new HashMap<>();
        // Placeholder that is overwritten with each source number before every request, since one
        // map is reused for all sends.
        args.put("InAudioSource", null);

        //one listener collects the name responses until every request has been answered
        upnp.addActionResultListener(new ActionUpdateListener()
        {
            @Override
            public void actionResult(HashMap<String, String> update)
            {
                if (update.get("actionName").equals("GetAudioSourceName"))
                {
                    // No request has been counted yet, so an answer now is not treated as part of
                    // this round.
                    if (requestCount == 0)
                    {
                        return;
                    }

                    responseCount++;

                    // The last expected answer, with a name or without, removes the listener and
                    // clears updatingSources. Its own entry is still added below.
                    if (responseCount >= requestCount)
                    {
                        upnp.removeActionResultListener(this);
                        updatingSources = false;
                    }

                    String sourceName = update.get("RetAudioSourceName");
                    String sourceByte = update.get("InAudioSource");

                    // Each name is written back into the device cache, so the next
                    // validateSourceList can use it without querying again. Rows are added in the
                    // order the answers arrive; an answer without a name adds none, but still
                    // redraws, so the spinner goes once the round has ended.
                    if (sourceByte != null && sourceName != null)
                    {
                        device.audioSourceMap.put(Integer.parseInt(sourceByte), sourceName);
                        SMMenuItem item = new SMMenuItem(sourceName, R.drawable.upnp_device, Integer.valueOf(Integer.parseInt(sourceByte)));
                        audioInputs.add (item);
                    }

                    Message uiUpdateMsg = new Message();
                    uiUpdateMsg.arg1 = AUDIO_SOURCE_UPDATE_MSG;
                    mAudioSourceHandler.sendMessage(uiUpdateMsg);
                }
            }
        });

        // Reset after the listener is registered and before the first send, so every answer in
        // this round counts against the requests sent below.
        requestCount = 0;
        responseCount = 0;
        // The old rows are cleared and redrawn empty, so rows reappear one by one as names arrive.
        audioInputs.clear();
        m_adapter.updateItems(audioInputs);
        m_adapter.notifyDataSetChanged();

        // An exception ends the loop silently; requests already sent stay counted and their
        // answers are still handled.
        try
        {
            for(Integer s : device.audioSourceMap.keySet())
            {
                requestCount++;

                args.put("InAudioSource", s.toString());
                upnp.sendActionWithArgsOnDevice("GetAudioSourceName", args, device.udn);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Draws one row per SMMenuItem, reusing recycled row views through a ViewHolder tag, and shows
     * the selected icon only on the row whose number equals currentSourceNumber.
     */
    private class InputsListAdapter extends BaseAdapter
    {
        private ArrayList<SMMenuItem> items;

        InputsListAdapter(ArrayList<SMMenuItem> items)
        {
            this.items = items;
        }

        /**
         * Only replaces the reference; every caller here passes audioInputs itself, so the list
         * stays shared.
         */
        void updateItems(ArrayList<SMMenuItem> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder holder;
            // A row is inflated only when no recycled view is passed in; recycled rows get their
            // holder from the tag.
            if (view == null)
            {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.device_inputs_list_row, null);

                holder = new ViewHolder();

                holder.sourceName = (TextView) view.findViewById(R.id.device_input_name_text);
                holder.sourceSelectedIcon = (ImageView) view.findViewById(R.id.input_state_image);

                view.setTag(holder);
            }
            else
                holder = (ViewHolder) view.getTag();

            SMMenuItem activity = (SMMenuItem) items.get(i);

            holder.sourceName.setText(activity.menuTitle);

            // Every row built in this fragment stores an Integer here, which this cast relies on.
            Integer selectedSource = (Integer) activity.getUserInfo();

            // With currentSourceNumber 7, only the row holding 7 shows the icon; while it is null
            // every icon is hidden.
            if (currentSourceNumber != null && selectedSource.intValue() == currentSourceNumber.intValue())
            {
                holder.sourceSelectedIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.sourceSelectedIcon.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    /**
     * Keeps a row's two child views, so findViewById runs once per inflated row rather than on
     * every redraw.
     */
    static class ViewHolder
    {
        TextView sourceName;
        ImageView sourceSelectedIcon;
    }
}
