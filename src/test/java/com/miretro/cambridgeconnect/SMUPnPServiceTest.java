package com.miretro.cambridgeconnect;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.miretro.cambridgeconnect.objects.SMURLDiscover;
import com.velrevo.platinum.SMUPnPDevice;
import com.velrevo.platinum.UPnP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StandInStreamer;
import stubs.StandInWebLookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMUPnPServiceTest {

    private final SMApplication app = (SMApplication) RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private ServiceController<SMUPnPService> controller;

    @Before
    public void setUp() throws Exception {
        StandInStreamer.reset();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SMURLDiscover.PREF_WEB_DISCOVERY_URL, StandInWebLookup.URL).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    private SMUPnPService startService() throws Exception {
        controller = Robolectric.buildService(SMUPnPService.class).create();
        Message register = Message.obtain(null, SMUPnPService.MSG_REGISTER_CLIENT);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) { messages.add(Message.obtain(msg)); }
        });
        controller.get().mMessenger.send(register);
        return controller.get();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private int count(int what, String udn) {
        int n = 0;
        for (Message m : messages)
            if (m.what == what && ((SMUPnPDevice) m.obj).udn.equals(udn)) n++;
        return n;
    }

    private SMUPnPDevice find(final SMUPnPService service, final String udn) throws Exception {
        await("device " + udn, () -> count(SMUPnPService.MSG_DEVICE_ADDED, udn) > 0);
        for (SMUPnPDevice d : service.getLocalDevices()) if (d.udn.equals(udn)) return d;
        throw new AssertionError(udn + " reported but not listed");
    }

    @Test
    public void discoveryListsBothStreamers() throws Exception {
        SMUPnPService service = startService();
        find(service, StandInStreamer.LIVING_ROOM);
        SMUPnPDevice kitchen = find(service, StandInStreamer.KITCHEN);

        assertEquals(2, app.getUPnP().getRendererDeviceList().size());
        assertEquals("Kitchen", kitchen.friendlyName);
        assertEquals("http://127.0.0.1:8050/" + StandInStreamer.KITCHEN + "/description.xml", kitchen.descriptorPath);
    }

    @Test
    public void withoutTheWebLookupDnsSdFindsTheStreamers() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(SMURLDiscover.PREF_WEB_DISCOVERY_URL).commit();
        SMUPnPService service = startService();
        find(service, StandInStreamer.LIVING_ROOM);
        find(service, StandInStreamer.KITCHEN);
    }

    @Test
    public void aRepeatedAnnouncementDoesNotDuplicateTheDevice() throws Exception {
        SMUPnPService service = startService();
        SMUPnPDevice kitchen = find(service, StandInStreamer.KITCHEN);
        // Every announcement asks for the service pack from inside the renderer-added callback.
        final List<String> calls = StandInStreamer.device(StandInStreamer.KITCHEN).calls;
        await("first announcement", () -> calls.contains("GetCurrentServicePack"));
        final int asked = Collections.frequency(calls, "GetCurrentServicePack");

        app.getUPnP().searchForManualDevice(kitchen.descriptorPath, kitchen.udn);
        await("repeated announcement", () -> Collections.frequency(calls, "GetCurrentServicePack") > asked);
        ShadowLooper.idleMainLooper();

        assertEquals(1, count(SMUPnPService.MSG_DEVICE_ADDED, StandInStreamer.KITCHEN));
        int kitchens = 0;
        for (SMUPnPDevice d : service.getLocalDevices()) if (d.udn.equals(kitchen.udn)) kitchens++;
        assertEquals(1, kitchens);
    }

    @Test
    public void selectingAStreamerConnectsAndRemembersIt() throws Exception {
        SMUPnPService service = startService();
        final SMUPnPDevice kitchen = find(service, StandInStreamer.KITCHEN);
        final StandInStreamer.Device streamer = StandInStreamer.device(StandInStreamer.KITCHEN);
        streamer.volume[0] = 17;

        service.getPowerState(kitchen);
        await("power state", () -> count(SMUPnPService.MSG_DEVICE_POWER_ON, kitchen.udn) > 0);
        service.connectToDevice(kitchen);
        await("connection", () -> count(SMUPnPService.MSG_DEVICE_CONNECTED, kitchen.udn) > 0);
        await("first events", () -> app.getCurrentVolume() == 17);

        assertEquals(kitchen, app.getCurrentDevice());
        assertEquals(streamer.navigators.get(app.getAppUUID(app) + "_NP"), kitchen.nowplayingNavigatorId);
        assertTrue(kitchen.hasZones && kitchen.hasPowerIdle && !kitchen.idleModeEnabled());
        assertEquals(5, streamer.subscriptions());
        assertEquals(kitchen.udn, app.getDefaultDeviceUDN());
        assertEquals(kitchen.descriptorPath, app.getLastDescriptorURL());
    }

    @Test
    public void theSavedStreamerIsReconnectedOnStart() throws Exception {
        app.saveDefaultDevice(StandInStreamer.LIVING_ROOM, "Living Room", "http://127.0.0.1:8050/" + StandInStreamer.LIVING_ROOM + "/description.xml");
        startService();

        await("reconnection", () -> count(SMUPnPService.MSG_DEVICE_CONNECTED, StandInStreamer.LIVING_ROOM) > 0);
        assertEquals(StandInStreamer.LIVING_ROOM, app.getCurrentDevice().udn);
        assertEquals(0, count(SMUPnPService.MSG_DEVICE_CONNECTED, StandInStreamer.KITCHEN));
    }

    @Test
    public void aSavedStreamerInStandbyIsFoundButNotConnected() throws Exception {
        StandInStreamer.device(StandInStreamer.LIVING_ROOM).power = "IDLE";
        app.saveDefaultDevice(StandInStreamer.LIVING_ROOM, "Living Room", "http://127.0.0.1:8050/" + StandInStreamer.LIVING_ROOM + "/description.xml");
        SMUPnPService service = startService();
        SMUPnPDevice livingRoom = find(service, StandInStreamer.LIVING_ROOM);

        service.getPowerState(livingRoom);
        await("standby", () -> count(SMUPnPService.MSG_DEVICE_IDLE, StandInStreamer.LIVING_ROOM) > 0);
        assertTrue(livingRoom.idleModeEnabled());
        assertNull(app.getCurrentDevice());
        assertEquals(0, StandInStreamer.device(StandInStreamer.LIVING_ROOM).subscriptions());
    }

    @Test
    public void anActionReplyWithAMissingValueReachesNoListener() throws Exception {
        SMUPnPService service = startService();
        SMUPnPDevice livingRoom = find(service, StandInStreamer.LIVING_ROOM);
        final UPnP upnp = app.getUPnP();
        final List<String> heard = new ArrayList<>();
        upnp.addActionResultListener(result -> {
            if (result.get("actionName").matches("GetStationId|SetAudioSourceByNumber|GetPowerState"))
                heard.add(result.get("actionName") + "=" + result.get("RetStationIdValue"));
        });
        HashMap<String, String> mediaPlayer = new HashMap<>();
        mediaPlayer.put("NewAudioSourceValue", "10");

        upnp.sendActionWithArgsOnDevice("GetStationId", null, livingRoom.udn);
        upnp.sendActionWithArgsOnDevice("SetAudioSourceByNumber", mediaPlayer, livingRoom.udn);
        // Off the radio source there is no station: the reply leaves both values out.
        upnp.sendActionWithArgsOnDevice("GetStationId", null, livingRoom.udn);
        upnp.sendActionWithArgsOnDevice("GetPowerState", null, livingRoom.udn);
        await("replies", () -> heard.contains("GetPowerState=null"));

        assertEquals("[GetStationId=101, SetAudioSourceByNumber=null, GetPowerState=null]", heard.toString());
    }
}
