/*
 * Lets the user store a station in one of twenty preset slots on the connected UPnP device.
 * onCreate fills twenty empty placeholders, and onActivityCreated binds SMUPnPService and attaches
 * the list adapter. Once the service connects, the dialog asks the device for its preset list and
 * for the station's ids when only a name was passed. Replies arrive through one-shot action result
 * listeners, and the preset XML goes through a Handler for parsing. Tapping a row sends SetPreset,
 * or SaveCurrentStationAsPreset for the now-playing station. The reply to that action broadcasts a
 * local intent and closes the dialog.
 */
package com.miretro.cambridgeconnect.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMUPnPService;
import com.miretro.cambridgeconnect.XML.PresetXMLHandler;
import com.miretro.cambridgeconnect.XML.StationItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivity;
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

public class SMPresetDialogFragment extends DialogFragment implements
		ServiceConnection
{

	private ListView listView;

	private SMUPnPService mBoundService = null;
	private UPnP mUPnP;
	private PresetAdapter adapter;

	/**
	 * Holds twenty slots, indexed by preset number minus one. presetUpdate overwrites slots in
	 * place, so the adapter keeps working on this same list.
	 */
	private ArrayList<Preset> presetList = new ArrayList<Preset>();
	/**
	 * The station to store. It comes from the "STATION_ITEM" argument, or is built from
	 * "STATION_NAME", in which case getStationId fills its ids later.
	 */
	private StationItem newPresetStation = null;
	/**
	 * Set from the "NOW_PLAYING" argument. When true, setPreset saves what the device is playing
	 * instead of sending a station id.
	 */
	private boolean mbIsNowPlaying;
	/**
	 * True only if bindService succeeded, so onDestroy unbinds only when a binding exists.
	 */
	private boolean mIsBound = false;

	/**
	 * The view visible while there is a network operation in progress
	 */
	private RelativeLayout loadingView = null;

	/**
	 * The view visible when no device is connected
	 */
	private RelativeLayout noDeviceConnectedMessage = null;

    // XML parsing handler
    private PresetXMLParseHandler mPresetXMLParseHandler;

	public SMPresetDialogFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        //Initialise Presets
        //
        int presetCount = 0;
        // Creates ids 1 to 20. The counter is incremented before it is assigned, so the first
        // preset gets id 1, matching the Start 1 to End 20 range requested later.
        while(presetCount < 20) {
            Preset preset = new Preset();
            ++presetCount;
            preset.presetId = presetCount;
            preset.title = getString(R.string.empty_preset);
            preset.description = "";
            preset.isPlaying = false;
            presetList.add(preset);
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.browse_fragment, container,
				false);

		loadingView = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
        // The loading view stays visible until presetUpdate parses a reply, or until
        // onServiceConnected finds no device.
        loadingView.setVisibility(View.VISIBLE);

		noDeviceConnectedMessage = (RelativeLayout) rootView.findViewById(R.id.no_device_layout);
        noDeviceConnectedMessage.setVisibility(View.INVISIBLE);

		listView = (ListView) rootView.findViewById(R.id.listview);

		TextView descrView = (TextView) rootView.findViewById(R.id.title_label);
		descrView.setText(getString(R.string.set_preset_description));

		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (getFragmentManager() != null)
				{
					try
					{
						return SMApplication.getInstance().dispatchKeyEventController(event, getFragmentManager());
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				return false;
			}

		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The service is then bound through the application context, which onDestroy must also use
		// to unbind. The connection result arrives later in onServiceConnected.
		super.onActivityCreated(savedInstanceState);

		// -- Bound Service --
		mIsBound = getActivity().getApplicationContext().bindService(new Intent(getActivity(), SMUPnPService.class), this,
                Context.BIND_ADJUST_WITH_ACTIVITY);

		// The adapter is given loadingView and the same presetList that the parser later updates.
		adapter = new PresetAdapter(getActivity(), R.layout.preset_row_item, presetList, loadingView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id)
            {
            	// The tapped row position is zero-based; setPreset turns it into the device's
            	// one-based preset number.
            	setPreset(position);
            }
        });
	}

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
    	// The cast to LocalBinder works only for the in-process service bound in
    	// onActivityCreated.
    	mBoundService = ((SMUPnPService.LocalBinder) service).getService();
        mUPnP = mBoundService.getUPnP();
        // The preset list is requested only once the upnp service is connected.
        if(mUPnP != null) {
            // With no current device, the loading view is swapped for the no-device message and
            // nothing is requested.
            if (mUPnP.getCurrentDevice() == null) {
                loadingView.setVisibility(View.INVISIBLE);
                noDeviceConnectedMessage.setVisibility(View.VISIBLE);
            } else {
                getPresetList(1, 20);
                // The arguments must be present here, since they are read without a null check.
                Bundle bundle = getArguments();
                newPresetStation = bundle.getParcelable("STATION_ITEM");
                mbIsNowPlaying = bundle.getBoolean("NOW_PLAYING", false);
                // When no station object was passed, only the name is known. getStationId asks the
                // device for the station and menu ids and fills them in asynchronously.
                if (newPresetStation == null) {
                    newPresetStation = new StationItem();
                    newPresetStation.stationName = bundle.getString("STATION_NAME");
                    getStationId();
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
    	mBoundService = null;
    }

    @Override
    public void onDestroy()
    {
        // Unbinding uses the application context because that is where the binding was made.
        // mIsBound is reset so a second call does nothing.
        if (mIsBound) {
            getActivity().getApplicationContext().unbindService(this);
            mIsBound = false;
            mBoundService = null;
        }
        super.onDestroy();
    }

    /**
     * Stores the station as the preset at the given list position.
     * @param button zero based list position of the preset
     */
	private void setPreset(int button)
	{
		SMUPnPDevice currentDevice = mUPnP.getCurrentDevice();
		if (null != currentDevice)
		{
			Map<String, String> args = new HashMap<String, String>();
			// Example: tapping the third row sends preset number "3". The now-playing path sends
			// the device's navigator id. The other path sends the stored station and menu ids, so
			// those must already have come from the arguments or from getStationId.
			if (mbIsNowPlaying) {
                args.put("PresetNumber", Integer.toString(button + 1));
                args.put("NavigatorId", currentDevice.nowplayingNavigatorId);
                mUPnP.sendActionWithArgsOnDevice("SaveCurrentStationAsPreset",
                        args, currentDevice.udn);
                // The listener removes itself on the first result with its action name and ignores
                // results for other actions, so several pending requests can each have their own
                // listener.
                mUPnP.addActionResultListener(new ActionUpdateListener() {

                    @Override
                    public void actionResult(HashMap<String, String> result) {
                        String actionName = result.get("actionName");
                        if (actionName.equals("SaveCurrentStationAsPreset")) {
                            mUPnP.removeActionResultListener(this);
                            addPreset();
                        }
                    }
                });
			} else {
				try {
					args.put("NewPresetNumberValue", Integer.toString(button + 1));
					args.put("NewPresetStationIdValue", Integer.toString(newPresetStation.stationId));
					args.put("NewPresetMenuIdValue", Integer.toString(newPresetStation.menuId));
				} catch (Exception aExcep) {
					// Reached if building the arguments throws, for example when newPresetStation
					// was never set.
					Toast.makeText(getActivity(), "Please try adding preset from the front panel for now. We are working to fix this issue in the app.", Toast.LENGTH_LONG).show();
				}
				mUPnP.sendActionWithArgsOnDevice("SetPreset",
						args, currentDevice.udn);
				mUPnP.addActionResultListener(new ActionUpdateListener() {

					@Override
					public void actionResult(HashMap<String, String> result) {
						String actionName = result.get("actionName");
						if (actionName.equals("SetPreset")) {
							mUPnP.removeActionResultListener(this);
							addPreset();
						}
					}
				});

			}
		}
		else
		{
			((MainControllerActivity)getActivity()).displayNoConnectionToDeviceDialog();
		}
	}

	private void addPreset()
	{
		// Announces the change through LocalBroadcastManager, so only receivers inside this app
		// get it; the dialog then closes.
		Intent aIntent = new Intent();
        aIntent.setAction("INTENT_LOCALBROADCAST_PRESET_ADDED");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(aIntent);
		dismiss();
	}

    /**
     * Being static and holding only a weak reference, the handler does not keep a closed dialog in
     * memory through a pending message. If the fragment has been collected, the message is
     * dropped.
     */
    private static final class PresetXMLParseHandler extends Handler {

        WeakReference<SMPresetDialogFragment> mContext;

        PresetXMLParseHandler(SMPresetDialogFragment aContext) {
            mContext = new WeakReference<SMPresetDialogFragment>(aContext);
        }

        @Override
        public void handleMessage(Message msg) {
            SMPresetDialogFragment context = mContext.get();
            if (context != null) {
                // msg.obj carries the preset XML string posted from getPresetList.
                context.presetUpdate((String) msg.obj);
            }
        }
    }

    private void presetUpdate(String aXML) {
        try {
            PresetXMLHandler handler = new PresetXMLHandler();
            Xml.parse(aXML, handler);
            Log.i("PRESET_PARSER", aXML);

            for (Preset aPreset : handler.presetList)
            {
                // Preset numbers are one-based: presetId 5 replaces slot 4, and ids below 1 or
                // above 20 are ignored.
                int index = aPreset.presetId - 1;
                if (index >= 0 && index < presetList.size())
                {
                    presetList.set(index, aPreset);
                }
            }

            // Hidden only after a successful parse; on a SAXException the loading view stays
            // visible.
            loadingView.setVisibility(View.INVISIBLE);

            adapter.notifyDataSetChanged();
            
        } catch (SAXException e) {
            e.printStackTrace();
            Log.i("PRESET_PARSER", "parse failed");
        }
    }

	private void getPresetList(int startIndex, int endIndex)
	{
		SMUPnPDevice currentDevice = mUPnP.getCurrentDevice();
		if (null != currentDevice)
		{
            // Created lazily on the first request. Since onServiceConnected runs on the main
            // thread, the handler is tied to the main looper, so parsing and adapter updates
            // happen there.
            if (mPresetXMLParseHandler == null) {
                mPresetXMLParseHandler = new PresetXMLParseHandler(this);
            }
			Map<String, String> args = new HashMap<String, String>();
			args.put("Start", Integer.toString(startIndex));
			args.put("End", Integer.toString(endIndex));
			mUPnP.sendActionWithArgsOnDevice("GetPresetList", args, currentDevice.udn);
			mUPnP.addActionResultListener(new ActionUpdateListener() {

				@Override
				public void actionResult(HashMap<String, String> result)
				{
					String actionName = result.get("actionName");
					if (actionName.equals("GetPresetList"))
					{
						mUPnP.removeActionResultListener(this);
						// A reply without the XML field leaves the placeholders and the loading
						// view as they are.
						if (result.get("RetPresetListXML") == null)
						{
							return;
						}
						String xml = result.get("RetPresetListXML");
                        // The XML is handed to the handler so that parsing and view updates run on
                        // the handler's thread rather than in this callback.
                        Message message = mPresetXMLParseHandler.obtainMessage();
                        message.obj = xml;
                        mPresetXMLParseHandler.sendMessage(message);
					}
				}
			});
		} else
		{
			((MainControllerActivity)getActivity()).displayNoConnectionToDeviceDialog();
		}
	}

	private void getStationId()
	{
		SMUPnPDevice currentDevice = mUPnP.getCurrentDevice();
		if (null != currentDevice)
		{
			// Sent with no arguments. The reply's RetStationIdValue and RetMenuIdValue fill in the
			// station to store.
			mUPnP.sendActionWithArgsOnDevice("GetStationId", null, currentDevice.udn);
			mUPnP.addActionResultListener(new ActionUpdateListener() {

				@Override
				public void actionResult(HashMap<String, String> result)
				{
					String actionName = result.get("actionName");
					if (actionName.equals("GetStationId"))
					{
						mUPnP.removeActionResultListener(this);
						// Each id is set only when present, so a missing value leaves the
						// StationItem's existing value in place.
						if (result.get("RetStationIdValue") != null) {
							newPresetStation.stationId = Integer.valueOf(result.get("RetStationIdValue"));
						}
						if (result.get("RetMenuIdValue") != null) {
							newPresetStation.menuId = Integer.valueOf(result.get("RetMenuIdValue"));
						}
					}
				}
			});
		}
		else
		{
			((MainControllerActivity)getActivity()).displayNoConnectionToDeviceDialog();
		}
	}

}
