package com.velrevo.platinum;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Java side of the native Platinum UPnP stack. It tracks discovered renderers and servers and
 * turns native callbacks into listener calls. Action results and changes to the action-listener
 * set all go through one Handler, so they are applied in the order they were queued.
 */
public class UPnP {

	//////////////////////////////////////////////////
	//       Native Callbacks
	//////////////////////////////////////////////////
	private native void onRendererAdded();
	private native void onRendererRemoved();
	private native void onServerAdded();
	private native void onServerRemoved();

	private native void onSMActionResult();
	private native void onBrowseResult();
	private native void onSearchResult();
	private native void onGetSortCapabilitiesResult();
	private native void onGetSearchCapabilitiesResult();
	private native void onStateVariableChangedResult();

	//////////////////////////////////////////////////
	//       JNI
	//////////////////////////////////////////////////
	private static native long _init(String uuid);
	private static native int _start(long self, float searchTime);
	private static native int _stop(long self);

	public native void injectMediaServerDeviceDiscovery();
	public native void injectContentDirectoryServiceDiscovery();
	public native void injectUuVolDiscovery();

	public native void registerCallbacks(); 
	private native void _onNativeCrashed(Object object);
	private native void crashMeHard();
	private native boolean _isDeviceAvailable(String UDN);
	private native String[] _getDeviceServices( String UDN);
	private native void _subscribeToAllServicesInDevice( String UDN);
	private native void _unSubscribeToAllServicesInDevice( String UDN);
	private native int _sendActionWithArgsOnDevice( String action, String [] keys, String[] values, String UDN);
	private native void _seek(int unit, String time, String target, String UDN);
	private native void _getCurrentTransportActions(int InstanceId, String UDN );
	private native void _getSortCapabilities(String UDN);
	private native void _getSearchCapabilities(String UDN);
	private native void _browseContentsOfFolder(String objectId, String UDN, int start, int count, String sortCriteria);
	private native void _searchUPnPContainer(String objectId, String UDN, String searchCriteria, int start, int count, String sortCriteria);
	private native void _searchForManualDevice(String address, String descriptorPath);
	private native String[][] _startAudioServer(String path, String userAgent);
	private native boolean _addPathToAudioServer(String path, String alias);

	private native String[][] _getMediaRenderers();

	/**
	 * Loads Platinum
	 */
	static {
		System.loadLibrary("platinum-jni");
	}

	/**
	 * Convenience callback for messages
	 */
	private static class UPnPCallbackHandler extends Handler {

		/**
		 * Held weakly so queued messages do not keep the UPnP instance alive. Once it is
		 * collected, pending messages are dropped.
		 */
		private WeakReference<UPnP> mUPnP;

		UPnPCallbackHandler(UPnP upnp) {
			mUPnP = new WeakReference<UPnP>(upnp);
		}

		@Override
		public void handleMessage(Message msg) {
			UPnP upnp = mUPnP.get();
			if (upnp == null) return;

			switch(msg.what) {

				// State variable updates are delivered directly by
				// performStateVariableUpdateListener and never pass through this handler.
				case STATE_VARIABLE_UPDATE:
					break;
				case ACTION_UPDATE_RESULT:
					// Every registered action listener sees every result. Each listener must
					// filter on "actionName" (and "deviceUdn" where it matters).
					upnp.performActionResultListener ( (HashMap<String, String>) msg.obj );
					break;
				case ADD_ACTION_LISTENER:
					// Adding through the queue means a listener registered just after sending an
					// action is in the set before any later-queued result is handled.
					upnp.actionResultListeners.add((ActionUpdateListener) msg.obj);
					break;
				case REMOVE_ACTION_LISTENER:
					// A listener that removes itself inside actionResult stays registered until
					// this message is handled. Any result queued before then still reaches it.
					upnp.actionResultListeners.remove(msg.obj);
					break;
				default:
					break;
			}
		}
	}

	//================================================================================
	// Members
	//================================================================================

	/** UPnPCallbackHandler reference */
	private UPnPCallbackHandler mHandler;

	/** backgroundHandler reference */
	private Handler mBackgroundHandler;

	/** Handles User Actions and State Variable updates */
	private AbstractSet<ActionUpdateListener> actionResultListeners = new ConcurrentHashSet<ActionUpdateListener>();
	private AbstractSet<StateVariableUpdateListener> stateVariableUpdateListeners = new ConcurrentHashSet<StateVariableUpdateListener>();
	private AbstractSet<DeviceChangedListener> deviceChangedListeners = new ConcurrentHashSet<DeviceChangedListener>();
	private AbstractSet<ServerChangedListener> serverChangedListeners  = new ConcurrentHashSet<ServerChangedListener>();
	private AbstractSet<OnBrowseUpdateListener> browseUpdateListeners = new ConcurrentHashSet<OnBrowseUpdateListener>();
	private AbstractSet<OnSearchUpdateListener> searchUpdateListeners =  new ConcurrentHashSet<OnSearchUpdateListener>();
	private AbstractSet<OnGetSortCapabilitiesUpdateListener> sortCapabilitiesUpdateListeners = new ConcurrentHashSet<OnGetSortCapabilitiesUpdateListener>();
	private AbstractSet<OnGetSearchCapabilitiesUpdateListener> searchCapabilitiesUpdateListeners = new ConcurrentHashSet<OnGetSearchCapabilitiesUpdateListener>();

	/** Holds all the renderer devices that have been discovered will only add 1 device with the same UDN */
	private ArrayList<SMUPnPDevice> rendererDeviceList = new ArrayList<SMUPnPDevice>();
	/** Holds all the server devices that have been discovered */
	private ArrayList<SMUPnPServer> serverDeviceList = new ArrayList<SMUPnPServer>();
	public SMUPnPDevice currentDevice;


	private static final int STATE_VARIABLE_UPDATE = 1;
	private static final int ACTION_UPDATE_RESULT = 2;

	/** Handler Functions */

	private static final int ADD_ACTION_LISTENER = 3;
	private static final int REMOVE_ACTION_LISTENER = 4;

	/** Native instance handle returned by _init */
	private final long cSelf;

	/**
	 * Constructor
	 */
	public UPnP (String uuid) {
		// The native init always receives a non-null id. A null id becomes the empty string.
		if (uuid == null)
			uuid = "";
		// cSelf is the native handle that start and stop pass back. It is fixed for the life of
		// this object.
		cSelf = _init(uuid);
		// Callbacks are registered right after native init and before mHandler exists. Any action
		// result that arrives before the last line of the constructor would find mHandler still
		// null.
		registerCallbacks();
		onRendererAdded();
		onRendererRemoved();
		onServerAdded();
		onServerRemoved();
		onSMActionResult();
		onBrowseResult();
		onSearchResult();
		onGetSortCapabilitiesResult();
		onGetSearchCapabilitiesResult();
		onStateVariableChangedResult();
		// The handler binds to the Looper of the constructing thread, so the constructor must run
		// on a thread that has one.
		mHandler = new UPnPCallbackHandler(this);
		
	}

	/**
	 * Return's the renderer list.
	 * @return renderer list
	 */
	public ArrayList<SMUPnPDevice> getRendererDeviceList() {
		return  rendererDeviceList;
	}

	public void setmBackgroundHandler(Handler backgroundHandler){
		mBackgroundHandler = backgroundHandler;
	}

	/**
	 * Starts platinum.
	 */
	public void start(float searchTime){
		_start(cSelf, searchTime);
	}

	/**
	 * Stops platinum.
	 */
	public int stop() {
		return _stop(cSelf);
	}

	public void setCrashObject(Object object) {
		_onNativeCrashed(object);
	}

	public void crashJNI(){
		crashMeHard();
	}

	/**
	 * Subscribe/connect to streammagic devices
	 * @param device
	 * @param mobileName
	 */
	public void connectToStreamMagicDevice(SMUPnPDevice device, String mobileName, StreamMagicConnectionListener listener){
				// Copied to finals so the anonymous listeners below can capture them.
				final StreamMagicConnectionListener connectionListener = listener;
				final SMUPnPDevice connectingDevice = device;
				// The device is asked about a separate "now playing" navigator whose name is the
				// caller's name plus "_NP". For example, "Phone" becomes "Phone_NP".
				final String nowplayingNavName = mobileName  + "_NP";				
				// Confirm not null
				if(device != null)
				{		
			
					HashMap<String, String> channelVars = new HashMap<String, String>();
					channelVars.put("NavigatorName", nowplayingNavName );			
					// Step one asks whether the name is already registered. The answer arrives
					// asynchronously in the listener below.
					sendActionWithArgsOnDevice("IsRegisteredNavigatorName", channelVars, device.udn);
					
					addActionResultListener(new ActionUpdateListener() {
					 @Override
					 public void actionResult (HashMap<String, String> keypair) {
						 // check whether the now playing navigator is already registered
						 if(keypair.get("actionName").equals("IsRegisteredNavigatorName")){
							 removeActionResultListener(this);
							 String isRegistered = (String) keypair.get("IsRegistered");
							 if(isRegistered == null){
								connectionListener.connectToSMDeviceFailed(connectingDevice); 
							 }else{
								 int val = Integer.parseInt(isRegistered);
								 if(val == 1){
									 connectingDevice.nowplayingNavigatorId = keypair.get("RetNavigatorId");
									 connectionListener.connectToSMDeviceSuccessfull(connectingDevice);
								 }else{
									 // register NP id
									 HashMap<String, String> channelVars = new HashMap<String, String>();
									 channelVars.put("NewNavigatorName", nowplayingNavName );
									 // Step two registers the name. A nested listener waits for
									 // the result.
									 sendActionWithArgsOnDevice("RegisterNamedNavigator", channelVars, connectingDevice.udn);
									 addActionResultListener(new ActionUpdateListener() {
										@Override
										public void actionResult (HashMap<String, String> keypair) {
											if(keypair.get("actionName").equals("RegisterNamedNavigator")){
												removeActionResultListener(this);
												String retId = keypair.get("RetNavigatorId");
												 if(retId == null){											 
													 // error registering the navigator
													 connectionListener.connectToSMDeviceFailed(connectingDevice);	 
												 }else{
													 // store the registered navigator id
													 connectingDevice.nowplayingNavigatorId = retId;
													 connectionListener.connectToSMDeviceSuccessfull(connectingDevice);	 
												 }
											}
										}
									}); 
								 }
							 }
						}else if(keypair.get("actionName").equals("RegisterNamedNavigator")){
							removeActionResultListener(this);
							String retId = keypair.get("RetNavigatorId");
							 if(retId == null){											 
								 // error registering the navigator
								 connectionListener.connectToSMDeviceFailed(connectingDevice);	 
							 }else{
								 // store the registered navigator id
								 connectingDevice.nowplayingNavigatorId = retId;
								 connectionListener.connectToSMDeviceSuccessfull(connectingDevice);	 
							 }
						 }				
					}
				});
			}	
	}
	
	/**
	 * Set current stream magic device
	 */
	public SMUPnPDevice setCurrentDevice(SMUPnPDevice device){
		// Returns the instance held in rendererDeviceList, not the argument. It returns null when
		// the device is absent natively or not in the list.
		if(isDeviceAvailable(device.udn)){
			for(SMUPnPDevice d: rendererDeviceList){
				if(d.udn.equals(device.udn)){
					currentDevice = d;
					return currentDevice;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets current StreamMagic device by UDN
	 * @param udn
	 * @return current device
	 */
	public SMUPnPDevice setCurrentDevice(String udn){
		if(isDeviceAvailable(udn)){
			for(SMUPnPDevice device: rendererDeviceList){
				if(device.udn.equals(udn)){
					currentDevice = device;
					return currentDevice;
				}
			}
		}
		return null;
	}
	/**
	 * Sets current stream magic device to null.
	 */
	public void clearCurrentDevice(){
		currentDevice = null;
	}
	
	/**
	 * Get audio source name and store it in the current device's source map
	 */
	public void getSourceName(final int inAudioSource){
		if(currentDevice == null){
			return;
		}
		// The source number is sent as its decimal text, for example 4 becomes "4".
		Integer i = inAudioSource;		
		HashMap<String, String> channelVars = new HashMap<String, String>();
		channelVars.put("InAudioSource", i.toString());
		sendActionWithArgsOnDevice("GetAudioSourceName", channelVars, currentDevice.udn);	
		
			addActionResultListener(new ActionUpdateListener() {
				@Override
				public void actionResult (HashMap<String, String> keypair) {
					if(keypair.get("actionName").equals("GetAudioSourceName")){
						removeActionResultListener(this);
						// A reply missing either the source number or the name is dropped without
						// a callback.
						if(keypair.get("InAudioSource") == null){
							return;
						}else{
							if(keypair.get("RetAudioSourceName") == null)
								return;
							String name = keypair.get("RetAudioSourceName");
							String inSource = (String) keypair.get("InAudioSource");
							// Written into whatever currentDevice is when the reply arrives, which
							// may differ from the device the request was sent to.
							currentDevice.audioSourceMap.put(Integer.parseInt(inSource), name);											
						}					
					}
				}
			});
	}
	
	/**
	 * Returns the current device
	 * @return current device
	 */
	public SMUPnPDevice getCurrentDevice(){
		return currentDevice;
	}
	/**
	 * Gets UPnP device with given UDN
	 * @param UDN
	 * @return Returns SMUPnPDevice with corresponding UDN
	 */
	public SMUPnPDevice getDevice(String UDN){
		// Natively unavailable devices return null even if they are still in rendererDeviceList.
		if(isDeviceAvailable(UDN)){
			for(SMUPnPDevice device: rendererDeviceList){
				if(device.udn.equals(UDN)){
					return device;
				}
			}
		}
		return null;
	}
	public void digitalVolumeEnabled(SMUPnPDevice outdevice){
		final SMUPnPDevice device = outdevice;
		// send message		
		sendActionWithArgsOnDevice("GetVolumeControl", null, device.udn);
		// listener registration
		addActionResultListener(new ActionUpdateListener() {
			
		@Override
		public void actionResult (HashMap<String, String> keypair) {
			// Replies are matched by action name only. The first GetVolumeControl reply removes
			// this listener whichever device sent it.
			if(keypair.get("actionName").equals("GetVolumeControl")){
				removeActionResultListener(this);
				String udn = keypair.get("deviceUdn");
				SMUPnPDevice foundDevice = matchCapabilitiesWithDevice(udn);		
				if(foundDevice == null){
					return;
				}
				// Only the exact string "1" means enabled. A missing "Enabled" key throws, and the
				// caller removes this listener for that.
				boolean enabled = keypair.get("Enabled").equals("1");
				foundDevice.digitalVolumeEnabled = enabled;	
			}
		}
		});		
	}

	/**
	 * Get Servicepack for current device
	 * @param device
	 */
	private void getServicePack(SMUPnPDevice outdevice) {
		final SMUPnPDevice device = outdevice;
		// send message		
		sendActionWithArgsOnDevice("GetCurrentServicePack", null, device.udn);
		// listener registration
		addActionResultListener(new ActionUpdateListener() {
			
		@Override
		public void actionResult (HashMap<String, String> keypair) {
			if(keypair.get("actionName").equals("GetCurrentServicePack")){
				// only handle the result for this device
				if(!device.udn.contains(keypair.get("deviceUdn"))){
					return;
				}
				
				device.servicePack = keypair.get("RetCurrentServicePackValue");
				removeActionResultListener(this);
			}
		}
		});		
	}
	
	/**
	 * Get power state for the stream magic device
	 * @param device
	 */
	public void getPowerState(SMUPnPDevice outdevice){
		final SMUPnPDevice device = outdevice;
		// send message		
		sendActionWithArgsOnDevice("GetPowerState", null, device.udn);
		// listener registration
		addActionResultListener(new ActionUpdateListener() {
			
		@Override
		public void actionResult (HashMap<String, String> keypair) {
			// Power states other than "ON" and "IDLE" leave the idle flag unchanged. A missing
			// value throws, and the caller removes this listener for that.
			if(keypair.get("actionName").equals("GetPowerState")){
				removeActionResultListener(this);
				String udn = keypair.get("deviceUdn");
				SMUPnPDevice foundDevice = matchCapabilitiesWithDevice(udn);		
				if(foundDevice == null){
					return;
				}
				String powerState = keypair.get("RetPowerStateValue");
				
					// device on
					if(powerState.contentEquals("ON")){
						foundDevice.setIdleModeEnabled(false);
					}
					// device idle
					else if(powerState.contentEquals("IDLE")){
						foundDevice.setIdleModeEnabled(true);
					}					
			}
		}
		});	
	}
	
	/**
	 * Get current device audio source
	 * @param device
	 */
	public void getCurrentAudioSource(SMUPnPDevice outdevice){
		final SMUPnPDevice device = outdevice;
		// send message		
		sendActionWithArgsOnDevice("GetAudioSource", null, device.udn);
		// listener registration
		addActionResultListener(new ActionUpdateListener() {
			
		@Override
		public void actionResult (HashMap<String, String> keypair) {
			if(keypair.get("actionName").equals("GetAudioSource")){
				removeActionResultListener(this);
				// Stored on currentDevice, not the device passed in. A null currentDevice or a
				// non-numeric value throws, and the caller removes this listener for that.
				currentDevice.currentSource = Integer.parseInt(keypair.get("RetAudioSourceValue"));
			}
		}
		});	
	}
	/**
	 * Helper function to dynamically match returned device capabilities with device
	 */
	private SMUPnPDevice matchCapabilitiesWithDevice(String deviceUDN){
		synchronized (rendererDeviceList) {
			for(SMUPnPDevice rendererdevice: rendererDeviceList){	
				if(rendererdevice.udn.contentEquals(deviceUDN) )
					return rendererdevice;
			}			
		}
		return null;
	}
	
	/**
	 * Gets list of available audio sources on a given device
	 * @param device
	 */
	public void getDeviceAvailableAudioSources(SMUPnPDevice outdevice){
		// sources 3, 8, 10, 12, 17, 18, 20, 21 and 22 are not added to the source list
		final SMUPnPDevice device = outdevice;		
		// send message	
		sendActionWithArgsOnDevice("GetAudioSourcesByNumber", null, device.udn);
		// listener registration
		addActionResultListener(new ActionUpdateListener() {
			
		@Override
		public void actionResult (HashMap<String, String> keypair) {
			if(keypair.get("actionName").equals("GetAudioSourcesByNumber")){
				removeActionResultListener(this);
				// Get device with deviceUdn
				String udn = keypair.get("deviceUdn");
				SMUPnPDevice foundDevice = matchCapabilitiesWithDevice(udn);		
				if(foundDevice == null){
					return;
				}
				// found device so can now proccess source list
				String sourceStr = keypair.get("RetAudioSourceListValue"); // add to foundDevice existing sourcelist
				// The value is a comma-separated list of integers, for example "1,3,5" gives 1 and
				// 5 after filtering. Whitespace or an empty entry makes parseInt throw, and the
				// caller removes this listener for that.
				String[] sources = sourceStr.split(",");
				for(String source: sources){
					Integer i = Integer.parseInt(source);
					// Numbers in these cases are skipped. Every other number is added with an
					// empty name until getSourceName fills it in.
					switch (i){
					case 3:
						break;
					case 8:
						break;
					case 10:
						break;
					case 12:
						break;
					case 17:
						break;
					case 18:
						break;
					case 20:
						break;
					case 21:
						break;
					case 22:
						break;
					default:
						addToSourceList(foundDevice, i);
							break;
					}
				}				
			}
		}
		});	
	}
	
	/**
	 * Adds the given source to the SMUPnPDevice
	 */
	public void addToSourceList(SMUPnPDevice device, Integer source){
		// Re-adding an existing source resets its name to the empty string.
		device.audioSourceMap.put(source, "");
	}
	
	/**
	 * Checks to see if the device is already added in the list
	 */
	private boolean isDeviceAlreadyAdded(SMUPnPDevice device){
		// UDN equality is the identity rule for renderers, and it keeps the list free of
		// duplicates.
		for(SMUPnPDevice rendererdevice: rendererDeviceList){			
			if(rendererdevice.udn.equals(device.udn)){
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Gets streammagic device capabilities.
	 * @param device
	 */
	public void getDeviceCapabilities(SMUPnPDevice outdevice){	
		final SMUPnPDevice device = outdevice;	
		// send message		
		sendActionWithArgsOnDevice("GetDeviceCapabilities", null, device.udn);
		// listener registration
		addActionResultListener(new ActionUpdateListener() {
			
		@Override
		public void actionResult (HashMap<String, String> keypair) {
			if(keypair.get("actionName").equals("GetDeviceCapabilities")){
				removeActionResultListener(this);
				// Get device with currently returned UDN
				String udn = keypair.get("deviceUdn");
				SMUPnPDevice foundDevice = matchCapabilitiesWithDevice(udn);		
				if(foundDevice == null){
					return;
				}
				// found device so can now proccess capability list
				String caps = keypair.get("RetDeviceCapabilities");
				// Each comma-separated token sets one flag. Flags are only ever set to true here,
				// never cleared.
				String[] sources = caps.split(",");
				for(String cap: sources){
					if(cap.equals("DIGITAL_VOLUME")){
						foundDevice.hasDigitalVolume = true;
					}else if(cap.equals("POWER_IDLE")){
						foundDevice.hasPowerIdle = true;
					}else if(cap.equals("BAL_CONTROL")){
						foundDevice.hasBalanceControl = true;
					}else if(cap.equals("TONE_CONTROL")){
						foundDevice.hasToneControl = true;
					}else if(cap.equals("CUSTOM_VOLUME")){
						foundDevice.hasCustomVolume = true;
					}else if(cap.equals("EXT_VOLUME")){
						foundDevice.hasExternalVolume = true;
					}else if(cap.equals("OUTPUT_ZONES")){
						foundDevice.hasZones = true;
					}else if(cap.equals("PLAY_FROM_HERE")){
						foundDevice.hasPlayFromHere = true;
					}else if(cap.equals("TIDAL")) {
						foundDevice.setTidalSupported(true);

						// If the follow-up query cannot be sent, Tidal is treated as enabled but
						// not visible, and listeners get the no-argument serverAdded.
						boolean result = sendActionWithArgsOnDevice("GetTidalVisible", null, foundDevice.udn);

						if(!result) {
							foundDevice.setTidalEnabled(true);
							foundDevice.setTidalVisible(false);
							performServerAddedListener(null);
						} else {

							addActionResultListener(new ActionUpdateListener() {

								@Override
								public void actionResult(HashMap<String, String> keypair) {
									if (keypair.get("actionName").equals("GetTidalVisible")) {
										removeActionResultListener(this);
										// Only "1" counts as visible. Listeners get the
										// no-argument serverAdded or serverRemoved to reflect
										// Tidal.
										boolean TidalVisible = keypair.get("RetTidalVisible").equals("1");

										if(TidalVisible){
											Log.e("SMUPnPService","actionResult: " + "true");
											foundDevice.setTidalEnabled(true);
											performServerAddedListener(null);
										} else {
											Log.e("SMUPnPService","actionResult: " + "false");
											foundDevice.setTidalEnabled(false);
											performServerRemovedListener(null);
										}
									}
								}
							});

						}
					} else if (!Arrays.asList(sources).contains("TIDAL")) {
						foundDevice.setTidalSupported(false);
					}
				}

				// Devices without Tidal support always cause a no-argument serverRemoved before
				// the capability update below.
				if (!foundDevice.isTidalSupported()) {
					performServerRemovedListener(null);
				}

				// The device's friendly name is passed in the UDN position with an empty service
				// name, so listeners can tell this synthetic update apart by the variable
				// "DeviceCapabilities".
				performStateVariableUpdateListener(foundDevice.friendlyName,"","DeviceCapabilities", caps);
			}
		}
		});	
	}
	
	/**
	 * Gets a list of device services for UDN
	 * @param UDN of device
	 */
	private String[] getDeviceServices(String UDN)
	{
		// The array is iterated directly, so a null result from native throws here.
		String services[] = _getDeviceServices(UDN) ;
		for (String strHelp: services)
		{
			System.out.println("getDeviceServices: " + strHelp);
		}
		return services;
	}

	/**
	 * Getter for media renderers
	 * @return renderer list returned 	
	 */
	public ArrayList<SMUPnPDevice> getMediaRenderers(){
		return rendererDeviceList;
	}
	 /**
	  * Getter for list of servers
	  * @return server list	
	  */
	public ArrayList<SMUPnPServer> getMediaServers(){
		return serverDeviceList;
	}

	/**
	 * Checks if the device is active on network.
	 * @param UDN
	 * @return returns true if device does exist.
	 */
	private boolean isDeviceAvailable(String UDN){
		// A null UDN is never passed to native and counts as unavailable.
		if((UDN != null)){
			return _isDeviceAvailable(UDN);
		}
		return false;
	}

	/**
	 * Calls subcribe to all service calls in a device. 
	 * @param udn
	 * 
	 */
	public void subscribeToDevice(final String udn) {
		// Null or empty UDNs are ignored. When a background handler is set, the native call runs
		// there rather than on the caller's thread.
		if ((udn != null) && (!udn.contentEquals(""))) { // only subscribe for a non-empty udn

			if(mBackgroundHandler != null){

				mBackgroundHandler.post(new Runnable(){
					@Override
					public void run(){
						_subscribeToAllServicesInDevice(udn);
					}
				});
			}else{
				_subscribeToAllServicesInDevice(udn);
			}
		}
	}

	/**
	 * Called to unsubscribe from all services with the matching uuid
	 * @param udn
	 */
	public void unSubscribeFromDevice(final String udn){

		// Same rules as subscribeToDevice: empty UDNs are skipped, and the background handler is
		// used when present.
		if((udn != null) && (!udn.contentEquals(""))){ // only unsubscribe for a non-empty udn

			if(mBackgroundHandler != null)
			{
				mBackgroundHandler.post(new Runnable(){
					@Override
					public void run(){
						_unSubscribeToAllServicesInDevice(udn);
					}
				});
			}else{
				_unSubscribeToAllServicesInDevice(udn);
			}
		}
	}

	/**
	 * Sends action with values to device. Leave the map as null if no arguments are needed in the call.
	 * @param actionName name of the action
	 * @param outargs argument names and values, the names should match the action argument names
	 * @param udn the device to send the action on
	 * @return false if the native call returned -1
	 */
	public boolean sendActionWithArgsOnDevice(String actionName, Map<String, String> outargs, String udn ){

		// Both arrays stay null when no arguments are given, and native receives nulls rather than
		// empty arrays.
		String names [] = null;
		String values [] = null;

		if(outargs != null){
			int size = outargs.size();
			int i = 0;
			names = new String[size]; 
			values = new String[size];
			// names[i] and values[i] come from the same entry, so the pairs stay aligned whatever
			// order the map iterates in.
			for(Map.Entry<String, String> entry : outargs.entrySet()){
				names[i] = entry.getKey();
				values[i] = entry.getValue();
				i++;				
			}
		}	
		// Only a native return of -1 counts as failure. Any other value, including other
		// negatives, returns true.
		return _sendActionWithArgsOnDevice(actionName, names, values, udn) != -1;
	}
	
	/**
	 * Seek on the transport service.
	 * @param seekMode - seek type
	 * @param track
	 * @param target
	 * @param udn
	 */
	public void seek(int seekMode, String track, String target, String udn) {
		_seek(seekMode, track, target,udn);
	}	

	/**
	 * Get current list of transport actions.
	 * @param instanceId int
	 * @param udn
	 */
	public void  getCurrentTransportActions(int instanceId, String udn){
		_getCurrentTransportActions(instanceId, udn);
	}

	/**
	 * Get sort capabilties of a device.
	 * @param udn
	 */
	public void getSortCapabilities(String udn) {
		_getSortCapabilities(udn);
	}
	
	/**
	 * Get search capabilities of a device.
	 * @param udn
	 */
	public void getSearchCapabilities(String udn){
		_getSearchCapabilities(udn);
	}
	/**
	 * Request to browse the contents of a UPNP Container.  Make sure to set an observer to listen for the response
	 * via: addBrowseUpdateListener.
	 * @param folderId
	 * @param serverUDN
	 * @param start int the index of the first requested item
	 * @param count int the number of items requested in one call
	 * @param sortcaps
	 */
	public void browseContentsOfFolder(final String folderId, final String serverUDN, final int start, final int count, final String sortcaps){
		// run on the background handler when one is set
		if(mBackgroundHandler != null)
		{
			mBackgroundHandler.post(new Runnable(){
				@Override
				public void run(){
					_browseContentsOfFolder(folderId, serverUDN, start, count, sortcaps);
				}
			});
		}else{
			_browseContentsOfFolder(folderId, serverUDN, start, count, sortcaps);
		}
	}
	
	/**
	 * Searches a UPnP Container with given parameters.
	 * @param containerId
	 * @param serverUdn
	 * @param searchCriteria
	 * @param start
	 * @param count
	 * @param sortCaps
	 */
	public void searchUPnPContainer(String containerId, String serverUdn, String searchCriteria, int start, int count, String sortCaps){
		_searchUPnPContainer(containerId, serverUdn, searchCriteria, start, count, sortCaps);
	}

	public void searchForManualDevice(String ip, String descPath){
		_searchForManualDevice(ip, descPath);
	}
	
	/**
	 * Start a media audio server serving the public music directory
	 * @param servername
	 * @return Map<String,String> returns a hashmap of the portnumber and ip address of the audio server, or null
	 */
	public HashMap<String,String> startAudioServer(String servername){
		HashMap<String, String> getAudioNodeMap = new HashMap<String, String>();		
		String pathMusic = 
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
		String[][] results = _startAudioServer(pathMusic, servername);
		
		// Native returns pairs. Row 0 column 1 holds the port and row 1 column 1 the IP address. A
		// null array or a null first or second row gives null.
		if(results != null && results[0] != null && results[1] != null)
		{		
			getAudioNodeMap.put("PortNumber", results[0][1]);
			getAudioNodeMap.put("IPAddress", results[1][1]);
			return getAudioNodeMap;
		}
		else
		{
			return null;	
		}		
	}

	/**
	 * Adds path to the audio server
	 * @param path
	 * @param foldername
	 * @return returns true if added successfully
	 */
	public boolean addPathToAudioServer(String path, String foldername){
		return _addPathToAudioServer(path, foldername);
	}
	
	//================================================================================
	// C++ Callbacks --> Java
		//================================================================================
		/**
		 * Renderer was added.
		 */
		private void onRendererAddedCallback(String friendlyName, String udn, String modelName, 
				String modelNumber, String deviceType, String ipAddress, String descriptorPath,
				String serialNumber) {
			System.out.println("onRendererAddedCallback with device:" + friendlyName + " " + udn);
			
			SMUPnPDevice device = new SMUPnPDevice();
			device.friendlyName = friendlyName;
			device.udn = udn;
			device.modelName = modelName;
			device.modelNumber = modelNumber;
			device.modelNumber = modelNumber;
			device.deviceType = deviceType;
			device.ipAddress = ipAddress;
			device.descriptorPath = descriptorPath;
			device.serialNumber = serialNumber;
			
			// The service pack query is sent even for a UDN already in the list. The reply updates
			// this new object, not the listed one.
			getServicePack(device);
			
			// Only the first announcement of a UDN is stored and reported. Repeats are dropped.
			if(!isDeviceAlreadyAdded(device)){
				device.services = getDeviceServices(device.udn);
				synchronized (rendererDeviceList) {
					rendererDeviceList.add(device);
				}
				performDeviceAddedListener(device);
			}
		}

		/**
		 * Renderer was removed.
		 */
		private void onRendererRemovedCallback(String friendlyName, String udn) {
			System.out.println("onRendererRemovedCallback with device:" + friendlyName + " " + udn);

			//We recheck the list
			SMUPnPDevice foundItem = null;
			for(SMUPnPDevice device: rendererDeviceList){			
				if(device.udn.equals(udn)){
					foundItem = device;
					break;
				}
			}
			
			if(foundItem != null)
			{
				synchronized (rendererDeviceList) {
					rendererDeviceList.remove(foundItem);
				}
				performDeviceRemovedListener(foundItem);
			}			
		}

		/**
		 * Server was added.
		 */
		private void onServerAddedCallback(String friendlyName, String udn) {
			System.out.println("onServerrAddedCallback with device:" + friendlyName + " " + udn);
			
			SMUPnPServer server = new SMUPnPServer(friendlyName, udn) ;
			// Listeners are told before the server joins serverDeviceList, so getMediaServers does
			// not yet include it during the callback.
			performServerAddedListener(server);
			serverDeviceList.add(server);
		}

		/**
		 * Server was removed.
		 */
		private void onServerRemovedCallback(String friendlyName, String udn) {
			System.out.println("onServerrRemovedCallback with device:" + friendlyName + " " + udn);
			
			//We recheck the list
			SMUPnPServer foundItem = null;
			for(SMUPnPServer device: serverDeviceList){			
				if(device.udn.equals(udn)){
					foundItem = device;
					break;
				}
			}
			if(foundItem != null)
			{
				// Listeners are told while the server is still in serverDeviceList.
				performServerRemovedListener(foundItem);
				serverDeviceList.remove(foundItem);
			}
		}

		/**
		 * Action returned from a control action request.
		 */
		private void onSMActionResultCallback(String[] keys, String[] vals) {
			// Declare the HashMap that you want to return:
			 HashMap<String, String> parsedValues = new HashMap<String, String>();
			int i = 0;
			boolean isNull = false;
			 // keys and vals are parallel arrays. If any value is null, the whole result is logged
			 // and dropped, so no action listener runs for it.
			 for(String key: keys){
				 if(vals[i] == null){
					 isNull = true;
					 break;
				 }
				 parsedValues.put(key, vals[i]);
				 i++;
			 }
			 if(isNull){
				 Log.e("SMLite UPNP", "ACTION RESULT RECEIVED NULL");
			 }else{
				 Message msg = new Message();
				 msg.what = ACTION_UPDATE_RESULT;
				 msg.obj = parsedValues;
				 // Hands the result to the handler thread, which is where action listeners are
				 // always called.
				 mHandler.sendMessage(msg);
			 }
			 
		}

		/**
		 * State Variable changed from service in the device.
		 */
		private void onStateVariableChangedCallback(String UDN, String serviceName, String variable, String value) {		
			performStateVariableUpdateListener(UDN, serviceName, variable, value);
		}

		/**
		 * A new media item being browsed was returned.
		 */
		private void onBrowseResultCallback(String ObjectId, String title, String type, String url) {
			performOnBrowseUpdateListener(new SMUPnPBrowseData(ObjectId, title, type, url));
		}
		
		/**
		 * A new search item was returned.
		 */
		private void onSearchResultCallback(String objectId, String title, String type, String url){
			System.out.println("onSearchResultCallback");
			performOnSearchUpdateListener(new SMUPnPBrowseData(objectId, title, type, url));
		}
		
		private void onGetSortCapabilitiesResultCallback(String caps){
			// Unlike the search variant, an empty string gives a one-element array holding ""
			// rather than null. A null string throws.
			String[] capabilities = caps.split(",");			
			performOnGetSortCapabilitiesUpdateListener(capabilities);
		}

		private void onGetSearchCapabilitiesResultCallback(String caps){
			// Null or empty capabilities reach listeners as a null array.
			if(caps == null || caps.length() == 0)
				performOnGetSearchCapabilitiesUpdateListener(null);
			else{
				String[] capabilities = caps.split(",");
				performOnGetSearchCapabilitiesUpdateListener(capabilities);
			}
		}
		
		//================================================================================
		// Java --> C++
		//================================================================================

		/**
		 * Action Listeners
		 */
		public void addActionResultListener(ActionUpdateListener obj){ 
			Message msg = new Message();
			msg.what = ADD_ACTION_LISTENER;
			msg.obj = obj;
			// Registration is asynchronous. The listener joins the set only when the handler
			// processes this message.
			mHandler.sendMessage(msg);
		}

		public void removeActionResultListener(ActionUpdateListener listener){
			Message msg = new Message();
			msg.what = REMOVE_ACTION_LISTENER;
			msg.obj = listener;
			mHandler.sendMessage(msg);
		}

		public void removeAllActionResultListeners(){
			// Clears immediately on the calling thread, bypassing the handler queue. Queued add
			// messages will still register their listeners afterwards.
			actionResultListeners.clear();
		}

		public void performActionResultListener (HashMap<String, String> keypair) 
		{
			// Called on the handler thread. Removal during iteration relies on the concurrent set.
			for(ActionUpdateListener listener: actionResultListeners){
				try{
					listener.actionResult(keypair);
				}catch(Exception e){
					// A listener that throws is dropped for good, which also ends any request
					// sequence that listener was waiting on.
					actionResultListeners.remove(listener);
				}
				
			}
		}

		/**
		 * State Variable Update Listeners
		 */
		public void addStateVariableUpdateListener(StateVariableUpdateListener obj){
			stateVariableUpdateListeners.add(obj);
		}

		public void removeStateVariableUpdateListener(StateVariableUpdateListener obj){
			stateVariableUpdateListeners.remove(obj);
		}

		public void removeAllStateVariableUpdateListener(){
			stateVariableUpdateListeners.clear();
		}

		private void performStateVariableUpdateListener (String UDN, String serviceName, String friendlyName, String value) 
		{
			// Runs on whichever thread invoked it, native callback or handler. A throwing listener
			// is removed permanently.
			for(StateVariableUpdateListener listener: stateVariableUpdateListeners){
				try{
					listener.stateVariableUpdate(UDN, serviceName, friendlyName, value);
				} catch(Exception e){
					e.printStackTrace();
					//removes listener from list since it throws an exception.
					stateVariableUpdateListeners.remove(listener);
				}			
			}
		}

		/**
		 * Device Changed Listeners
		 */
		//allows you to add your own deviceChangedListener
		public void addDeviceChangedListener(DeviceChangedListener obj){
			deviceChangedListeners.add(obj);
		}
		//allows you to remove the deviceChangedListener listener
		public void removeDeviceChangedListener(DeviceChangedListener obj){
			deviceChangedListeners.remove(obj);
		}
		
		public void removeDeviceChangedListener(){
			deviceChangedListeners.clear();
		}

		private void performDeviceAddedListener (SMUPnPDevice device) 
		{
			// A throwing listener is removed permanently and misses all later add and remove
			// events.
			for(DeviceChangedListener listener: deviceChangedListeners){
				try{
					listener.deviceAdded(device);
				} catch(Exception e){
					e.printStackTrace();
					deviceChangedListeners.remove(listener);				
				}			
			}
		}

		public void performDeviceRemovedListener (SMUPnPDevice device) 
		{
			for(DeviceChangedListener listener: deviceChangedListeners){
				try{
					listener.deviceRemoved(device);				
				} catch(Exception e){
					e.printStackTrace();
					deviceChangedListeners.remove(listener);
				}			
			}
		}

		/**
		 *  Server Changed Listeners
		 */
		public void addServerChangedListener(ServerChangedListener obj){
			serverChangedListeners.add(obj);
		}

		public void removeServerChangedListener(ServerChangedListener obj){
			serverChangedListeners.remove(obj);
		}
		
		public void removeServerChangedListener(){
			serverChangedListeners.clear();
		}

		public void performServerAddedListener (SMUPnPServer device) 
		{
			for(ServerChangedListener listener: serverChangedListeners){
				try{
					// A null server means a Tidal availability change and selects the no-argument
					// overload. A real server uses the one-argument form.
					if(device == null){						
						listener.serverAdded();
					}else{
						listener.serverAdded(device);
					}
				} catch(Exception e){
					// Unlike most notifiers here, the exception is not printed before the listener
					// is dropped.
					serverChangedListeners.remove(listener);
				}			
			}
		}

		public void performServerRemovedListener (SMUPnPServer device) {
			for(ServerChangedListener listener: serverChangedListeners){
				try{
					// Null selects the no-argument form, which is used for Tidal visibility
					// changes.
					if(device == null){
						listener.serverRemoved();
					}else{						
						listener.serverRemoved(device);	
					}
				} catch(Exception e){
					e.printStackTrace();						
					serverChangedListeners.remove(listener);
				}			
			}
		}
		
		/**
		 * Browse Update Listener.  Occurs when a browse result item is returned.
		 */
		public void addBrowseUpdateListener(OnBrowseUpdateListener listener){
			browseUpdateListeners.add(listener);
		}
		
		public void removeBrowseUpdateListener(OnBrowseUpdateListener listener){
			browseUpdateListeners.remove(listener);
		}
		
		public void removeAllBrowseUpdateListeners(){
			browseUpdateListeners.clear();
		}
		
		private void performOnBrowseUpdateListener(SMUPnPBrowseData browseData){
			for(OnBrowseUpdateListener listener: browseUpdateListeners){
				try{
					listener.browseUpdateListener(browseData);
				} catch(Exception e){
					// A throwing browse listener is dropped silently and receives no further
					// items.
					browseUpdateListeners.remove(listener);
				}			
			}
		}
		
		/**
		 * Search Update Listener.
		 */
		public void addSearchUpdateListener(OnSearchUpdateListener listener){
			searchUpdateListeners.add(listener);
		}
		
		public void removeSearchUpdateListener(OnSearchUpdateListener listener){
			searchUpdateListeners.remove(listener);
		}
		
		public void removeAllSearchUpdateListeners(){
			searchUpdateListeners.clear();
		}
		
		private void performOnSearchUpdateListener(SMUPnPBrowseData browseData){
			for(OnSearchUpdateListener listener: searchUpdateListeners){
				try{
					listener.searchUpdateListener(browseData);
				} catch(Exception e){
					e.printStackTrace();
					searchUpdateListeners.remove(listener);
				}			
			}
		}
		
		/**
		 * GetSortCapabilities Update Listener
		 */
		public void addGetSortCapabilitiesUpdateListener(OnGetSortCapabilitiesUpdateListener listener){
			sortCapabilitiesUpdateListeners.add(listener);			
		}
		
		public void removeGetSortCapabilitiesUpdateListener(OnGetSortCapabilitiesUpdateListener listener){
			sortCapabilitiesUpdateListeners.remove(listener);
		}
		
		public void removeAllGetSortCapabilitiesUpdateListeners(){
			sortCapabilitiesUpdateListeners.clear();
		}
		
		private void performOnGetSortCapabilitiesUpdateListener(String[] caps){
			for(OnGetSortCapabilitiesUpdateListener listener: sortCapabilitiesUpdateListeners){
				try{
					listener.getSortCapabilitiesUpdateListener(caps);
				} catch(Exception e){
					e.printStackTrace();
					sortCapabilitiesUpdateListeners.remove(listener);
				}		
			}
		}
		
		/**
		 * GetSearchCapabilities Update Listener
		 */
		public void addGetSearchCapabilitiesUpdateListener(OnGetSearchCapabilitiesUpdateListener listener){
			searchCapabilitiesUpdateListeners.add(listener);			
		}
		
		public void removeGetSearchCapabilitiesUpdateListener(OnGetSearchCapabilitiesUpdateListener listener){
			searchCapabilitiesUpdateListeners.remove(listener);
		}
		
		public void removeAllGetSearchCapabilitiesUpdateListeners(){
			searchCapabilitiesUpdateListeners.clear();
		}
		
		private void performOnGetSearchCapabilitiesUpdateListener(String[] caps){
			for(OnGetSearchCapabilitiesUpdateListener listener: searchCapabilitiesUpdateListeners){
				try{
					listener.getSearchCapabilitiesUpdateListener(caps);
				} catch(Exception e){
					e.printStackTrace();
					searchCapabilitiesUpdateListeners.remove(listener);
				}		
			}
		}

}
