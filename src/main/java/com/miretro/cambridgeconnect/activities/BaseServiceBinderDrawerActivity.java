/*
 * Abstract drawer-activity base that binds to the UPnP service while resumed, trades Messenger
 * messages with it, and turns device events into options-menu updates, dialogs, toasts and local
 * broadcasts. onCreate registers a local broadcast receiver and builds the incoming Messenger.
 * onResume binds, onServiceConnected registers that Messenger with the service, and onPause sends
 * the matching unregister and unbinds. Device queries go out through the application's UPnP
 * object, and each reply reaches a one-shot ActionUpdateListener that matches on "actionName",
 * removes itself, updates the device object and refreshes the menu. Zoned devices use per-zone
 * power and switch actions; other devices use a standby toggle behind confirm dialogs, steered by
 * the shared mbPowerActionByUser flag.
 */
package com.miretro.cambridgeconnect.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMUPnPService;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.fragments.NowPlayingBaseFragment;
import com.miretro.cambridgeconnect.fragments.NowPlayingFragmentLandscape;
import com.miretro.cambridgeconnect.fragments.NowPlayingFragmentPortrait;
import com.miretro.cambridgeconnect.fragments.QueueFragment;
import com.miretro.cambridgeconnect.interfaces.DeviceConnectionStateChange;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.SMServiceHandler;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * This is the abstract level base class, which binds to the SMUPnPService and is a drawer activity.
 * The majority of variables and services and functions necessary here.
 */
public abstract class BaseServiceBinderDrawerActivity extends BaseDrawerActivity
    implements DeviceConnectionStateChange, ServiceConnection {
    /**
     * Used three ways: to test whether the app is installed, to build its launch intent, and to
     * build both store links.
     */
    private static final String SPOTIFY_PKG_NAME = "com.spotify.music";

    /**
     * Set to true in powerStateController once a toggle is sent. Cleared by a power-on service
     * message or an idle-dialog broadcast. While true, displayIdleModeDialog shows a toast instead
     * of the confirm dialog.
     */
    protected boolean mbPowerActionByUser; //Flag used to parse alert-dialog logic.
    /**
     * Assigned in onServiceConnected and null before that. Callers check it for null before
     * calling refreshPlaybackDetails, connectToDevice or togglePowerState.
     */
    protected SMUPnPService mBoundService;
    /**
     * Holds the last dialog built by showAlertDialog, so a second request that arrives while it is
     * showing is dropped instead of stacking a second dialog.
     */
    private AlertDialog alert;
    /**
     * These three messages are resolved once in onCreate and reused by the many toast paths below.
     */
    private String mNoUpnpServiceString;
    private String mNoPlayerDetectedString;
    private String mDeviceIdleModeString;
    /**
     * On tablets this is looked up in onCreate from the landscape layout. On phones it stays null
     * until an "intent_update_now_playing" broadcast picks up the portrait fragment.
     */
    private NowPlayingBaseFragment mNowPlayingFragment;
    /**
     * Looked up only on tablets; on phones it stays null, so the Edge-disabled path skips it.
     */
    private QueueFragment mQueueFragment;
    private FragmentManager mFragmentManager;
    private LocalBroadcastManager mBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Wraps the service's own messenger binder and is created in onServiceConnected. All register,
     * unregister and playback-observer messages go through it, so it must be non-null before any
     * of them is sent.
     */
    protected Messenger mOutgoingServiceMessenger = null;
    /**
     * Created once in onCreate and sent as replyTo on register and unregister, so the service
     * posts device events to the handler below.
     */
    protected Messenger mIncomingServiceMessenger = null;
    /**
     * Captured in onCreateOptionsMenu. refreshOptionsMenu and notifyCXRZOneSwitchObserver skip all
     * menu work while it is still null.
     */
    protected Menu mMenu;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset so that showAlertDialog's is-showing guard starts from no dialog on each creation.
        alert = null;

        mNoUpnpServiceString = getString(R.string.no_cambridge_connect_upnp_service);
        mNoPlayerDetectedString = getString(R.string.no_player_detected);
        mDeviceIdleModeString = getString(R.string.idle_mode_no_access);

        // Registered with the process-wide local broadcast manager, so only broadcasts sent
        // through LocalBroadcastManager in this app reach it. Because it is removed only in
        // onDestroy, it keeps receiving while the activity is paused.
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) { return; }
                switch (intent.getAction()) {
                    case "intent_show_idle_dialog":
                        // A broadcast idle report is not the user's own action, so the flag is
                        // cleared and the confirm dialog can appear, unless its preference is off.
                        mbPowerActionByUser = false;
                        displayIdleModeDialog((SMUPnPDevice) intent.getParcelableExtra("intent_extra_sm_upnp_device"));
                        break;
                    case "launch_spotify_intent_action":
                        launchSpotify();
                        break;
                    case "intent_update_now_playing":
                        // Pick up the portrait now playing fragment from the bottom frame.
                        mNowPlayingFragment = (NowPlayingFragmentPortrait) mFragmentManager.findFragmentById(R.id.bottom_portrait_frame);
                        break;
                    // Acts only when the current device is an Edge NQ. Both fragments are told of
                    // the disconnect before the current device is cleared.
                    case "intent_edge-disabled_event":
                        UPnP upnpService = SMApplication.getInstance().getUPnP();
                        if (upnpService != null && upnpService.getCurrentDevice() != null) {
                            SMUPnPDevice mDevice = upnpService.getCurrentDevice();
                            if (mDevice.modelNumber.equals(Global.EDGE_NQ_MODEL_NUMBER)) {
                                if (mQueueFragment != null)
                                    mQueueFragment.onDeviceDisconnected();
                                if (mNowPlayingFragment != null)
                                    mNowPlayingFragment.onDeviceDisconnected(mDevice);
                                upnpService.clearCurrentDevice();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // These four actions match the switch cases above one for one, so any new case also needs
        // its action added here.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("intent_show_idle_dialog");
        mFilter.addAction("launch_spotify_intent_action");
        mFilter.addAction("intent_edge-disabled_event");
        mFilter.addAction("intent_update_now_playing");
        mBroadcastManager.registerReceiver(mBroadcastReceiver, mFilter);

        mFragmentManager = getSupportFragmentManager();
        // On tablets the landscape now-playing and queue fragments come from the layout. The null
        // check keeps an already assigned fragment.
        if (mNowPlayingFragment == null && SMApplication.getInstance().isTablet()) {
            mNowPlayingFragment = (NowPlayingFragmentLandscape) mFragmentManager.findFragmentById(R.id.nowplaying_fragment);
            mQueueFragment = (QueueFragment) mFragmentManager.findFragmentById(R.id.queueContainer);
        }
        // A power-on report counts as a connect and a standby report as a disconnect; device
        // added, container update and volume control messages are deliberately ignored.
        mIncomingServiceMessenger = new Messenger(new SMServiceHandler() {

            @Override
            public void handleMessage(Message msg) {
                // msg.obj may be null for some messages. DeviceConnected and DeviceDisconnected
                // both handle a null device.
                SMUPnPDevice device = (SMUPnPDevice) msg.obj;
                switch (msg.what) {
                    // nothing to do yet
                    case SMUPnPService.MSG_DEVICE_ADDED:
                    case SMUPnPService.MSG_DEVICE_CONTAINER_UPDATE_IDS:
                    case SMUPnPService.MSG_DEVICE_VOLUME_CONTROL:
                        break;
                    // Removal does not clear anything here; it asks the device for its power
                    // state, and the reply makes it current again.
                    case SMUPnPService.MSG_DEVICE_REMOVED:
                        DeviceDisconnected(device);
                        break;
                    case SMUPnPService.MSG_DEVICE_POWER_ON:
                        // The player is on again, so a later standby is not the user's.
                        mbPowerActionByUser = false;
                    case SMUPnPService.MSG_DEVICE_CONNECTED:
                        DeviceConnected(device);
                        break;
                    // The power-state query starts first, so the menu can refresh when its reply
                    // arrives, while the standby dialog or toast is shown at once.
                    case SMUPnPService.MSG_DEVICE_IDLE:
                        DeviceDisconnected(device);
                        // A power action by the user keeps every following standby report to a
                        // toast, until the player reports that it is on again.
                        displayIdleModeDialog(device);
                        break;
                    // Mute state is kept by the application object, not by this activity.
                    case SMUPnPService.MSG_DEVICE_MUTE_ENABLE:
                        ((SMApplication) getApplication()).deviceMuted(device);
                        break;
                    case SMUPnPService.MSG_DEVICE_MUTE_DISABLE:
                        ((SMApplication) getApplication()).deviceUnMuted(device);
                        break;
                    // Both zone messages lead to the same refresh of the power icon and a
                    // zone-switch broadcast.
                    case SMUPnPService.MSG_DEVICE_POWER_STATE_BY_ZONE:
                    case SMUPnPService.MSG_DEVICE_ZONE_TIED_TOGETHER:
                        notifyCXRZOneSwitchObserver(device);
                        break;
                    case SMUPnPService.MSG_DEVICE_UPGRADE_IS_AVAILABLE:
                        displayUpgradeIsAvailableDialog(device);
                        break;
                    default:
                        // Messages not handled here go to SMServiceHandler's own handling.
                        super.handleMessage(msg);
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SMApplication application = SMApplication.getInstance();
        // Shows the Wi-Fi alert on each resume while Wi-Fi is reported as not connected.
        if(application.getWifiState() == WifiBroadcastReceiver.mWifiStates.NOT_CONNECTED)
            application.showWifiAlert(this);
        // On the first resume the menu does not exist yet, so this call returns at once.
        refreshOptionsMenu();
        // The service is restarted before binding, because the bind below does not create it.
        if(!application.isCCUPnPServiceRunning())
        {
            application.startCCService(this);
            Toast.makeText(getApplicationContext(), "Restarting CC UPnP service. Please wait..",
                    Toast.LENGTH_LONG).show();
        }
        // Without BIND_AUTO_CREATE this binding does not create the service; onServiceConnected
        // runs once the service is running. BIND_NOT_FOREGROUND keeps the binding from raising the
        // service's process to foreground priority.
        bindService(new Intent(this, SMUPnPService.class), this, BIND_NOT_FOREGROUND);
       }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bind in onResume, so the service is bound only while this activity is
        // resumed.
        doUnbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The only unregistration of the receiver, paired with the registration in onCreate.
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Opens the app if it is installed. Otherwise it opens the store app's details page through a
     * market: URI, falling back to the web page when no activity can open that URI.
     */
    private void launchSpotify() {
        if (SMApplication.checkSpotifyInstallation(getApplicationContext(), SPOTIFY_PKG_NAME)) {
            startActivity(getApplicationContext().getPackageManager().getLaunchIntentForPackage(SPOTIFY_PKG_NAME));

        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SPOTIFY_PKG_NAME)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + SPOTIFY_PKG_NAME)));
            }
        }
    }

    /*************************************************************************************/
    //      Service connection and binding
    /*************************************************************************************/

    void doUnbindService() {
        // mOutgoingServiceMessenger is set only in onServiceConnected, so this is true only after
        // a connection. If the send throws, the exception is printed and unbindService is not
        // reached.
        if (mBoundService != null && mIncomingServiceMessenger != null && mOutgoingServiceMessenger != null) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            try {
                // This pairs with the registration that onServiceConnected sends.
                Message msg = Message.obtain(null, SMUPnPService.MSG_UNREGISTER_CLIENT);
                msg.replyTo = mIncomingServiceMessenger;
                mOutgoingServiceMessenger.send(msg);
                // Detach our existing connection.
                unbindService(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zoned devices get a toast naming the active zone. Other devices get the power-on dialog when
     * its preference allows and the standby was not the user's own action, and a toast otherwise.
     */
    public void displayIdleModeDialog(SMUPnPDevice obj) {
        SMUPnPDevice mDevice = obj;
        if (mDevice.hasZones) {
            String zoneString = "";
            if (mDevice.cxrActiveZone == SMUPnPDevice.CXR.MAIN_ZONE)
                zoneString = "Main Zone";
            else
                zoneString = "Zone 2";
            Toast.makeText(getApplicationContext(), zoneString + " is in standby.", Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences mSharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The preference defaults to true. It becomes false once the user ticks the checkbox
            // in the power-on dialog and confirms.
            if (mSharePreferences.getBoolean("SHOW_ALERT_" + Global.POWER_STATE_ON, true) && !mbPowerActionByUser)
                showAlertDialog(mDevice, Global.POWER_STATE_ON, mSharePreferences);
            else
                Toast.makeText(getApplicationContext(), mDevice.friendlyName + " is in Standby.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After an intent received to state the device is connected, next check
     * If this zones are tied together, if they are we can set the zone buttons
     */
    @Override
    public void DeviceConnected(SMUPnPDevice device) {
        // Without the UPnP object or a device there is nothing to update, so only a toast is
        // shown.
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        if (mUPnP == null) {
            Toast.makeText(getApplicationContext(), mNoUpnpServiceString,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (device == null) {
            Toast.makeText(getApplicationContext(), mNoPlayerDetectedString,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Resets the active zone's cached power state to 0. For zoned devices the real value is
        // fetched again through invalidateOptionsMenu, refreshOptionsMenu and
        // getCXRZonePowerStates.
        device.cxrActiveZonePowerState = 0;

        // The status broadcast is sent only when a current device exists and has no zones. Its
        // CONNECTED or IDLE value comes from the idle flag of the device passed in. Zoned devices
        // instead query the tied-together state.
        Intent intent = new Intent("INTENT_LOCALBROADCAST_DEVICE");
        if (mUPnP.currentDevice != null) {
            if (!mUPnP.currentDevice.hasZones) {
                if (!device.idleModeEnabled())
                    intent.putExtra("INTENT_EXTRA_DEVICE_STATUS", Global.CONNECTED_PLAYER_STATUS.CONNECTED);
                else
                    intent.putExtra("INTENT_EXTRA_DEVICE_STATUS", Global.CONNECTED_PLAYER_STATUS.IDLE);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                getCXRZonesTiedTogether();
            }
        }
        if(mBoundService != null)
            mBoundService.refreshPlaybackDetails();
        // Triggers onPrepareOptionsMenu, which calls refreshOptionsMenu to sync the menu groups
        // and icons with the current device.
        invalidateOptionsMenu();
    }

    @Override
    public void DeviceDisconnected(SMUPnPDevice obj) {
        // Needs both the UPnP object and a device; otherwise nothing happens. The follow-up work
        // is done in getDevicePowerState's reply.
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        if (mUPnP != null) {
            SMUPnPDevice device = obj;
            if (device != null)
                getDevicePowerState(mUPnP, device);
        }
    }

    /**
     * Sends the query, then adds a listener that ignores replies for other actions and removes
     * itself on the first matching one.
     */
    private void getCXRZonesTiedTogether() {
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        if (mUPnP == null) {
            Toast.makeText(getApplicationContext(), mNoUpnpServiceString,
                    Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
            return;
        }
        final SMUPnPDevice currentDevice = mUPnP.getCurrentDevice();
        if (currentDevice == null) {
            Toast.makeText(getApplicationContext(), mNoPlayerDetectedString,
                    Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
            return;
        }

        mUPnP.sendActionWithArgsOnDevice("GetZonesTiedTogether", null, currentDevice.udn);

        mUPnP.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> actionResults) {
                if (actionResults.get("actionName").equals("GetZonesTiedTogether")) {
                    mUPnP.removeActionResultListener(this);
                    // A reply without "Tied" removes the listener but leaves the cached flag as it
                    // was, and no notification is sent.
                    if (actionResults.get("Tied") == null) {
                        return;
                    }
                    try
                    {
                        // "1" sets the flag true; any other value, such as "0", sets it false.
                        currentDevice.cxrZonesTiedTogether = actionResults.get("Tied").contentEquals("1");
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), "Error retrieving Zone Tied Together State.",
                                Toast.LENGTH_LONG).show();
                    }finally {
                        // Runs after the error toast as well, so the icon and the zone-switch
                        // broadcast always follow a reply that had "Tied".
                        notifyCXRZOneSwitchObserver(currentDevice);
                    }

                }
            }
        });
    }

    /**
     * Gets the service object from the local binder, builds the outgoing Messenger, then registers
     * the incoming one. doUnbindService later sends the matching unregister.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        /*
         * This is called when the connection with the service has been
         * established, giving us the service object we can use to
         * interact with the service.
         */
        mBoundService = ((SMUPnPService.LocalBinder) service).getService();
        mOutgoingServiceMessenger = new Messenger(mBoundService.mMessenger.getBinder());
        // We want to monitor the service for as long as we are
        // connected to it.
        if (mIncomingServiceMessenger != null) {
            try {
                // Registers the incoming messenger so the service can post device events back to
                // this activity.
                Message msg = Message.obtain(null, SMUPnPService.MSG_REGISTER_CLIENT);
                msg.replyTo = mIncomingServiceMessenger;
                mOutgoingServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with
                // it; we can count on soon being disconnected (and then reconnected if it can
                // be restarted) so there is no need to attempt to use it here.
            }
        }
    }

    /**
     * The Players button opens the players list after dismissing; OK only dismisses.
     */
    public void displayNoConnectionToDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.not_connected_dialog_title))
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.players), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        showPlayersList();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lets fragments ask for a playback refresh; it does nothing while no service is bound.
     */
    public void refreshPlaybackDetailsProxy() {
        if (mBoundService != null)
            mBoundService.refreshPlaybackDetails();
    }

    /**
     * Passes the handler itself as msg.obj. Before the service connects this does nothing, and a
     * RemoteException is ignored.
     */
    public void registerPlaybackObserverWithService(Handler handler) {
        try {
            if (mOutgoingServiceMessenger != null) {
                Message msg = Message.obtain(null, SMUPnPService.MSG_REGISTER_PLAYBACK_UPDATE);
                msg.obj = handler;
                mOutgoingServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Mirrors registration; the same Handler instance must be passed for the service to match it.
     */
    public void unregisterPlaybackObserverWithService(Handler handler) {
        try {
            if (mOutgoingServiceMessenger != null) {
                Message msg = Message.obtain(null, SMUPnPService.MSG_UNREGISTER_PLAYBACK_UPDATE);
                msg.obj = handler;
                mOutgoingServiceMessenger.send(msg);
            }
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Losing the service ends this activity instead of waiting for it to reconnect.
        finish();
    }

    /**
     * The menu reference is stored for later icon and group updates made outside the menu
     * callbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Everything is created here.
        // The main action group starts hidden.
        getMenuInflater().inflate(R.menu.main_activity_action_items, menu);
        mMenu = menu;
        mMenu.setGroupVisible(R.id.action_group_main, false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each prepare re-syncs the menu with the device. For zoned devices this also sends
        // volume, power-state and SetCurrentZone requests each time.
        refreshOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to consume the home button.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_exit:
                doExit();
                return true;
            case R.id.action_help:
                openCustomerSupport(false);
                return true;
            case R.id.action_players:
                showPlayersList();
                return true;
            case R.id.action_power:
                togglePowerState();
                return true;
            case R.id.action_send_feedback:
                openCustomerSupport(true);
                return true;
            case R.id.action_setting:
                openSettings();
                return true;
            case R.id.action_zone_switch:
                toggleZoneSwitch();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the upgrade offer only for a device that is reachable, not in standby, and while this
     * activity is resumed; otherwise a toast or nothing. Confirming sends "DoUpgrade" to that
     * device with no reply listener.
     */
    private void displayUpgradeIsAvailableDialog(SMUPnPDevice device) {
        final UPnP mUPnP = SMApplication.getInstance().getUPnP();
        if (mUPnP == null) {
            Toast.makeText(getApplicationContext(), mNoUpnpServiceString,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (device == null) {
            Toast.makeText(getApplicationContext(), mNoPlayerDetectedString,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (device.idleModeEnabled()) {
            Toast.makeText(getApplicationContext(), device.friendlyName + mDeviceIdleModeString,
                    Toast.LENGTH_LONG).show();
            return;
        }
        final SMUPnPDevice currentDevice = device;
        if (mbIsResumed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.sm_upgrade_is_available))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.sm_upgrade), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mUPnP.sendActionWithArgsOnDevice("DoUpgrade", null, currentDevice.udn);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Attaches the fragment tagged by the top of the stack to the caller's transaction; the caller
     * must commit. peek throws on an empty stack.
     */
    protected void showFragment(Stack<String> list, FragmentTransaction ft) {
        String tag = list.peek();
        ft.attach(getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Same as above, but it opens and commits its own transaction.
     */
    protected void showFragment(Stack<String> list) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        String tag = list.peek();
        ft.attach(getSupportFragmentManager().findFragmentByTag(tag)).commit();
    }

    /**
     * Returns early while an earlier dialog is still showing. The hint and default texts from the
     * layout stay for the standby case; the power-on case replaces the title, body and button and
     * hides the hint.
     */
    public void showAlertDialog(final SMUPnPDevice device, final String state, final SharedPreferences sharedPreferences) {
        if (alert != null && alert.isShowing()) {
            return;
        }
        // If the activity is not resumed, alert stays null and nothing is shown.
        alert = null;
        LayoutInflater inflater = LayoutInflater.from(BaseServiceBinderDrawerActivity.this);
        View view = inflater.inflate(R.layout.template_alert_dialog, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.alert_textview_title);
        TextView tvBody = (TextView) view.findViewById(R.id.alert_textview_body);
        TextView tvHint  = (TextView) view.findViewById(R.id.alert__textview_hint);
        final CheckBox cbPref = (CheckBox) view.findViewById(R.id.alert_checkbox_pref);

        String btnString = getString(R.string.alert_button_power_off);
        if (state.equals(Global.POWER_STATE_ON)) {
            tvTitle.setText(getString(R.string.alert_title_power_on));
            tvBody.setText("Bring " + device.friendlyName + " out of standby?");
            tvHint.setVisibility(View.GONE);
            btnString = getString(R.string.alert_button_power_on);
        }
        if (mbIsResumed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseServiceBinderDrawerActivity.this);
            builder.setView(view);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(btnString, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A ticked checkbox stores false under "SHOW_ALERT_" plus the state.
                            // After that, activateIdleMode goes straight to powerStateController,
                            // and displayIdleModeDialog shows a toast for that state.
                            if (cbPref.isChecked()) {
                        /* Write to shared preferences */
                                SharedPreferences.Editor edit = sharedPreferences.edit();
                                edit.putBoolean("SHOW_ALERT_" + state, false);
                                edit.apply();
                            }
                            // The power toggle is sent whether or not the checkbox was ticked.
                            powerStateController(device);
                        }
                    });
            alert = builder.create();
            alert.show();
        }
    }

    /**
     * Zoned devices are switched off through the per-zone power button instead. Other devices get
     * the standby confirm dialog unless its preference is off.
     */
    public void activateIdleMode(SMUPnPDevice device) {
        final SMUPnPDevice mDevice = device;
        if (mDevice.hasZones) {
            Toast.makeText(getApplicationContext(), "Switch zones OFF with the power button at the top",
                    Toast.LENGTH_LONG).show();
            return;
        }
        final SharedPreferences mSharePreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (mSharePreferences.getBoolean("SHOW_ALERT_" + Global.POWER_STATE_IDLE, true)) {
            showAlertDialog(mDevice, Global.POWER_STATE_IDLE, mSharePreferences);
        } else {
            powerStateController(device);
        }
    }

    /**
     * Does nothing before the menu exists. With no current device both action groups are hidden.
     * Zoned devices show the zone group and icon and send follow-up requests; others get a power
     * or standby icon from the idle flag.
     */
    protected void refreshOptionsMenu() {
        if (mMenu == null) {
            return;
        }
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        final SMUPnPDevice currentDevice = (mUPnP != null) ? mUPnP.getCurrentDevice() : null;
        if (currentDevice != null) {
            mMenu.setGroupVisible(R.id.action_group_power, true);
            if (currentDevice.hasZones) {
                mMenu.setGroupVisible(R.id.action_group_cxr, true);
                mMenu.findItem(R.id.action_zone_switch).setIcon(
                        (currentDevice.cxrActiveZone == SMUPnPDevice.CXR.MAIN_ZONE) ? R.drawable.ic_action_cxr_main : R.drawable.ic_action_cxr_zone2);
                ((SMApplication) getApplication()).getVolume();
                getCXRZonePowerStates();

                Map<String, String> mArgs = new HashMap<String, String>();
                // The zone is sent as the enum's ordinal, so the CXR enum's order must match the
                // device's zone numbering.
                mArgs.put("Zone", Integer.toString(currentDevice.cxrActiveZone.ordinal()));
                mUPnP.sendActionWithArgsOnDevice("SetCurrentZone", mArgs, currentDevice.udn);
            } else {

                mMenu.findItem(R.id.action_power).setIcon((!currentDevice.idleModeEnabled()) ? R.drawable.ic_action_power : R.drawable.ic_action_standby);
            }
        } else {
            mMenu.setGroupVisible(R.id.action_group_cxr, false);
            mMenu.setGroupVisible(R.id.action_group_power, false);
        }
    }

    /**
     * Sends GetPowerState, then waits for the reply in a one-shot listener. "ON" clears the idle
     * flag and any other value sets it. The device is then made current and the menu refreshed.
     */
    private void getDevicePowerState(final UPnP upnp, final SMUPnPDevice device) {
        upnp.sendActionWithArgsOnDevice("GetPowerState", null, device.udn);
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> actionResults) {
                if (actionResults.get("actionName").equals("GetPowerState")) {
                    upnp.removeActionResultListener(this);
                    if (actionResults.get("RetPowerStateValue") == null) {
                        return;
                    }
                    String powerState = actionResults.get("RetPowerStateValue");
                    device.setIdleModeEnabled(powerState.contentEquals("ON") ? false : true);
                    upnp.setCurrentDevice(device);
                    refreshOptionsMenu();
                }
            }
        });
    }

    /**
     * Shows a toast for a missing UPnP object or device. A zoned device toggles its active zone. A
     * device in standby is woken directly with no dialog, and a running one goes through
     * activateIdleMode.
     */
    protected void togglePowerState() {
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        final SMUPnPDevice currentDevice = (mUPnP == null) ? null : mUPnP.getCurrentDevice();
        if (mUPnP == null) {
            Toast.makeText(getApplicationContext(), mNoUpnpServiceString,
                    Toast.LENGTH_LONG).show();
        }else if(currentDevice == null)
            Toast.makeText(getApplicationContext(), mNoPlayerDetectedString,
                    Toast.LENGTH_LONG).show();
        if (currentDevice == null) {
            refreshOptionsMenu();
            return;
        }
        if (currentDevice.hasZones) {
            toggleCXRZonePowerState(currentDevice);
        } else {
            if (currentDevice.idleModeEnabled()) {
                powerStateController(currentDevice);
            } else {
                activateIdleMode(currentDevice);
            }
        }
    }

    /**
     * Connects first when there is no current device or when the udn differs from the current one.
     * It then toggles power and marks the action as the user's, so the next standby report shows a
     * toast. Without a service or device the menu is refreshed.
     */
    public void powerStateController(SMUPnPDevice device) {
        if (mBoundService != null && device != null) {
            UPnP mUPnP = SMApplication.getInstance().getUPnP();
            if (mUPnP != null)
                if (mUPnP.currentDevice == null || (device.udn != null && !device.udn.equals(mUPnP.currentDevice.udn))) {
                    mBoundService.connectToDevice(device);
                }
            mBoundService.togglePowerState(device);
            mbPowerActionByUser = true;
        } else {
            Toast.makeText(getApplicationContext(), "Connection to player lost.",
                    Toast.LENGTH_LONG).show();
            invalidateOptionsMenu();
        }
    }

    private void toggleCXRZonePowerState(final SMUPnPDevice device) {
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        if (mUPnP == null) {
            Toast.makeText(getApplicationContext(), mNoUpnpServiceString,
                    Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
            return;
        }
        if (device == null) {
            Toast.makeText(getApplicationContext(), mNoPlayerDetectedString,
                    Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
            return;
        }

        //cxrActiveZonePowerState holds the active zone's power state; 1 requests the opposite state
        Boolean tempState = device.cxrActiveZonePowerState == 1 ? false : true;
        Map<String, String> mArgs = new HashMap<String, String>();
        mArgs.put("Zone", Integer.toString(device.cxrActiveZone.ordinal()));
        mArgs.put("NewZonePowerStateValue", Boolean.toString(tempState));
        mUPnP.sendActionWithArgsOnDevice("SetPowerStateByZone", mArgs, mUPnP.getCurrentDevice().udn);
    }

    /**
     * Flips the cached active zone locally and does not notify the device here. The final
     * refreshOptionsMenu runs in every branch, and for a zoned device it sends SetCurrentZone and
     * queries the power state again.
     */
    protected void toggleZoneSwitch() {
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        if (mUPnP == null) {
            Toast.makeText(getApplicationContext(), mNoUpnpServiceString,
                    Toast.LENGTH_SHORT).show();
        }else {
            final SMUPnPDevice currentDevice = mUPnP.getCurrentDevice();
            if (currentDevice == null) {
                Toast.makeText(getApplicationContext(), mNoPlayerDetectedString,
                        Toast.LENGTH_LONG).show();
            } else {
                if (currentDevice.cxrActiveZone == SMUPnPDevice.CXR.MAIN_ZONE)
                    currentDevice.cxrActiveZone = SMUPnPDevice.CXR.ZONE_2;
                else
                    currentDevice.cxrActiveZone = SMUPnPDevice.CXR.MAIN_ZONE;
            }
        }refreshOptionsMenu();
    }

    /**
     * Queries the per-zone power states of the current device and caches only the active zone's
     * value. Toasts and a menu refresh cover a missing UPnP object or device.
     */
    private void getCXRZonePowerStates() {
        UPnP mUPnP = SMApplication.getInstance().getUPnP();
        if (mUPnP == null) {
            Toast.makeText(getApplicationContext(), mNoUpnpServiceString,
                    Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
            return;
        }
        final SMUPnPDevice currentDevice = mUPnP.getCurrentDevice();
        if (currentDevice == null) {
            Toast.makeText(getApplicationContext(), mNoPlayerDetectedString,
                    Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
            return;
        }
        mUPnP.sendActionWithArgsOnDevice("GetPowerStatesByZone", null, currentDevice.udn);
        mUPnP.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> actionResults) {
                if (actionResults.get("actionName").equals("GetPowerStatesByZone")) {
                    mUPnP.removeActionResultListener(this);
                    if (actionResults.get("RetPowerStatesByZone") == null) {
                        return;
                    }
                    String statesInString = actionResults.get("RetPowerStatesByZone");
                    // The reply is a comma-separated list indexed by the zone ordinal. Example:
                    // "1,0" with the active zone's ordinal 1 stores 0.
                    currentDevice.cxrActiveZonePowerState = Integer.parseInt(statesInString.split(",")[currentDevice.cxrActiveZone.ordinal()]);
                    notifyCXRZOneSwitchObserver(currentDevice);
                }
            }

        });
    }

    /**
     * The menu icon is updated only once the menu exists; the broadcast is always sent.
     */
    private void notifyCXRZOneSwitchObserver(final SMUPnPDevice device) {
        if (device == null) {
            return;
        }
        // The icon shows power when the cached state equals Global.POWER_ON and standby otherwise.
        if (mMenu != null)
            mMenu.findItem(R.id.action_power).setIcon(
                    (device.cxrActiveZonePowerState.equals(Global.POWER_ON)) ? R.drawable.ic_action_power : R.drawable.ic_action_standby);
        // The broadcast carries no extras, so receivers must read zone state from the device
        // object themselves.
        Intent intent = new Intent("intent_cxr_zone_switch_event");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
