/*
 * Runs as a foreground Android service that owns the UPnP control stack for networked players,
 * starting it when Wi-Fi connects and tearing it down when Wi-Fi drops, the service is stopped or
 * a restart broadcast arrives. Players are found through a web lookup, a UPnP injection call and
 * DNS-SD, and the saved default player is auto-connected when it reports power ON. UPnP callbacks
 * are turned into Messages: device add/remove events go to one handler, state-variable events to a
 * background HandlerThread, and playback XML to a parser handler. Parsed playback data is compared
 * with the previous message and written into one shared static Bundle with per-field refresh
 * flags. That Bundle is pushed to registered playback Handlers and to the custom notification,
 * while Messenger clients receive MSG_* device events.
 */
package com.miretro.cambridgeconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.miretro.cambridgeconnect.XML.DiscoveryItem;
import com.miretro.cambridgeconnect.XML.PlaybackWrapper;
import com.miretro.cambridgeconnect.XML.PlaybackWrapper.PlaybackMode;
import com.miretro.cambridgeconnect.XML.PlaybackWrapper.PlaybackState;
import com.miretro.cambridgeconnect.XML.PlaybackWrapper.SpotifyStatus;
import com.miretro.cambridgeconnect.XML.PlaybackXMLHandler;
import com.miretro.cambridgeconnect.XML.SMWebDiscoveryItem;
import com.miretro.cambridgeconnect.activities.MainControllerActivityLandscape;
import com.miretro.cambridgeconnect.activities.MainControllerActivityPortrait;
import com.miretro.cambridgeconnect.broadcastreceivers.NotificationBroadcastReceiver;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.interfaces.SMWebDiscoveryListener;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.SMURLDiscover;
import com.miretro.cambridgeconnect.objects.Utils;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.DeviceChangedListener;
import com.velrevo.platinum.SMDeviceSourceIndex;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.SMUPnPServer;
import com.velrevo.platinum.StateVariableUpdateListener;
import com.velrevo.platinum.StreamMagicConnectionListener;
import com.velrevo.platinum.UPnP;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

import rx.Subscription;
import rx.functions.Action1;

import taldavo.TaldaVo;
import taldavo.model.BonjourEvent;
import taldavo.model.BonjourService;

/**
 * Implements the library listener interfaces so the UPnP instance can call back into it for device
 * changes, state-variable changes and action results, and the Wi-Fi receiver can report connection
 * changes.
 */
public class SMUPnPService extends Service implements DeviceChangedListener, StateVariableUpdateListener, ActionUpdateListener, WifiBroadcastReceiver.SMWifiManager{

    /**
     * The same channel id is used to create the channel on API 26+ and to build the notification,
     * so the notification lands on that channel.
     */
    private static final String CHANNEL_ID = "13758";

    protected PlaybackWrapper lastPlaybackMessage = null;

    /**
     * Static and shared: getPlaybackFactoryBundle overwrites this one object, and the same
     * reference is handed to every playback client and to the notification. A receiver that reads
     * it later therefore sees whatever the most recent update wrote.
     */
    private static Bundle bundle = new Bundle();

    /**
     * Clients that reach the service through LocalBinder use this Messenger to register and
     * unregister. IncomingHandler is built at field initialisation, so it runs on the looper of
     * the thread that constructs the service.
     */
    public final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands back the live service instance, so callers must be in the same process.
     */
    public class LocalBinder extends Binder {
        public SMUPnPService getService() {
            return SMUPnPService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Codes 1, 2, 15 and 16 are inbound requests read from msg.what by IncomingHandler. The device
     * codes are outbound, sent to Messenger clients. MSG_DEVICE_ADDED and MSG_DEVICE_REMOVED are
     * also put in arg1 for DeviceStatusChangeHandler.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_REGISTER_PLAYBACK_UPDATE = 15;
    public static final int MSG_UNREGISTER_PLAYBACK_UPDATE = 16;

    public static final int MSG_DEVICE_ADDED = 3;
    public static final int MSG_DEVICE_REMOVED = 4;
    public static final int MSG_DEVICE_CONNECTED = 5;
    public static final int MSG_DEVICE_IDLE = 6;

    public static final int MSG_DEVICE_CONNECTING = 14;
    public static final int MSG_DEVICE_MUTE_ENABLE = 7;
    public static final int MSG_DEVICE_MUTE_DISABLE = 8;

    public static final int MSG_DEVICE_CONNECTION_FAILED = 9;
    public static final int MSG_DEVICE_POWER_STATE_BY_ZONE = 10;
    public static final int MSG_DEVICE_ZONE_TIED_TOGETHER = 11;
    public static final int MSG_DEVICE_CONTAINER_UPDATE_IDS = 12;
    public static final int MSG_DEVICE_UPGRADE_IS_AVAILABLE = 13;
    public static final int MSG_DEVICE_VOLUME_CONTROL = 17;
    public static final int MSG_DEVICE_POWER_ON = 18;

    /**
     * Used twice: as the 500 ms delay between updateTimer runs, and as the what code of playback
     * messages, where publishPlaybackUpdate checks hasMessages with it so each client has at most
     * one update queued.
     */
    public static final int PLAYBACK_REFRESH_RATE = 500;

    private final String NSD_DISCOVERY_TAG = "DNS-SD Discovery";

    /**
     * DNS-SD service type passed to TaldaVo.newDiscovery; players advertising it are probed at
     * their UPnP description URL.
     */
    private static String SERVICE_TYPE = "_stream-magic._tcp";

    private WifiBroadcastReceiver mWifiManager;
    private NotificationManager mNM;
    private Notification mNotification;

    private Looper mServiceLooper;
    private StateEventHandler mStateEventHandler;

    protected PlaybackXMLParseHandler mPlaybackHandler;
    private final DeviceStatusChangeHandler mDeviceHandler = new DeviceStatusChangeHandler(this);

    private RemoteViews mRemoteViews;
    public static final int NOTIFICATION_ID = 31258;

    /**
     * -1 means no non-media source has been published yet. playbackXMLUpdate compares it with the
     * current source so a non-media source is published only once per change.
     */
    protected int lastPlaybackSource = -1;
    /**
     * Set by stopUpdateTimer; updateTimer checks it before polling and rescheduling itself.
     */
    protected boolean invalidateUpdate = false;

    private UPnP upnp = null;

    private Subscription discoverySubscription;
    /**
     * Receives the web discovery results. If the UPnP instance was torn down before the lookup
     * finished, the results are dropped.
     */
    private final SMWebDiscoveryListener smWebDiscoveryListener = new SMWebDiscoveryListener() {
        @Override
        public void OnWebDiscoverCompleted(SMWebDiscoveryItem smWebDiscoveryItems) {
            if (upnp == null)
                return;

            for (DiscoveryItem discoveryItem : smWebDiscoveryItems.items) {
                String fixedUrl = "http://" + discoveryItem.internalIP + ":8050/" + discoveryItem.udn + "/description.xml";
                upnp.searchForManualDevice(fixedUrl, discoveryItem.udn);
            }
        }
    };

    /**
     * Guarded by synchronizing on the set itself in add, remove and broadcast.
     */
    private Set<Messenger> mClients = new HashSet<>();

    /**
     * Outcome of connectToStreamMagicDevice started in doDeviceSubscription. Success informs
     * clients, records the device as the default that addDevice later auto-connects to, and
     * queries for a pending upgrade. Failure is reported only for a non-null device that is not in
     * idle mode.
     */
    private final StreamMagicConnectionListener mStreamMagicConnectionListener = new StreamMagicConnectionListener() {
        @Override
        public void connectToSMDeviceSuccessfull(SMUPnPDevice device) {
            Toast.makeText(getApplicationContext(), "Connected to " + device.friendlyName, Toast.LENGTH_SHORT).show();

            // Clients learn of the connection before the default device is saved and the upgrade
            // query is sent.
            sendMessageToRegisteredClients(MSG_DEVICE_CONNECTED, device);
            ((SMApplication) getApplication()).saveDefaultDevice(device.udn, device.friendlyName, device.descriptorPath);
            checkIfAnUpdateIsPending();
        }

        @Override
        public void connectToSMDeviceFailed(SMUPnPDevice device) {
            if (device == null || device.idleModeEnabled())
                return;

            Toast.makeText(getApplicationContext(), "Failed to connect to " + device.friendlyName, Toast.LENGTH_SHORT).show();
            sendMessageToRegisteredClients(MSG_DEVICE_CONNECTION_FAILED, device);
        }

    };

    /**
     * Playback Handlers registered through IncomingHandler. Additions and the publishing loop lock
     * on the service instance.
     */
    private Set<Handler> mPlaybackClients = new HashSet<>();

    /**
     * Intent actions handled in onStartCommand. The notification buttons send play/pause,
     * skip-next and stop.
     */
    public static final String ACTION_PLAY_PAUSE = "com.miretro.cambridgeconnect.service.ACTION_PLAY_PAUSE";
    public static final String ACTION_SKIP_PREVIOUS = "com.miretro.cambridgeconnect.service.ACTION_SKIP_PREVIOUS";
    public static final String ACTION_SKIP_NEXT = "com.miretro.cambridgeconnect.service.ACTION_SKIP_NEXT";
    public static final String ACTION_STOP_SERVICE = "com.miretro.cambridgeconnect.service.ACTION_STOP_SERVICE";
    public static final String ACTION_START_LOCAL_MEDIA_SERVER = "com.miretro.cambridgeconnect.service.ACTION_START_LOCAL_MEDIA_SERVICE";

    @Override
    public void onCreate() {
        // Background looper for StateEventHandler, so state-variable events are processed off the
        // main thread.
        HandlerThread thread = new HandlerThread("CCServiceHandlerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the persistent
        // notification silent.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, "CambridgeAudio", NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            mNM.createNotificationChannel(mChannel);
        }

        // Calls startForeground, so the service is in the foreground before any networking starts.
        showNotification();

        // Initialise and register WifiStateReceiver
        mWifiManager = new WifiBroadcastReceiver(this);

        // Both Wi-Fi enable/disable and network connect/disconnect changes feed
        // WifiStateListenerCallback through the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        registerReceiver(mWifiManager, filter);
        mWifiManager.registerWifiStateChangeListener(this);

        // Publishes the Wi-Fi state seen at creation; later changes are published in
        // WifiStateListenerCallback.
        SMApplication.getInstance().setWifiState(mWifiManager.getWifiState());

        // UPnP is started only on an already connected Wi-Fi. Otherwise the service waits for the
        // CONNECTED callback.
        if (mWifiManager.getWifiState() == WifiBroadcastReceiver.mWifiStates.CONNECTED)
            startCambridgeConnectService();

        // Publishes the current instance, which is still null here when Wi-Fi was not connected.
        SMApplication.getInstance().setUPnP(upnp);
        // Other components can ask for a UPnP restart by sending this local broadcast;
        // mRestartUPnPReceiver handles it.
        LocalBroadcastManager
                .getInstance(this).registerReceiver(mRestartUPnPReceiver, new IntentFilter(
                "INTENT_LOCALBROADCAST_RESTART_UPNP"));
    }

    /**
     * Dispatches notification and app actions by intent action. A null intent or empty action does
     * nothing. START_NOT_STICKY means the system does not recreate the service after killing it
     * just to deliver a null intent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {

        if(intent != null){
            String action = intent.getAction();

            if(action != null && !action.isEmpty()){
                switch(action){
                    case ACTION_PLAY_PAUSE:
                        doPlayPauseAction();
                        break;
                    case ACTION_SKIP_PREVIOUS:
                        break;
                    case ACTION_SKIP_NEXT:
                        doSkipNext();
                        break;
                    case ACTION_STOP_SERVICE:
                        stopCambridgeConnectService();
                        break;
                    // startLocalServer throws AssertionError when no external cache directory is
                    // available; here that becomes a toast instead of a crash.
                    case ACTION_START_LOCAL_MEDIA_SERVER:
                        try {
                            startLocalServer();
                        } catch (AssertionError file_does_not_exist) {
                            Toast.makeText(this, "Could not access your local music library", Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                }
            }
        }

        return START_NOT_STICKY;

    }

    /**
     * On disconnect, each known renderer and media server is first reported as removed so
     * listeners drop them, then the stack is torn down. On connect, any running instance is torn
     * down first; teardown nulls upnp, so startCambridgeConnectService builds a fresh one.
     */
    @Override
    public void WifiStateListenerCallback(WifiBroadcastReceiver.mWifiStates state) {

        if(state == WifiBroadcastReceiver.mWifiStates.NOT_CONNECTED) {
            if (upnp != null) {
                for(SMUPnPDevice device : upnp.getRendererDeviceList())
                    upnp.performDeviceRemovedListener(device);

                for(SMUPnPServer server : upnp.getMediaServers())
                    upnp.performServerRemovedListener(server);
            }

            killCambridgeConnectUPnPDependencies();
        }
        else if (state == WifiBroadcastReceiver.mWifiStates.CONNECTED){

            if(upnp != null) {
                killCambridgeConnectUPnPDependencies();
            }

            startCambridgeConnectService();
        }

        SMApplication.getInstance().setWifiState(state);
    }

    /**
     * Tears down UPnP before cancelling the notification and telling local listeners of the
     * shutdown. The Wi-Fi receiver is unregistered at most once, because unregistering an unknown
     * receiver throws.
     */
    @Override
    public void onDestroy() {
        killCambridgeConnectUPnPDependencies();
        mNM.cancel(NOTIFICATION_ID);

        if (mWifiManager != null) {
            unregisterReceiver(mWifiManager);
            mWifiManager = null;
        }

        Intent intent = new Intent("INTENT_LOCALBROADCAST_SHUTDOWN");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRestartUPnPReceiver);

        // Disposes the DNS-SD subscription so no further discovery events reach the service.
        if (discoverySubscription != null && !discoverySubscription.isUnsubscribed()) {
            discoverySubscription.unsubscribe();
            discoverySubscription = null;
        }
    }

    /**
     * Set only by the delayed restart path, so the "service started" toast appears after a
     * user-visible restart and not on a normal start.
     */
    private boolean onRestart = false;

    /**
     * Creates the UPnP instance only if none exists, starts it, and attaches the background
     * handler and a fresh playback parser before registering listeners and starting discovery.
     * Discovered devices can therefore reach deviceAdded. mStateEventHandler must be set before
     * doDeviceSubscription registers this as a state-variable listener, because
     * stateVariableUpdate sends to it without a check.
     */
    private void startCambridgeConnectService(){

        StringBuilder userAgent = new StringBuilder();
        // The user agent is the app name, a slash, the app version name, then " (Android) " with a
        // trailing space.
        userAgent.append("CambridgeConnect/").append(Utils.getAppVersionName(this)).append(" (Android) ");

        if (upnp == null)
            upnp = new UPnP(userAgent.toString());

        upnp.start(5.0f);
        upnp.setCrashObject(this);

        mStateEventHandler = new StateEventHandler(this, mServiceLooper);
        upnp.setmBackgroundHandler(mStateEventHandler);
        mPlaybackHandler = new PlaybackXMLParseHandler(this);

        upnp.addDeviceChangedListener(this);
        upnp.addActionResultListener(this);

        // Discovery runs after the device listener is added; otherwise early discoveries would not
        // reach addDevice.
        startDiscovery();

        // Failure to open a local cache directory only disables the local media server; the rest
        // of the start continues.
        try{
            startLocalServer();
        }
        catch (AssertionError file_does_not_exist){
            Toast.makeText(this, "Could not access your local music library", Toast.LENGTH_LONG).show();
        }

        SMApplication.getInstance().setUPnP(upnp);

        if (onRestart) {
            Toast.makeText(this, getResources().getString(R.string.local_service_started), (Toast.LENGTH_LONG)).show();
            onRestart = false;
        }

        // Tells local listeners that a usable UPnP instance is now available through
        // SMApplication.
        Intent intent = new Intent();
        intent.setAction("upnp_service_started_intent_action");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Removing the foreground state also removes its notification. stopSelf then leads to
     * onDestroy, which does the UPnP teardown.
     */
    private void stopCambridgeConnectService(){
        stopForeground(true);
        stopSelf();
    }

    /**
     * Can be called when nothing is running: it skips the UPnP calls but still stops polling,
     * clears playback state, publishes a null instance and broadcasts the stopped action.
     */
    private void killCambridgeConnectUPnPDependencies(){
        if (upnp != null) {
            upnp.removeDeviceChangedListener(this);
            upnp.removeStateVariableUpdateListener(this);
            upnp.setmBackgroundHandler(null);
            upnp.stop();
        }

        // Both calls must run before mPlaybackHandler and upnp are nulled: stopUpdateTimer acts
        // only when the parser handler exists, and clearNotification returns early without an
        // instance.
        stopUpdateTimer();
        resetPlaybackDependencies();

        mStateEventHandler = null;
        mPlaybackHandler = null;
        upnp = null;

        SMApplication.getInstance().setUPnP(upnp);

        Intent intent = new Intent();
        intent.setAction("upnp_service_stopped_intent_action");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Refuses to restart without Wi-Fi. Otherwise it tears down at once and restarts 3000 ms later
     * on the looper of the calling thread, the main thread for local broadcasts, setting onRestart
     * so the start shows its toast.
     */
    private void refreshCambrigeConnectUPnPDependencies(){

        if(mWifiManager.getWifiState() != WifiBroadcastReceiver.mWifiStates.CONNECTED){
            Toast.makeText(this, getResources().getString(R.string.no_wifi_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, getResources().getString(R.string.local_service_restarting), Toast.LENGTH_SHORT).show();
        killCambridgeConnectUPnPDependencies();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRestart = true;
                startCambridgeConnectService();
            }
        }, 3000);
    }

    /**
     * Only the restart action triggers a refresh; other or null actions are ignored.
     */
    private BroadcastReceiver mRestartUPnPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null && intent.getAction().contentEquals("INTENT_LOCALBROADCAST_RESTART_UPNP")) {
                refreshCambrigeConnectUPnPDependencies();
            }
        }
    };

    /**
     * Returns false when UPnP is not running, when the localMediaPlayback preference is off, or
     * when the audio server did not start. It throws AssertionError when the external cache
     * directory is unavailable, which both callers catch. On success the server's port and IP
     * strings are stored in preferences.
     */
    public boolean startLocalServer(){
        if (upnp == null)
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if(!prefs.getBoolean("localMediaPlayback", false))
            return false;

        String cacheDir;
        File externalCacheDir = getExternalCacheDir();
        if (externalCacheDir == null) {
            throw new AssertionError();
        }
        else{
            cacheDir = externalCacheDir.toString();
        }

        HashMap<String, String> serverInfo = upnp.startAudioServer(cacheDir);

        if(serverInfo != null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ServerPortNumber", serverInfo.get("PortNumber"));
            editor.putString("ServerIPAddress", serverInfo.get("IPAddress"));

            editor.apply();
            return true;
        }

        return false;
    }

    /**
     * Starts three independent discovery paths. Each one feeds found players into UPnP searches or
     * device callbacks, so a player may be reported by more than one path.
     */
    public void startDiscovery(){
        if (upnp == null)
            return;

        // Search for devices known to the web discovery service
        new SMURLDiscover(smWebDiscoveryListener).execute();

        upnp.injectUuVolDiscovery();

        //ZeroConf
        startDNSSDDiscovery();
    }

    /**
     * Any previous subscription is unsubscribed first, so repeated calls keep a single DNS-SD
     * stream. ADDED events log every TXT record, then probe the UPnP description URL built from
     * the host and the udn record. REMOVED events are only logged, and stream errors only print a
     * stack trace.
     */
    private void startDNSSDDiscovery(){

        if (discoverySubscription != null && !discoverySubscription.isUnsubscribed())
            discoverySubscription.unsubscribe();

        discoverySubscription =  TaldaVo.newDiscovery(this, SERVICE_TYPE)
                .subscribe(new Action1<BonjourEvent>() {
                          @Override
                          public void call(BonjourEvent bonjourEvent) {
                              BonjourService service = bonjourEvent.getService();
                              switch (bonjourEvent.getType()) {
                                  case ADDED:
                                      Log.i(NSD_DISCOVERY_TAG, "Service found: " + service.toString());

                                      Iterator<String> txtIterator = service.getTxtRecords().keySet().iterator();
                                      while (txtIterator.hasNext()) {
                                          String key = txtIterator.next();
                                          Log.i(NSD_DISCOVERY_TAG, "TXT: " + key + "=" + service.getTxtRecord(key));
                                      }

                                      // A service without a udn TXT record yields an empty udn,
                                      // used both in the URL path and in the search call.
                                      String udn = service.getTxtRecord("udn", "");

                                      String fixedUrl = "http://" + service.getHost() + ":8050/" + udn + "/description.xml";
                                      upnp.searchForManualDevice(fixedUrl, udn);
                                      break;
                                  case REMOVED:
                                      Log.d(NSD_DISCOVERY_TAG, "Service lost: " + service.toString());
                                      break;
                                  default:
                                      break;
                              }
                          }
                      }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Returns false without UPnP or when either argument is null; otherwise returns the audio
     * server's own result.
     */
    public boolean addToAudioServer(String folderId, String folderName){
        if (upnp == null)
            return false;

        if(folderId == null || folderName == null)
            return false;

        return upnp.addPathToAudioServer(folderId, folderName);
    }

    /**
     * Null replyTo values are ignored; the set keeps one entry per Messenger.
     */
    private void addMessengerClient(Messenger client) {
        synchronized (mClients) {
            if (client != null)
                mClients.add(client);
        }
    }

    private void removeMessengerClient(Messenger client) {
        synchronized (mClients) {
            if (client != null)
                mClients.remove(client);
        }
    }

    /**
     * Each client gets its own obtained Message, because a Message can be sent only once. A client
     * whose send throws RemoteException has died and is removed through the iterator, so later
     * broadcasts skip it.
     */
    private void sendMessageToRegisteredClients(int msgID, Object object) {
        synchronized (mClients) {
            Iterator<Messenger> iterator = mClients.iterator();

            while (iterator.hasNext()) {

                Messenger messengerClient = iterator.next();
                Message clientMessage;
                try {
                    clientMessage = Message.obtain(null, msgID, object);
                    messengerClient.send(clientMessage);
                } catch (RemoteException e) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Clearing the cached playback state before requesting details makes the next parse publish a
     * full bundle with every refresh flag true. A newly added client therefore gets complete data
     * rather than only changed fields.
     */
    private synchronized void addPlaybackHandlerClient(Handler handler) {
        if (handler != null) {
            mPlaybackClients.add(handler);
            invalidatePlaybackDetails();
            getPlaybackDetails();
        }
    }

    private void removePlaybackHandlerClient(Handler handler) {
        if (handler != null)
            mPlaybackClients.remove(handler);
    }

    /**
     * Public entry for clients to request one fresh GetPlaybackDetails; the result arrives
     * asynchronously through actionResult.
     */
    public void refreshPlaybackDetails(){
        getPlaybackDetails();
    }

    /**
     * Stops the service when the user removes the app's task from recents.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.stopSelf();
    }

    private void showNotification() {
        // The PendingIntent to launch our activity if the user selects this notification

        Intent mainActIntent = new Intent();
        // Tablets use the landscape controller
        if(SMApplication.getInstance().isTablet())
            mainActIntent.setClass(this, MainControllerActivityLandscape.class);
        else
            mainActIntent.setClass(this, MainControllerActivityPortrait.class);

        // Required because the activity is started from a service context, which has no task of
        // its own.
        mainActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 2 and refreshes its extras
        // on rebuild.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 2, mainActIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The custom content view of the notification
        mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_area_widget);

        // Build the Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        mNotification = builder.setSmallIcon(R.drawable.icon_notification).setTicker(getString(R.string.local_service_started))
                .setContentTitle(getString(R.string.local_service_label))
                .setSubText(getString(R.string.local_service_connected))
                .setWhen(System.currentTimeMillis())
                .setContent(mRemoteViews)
                .setContentIntent(contentIntent)
                .setDeleteIntent(getDeleteIntent())
                .build();

        // Add listeners to Notification
        setNotificationListeners(mRemoteViews);

        mNM.notify(NOTIFICATION_ID, mNotification);
        // publishPlaybackUpdate checks this flag to decide whether to refresh the notification.
        NotificationBroadcastReceiver.setIsNotificationIsVisible(true);
        startForeground(NOTIFICATION_ID, mNotification);
    }

    // Pending intent broadcast to NotificationBroadcastReceiver when the notification is dismissed.
    private PendingIntent getDeleteIntent(){
        Intent deleteIntent = new Intent(this, NotificationBroadcastReceiver.class);
        deleteIntent.setAction("notification_cancelled");
        // FLAG_CANCEL_CURRENT replaces any earlier delete PendingIntent with this one.
        return PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * All three buttons target this service, so taps arrive in onStartCommand as the matching
     * action.
     */
    private void setNotificationListeners(RemoteViews remoteViews){
        Intent intent = new Intent(this, SMUPnPService.class);

        intent.setAction(SMUPnPService.ACTION_PLAY_PAUSE);
        // Each button gets its own Intent, differing by action. Since the action is part of
        // intent equality, each gets its own PendingIntent despite request code 0.
        remoteViews.setOnClickPendingIntent(R.id.na_play_pause, PendingIntent.getService(this, 0, intent, 0));

        intent = new Intent(this, SMUPnPService.class).setAction(SMUPnPService.ACTION_SKIP_NEXT);
        remoteViews.setOnClickPendingIntent(R.id.na_skip_fwd, PendingIntent.getService(this, 0, intent, 0));

        intent = new Intent(this, SMUPnPService.class).setAction(SMUPnPService.ACTION_STOP_SERVICE);
        remoteViews.setOnClickPendingIntent(R.id.na_stop_service, PendingIntent.getService(this, 0, intent, 0));
    }

    /**
     * Sends a short PLAY_PAUSE key press to the current device. It does nothing without UPnP or a
     * current device.
     */
    private void doPlayPauseAction() {

        if (upnp == null)
            return;

        SMUPnPDevice smDevice = upnp.getCurrentDevice();

        if (smDevice != null) {

            Map<String, String> sendArgs = new HashMap<>();
            sendArgs.put("Key", "PLAY_PAUSE");
            sendArgs.put("Duration", "SHORT");

            upnp.sendActionWithArgsOnDevice("KeyPressed", sendArgs, smDevice.udn);
        }
    }

    /**
     * Same key-press pattern as play/pause with the SKIP_NEXT key.
     */
    private void doSkipNext() {

        if (upnp == null)
            return;

        SMUPnPDevice smDevice = upnp.getCurrentDevice();
        if (smDevice != null) {

            Map<String, String> sendArgs = new HashMap<>();
            sendArgs.put("Key", "SKIP_NEXT");
            sendArgs.put("Duration", "SHORT");

            upnp.sendActionWithArgsOnDevice("KeyPressed", sendArgs, smDevice.udn);
        }
    }

    /**
     * Resets the notification views to the idle layout: app title, blank album, default icon,
     * hidden transport buttons, and either the device name or a no-player message. It only edits
     * mRemoteViews; updateNotification follows it with notify to post the change.
     */
    private void clearNotification(){

        if (upnp == null)
            return;

        SMUPnPDevice smDevice = upnp.getCurrentDevice();

        mRemoteViews.setTextViewText(R.id.na_track_title, "Cambridge Connect");
        mRemoteViews.setTextViewText(R.id.na_album_name, "");
        mRemoteViews.setImageViewResource(R.id.na_album_artwork, R.drawable.icon_notification);

        mRemoteViews.setViewVisibility(R.id.na_play_pause, View.INVISIBLE);
        mRemoteViews.setViewVisibility(R.id.na_skip_fwd, View.INVISIBLE);

        if(smDevice == null)
            mRemoteViews.setTextViewText(R.id.na_artist_name, "No player connected");
        else
            mRemoteViews.setTextViewText(R.id.na_artist_name, smDevice.friendlyName);
    }

    /**
     * Shows the idle layout when there is no current device, no bundle, or
     * allowNowPlayingFullScreen is false. A non-media source sets that flag false, so its updates
     * show the idle view. Otherwise it makes the buttons visible and rewrites only the fields
     * whose refresh flags are set.
     */
    private void updateNotification(@Nullable Bundle bundle) {
        SMUPnPDevice smDevice = upnp == null ? null : upnp.getCurrentDevice();
        if (smDevice == null || bundle == null || !bundle.getBoolean("allowNowPlayingFullScreen", false)) {
            clearNotification();
            mNM.notify(NOTIFICATION_ID, mNotification);
            return;
        }
        // Interactive play button
        mRemoteViews.setViewVisibility(R.id.na_play_pause, View.VISIBLE);
        mRemoteViews.setViewVisibility(R.id.na_skip_fwd, View.VISIBLE);

        if (bundle.getBoolean("refreshArtwork", false)) {
            String artworkUrl = bundle.getString("albumArtUrl");
            if (artworkUrl == null || artworkUrl.contentEquals("")) {
                mRemoteViews.setImageViewResource(R.id.na_album_artwork, R.drawable.missing_artwork_track);
            } else {
                // Picasso loads the artwork asynchronously into the RemoteViews and reposts the
                // notification itself when done, falling back to the missing-artwork drawable on
                // error.
                Picasso.with(getApplicationContext())
                        .load(artworkUrl)
                        .error(R.drawable.missing_artwork_track)
                        .resizeDimen(R.dimen.notification_album_art_width, R.dimen.notification_album_art_height)
                        .into(mRemoteViews, R.id.na_album_artwork, NOTIFICATION_ID, mNotification);
            }
        }

        String spotifyStatus = bundle.getString("spotifyStatusForUI", "");
        PlaybackMode playbackMode = (PlaybackMode) bundle.getSerializable("playbackMode");
        PlaybackState playbackState = (PlaybackState) bundle.getSerializable("playbackState");

        if (playbackMode != null) {
            switch (playbackMode) {
                // Radio mode hides skip-forward, then falls through to the shared play/pause icon
                // choice used by the other listed modes. Unlisted modes keep the current icon.
                case PLAYBACK_MODE_IRADIO:
                    mRemoteViews.setViewVisibility(R.id.na_skip_fwd, View.INVISIBLE);
                case PLAYBACK_MODE_SPOTIFY:
                case PLAYBACK_MODE_LOCALMEDIA:
                case PLAYBACK_MODE_UPNP:
                case PLAYBACK_MODE_TIDAL:
                    if (playbackState == null)
                        break;

                    if (playbackState.equals(PlaybackState.PLAYBACK_STATE_PLAYING))
                        mRemoteViews.setImageViewResource(R.id.na_play_pause, R.drawable.sm_tb_pause_selector);
                    else
                        mRemoteViews.setImageViewResource(R.id.na_play_pause, R.drawable.sm_tb_play_selector);
                    break;
                default:
            }
        }

        SpotifyStatus spotifyState = (SpotifyStatus) bundle.getSerializable("spotifyStatus");

        // In Spotify mode, any status other than active replaces the track fields with the status
        // text under the app title and a Spotify label.
        if (playbackMode == PlaybackMode.PLAYBACK_MODE_SPOTIFY &&
                spotifyState != SpotifyStatus.SPOTIFY_STATE_ACTIVE) {
            mRemoteViews.setTextViewText(R.id.na_track_title, "Cambridge Connect");
            mRemoteViews.setTextViewText(R.id.na_album_name, spotifyStatus);
            mRemoteViews.setTextViewText(R.id.na_artist_name, "Spotify");

        } else {
            // A missing or null title becomes "Unknown Track". An empty title becomes "Unknown
            // Track" while playing and the app title otherwise.
            String streamTitle = bundle.getString("title", "Unknown Track");
            if (streamTitle.contentEquals("")) {
                if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING)
                    streamTitle = "Unknown Track";
                else
                    streamTitle = "Cambridge Connect";
            }
            // Only fields flagged for refresh are rewritten; unchanged ones keep the text already
            // in the views.
            if (bundle.getBoolean("refreshStreamTitle", false))
                mRemoteViews.setTextViewText(R.id.na_track_title, streamTitle);

            if (bundle.getBoolean("refreshAlbum", false))
                mRemoteViews.setTextViewText(R.id.na_album_name, bundle.getString("album", "Unknown Album"));

            if (bundle.getBoolean("refreshArtist", false))
                mRemoteViews.setTextViewText(R.id.na_artist_name, bundle.getString("artist", "Unknown Artist"));
        }

        mNM.notify(NOTIFICATION_ID, mNotification);

    }

    /**
     * Null while the stack is stopped, e.g. before Wi-Fi connects or after teardown.
     */
    public UPnP getUPnP() {
        return upnp;
    }

    /**
     * Null, not an empty list, when UPnP is not running.
     */
    public ArrayList<SMUPnPDevice> getLocalDevices() {
        if (upnp == null)
            return null;

        return upnp.getMediaRenderers();

    }

    /**
     * Queries the power state, then registers a listener that removes itself on the first
     * GetPowerState result. Only a value of exactly ON subscribes to the device and tells clients
     * it is connecting; IDLE or a missing value leaves the device unconnected.
     */
    public void autoConnectIfPowerIsON(final SMUPnPDevice smDevice) {
        upnp.sendActionWithArgsOnDevice("GetPowerState", null, smDevice.udn);

        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> resultMap) {
                if (resultMap.get("actionName").equals("GetPowerState")) {
                    upnp.removeActionResultListener(this);

                    String powerStateValue = resultMap.get("RetPowerStateValue");

                    if (powerStateValue != null && powerStateValue.contentEquals("ON")) {
                        doDeviceSubscription(smDevice);
                        sendMessageToRegisteredClients(MSG_DEVICE_CONNECTING, smDevice);
                    }
                }

            }
        });
    }

    /**
     * Like autoConnectIfPowerIsON, but it records the result instead of connecting. ON clears idle
     * mode and IDLE sets it, each informing clients and, when control-bus mode is on, sending the
     * matching control-bus power command. Other values are ignored.
     */
    public void getPowerState(final SMUPnPDevice smDevice) {
        upnp.sendActionWithArgsOnDevice("GetPowerState", null, smDevice.udn);

        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> resultMap) {
                if (resultMap.get("actionName").equals("GetPowerState")) {
                    upnp.removeActionResultListener(this);

                    String powerStateValue = resultMap.get("RetPowerStateValue");

                    if (powerStateValue != null) {
                        SMApplication smApplication = SMApplication.getInstance();

                        if (powerStateValue.contentEquals("ON")) {
                            smDevice.setIdleModeEnabled(false);
                            sendMessageToRegisteredClients(MSG_DEVICE_POWER_ON, smDevice);

                            if (smApplication.isControlBusModeEnabled())
                                smApplication.sendCBusCommand(Global.POWER_STATE_ON);

                        } else if (powerStateValue.contentEquals("IDLE")) {
                            smDevice.setIdleModeEnabled(true);
                            sendMessageToRegisteredClients(MSG_DEVICE_IDLE, smDevice);

                            if (smApplication.isControlBusModeEnabled())
                                smApplication.sendCBusCommand(Global.POWER_STATE_OFF);
                        }
                    }
                }
            }
        });
    }

    /**
     * Every discovered device is announced to clients. Auto-connect is attempted only for the
     * saved default UDN, and for the Edge NQ model number only when the is_edge_enabled preference
     * is true.
     */
    private void addDevice(SMUPnPDevice smDevice) {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        if (upnp == null)
            return;

        sendMessageToRegisteredClients(MSG_DEVICE_ADDED, smDevice);

        String appDefaultUDN = ((SMApplication) getApplication()).getDefaultDeviceUDN();

        if (appDefaultUDN == null || !appDefaultUDN.contentEquals(smDevice.udn))
            return;

        if (!smDevice.modelNumber.equals(Global.EDGE_NQ_MODEL_NUMBER))
            autoConnectIfPowerIsON(smDevice);
        else {
            if (preferences.getBoolean("is_edge_enabled", false))
                autoConnectIfPowerIsON(smDevice);
        }
    }

    /**
     * If the removed device is the connected one, the connection is dropped first. Clients are
     * then told of the removal in every case.
     */
    private void removeDevice(SMUPnPDevice smDevice) {

        if (smDevice == null)
            return;

        if (upnp != null && upnp.currentDevice != null && smDevice.udn.contentEquals(upnp.currentDevice.udn)) {
            connectedDeviceRemoved(smDevice.friendlyName);
        }

        sendMessageToRegisteredClients(MSG_DEVICE_REMOVED, smDevice);
    }

    /**
     * Stops state-variable events and clears the current device, then stops playback polling and
     * resets the notification views before telling the user the device went offline.
     */
    private void connectedDeviceRemoved(String smDeviceFriendlyName) {
        if (upnp == null)
            return;

        upnp.removeStateVariableUpdateListener(this);
        upnp.clearCurrentDevice();

        stopUpdateTimer();
        clearNotification();

        String displayText = smDeviceFriendlyName + " has gone offline.";
        Toast.makeText(this, displayText, Toast.LENGTH_LONG).show();
    }

    /**
     * Public connect path used by clients; it skips the power-state check that auto-connect
     * performs.
     */
    public void connectToDevice(SMUPnPDevice smDevice){
        doDeviceSubscription(smDevice);
    }

    /**
     * Forwards the callback to mDeviceHandler so addDevice runs on that handler's looper rather
     * than on the caller's thread. The event kind travels in arg1, not what.
     */
    @Override
    public void deviceAdded(SMUPnPDevice smUPnPDevice) {
        Message msg = mDeviceHandler.obtainMessage();
        msg.arg1 = MSG_DEVICE_ADDED;
        msg.obj = smUPnPDevice;

        mDeviceHandler.sendMessage(msg);
    }

    @Override
    public void deviceRemoved(SMUPnPDevice smUPnPDevice) {
        Message msg = mDeviceHandler.obtainMessage();
        msg.arg1 = MSG_DEVICE_REMOVED;
        msg.obj = smUPnPDevice;

        mDeviceHandler.sendMessage(msg);
    }

    /**
     * Static with a WeakReference so queued messages do not keep a destroyed service reachable.
     * Messages arriving after the service is collected are dropped.
     */
    private static final class DeviceStatusChangeHandler extends Handler {

        WeakReference<SMUPnPService> mContext;

        public DeviceStatusChangeHandler(SMUPnPService aContext) {
            mContext = new WeakReference<>(aContext);
        }

        @Override
        public void handleMessage(Message msg) {

            SMUPnPService service = mContext.get();
            if (service == null)
                return;

            SMUPnPDevice smDevice = (SMUPnPDevice) msg.obj;

            if (msg.arg1 == MSG_DEVICE_ADDED)
                service.addDevice(smDevice);

            else if (msg.arg1 == MSG_DEVICE_REMOVED)
                service.removeDevice(smDevice);

        }
    }

    /**
     * When the requested device has the same udn as the current one, its subscription is removed
     * and clients get MSG_DEVICE_REMOVED before resubscribing. The device then becomes current,
     * its capabilities are fetched, this is registered for state variables, events are subscribed,
     * and the connection is opened with the app UUID. The result arrives in
     * mStreamMagicConnectionListener.
     */
    private void doDeviceSubscription(SMUPnPDevice smDevice) {

        if (upnp == null)
            return;

        SMUPnPDevice currentSMDevice = upnp.getCurrentDevice();
        if (currentSMDevice != null && currentSMDevice.udn.contentEquals(smDevice.udn)) {
            upnp.unSubscribeFromDevice(currentSMDevice.udn);
            sendMessageToRegisteredClients(MSG_DEVICE_REMOVED, currentSMDevice);
        }

        upnp.setCurrentDevice(smDevice);
        upnp.getDeviceCapabilities(smDevice);
        upnp.addStateVariableUpdateListener(this);

        upnp.subscribeToDevice(smDevice.udn);
        upnp.connectToStreamMagicDevice(smDevice, SMApplication.getInstance().getAppUUID(getApplicationContext()), mStreamMagicConnectionListener);
    }

    /**
     * Asks the current device whether an upgrade is available, using a listener that removes
     * itself on the first matching result. "1" parses to 1 and notifies clients; "0" does nothing.
     * A missing value is logged, and a non-numeric value prints a stack trace.
     */
    public void checkIfAnUpdateIsPending() {
        if (upnp == null)
            return;

        final SMUPnPDevice currentSMDevice = upnp.getCurrentDevice();
        if (currentSMDevice == null)
            return;

        upnp.sendActionWithArgsOnDevice("GetIsUpgradeAvailable", null, currentSMDevice.udn);

        upnp.addActionResultListener(new ActionUpdateListener() {

            @Override
            public void actionResult(HashMap<String, String> resultMap) {
                if (resultMap.get("actionName").equals("GetIsUpgradeAvailable")) {
                    upnp.removeActionResultListener(this);

                    String isAvailable = resultMap.get("RetIsUpgradeAvailable");
                    if (isAvailable == null) {
                        Log.d("MainControllerActivity", "No value for RetIsUpgradeAvailable");
                        return;
                    }

                    try {
                        int isUpgradeAvailable = Integer.parseInt(isAvailable);

                        if (isUpgradeAvailable == 1) {
                            sendMessageToRegisteredClients(MSG_DEVICE_UPGRADE_IS_AVAILABLE, currentSMDevice);
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                }
            }

        });

    }

    /**
     * Sends a short POWER key press. Once the KeyPressed result arrives, that listener removes
     * itself and calls getPowerState, so clients learn the resulting state.
     */
    public void togglePowerState(final SMUPnPDevice smDevice) {

        if (upnp == null)
            return;

        Map<String, String> sendArgs = new HashMap<>();
        sendArgs.put("Key", "POWER");
        sendArgs.put("Duration", "SHORT");

        if (sendArgs.containsKey("Key")) {
            upnp.sendActionWithArgsOnDevice("KeyPressed", sendArgs, smDevice.udn);

            upnp.addActionResultListener(new ActionUpdateListener() {
                @Override
                public void actionResult(HashMap<String, String> resultMap) {
                    if (resultMap.get("actionName").equals("KeyPressed")) {
                        upnp.removeActionResultListener(this);
                        getPowerState(smDevice);
                    }
                }

            });

        }
    }

    /**
     * Runs on the looper of the thread that creates it and hands each XML payload to
     * playbackXMLUpdate. The weak reference drops messages after the service is gone.
     */
    private static final class PlaybackXMLParseHandler extends Handler {

        WeakReference<SMUPnPService> mContext;

        PlaybackXMLParseHandler(SMUPnPService aContext) {
            mContext = new WeakReference<>(aContext);
        }

        @Override
        public void handleMessage(Message msg) {
            SMUPnPService service = mContext.get();
            if (service != null)
                service.playbackXMLUpdate(msg);
        }
    }

    /**
     * Bound to the background HandlerThread looper. It applies one state-variable change per
     * message to the current device. Events missing a name, value or device name, events arriving
     * without UPnP or a current device, and events from a device whose friendly name differs from
     * the current device's are dropped.
     */
    static final class StateEventHandler extends Handler {

        WeakReference<SMUPnPService> mService;

        StateEventHandler(SMUPnPService service, Looper looper) {
            super(looper);
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            final SMUPnPService service = mService.get();
            if (service == null)
                return;

            // stateVariableUpdate always puts a HashMap of strings in obj, so this unchecked cast
            // matches the sender.
            HashMap<String, String> map = (HashMap<String, String>) msg.obj;

            final String statVarName = map.get("StatVarName");
            final String statVarValue = map.get("StatVarValue");
            final String deviceName = map.get("DeviceName");

            if (statVarName == null)
                return;

            if (statVarValue == null)
                return;

            if (deviceName == null)
                return;

            final UPnP upnp = service.upnp;
            if (upnp == null)
                return;

            final SMUPnPDevice smDevice = upnp.getCurrentDevice();
            if (smDevice == null)
                return;

            if (!smDevice.friendlyName.contentEquals(deviceName))
                return;

            final SMApplication smApplication = ((SMApplication) service.getApplication());

            // "1" mutes and "0" unmutes, each informing clients; any other value is ignored.
            if (statVarName.contentEquals("Mute")) {

                if (statVarValue.contentEquals("1")) {
                    smDevice.setMuteState(true);
                    service.sendMessageToRegisteredClients(MSG_DEVICE_MUTE_ENABLE, smDevice);

                } else if (statVarValue.contentEquals("0")) {
                    smDevice.setMuteState(false);
                    service.sendMessageToRegisteredClients(MSG_DEVICE_MUTE_DISABLE, smDevice);
                }

            } else if (statVarName.contentEquals("AudioSourceNumber")) {

                try {
                    // The current source is read later by playbackXMLUpdate to decide whether
                    // now-playing data applies. A non-numeric value leaves the previous source.
                    smDevice.currentSource = Integer.parseInt(statVarValue);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

            }

            else if (statVarName.equals("VolumeControl")) {
                // Any value other than "1" marks digital volume as disabled.
                smDevice.digitalVolumeEnabled = statVarValue.equals("1");
                service.sendMessageToRegisteredClients(MSG_DEVICE_VOLUME_CONTROL, smDevice);

            }

            else if (statVarName.equals("VolumeMax")) {

                try {
                    Integer volMax = Integer.parseInt(statVarValue);
                    // Only positive maxima are stored; e.g. "100" is kept while "0" is ignored.
                    if (volMax > 0)
                        smApplication.setVolumeMax(volMax);

                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

            }

            else if (statVarName.equals("Volume")) {
                try {
                    Integer vol = Integer.parseInt(statVarValue);
                    // Non-negative volumes are stored and the registered volume fragment is
                    // notified.
                    if (vol >= 0) {
                        smApplication.setAppVolume(vol);
                        smApplication.notifyRegisteredVolumeFragment();
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

            }

            else if (statVarName.equals("AudioSourceList")) {

                // Parses a comma-separated id list, e.g. "1,3,5,x": 1 and 5 are added, 3 is
                // skipped by the switch, and "x" prints a NumberFormatException while the loop
                // continues.
                String[] srcArray = statVarValue.split(",");
                for (String source : srcArray) {

                    try {
                        Integer integer = Integer.parseInt(source);
                        switch (integer) {
                            case 0:
                            case 3:
                            case 8:
                            case 10:
                            case 12:
                            case 17:
                            case 18:
                            case 23:
                                // These sources are not added to the source list
                                break;
                            default:
                                upnp.addToSourceList(smDevice, integer);
                        }
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            }

            else if (statVarName.contentEquals("PowerState")) {
                // ON clears idle mode and IDLE sets it, each informing clients; other values are
                // ignored.
                if (statVarValue.contentEquals("ON")) {
                    upnp.currentDevice.setIdleModeEnabled(false);
                    service.sendMessageToRegisteredClients(MSG_DEVICE_POWER_ON, smDevice);
                } else if (statVarValue.contentEquals("IDLE")) {
                    upnp.currentDevice.setIdleModeEnabled(true);
                    service.sendMessageToRegisteredClients(MSG_DEVICE_IDLE, smDevice);
                }
            }

            else if (statVarName.contentEquals("PowerStatesByZone")) {

                // An empty value is ignored only for devices without zones. Otherwise the entry at
                // the active zone's ordinal is parsed, e.g. "1,0" with ordinal 1 gives 0. A bad
                // number prints a stack trace, any other failure shows a toast, and clients are
                // notified in every case.
                if (statVarValue.isEmpty() && !smDevice.hasZones)
                    return;

                try {
                    String theStates[] = statVarValue.split(",");
                    smDevice.cxrActiveZonePowerState = Integer.parseInt(theStates[smDevice.cxrActiveZone.ordinal()]);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                } catch (Exception e) {
                    Toast.makeText(smApplication, "Error retrieving Zone Power State", Toast.LENGTH_LONG).show();
                } finally {
                    service.sendMessageToRegisteredClients(MSG_DEVICE_POWER_STATE_BY_ZONE, smDevice);
                }

            }

            else if (statVarName.contentEquals("ZonesTiedTogether")) {

                // Ignored for devices without zones; otherwise "1" means tied and any other value
                // means not tied, and clients are always notified.
                if (!smDevice.hasZones)
                    return;

                try {
                    smDevice.cxrZonesTiedTogether = statVarValue.contentEquals("1");
                } catch (Exception e) {
                    Toast.makeText(smApplication, "Error retrieving Zone Tied Together State.", Toast.LENGTH_LONG).show();
                } finally {
                    service.sendMessageToRegisteredClients(MSG_DEVICE_ZONE_TIED_TOGETHER, smDevice);
                }

            }

            else if (statVarName.contentEquals("AVTransportURI") || statVarName.contentEquals("PlaybackXML")) {
                // A change to the transport URI or the playback XML triggers a fresh
                // GetPlaybackDetails request; the reply is parsed through actionResult.
                service.getPlaybackDetails();
            }

            else if (statVarName.contentEquals("UseAlternateServicePack")) {
                smDevice.setAlternateServicePack(statVarValue.contentEquals("1"));
            }

            else if (statVarName.contentEquals("TidalVisible")) {

                // The event's own value is not used. The visibility is queried instead, with a
                // listener that removes itself. "1" enables the feature and fires a server-added
                // callback with null; anything else disables it and fires server-removed with
                // null.
                upnp.sendActionWithArgsOnDevice("GetTidalVisible", null, smDevice.udn);
                upnp.addActionResultListener(new ActionUpdateListener() {
                    @Override
                    public void actionResult(HashMap<String, String> resultMap) {
                        if (resultMap.get("actionName").equals("GetTidalVisible")) {

                            upnp.removeActionResultListener(this);

                            if (resultMap.get("RetTidalVisible").equals("1")) {
                                smDevice.setTidalEnabled(true);
                                upnp.performServerAddedListener(null);
                            } else {
                                smDevice.setTidalEnabled(false);
                                upnp.performServerRemovedListener(null);
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Handles requests sent to mMessenger by msg.what. Messenger clients register through replyTo.
     * Playback clients pass a Handler in obj, which only works when sender and service share a
     * process.
     */
    private static final class IncomingHandler extends Handler {

        WeakReference<SMUPnPService> mContext;

        IncomingHandler(SMUPnPService aContext) {
            mContext = new WeakReference<>(aContext);
        }

        @Override
        public void handleMessage(Message msg) {

            SMUPnPService service = mContext.get();
            if (service == null)
                return;

            switch (msg.what) {
                case MSG_REGISTER_CLIENT:// Client wishes to register
                    service.addMessengerClient(msg.replyTo);
                    break;

                case MSG_UNREGISTER_CLIENT:
                    service.removeMessengerClient(msg.replyTo);
                    break;

                case MSG_REGISTER_PLAYBACK_UPDATE:
                    service.addPlaybackHandlerClient((Handler) msg.obj);
                    break;

                case MSG_UNREGISTER_PLAYBACK_UPDATE:
                    service.removePlaybackHandlerClient((Handler) msg.obj);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /**
     * Acts only when a parser handler exists: it blocks further updateTimer runs, cancels any
     * pending one, clears the cached playback state and resets the notification views.
     */
    private void stopUpdateTimer() {
        if (mPlaybackHandler != null) {
            invalidateUpdate = true;
            resetPlaybackDependencies();
            clearNotification();
        }
    }

    /**
     * Removing pending updateTimer callbacks needs the parser handler; clearing the cached
     * playback state happens either way.
     */
    private void resetPlaybackDependencies() {
        if (mPlaybackHandler != null)
            mPlaybackHandler.removeCallbacks(updateTimer);

        invalidatePlaybackDetails();
    }

    /**
     * After this, the next media-source parse is treated as new and publishes a full bundle. For
     * non-media sources, -1 differs from any real source, so one update is published.
     */
    private void invalidatePlaybackDetails() {
        lastPlaybackMessage = null;
        lastPlaybackSource = -1;
    }

    // Populates the shared playback bundle from the parsed playback XML.
    private static void getPlaybackFactoryBundle(PlaybackWrapper playbackWrapper) {
        if (playbackWrapper == null)
            throw new IllegalArgumentException("Invalid Playback XML");

        // Every refresh flag is reset to true here; playbackXMLUpdate then clears the flags for
        // fields that match the previous message. showNowplayingSpotify is reset so the caller
        // decides it.
        bundle.putBoolean("showNowplayingSpotify", false);

        // General refresh flags
        bundle.putBoolean("refreshArtwork", true);
        bundle.putBoolean("refreshPlaybackMode", true);
        bundle.putBoolean("refreshPlaybackState", true);

        // Unified Now-playing flags
        bundle.putBoolean("refreshStreamTitle", true);
        bundle.putBoolean("refreshArtist", true);
        bundle.putBoolean("refreshAlbum", true);
        bundle.putBoolean("refreshCodec", true);
        bundle.putBoolean("refreshBitrate", true);
        bundle.putBoolean("allowNowPlayingFullScreen", true);

        // Spotify /  other SMWS  / other flags
        bundle.putBoolean("refreshSpotifyStatus", true);

        // The actual playback information
        bundle.putString("title", playbackWrapper.streamTitle);
        bundle.putString("album", playbackWrapper.album);
        bundle.putString("artist", playbackWrapper.artist);
        bundle.putString("codec", playbackWrapper.codec);
        bundle.putString("albumArtUrl", playbackWrapper.albumArtUrl);
        bundle.putString("cast-application", playbackWrapper.castApplication);

        bundle.putInt("bitrate", playbackWrapper.bitRate);
        bundle.putInt("sampleRate", playbackWrapper.sampleRate);
        bundle.putInt("bitDepth", playbackWrapper.bitDepth);

        bundle.putBoolean("vbr", playbackWrapper.vbr);

        bundle.putSerializable("playbackMode", playbackWrapper.playbackMode);
        bundle.putSerializable("playbackState", playbackWrapper.state);

        bundle.putString("spotifyStatusForUI", playbackWrapper.resolveSpotifyStatus());
        bundle.putSerializable("spotifyStatus", playbackWrapper.spotifyStatus);
    }

    /**
     * Sends the bundle to each playback client with what set to PLAYBACK_REFRESH_RATE, skipping
     * clients that already have such a message queued. Because the bundle is shared, a queued
     * message still shows the latest contents. A null bundle reaches clients as a null obj and
     * makes the notification show the idle view.
     */
    private void publishPlaybackUpdate(@Nullable Bundle bundle) {

        if (!mPlaybackClients.isEmpty()) {
            synchronized (this) {
                Iterator<Handler> iterator = mPlaybackClients.iterator();
                while (iterator.hasNext()) {

                    Handler playbackHandlerClient = iterator.next();

                    Message clientMessage = Message.obtain(playbackHandlerClient, PLAYBACK_REFRESH_RATE);
                    clientMessage.obj = bundle;

                    if (!playbackHandlerClient.hasMessages(PLAYBACK_REFRESH_RATE))
                        playbackHandlerClient.sendMessage(clientMessage);
                }
            }
        }

        if (NotificationBroadcastReceiver.isNotificationIsVisible())
            updateNotification(bundle);
    }

    /**
     * Requests the playback XML for the current device using its now-playing navigator id, or "0"
     * when it has none. The reply arrives in actionResult.
     */
    protected void getPlaybackDetails() {
        if (upnp == null)
            return;

        final SMUPnPDevice smDevice = upnp.getCurrentDevice();
        if (smDevice == null)
            return;

        Map<String, String> sendArgs = new HashMap<>();
        if (smDevice.nowplayingNavigatorId == null)
            sendArgs.put("NavigatorId", "0");
        else
            sendArgs.put("NavigatorId", smDevice.nowplayingNavigatorId);

        upnp.sendActionWithArgsOnDevice("GetPlaybackDetails", sendArgs, smDevice.udn);

    }

    /**
     * This service's own action listener handles only GetPlaybackDetails; other actions are
     * handled by the self-removing listeners above. A null payload is dropped, while an empty one
     * is forwarded and later publishes a null update. The parser handler is recreated if teardown
     * cleared it.
     */
    @Override
    public void actionResult(HashMap<String, String> resultMap) {

        if (resultMap.get("actionName").equals("GetPlaybackDetails")) {

            final String xmlPayLoad = resultMap.get("RetPlaybackXML");

            if (xmlPayLoad == null)
                return;

            if (mPlaybackHandler == null)
                mPlaybackHandler = new PlaybackXMLParseHandler(this);

            Message message = mPlaybackHandler.obtainMessage();
            message.obj = xmlPayLoad;
            mPlaybackHandler.sendMessage(message);

        }

    }

    /**
     * Polls for playback details every PLAYBACK_REFRESH_RATE ms on mPlaybackHandler, rescheduling
     * itself until invalidateUpdate is set.
     */
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            if (!invalidateUpdate) {
                getPlaybackDetails();
                mPlaybackHandler.postDelayed(updateTimer, PLAYBACK_REFRESH_RATE);
            }
        }
    };

    /**
     * Packs the change into a map and hands it to the background StateEventHandler, so all state
     * processing happens on that thread in arrival order.
     */
    @Override
    public void stateVariableUpdate(String deviceName, String serviceID, String statVarName, String statVarValue) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("DeviceName", deviceName);
        map.put("ServiceID", serviceID);
        map.put("StatVarName", statVarName);
        map.put("StatVarValue", statVarValue);

        Message message = new Message();
        message.obj = map;

        mStateEventHandler.sendMessage(message);
    }

    /**
     * Turns playback XML into a published bundle. An empty or null payload publishes null. A parse
     * failure or a missing playback mode drops the update. For the media player, IR, Spotify and
     * cast sources, the result is compared with the last message; for any other source only a
     * source change is published.
     */
    private void playbackXMLUpdate(Message msg) {

        String xmlString = (String) msg.obj;

        // Check if there is no PlaybackXML
        if (xmlString == null || xmlString.length() == 0) {
            publishPlaybackUpdate(null);
            return;
        }

        if (upnp == null)
            return;

        SMUPnPDevice currentSMDevice = upnp.getCurrentDevice();
        if (currentSMDevice == null)
            return;

        PlaybackXMLHandler mParser = new PlaybackXMLHandler();
        try {
            Xml.parse(xmlString, mParser);
        } catch (SAXException | RuntimeException e) {
            e.printStackTrace();
            Log.i("PLAYBACK_PARSER", "parse failed");
            return;
        }
        final PlaybackWrapper playbackWrapper = mParser.playbackWrapper;

        // If for some reason, the playback xml does not have a playback mode
        // flag, then reject the playback xml
        if (playbackWrapper.playbackMode == null)
            return;

        if (currentSMDevice.currentSource.equals(SMDeviceSourceIndex.AUD_SRC_MEDIA_PLAYER)
                || currentSMDevice.currentSource.equals(SMDeviceSourceIndex.AUD_SRC_IR)
                || currentSMDevice.currentSource.equals(SMDeviceSourceIndex.AUD_SRC_SPOTIFY)
                || currentSMDevice.currentSource.equals(SMDeviceSourceIndex.AUD_SRC_CHROME_CAST)) {

            // Reset so that switching later to a non-media source always publishes once.
            lastPlaybackSource = -1;

            // First message after invalidation: a full bundle with every refresh flag true.
            if (lastPlaybackMessage == null) {

                getPlaybackFactoryBundle(playbackWrapper);

                if (playbackWrapper.playbackMode.equals(PlaybackMode.PLAYBACK_MODE_SPOTIFY))
                    bundle.putBoolean("showNowplayingSpotify", true);

                lastPlaybackMessage = playbackWrapper;
            } else if (playbackWrapper.equals(lastPlaybackMessage)) {
                return;
            } else {
                // playbackXML object not null and playbackXML Object differs from
                // last

                getPlaybackFactoryBundle(playbackWrapper); // Resets the
                // PlaybackBundle
                // with the new
                // playbackXML
                // contents

                if (playbackWrapper.playbackMode.equals(PlaybackMode.PLAYBACK_MODE_SPOTIFY)) {
                    bundle.putBoolean("showNowplayingSpotify", true);
                    lastPlaybackMessage.spotifyStatus = playbackWrapper.spotifyStatus;
                }

                // Each field flag is cleared only when the new value is non-null and equal to the
                // previous one. E.g. same title "A" with a new artist leaves refreshStreamTitle
                // false and refreshArtist true; a null title keeps its flag true.
                if (playbackWrapper.albumArtUrl != null && playbackWrapper.albumArtUrl.equals(lastPlaybackMessage.albumArtUrl))
                    bundle.putBoolean("refreshArtwork", false);

                if (playbackWrapper.playbackMode.equals(lastPlaybackMessage.playbackMode))
                    bundle.putBoolean("refreshPlaybackMode", false);

                if (playbackWrapper.state.equals(lastPlaybackMessage.state))
                    bundle.putBoolean("refreshPlaybackState", false);

                if (playbackWrapper.streamTitle != null && playbackWrapper.streamTitle.equals(lastPlaybackMessage.streamTitle))
                    bundle.putBoolean("refreshStreamTitle", false);

                if (playbackWrapper.artist != null && playbackWrapper.artist.equals(lastPlaybackMessage.artist))
                    bundle.putBoolean("refreshArtist", false);

                if (playbackWrapper.album != null && playbackWrapper.album.equals(lastPlaybackMessage.album))
                    bundle.putBoolean("refreshAlbum", false);

                if (playbackWrapper.codec != null && playbackWrapper.codec.equals(lastPlaybackMessage.codec))
                    bundle.putBoolean("refreshCodec", false);

                if (playbackWrapper.bitRate == lastPlaybackMessage.bitRate)
                    bundle.putBoolean("refreshBitrate", false);

                if (playbackWrapper.login == lastPlaybackMessage.login || playbackWrapper.active == lastPlaybackMessage.active)
                    bundle.putBoolean("refreshSpotifyStatus", false);
            }

            lastPlaybackMessage = playbackWrapper;
        } else {
            // Repeated polls on the same non-media source publish nothing. E.g. the first poll on
            // source 5 after -1 publishes, and the next poll on 5 returns.
            if (lastPlaybackSource == currentSMDevice.currentSource)
                return;

            lastPlaybackSource = currentSMDevice.currentSource;
            // The bundle keeps its earlier contents except this flag, which makes
            // updateNotification show the idle view. Clearing the last message forces a full
            // bundle when a media source returns.
            bundle.putBoolean("allowNowPlayingFullScreen", false);
            lastPlaybackMessage = null;
        }

        publishPlaybackUpdate(bundle);
    }

    // Crash Capture: Native crash callback
    private void onNativeCrashedCallback() {
        SMApplication smApplication = SMApplication.getInstance();

        if (smApplication.getCrashNotificationState()) {
            // Printing a RuntimeException to make it easy for the crash
            // handler activity to distinguish between this native crash
            // trace and the java crash trace.
            RuntimeException e = new RuntimeException("***** Crash Capture: Native Trace should follow the Java Trace *****");
            e.printStackTrace();

            smApplication.launchCrashHandlerActivity();
        }

        mNM.cancel(NOTIFICATION_ID);
        smApplication.killAppProcess();
    }

}
