/*
 * Keeps app-wide state for the process in a single Application instance: the shared UPnP
 * controller, Wi-Fi state, volume and mute values, and remembered device preferences. onCreate
 * starts crash reporting, installs an uncaught-exception handler, loads a persistent install ID
 * and the crash-notification flag, and only then publishes itself through getInstance. Volume,
 * mute and control-bus methods all get the current device from the UPnP object, build an argument
 * map and send a UPnP action addressed by the device UDN. Replies come back through listeners
 * registered on the UPnP object, which unregister themselves once they handle a matching action
 * name. Dialog helpers show toasts, alerts and a single busy spinner on a Context the caller
 * passes in.
 */
package com.miretro.cambridgeconnect;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.miretro.cambridgeconnect.activities.SMLaunchActivity;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.fragments.SMVolumeButtonsDialogFragment;
import com.miretro.cambridgeconnect.fragments.SMVolumeSliderDialogFragment;
import com.miretro.cambridgeconnect.objects.Global;
import com.miretro.cambridgeconnect.objects.Utils;
import com.crashlytics.android.Crashlytics;
import com.velrevo.platinum.ActionUpdateListener;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Singleton Application holding global state (i.e. the UPnP object) and setting up crash reporting

public class SMApplication extends Application
{
    /**
     * Name of a private preferences file that holds only the crash flag, kept apart from the
     * default shared preferences.
     */
    private static final String CRASH_PREFERENCE_FILE = "crashLogPreference";
    private static final boolean DEVELOPER_MODE = false;
    /**
     * Set to true by the uncaught-exception handler and cleared on the next start, just before the
     * launch activity is restarted.
     */
    private static final String KEY_APP_CRASHED = "KEY_APP_CRASHED";
    /**
     * Used both as the preferences file name and as the key inside it for the persistent install
     * ID.
     */
    private static final String SM_UUID = "SM_UUID";
    /**
     * Static copy of the "CrashNotification" preference, read once in onCreate (true when the key
     * is absent); erasing the preference does not change it until the next process start.
     */
    private static boolean crashNotificationState;
    /**
     * Assigned at the end of onCreate; null before that.
     */
    private static SMApplication mInstance;
    /**
     * Cached install ID, null until getAppUUID first runs; static, so it is shared by every caller
     * in the process.
     */
    private static String uniqueID = null;
    /**
     * Static so the limited-Wi-Fi alert appears at most once per process, whichever activity asks
     * for it.
     */
    private static boolean wifiNotificationPopped;
    private boolean isTablet;
    /**
     * The build flavor whose build string is "release"; stays null if no enum value matches.
     */
    private Global.BUILD_FLAVOR mFlavor;
    private UPnP upnp;
    /**
     * Starts as CONNECTING in onCreate and is replaced through setWifiState.
     */
    private WifiBroadcastReceiver.mWifiStates wifiState;

    /**
     * Local record of whether the current device is muted; flipped by the SetMute result listener
     * in muteAudio and set directly by deviceMuted and deviceUnMuted.
     */
    public boolean muteState = false;

    /**
     * The one busy spinner; showBusyDialog will not open a second while this one is showing.
     */
    ProgressDialog queueProgressDialog = null;

    /**
     * Tab indexes and playback times are held here so they outlive any single activity; their
     * setters store values without range checks.
     */
    private int mMyTidalTabIndex = 0;
    private int mTidalRecommendTabIndex = 0;
    private int mCurrentElapsedTime = 0;
    private int mTotalDurationTime = 0;
    
    // For Volume UP/Down
    private View muteButton = null;
    /**
     * Held only in memory, separate from the default-device values stored in preferences.
     */
    private String connectedServerUdn = null;
    /**
     * Last known volume of the current device; starts at 0 and is updated by GetVolume results and
     * by the step methods.
     */
    private Integer currentVolume = 0;
    /**
     * Upper bound used by applicationVolumeUp; starts at Global.VOLUME_MAX until setVolumeMax
     * replaces it.
     */
    private Integer volumeMax = Global.VOLUME_MAX;
    /**
     * The registered slider dialog, refreshed by notifyRegisteredVolumeFragment.
     */
    private SMVolumeSliderDialogFragment volFrag = null;

    public static SMApplication getInstance()
    {
        return mInstance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Crash reporting starts first so failures in the setup steps below are reported.
        Fabric.with(this, new Crashlytics());

        // Installed early so a crash later in setup still sets the crash flag; this call may also
        // restart the launch activity if the previous run crashed.
        setupAppCrashExceptionHandler();

        // Assumes the network is still connecting until setWifiState reports otherwise.
        wifiState = WifiBroadcastReceiver.mWifiStates.CONNECTING;

        isTablet = Utils.isTabletDevice(this.getResources());

        // Get unique ID on loading app
        this.getAppUUID(this);

        // Initializes the crash notification flag for the entire app
        resolveCrashNotificationPreferenceState();

        // Set the Release Flavor of the application
        for (Global.BUILD_FLAVOR flavor : Global.BUILD_FLAVOR.values())
        {
            // Takes the first flavor whose build string equals "release"; contentEquals compares
            // characters, not references.
            if (flavor.getmBuild().contentEquals("release"))
            {
                mFlavor = flavor;
                break;
            }
        }
        // Assigned last, so getInstance returns null to anything that calls it before onCreate
        // reaches this line.
        mInstance = this;
    }

    /**
     * Chains a new process-wide handler in front of the existing one, then checks the flag that
     * handler leaves behind to decide whether to restart the launch activity.
     */
    private void setupAppCrashExceptionHandler()
    {
        // Captured before being replaced so the new handler can pass the exception on to it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                // Set the preference key so that when the crash handler launches, it knows that it must be launched
                getSharedPreferences(CRASH_PREFERENCE_FILE, MODE_PRIVATE).edit().putBoolean(KEY_APP_CRASHED, true).apply();

                // Proceed with the default handler to clear the main thread etc
                if (defaultHandler != null)
                {
                    // The notification is cleared and the process killed only when an earlier
                    // default handler existed; with none, only the crash flag is written.
                    clearNotification();
                    defaultHandler.uncaughtException(thread, e);
                    killAppProcess();
                }
            }
        });

        // Check for the crash handler and trigger if needed
        if (getSharedPreferences(CRASH_PREFERENCE_FILE, MODE_PRIVATE).getBoolean(KEY_APP_CRASHED, false))
        {
            // The flag is cleared before launching, so a later normal start does not restart the
            // launch activity again.
            getSharedPreferences(CRASH_PREFERENCE_FILE, MODE_PRIVATE).edit().putBoolean(KEY_APP_CRASHED, false).apply();
            final Intent intent = new Intent(this, SMLaunchActivity.class);
            // NEW_TASK is needed to start an activity from the Application context; CLEAR_TASK
            // drops any existing task so the launch activity starts on its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Cancels by a fixed notification id, which must match the id the notification was posted
     * with.
     */
    private void clearNotification()
    {
        // clear the notification that the app has crashed
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(31258);
    }

    /**
     * Does nothing while the cached crash-notification flag is false; NEW_TASK is needed because
     * the intent starts from the application context.
     */
    public void launchCrashHandlerActivity()
    {
        if (crashNotificationState)
        {
            Intent intent = new Intent(getInstance(), NativeCrashHandler.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public void killAppProcess()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public WifiBroadcastReceiver.mWifiStates getWifiState()
    {
        return wifiState;
    }

    /**
     * Writers of shared state are synchronized on this instance; the matching getters are not.
     */
    public synchronized void setWifiState(WifiBroadcastReceiver.mWifiStates wifiState)
    {
        this.wifiState = wifiState;
    }

    public UPnP getUPnP()
    {
        return upnp;
    }

    /**
     * Nearly every device method returns early while this is null.
     */
    public synchronized void setUPnP(UPnP upnp)
    {
        this.upnp = upnp;
    }

    public Integer getVolumeMax()
    {
        return volumeMax;
    }

    public synchronized void setVolumeMax(Integer vol)
    {
        volumeMax = vol;
    }

    public Integer getCurrentVolume()
    {
        return currentVolume;
    }

    public synchronized void setAppVolume(Integer vol)
    {
        this.currentVolume = vol;
    }

    public boolean getCrashNotificationState()
    {
        return crashNotificationState;
    }

    public Global.BUILD_FLAVOR getBuildFlavor()
    {
        return mFlavor;
    }

    public int getMyTidalTabIndex()
    {
        return mMyTidalTabIndex;
    }
    public void setMyTidalTabIndex(int index)
    {
        this.mMyTidalTabIndex = index;
    }

    public int getTidalRecommendTabIndex()
    {
        return mTidalRecommendTabIndex;
    }
    public void setTidalRecommendTabIndex(int index)
    {
        this.mTidalRecommendTabIndex = index;
    }

    public int getCurrentElapsedTime()
    {
        return mCurrentElapsedTime;
    }
    public void setCurrentElapsedTime(int current)
    {
        this.mCurrentElapsedTime = current;
    }

    public int getTotalDurationTime()
    {
        return mTotalDurationTime;
    }
    public void setTotalDurationTime(int duration)
    {
        this.mTotalDurationTime = duration;
    }

    public boolean isTablet()
    {
        return isTablet;
    }

    // UPnP Service Methods
    public void startCCService(Activity activity)
    {
        startService(new Intent(activity, SMUPnPService.class));
    }
    /**
     * Returns stopService's result, true when a running service was asked to stop.
     */
    public boolean stopCCService(Activity activity)
    {
        return stopService(new Intent(activity, SMUPnPService.class));
    }
    /**
     * Scans the running services for this class name; Integer.MAX_VALUE asks for every entry the
     * system will return.
     */
    public boolean isCCUPnPServiceRunning()
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (SMUPnPService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one fragment; registering another replaces it, and passing null unregisters it.
     */
    public void setVolumeFragment(SMVolumeSliderDialogFragment oFrag)
    {
        volFrag = oFrag;
    }

    /**
     * Does nothing when no fragment is registered.
     */
    public void notifyRegisteredVolumeFragment()
    {
        if (volFrag != null)
        {
            volFrag.updateVolumeProgressBar();
        }
    }

    /**
     * Compares the installed versionCode with "LastVersion" in the default preferences, which
     * reads as -1 when never stored, so a first run counts as new. Example: stored 12 and
     * installed 13 gives true, and with update true it stores 13 so the next call returns false. A
     * failed package lookup returns false.
     */
    public boolean isNewAppVersion(boolean update)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean newVersion = false;
        int lastVersionCode = prefs.getInt("LastVersion", -1);

        int versionCode;
        try
        {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

        if (versionCode > lastVersionCode)
            newVersion = true;

        if (newVersion && update)
        {
            // store most recent version code for this app if an update was required
            prefs.edit().putInt("LastVersion", versionCode).apply();
        }

        return newVersion;
    }

    /**
     * Writes false for five tutorial overlay keys in one batched edit.
     */
    public void resetTutorialPrefs()
    {
        final SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        prefsEdit.putBoolean(Global.TutorialOverlay.ALBUM.name(), false);
        prefsEdit.putBoolean(Global.TutorialOverlay.PLAYERS.name(), false);
        prefsEdit.putBoolean(Global.TutorialOverlay.QUEUE.name(), false);
        prefsEdit.putBoolean(Global.TutorialOverlay.UPNP_BROWSE.name(), false);
        prefsEdit.putBoolean(Global.TutorialOverlay.PORTRAIT_MAIN.name(), false);
        prefsEdit.apply();
    }

    public String getConnectedServerUdn()
    {
        return this.connectedServerUdn;
    }

    public void setConnectedServerUdn(String udn)
    {
        this.connectedServerUdn = udn;
    }

    /**
     * Returns null when no default device has been saved.
     */
    public String getDefaultDeviceUDN()
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defaultDeviceUDN", null);
    }

    public String getLastDescriptorURL()
    {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defaultDescriptorURL", null);
    }

    /**
     * Reads the flag with a default of true when the key is absent.
     */
    private void resolveCrashNotificationPreferenceState()
    {
        crashNotificationState = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CrashNotification", true);
    }

    /**
     * Removes together the three keys that saveDefaultDevice writes.
     */
    public void eraseDefaultDevice()
    {
        final SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        prefsEdit.remove("defaultDeviceUDN");
        prefsEdit.remove("defaultDeviceFriendlyName");
        prefsEdit.remove("defaultDescriptorURL");
        prefsEdit.apply();
    }

    /**
     * The static crashNotificationState keeps its value until the next onCreate.
     */
    public void eraseCrashNotificationPreference()
    {
        final SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEdit.remove("CrashNotification");
        prefsEdit.apply();
    }

    public void eraseLastConnectedServer()
    {
        final SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        prefsEdit.remove("lastServerUDN");
        prefsEdit.remove("lastServerFriendlyName");
        prefsEdit.apply();
    }

    /**
     * Writes only when all three values are non-null and the UDN differs from the stored one, with
     * "Unspecified" standing for nothing stored. Example: stored "uuid:A" and called again with
     * "uuid:A" and a new name writes nothing, so the name and URL stay as first saved. Any null
     * argument shows an error toast instead.
     */
    public void saveDefaultDevice(String udn, String fName, String descriptorURL)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        if (udn != null && fName != null && descriptorURL != null)
        {
            String defaultUDN = prefs.getString("defaultDeviceUDN", "Unspecified");

            if (defaultUDN.contentEquals("Unspecified") || !udn.contentEquals(defaultUDN)) // Update Preference, new UDN
            {
                final SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putString("defaultDeviceUDN", udn);
                prefsEdit.putString("defaultDeviceFriendlyName", fName);
                prefsEdit.putString("defaultDescriptorURL", descriptorURL);
                prefsEdit.apply();
            }
        }
        else
        {
            Toast.makeText(this, "Error remembering last connected device. Contact Cambridge Support", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the ID from private preferences on first call, or makes and stores a random UUID if
     * none exists; later calls return the static cache. Synchronized so two first calls cannot
     * make two different IDs.
     */
    public synchronized String getAppUUID(Context context)
    {
        if (uniqueID == null)
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences(SM_UUID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(SM_UUID, null);

            if (uniqueID == null)
            {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(SM_UUID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    /**
     * Returns null when no UPnP object is set or it has no current device.
     */
    public SMUPnPDevice getCurrentDevice()
    {
        if (upnp == null)
        {
            return null;
        }
        else
            return upnp.getCurrentDevice();
    }

    /**
     * Picks the UPnP InstanceID: "1" only when the device has zones and ZONE_2 is active, "0" in
     * every other case.
     */
    private String resolveInstanceID(SMUPnPDevice device)
    {
        String id;
        if (device.hasZones)
        {
            if (device.cxrActiveZone == SMUPnPDevice.CXR.ZONE_2)
                id = "1";
            else
                id = "0";
        }
        else
            id = "0";
        return id;
    }

    /**
     * The view's selected state is set by the SetMute result listener in muteAudio.
     */
    public void setMuteButton(View button)
    {
        muteButton = button;
    }

    /**
     * Example mapping from the two device flags: digital on and no external gives
     * DIGITAL_VOLUME_ONLY; digital off and external gives the disabled-with-external value; every
     * other pair, including both false, gives DIGITAL_VOLUME_ENABLED_AND_HAS_EXT_VOLUME.
     */
    public Global.VolumeSettings getDeviceVolumeCapability()
    {
        if (upnp == null)
            return Global.VolumeSettings.NO_VOLUME_CONTROL;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return Global.VolumeSettings.NO_VOLUME_CONTROL;

        if (current.digitalVolumeEnabled && !current.hasExternalVolume)
            return Global.VolumeSettings.DIGITAL_VOLUME_ONLY;
        else if (!current.digitalVolumeEnabled && current.hasExternalVolume)
            return Global.VolumeSettings.DIGITAL_VOLUME_DISABLED_AND_HAS_EXT_VOLUME;
        else
            return Global.VolumeSettings.DIGITAL_VOLUME_ENABLED_AND_HAS_EXT_VOLUME;
    }

    // Reads the active volume from the current device
    public void getVolume()
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return;

        // Master channel on the zone-dependent instance, the same arguments that SetVolume and
        // SetMute use.
        Map<String, String> arguments = new HashMap<String, String>();
        String instanceID = resolveInstanceID(current);
        arguments.put("InstanceID", instanceID);
        arguments.put("Channel", "Master");

        String method = "GetVolume";
        upnp.sendActionWithArgsOnDevice(method, arguments, current.udn);

        // Stores CurrentVolume when a GetVolume result arrives, then unregisters; a result without
        // CurrentVolume leaves the listener registered. Integer.parseInt throws
        // NumberFormatException on a non-numeric value.
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> actionDictionary) {
                if (actionDictionary.get("actionName").equals("GetVolume")) {

                    String status = actionDictionary.get("CurrentVolume");
                    if (status == null) {
                        return;
                    }
                    currentVolume = Integer.parseInt(status);
                    upnp.removeActionResultListener(this);
                }
            }
        });
    }

    /**
     * Sends SetVolume with the value as given, with no range check; currentVolume is not changed
     * here.
     */
    public void setPlayerVolume(Integer vol)
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null) {
            return;
        }

        // If the user attempts to control volume while the device is muted, unmute.
        if (muteState)
            muteAudio();

        // Provides a volume over the UPnP connection to the device
        Map<String, String> arguments = new HashMap<String, String>();
        String instanceID = resolveInstanceID(current);
        arguments.put("InstanceID", instanceID);
        arguments.put("Channel", "Master");
        arguments.put("DesiredVolume", Integer.toString(vol));

        String method = "SetVolume";
        this.upnp.sendActionWithArgsOnDevice(method, arguments, current.udn);
    }

    public boolean isControlBusModeEnabled()
    {
        if (upnp == null)
            return false;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return false;

        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("control_bus_mode", false);
    }

    /**
     * Takes volume keys only when a device is selected and either control-bus mode or digital
     * volume is on. It returns true for both press and release so the system volume stays
     * unchanged, but opens the dialog only on ACTION_DOWN.
     */
    public boolean dispatchKeyEventController(KeyEvent event, FragmentManager fm)
    {
        SMUPnPDevice current = getCurrentDevice();
        if (current == null || (!isControlBusModeEnabled() && !current.digitalVolumeEnabled))
            return false;

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    showVolumeDialog(current, fm);
                }
                return true;
            default:
                return false;
        }
    }

    // Instantiates the appropriate volume dialog
    public void showVolumeDialog(@NonNull SMUPnPDevice current, @NonNull FragmentManager fragmentManager)
    {
        // for devices with digital gain

        if (current.digitalVolumeEnabled && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SliderVolumeON", true))
        {
            // Looked up by tag so repeated key presses reuse an open dialog instead of stacking
            // new ones. The slider is chosen when digital volume is on and "SliderVolumeON" is
            // true (its default); otherwise the buttons dialog.
            DialogFragment fragment = (SMVolumeSliderDialogFragment) fragmentManager.findFragmentByTag("VOLUME_SLIDER_DIALOG");
            if (fragment == null)
            {
                fragment = new SMVolumeSliderDialogFragment();
                fragment.show(fragmentManager, "VOLUME_SLIDER_DIALOG");
            }
        }
        else
        {
            DialogFragment fragment = (SMVolumeButtonsDialogFragment) fragmentManager.findFragmentByTag("EXT_VOLUME_DIALOG");
            if (fragment == null)
            {
                fragment = new SMVolumeButtonsDialogFragment();
                fragment.show(fragmentManager, "EXT_VOLUME_DIALOG");
            }
        }
    }

    /**
     * With digital volume, steps currentVolume by one and sends it. Example: 29 with a max of 30
     * sends 30, and 30 sends nothing. Without it, sends a control-bus VOLUME_UP.
     */
    public void applicationVolumeUp()
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return;

        if (!current.digitalVolumeEnabled && !current.hasExternalVolume) // No volume available at all
            return;

        if (current.digitalVolumeEnabled)
        {
            if (currentVolume < volumeMax) {
                currentVolume++;
                setPlayerVolume(currentVolume);
            }
        }
        else // Device has external volume
        {
            sendCBusCommand(Global.VOLUME_UP);
        }
    }

    /**
     * Mirrors applicationVolumeUp: a digital step stops at 0, otherwise it sends a control-bus
     * VOLUME_DOWN.
     */
    public void applicationVolumeDown()
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return;

        if (!current.hasDigitalVolume && !current.hasExternalVolume) // No volume available at all
            return;

        if (current.digitalVolumeEnabled)
        {
            if (currentVolume > 0) {
                currentVolume--;
                setPlayerVolume(currentVolume);
            }
        }
        else // No digital gain - using external volume device
        {
            sendCBusCommand(Global.VOLUME_DOWN);
        }
    }

    /**
     * While muted, a volume up or down request unmutes instead of stepping and returns. The device
     * type is parsed from the string preference "control_bus_device_type" (default "0"); a
     * non-numeric value throws, and a type other than the two shown sends nothing.
     */
    public void sendCBusCommand(String message)
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return;

        if ((message.equals(Global.VOLUME_DOWN) || message.equals(Global.VOLUME_UP)) && muteState)
        {
            muteAudio();
            return;
        }

        Integer cBus = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("control_bus_device_type", "0"));

        if (cBus.equals(Global.CONTROL_BUS_AMP))
        {
            controlAMPWithCBus(message, current);
        }
        else if (cBus.equals(Global.AZUR_AVR))
        {
            controlAVRWithCBus(message, current);
        }
    }

    /**
     * Maps app messages to AVR control-bus data: on, off or idle both as power off, and volume up
     * and down.
     */
    private void controlAVRWithCBus(String message, SMUPnPDevice current)
    {
        if (message.equals(Global.POWER_STATE_ON))
        {
            sendCBusCommand(current, Global.CBUS_AVR_POWER_ON);
        }
        else if (message.equals(Global.POWER_STATE_OFF) || message.equals(Global.POWER_STATE_IDLE))
        {
            sendCBusCommand(current, Global.CBUS_AVR_POWER_OFF);
        }
        else if (message.equals(Global.VOLUME_UP))
        {
            sendCBusCommand(current, Global.CBUS_AVR_VOLUME_UP);
        }
        else if (message.equals(Global.VOLUME_DOWN))
        {
            sendCBusCommand(current, Global.CBUS_AVR_VOLUME_DOWN);
        }
    }

    /**
     * Power changes use two commands: the APP_POWER one first, then the main power command once a
     * SendCommand result arrives. The listener reacts to any SendCommand result, not only the
     * reply to the first command.
     */
    private void controlAMPWithCBus(String message, final SMUPnPDevice current)
    {
        if (message.equals(Global.POWER_STATE_ON))
        {
            sendCBusCommand(current, Global.CBUS_AMP_APP_POWER_ON);

            // Once the first command has been answered, send the power on command
            upnp.addActionResultListener(new ActionUpdateListener()
            {
                @Override
                public void actionResult(HashMap<String, String> actionResult)
                {
                    if (actionResult.get("actionName").equals("SendCommand"))
                    {
                        upnp.removeActionResultListener(this); // Clean up the listener after the command is heard.
                        sendCBusCommand(current, Global.CBUS_AMP_POWER_ON);
                    }
                }
            });
        }
        else if (message.equals(Global.POWER_STATE_OFF) || message.equals(Global.POWER_STATE_IDLE))
        {
            sendCBusCommand(current, Global.CBUS_AMP_APP_POWER_OFF);
            upnp.addActionResultListener(new ActionUpdateListener() {
                @Override
                public void actionResult(HashMap<String, String> actionResult)
                {
                    if (actionResult.get("actionName").equals("SendCommand")) {
                        upnp.removeActionResultListener(this);
                        sendCBusCommand(current, Global.CBUS_AMP_POWER_OFF);
                    }
                }
            });
        }
        else if (message.equals(Global.VOLUME_UP))
        {
            sendCBusCommand(current, Global.CBUS_AMP_VOLUME_UP);
        }
        else if (message.equals(Global.VOLUME_DOWN))
        {
            sendCBusCommand(current, Global.CBUS_AMP_VOLUME_DOWN);
        }
    }

    /**
     * Every control-bus message goes as a SendCommand action with a fixed Command value and the
     * message-specific Data.
     */
    private void sendCBusCommand(SMUPnPDevice current, String data)
    {
        Map<String, String> arguments = new HashMap<String, String>();
        arguments.put("Command", Global.CBUS_COMMAND);

        arguments.put("Data", data);
        Log.d("CBus", "sendCBusCommand: " + data);

        upnp.sendActionWithArgsOnDevice("SendCommand", arguments, current.udn);
    }

    /**
     * Returns true when the package named by uri is installed; the lookup only needs to succeed,
     * and NameNotFoundException means it is absent.
     */
    public static boolean checkSpotifyInstallation(Context context, String uri)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    // Returns the mute state (-1) unknown, (0) not muted, (1) muted
    public int getMuteState()
    {
        if (upnp == null)
            return -1;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return -1;

        if (current.getMuteState())
            return 1;
        else
            return 0;
    }

    /**
     * Requests the opposite of muteState. muteState and the button change only when a SetMute
     * result arrives, so taps before then send the same request again.
     */
    public void muteAudio()
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return;

        Map<String, String> arguments = new HashMap<String, String>();
        String instanceID = resolveInstanceID(current);
        arguments.put("InstanceID", instanceID);
        arguments.put("Channel", "Master");

        if (muteState)
            arguments.put("DesiredMute", "0");
        else
            arguments.put("DesiredMute", "1");

        String method = "SetMute";
        upnp.sendActionWithArgsOnDevice(method, arguments, current.udn);

        // Set Listener for result of command
        upnp.addActionResultListener(new ActionUpdateListener() {
            @Override
            public void actionResult(HashMap<String, String> actionDictionary) {
                if (actionDictionary.get("actionName").equals("SetMute")) {
                    upnp.removeActionResultListener(this);
                    if (muteState) {
                        muteState = false;
                        if (muteButton != null)
                            muteButton.setSelected(false);
                    } else {
                        muteState = true;
                        if (muteButton != null)
                            muteButton.setSelected(true);
                    }
                }
            }
        });
    }

    /**
     * Applies only when the reporting device is the current one, compared by UDN; the mute button
     * is left unchanged.
     */
    public void deviceMuted(SMUPnPDevice device)
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return;

        if (current.udn.contentEquals(device.udn))
            muteState = true;
    }

    /**
     * Same UDN check as deviceMuted, clearing the flag instead.
     */
    public void deviceUnMuted(SMUPnPDevice device)
    {
        if (upnp == null)
            return;

        SMUPnPDevice current = upnp.getCurrentDevice();
        if (current == null)
            return;

        if (current.udn.contentEquals(device.udn))
            muteState = false;
    }

    /**
     * Connected or connecting shows a toast; any other state shows the Wi-Fi alert at most once
     * per process.
     */
    public void showWifiAlert(final Activity activity)
    {
        if (wifiState == WifiBroadcastReceiver.mWifiStates.CONNECTED)
            Toast.makeText(getApplicationContext(), getString(R.string.wifi_connected), Toast.LENGTH_LONG).show();
        else if (wifiState == WifiBroadcastReceiver.mWifiStates.CONNECTING)
            Toast.makeText(getApplicationContext(), getString(R.string.wifi_connecting), Toast.LENGTH_LONG).show();
        else if (!wifiNotificationPopped)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.network_configuration);
            builder.setMessage(R.string.limited_wifi);
            builder.setPositiveButton(getText(R.string.wifi_settings).toString(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Opens the system Wi-Fi picker; if that fails, the error is only logged.
                        final Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        Log.i("WiFiManager", "Error opening WiFi manager");
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
            builder.show();
            // Set after showing, so later calls from any activity get only toasts or nothing.
            wifiNotificationPopped = true;
        }
    }

    /**
     * A null context shows a toast instead; a spinner already showing is left as it is; otherwise
     * a new indeterminate spinner is built with a message chosen by status.
     */
    public void showBusyDialog(Context context, Global.BusyStatus status)
    {
        if (context == null)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.context_error_message), Toast.LENGTH_SHORT).show();
            return;
        }

        if (queueProgressDialog != null && queueProgressDialog.isShowing())
        {
            return;
        }

        if (queueProgressDialog != null)
        {
            // A previous dialog that is no longer showing is dropped before a new one is built.
            queueProgressDialog = null;
        }

        queueProgressDialog = new ProgressDialog(context);
        queueProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (status == Global.BusyStatus.ADDING_TO_QUEUE)
            queueProgressDialog.setMessage(getText(R.string.add_items_to_queue_progress));
        else if (status == Global.BusyStatus.SEARCHING)
            queueProgressDialog.setMessage(getText(R.string.searching_text));
        else
            queueProgressDialog.setMessage(getText(R.string.please_wait));

        queueProgressDialog.setIndeterminate(true);
        queueProgressDialog.show();
    }

    /**
     * Does nothing when no spinner exists; the field is cleared so showBusyDialog can build a
     * fresh one.
     */
    public void removeBusyDialog()
    {
        if (queueProgressDialog != null)
        {
            queueProgressDialog.dismiss();
            queueProgressDialog = null;
        }
    }

    /**
     * Falls back to a toast on a null context, since an AlertDialog needs a Context to attach to.
     */
    public void displayNoConnectionToDeviceDialog(Context context)
    {
        if (context == null)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.context_error_message), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.setMessage(this.getString(R.string.not_connected_dialog_title)).setNeutralButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).create();

        dialog.show();
    }

    public void showError(Context context, String errorMessage)
    {
        // Clears any busy spinner first so it does not stay up behind the error.
        removeBusyDialog();
        if (context == null)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.context_error_message), Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage).setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // Stops the UPnP service started by startCCService; Android calls onTerminate only in
        // emulated process environments.
        final Intent upnpServiceIntent = new Intent(this, SMUPnPService.class);
        stopService(upnpServiceIntent);
    }
}
