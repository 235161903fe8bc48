/*
 * Checks how the app finds StandInStreamer devices and connects to them, through the Players
 * dialog. start boots the phone and calls launch, which resets the devices, sets whether they
 * advertise over DNS-SD, turns the tutorial off and starts the app. Two tests boot first and
 * remove the saved web discovery URL, so discovery must use DNS-SD or the library's own search.
 * Assertions read the app's connection state, each device's call log and subscription count, and
 * the screen, and they wait with await for anything that arrives later.
 */
package com.miretro.cambridgeconnect;

import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.miretro.cambridgeconnect.objects.SMURLDiscover;
import com.velrevo.platinum.UPnP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.Phone;
import stubs.StandInStreamer;

import static org.junit.Assert.*;
import static stubs.StandInStreamer.KITCHEN;
import static stubs.StandInStreamer.LIVING_ROOM;

/** Finding, connecting to and reconnecting to streamers, from the app's start and its Players dialog. */
@RunWith(RobolectricTestRunner.class)
public class SMUPnPServiceTest {

    private final SMApplication app = (SMApplication) Phone.app();

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Idles in 50 ms steps for up to 20 seconds of wall-clock time, then fails with the name
        // of what it waited for.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Phone.idle(50))
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
    }

    private void start() throws Exception {
        Phone.boot();
        launch(true);
    }

    /** The app's start after the first, with the stand-in streamers in their first state (DNS-SD records withdrawn unless dnsSd). */
    private void launch(boolean dnsSd) throws Exception {
        StandInStreamer.reset();
        StandInStreamer.advertise(dnsSd);
        // With the tutorial off, the launch goes straight to the main controller.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_tutorial_on_launch", false).commit();
        Phone.launch();
        Phone.follow();
    }

    /** Opens Players from the drawer and waits until both streamers are listed. */
    private static ListView players() throws Exception {
        ((DrawerLayout) Phone.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Phone.idle(100);
        assertTrue(Phone.tap("Players"));
        // Both names must be on screen before the list is returned, so that getCount counts both
        // streamers.
        await("both streamers listed", () -> Phone.find(Phone.screen(), "Living Room") != null && Phone.find(Phone.screen(), "Kitchen") != null);
        return (ListView) Phone.screen().findViewById(R.id.deviceListView);
    }

    @Test
    public void playersListsBothStreamers() throws Exception {
        start();
        assertEquals(2, players().getCount());
    }

    @Test
    public void withoutTheWebLookupDnsSdFindsTheStreamers() throws Exception {
        Phone.boot();
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(SMURLDiscover.PREF_WEB_DISCOVERY_URL).commit();
        launch(true);
        assertEquals(2, players().getCount());
    }

    @Test
    public void withNeitherTheWebLookupNorDnsSdTheLibrarysSearchFindsTheStreamers() throws Exception {
        Phone.boot();
        // With DNS-SD records also withdrawn, only the library's search can find the streamers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(SMURLDiscover.PREF_WEB_DISCOVERY_URL).commit();
        launch(false);
        assertEquals(2, players().getCount());
    }

    @Test
    public void aRepeatedAnnouncementDoesNotDuplicateTheStreamer() throws Exception {
        start();
        final List<String> calls = StandInStreamer.device(KITCHEN).calls;
        ListView list = players();
        // Every announcement of a streamer asks it for its service pack; a search announces both again.
        final int asked = Collections.frequency(calls, "GetCurrentServicePack");
        app.getUPnP().injectUuVolDiscovery();
        await("repeated announcement", () -> Collections.frequency(calls, "GetCurrentServicePack") > asked);
        // Gives the app time to handle the repeat before the rows are counted; a duplicate would
        // make the count 3.
        Phone.idle(200);
        assertEquals(2, list.getCount());
    }

    @Test
    public void tappingAStreamerConnectsAndRemembersIt() throws Exception {
        start();
        StandInStreamer.Device streamer = StandInStreamer.device(LIVING_ROOM);
        // A distinctive volume makes this device's first event recognisable through
        // getCurrentVolume.
        streamer.volume[0] = 17;
        players();
        assertTrue(Phone.tap("Living Room"));
        await("first events", () -> app.getCurrentVolume() == 17);

        assertEquals("Connected to Living Room", ShadowToast.getTextOfLatestToast());
        assertEquals(LIVING_ROOM, app.getCurrentDevice().udn);
        // The now-playing navigator is registered on the device under the app's UUID plus "_NP".
        assertEquals(streamer.navigators.get(app.getAppUUID(app) + "_NP"), app.getCurrentDevice().nowplayingNavigatorId);
        assertTrue(app.getCurrentDevice().hasPowerIdle && !app.getCurrentDevice().hasZones);
        assertEquals(5, streamer.subscriptions());
        assertEquals(LIVING_ROOM, app.getDefaultDeviceUDN());
        assertEquals("http://127.0.0.1:8050/" + LIVING_ROOM + "/description.xml", app.getLastDescriptorURL());
        await("now playing", () -> Phone.current().findViewById(R.id.nowplaying_port_playpause_button).isEnabled());
    }

    @Test
    public void theSavedStreamerIsReconnectedOnStart() throws Exception {
        app.saveDefaultDevice(KITCHEN, "Kitchen", "http://127.0.0.1:8050/" + KITCHEN + "/description.xml");
        start();
        await("reconnection", () -> app.getCurrentDevice() != null);
        assertEquals(KITCHEN, app.getCurrentDevice().udn);
        await("now playing", () -> Phone.current().findViewById(R.id.nowplaying_port_playpause_button).isEnabled());
        // The living room device gets no subscriptions, because start connects just the saved
        // Kitchen streamer.
        assertEquals(0, StandInStreamer.device(LIVING_ROOM).subscriptions());
    }

    @Test
    public void aStreamerInStandbyOffersToPowerOnInsteadOfConnecting() throws Exception {
        start();
        // With the device reporting IDLE, the tap is expected to prompt instead of connecting,
        // leaving no current device and no subscriptions.
        StandInStreamer.device(LIVING_ROOM).power = "IDLE";
        players();
        assertTrue(Phone.tap("Living Room"));
        await("standby prompt", () -> Phone.find(Phone.screen(), "Bring Living Room out of standby?") != null);
        assertNull(app.getCurrentDevice());
        assertEquals(0, StandInStreamer.device(LIVING_ROOM).subscriptions());
    }

    @Test
    public void anActionReplyWithAMissingValueReachesNoListener() throws Exception {
        start();
        final UPnP upnp = app.getUPnP();
        players();
        final List<String> heard = new ArrayList<>();
        // Records each of these three actions with its RetStationIdValue, which reads null where a
        // reply has none.
        upnp.addActionResultListener(result -> {
            if (result.get("actionName").matches("GetStationId|SetAudioSourceByNumber|GetPowerState"))
                heard.add(result.get("actionName") + "=" + result.get("RetStationIdValue"));
        });
        HashMap<String, String> mediaPlayer = new HashMap<>();
        // This source change takes the device off the radio source before the second GetStationId.
        mediaPlayer.put("NewAudioSourceValue", "10");

        upnp.sendActionWithArgsOnDevice("GetStationId", null, LIVING_ROOM);
        upnp.sendActionWithArgsOnDevice("SetAudioSourceByNumber", mediaPlayer, LIVING_ROOM);
        // Off the radio source there is no station: the reply leaves both values out.
        upnp.sendActionWithArgsOnDevice("GetStationId", null, LIVING_ROOM);
        upnp.sendActionWithArgsOnDevice("GetPowerState", null, LIVING_ROOM);
        await("replies", () -> heard.contains("GetPowerState=null"));

        // The second GetStationId, whose reply lacks its values, is absent; only the first, with
        // station 101, was delivered.
        assertEquals("[GetStationId=101, SetAudioSourceByNumber=null, GetPowerState=null]", heard.toString());
    }
}
