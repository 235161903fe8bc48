/*
 * Exercises the app end to end against StandInStreamer devices, inside Robolectric on a simulated
 * phone driven through the Phone helper. Each test resets the streamer, seeds its state, then goes
 * through a first start: tutorial skipped, player picked from the drawer, connection awaited. It
 * then taps real views, dialogs, menus and the notification, and checks both the screen and the
 * streamer's fields. All waiting goes through await, which advances simulated time with pass. That
 * lets timers, dialogs that close themselves, and streamer events happen in order without real
 * delays.
 */
package com.miretro.cambridgeconnect;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miretro.cambridgeconnect.activities.NowPlayingFullScreenActivity;
import com.miretro.cambridgeconnect.activities.SMDeviceInfoActivity;
import com.velrevo.platinum.SMUPnPDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.concurrent.Callable;

import stubs.Phone;
import stubs.StandInStreamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Controlling the connected streamer, each job from the app's first start (a phone 360dp wide). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ControlTest {

    /** Time passes on the phone: the main looper's clock moves on as well, so its timers fire. */
    private static void pass(long millis) {
        // Both clocks must move together: the Phone side for the streamer's events, and the main
        // looper for the app's Handler timers.
        Phone.idle(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time, not simulated time, so a condition that never holds fails
        // after about 20 real seconds. The failure message includes the screen's text.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "\n" + Phone.text(Phone.screen()));
            pass(50);
        }
    }

    private static void drawer(String entry) {
        ((DrawerLayout) Phone.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        pass(100);
        assertTrue(Phone.tap(entry));
        pass(100);
    }

    /** A streamer in its first state, with no upgrade to offer unless a test asks for one. */
    private static StandInStreamer.Device streamer(String udn) {
        // Resets StandInStreamer, so devices and state from an earlier test do not leak into this
        // one.
        StandInStreamer.reset();
        StandInStreamer.Device d = StandInStreamer.device(udn);
        d.upgradeAvailable = false;
        return d;
    }

    /** The streamer's media player plays a queue of tracks by The Band, from the first. */
    private static void queue(StandInStreamer.Device d, String... titles) {
        for (String title : titles) {
            StandInStreamer.Track t = new StandInStreamer.Track();
            t.title = title;
            t.artist = "The Band";
            t.album = "First Album";
            t.seconds = 300;
            d.queue.add(t);
        }
        d.queueIndex = 0;
        d.zoneSource[0] = 10;
    }

    /** The first start: the tutorial skipped, then the streamer picked from the players list. */
    private static void connect(String name) throws Exception {
        Phone.boot();
        Phone.launch();
        Phone.follow();
        assertTrue(Phone.tap("Skip"));
        Phone.follow();
        drawer("Players");
        // The list fills in from discovery, so the name may not be there straight away.
        await("players", () -> Phone.find(Phone.screen(), name) != null);
        assertTrue(Phone.tap(name));
        await("connection", () -> {
            SMUPnPDevice c = SMApplication.getInstance().getCurrentDevice();
            // Connection counts as done only once the device has a now-playing navigator, not
            // merely once it is selected.
            return c != null && c.nowplayingNavigatorId != null;
        });
        pass(500);
    }

    private static View view(int id) {
        return Phone.current().findViewById(id);
    }

    private static String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static View inDialog(int id) {
        return Phone.screen().findViewById(id);
    }

    /** A finger put down on the bar at the fraction of its length, then lifted. */
    private static void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // The touch point is measured inside the bar's padding. Example: width 500 and padding 20
        // on each side at 0.5 gives x = 20 + 460 × 0.5 = 250.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction, y = bar.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    private static Object service() {
        // Reads the current activity's private mBoundService field by reflection to reach the
        // bound service.
        return ReflectionHelpers.getField(Phone.current(), "mBoundService");
    }

    private static Notification notification() {
        return shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SMUPnPService.NOTIFICATION_ID);
    }

    private static String notificationTitle() {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout just to read
        // the title shown.
        View v = notification().contentView.apply(Phone.app(), new FrameLayout(Phone.app()));
        return ((TextView) v.findViewById(R.id.na_track_title)).getText().toString();
    }

    /** A tap on one of the notification's buttons. */
    private static void notificationButton(int id) throws Exception {
        // Clicking the inflated copy fires the button's pending intent. follow then lets any
        // resulting activity or service work run.
        notification().contentView.apply(Phone.app(), new FrameLayout(Phone.app())).findViewById(id).performClick();
        Phone.follow();
    }

    @Test
    public void nowPlayingBarAndFullScreenControlTheStreamer() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        queue(d, "Opening", "Second Song");
        connect("Living Room");
        View playPause = view(R.id.nowplaying_port_playpause_button);
        // The play/pause button is selected while the streamer plays.
        await("playing", playPause::isSelected);
        playPause.performClick();
        await("paused", () -> d.transport.equals("Paused") && !playPause.isSelected());
        playPause.performClick();
        await("playing again", playPause::isSelected);
        // Another streamer going offline leaves the connected one's controls alone.
        StandInStreamer.device(StandInStreamer.KITCHEN).online = false;
        SMApplication.getInstance().getUPnP().injectUuVolDiscovery();
        // Waits until only the connected streamer is left in the renderer list.
        await("the other streamer gone", () -> SMApplication.getInstance().getUPnP().getRendererDeviceList().size() == 1);
        pass(500);
        assertTrue(playPause.isEnabled());

        view(R.id.nowplaying_port_fullscreen_button).performClick();
        Phone.follow();
        assertTrue(Phone.current() instanceof NowPlayingFullScreenActivity);
        await("title", () -> shown(R.id.np_track_title).equals("Opening"));
        assertEquals("First Album - The Band", shown(R.id.np_album_title));
        // The codec line comes from the streamer's playback report, not from the queued track.
        assertEquals("1411kbps PCM", shown(R.id.np_codec));
        view(R.id.np_next_button).performClick();
        await("next", () -> shown(R.id.np_track_title).equals("Second Song"));
        view(R.id.np_previous_button).performClick();
        await("previous", () -> shown(R.id.np_track_title).equals("Opening") && d.queueIndex == 0);

        SeekBar seek = (SeekBar) view(R.id.trackSeekBar);
        // The bar's maximum is the track length in seconds: 300, shown as 05:00.
        await("seek bar", () -> seek.isShown() && seek.getMax() == 300);
        assertEquals("05:00", shown(R.id.maxTimeText));
        drag(seek, 0.5f);
        // Half of 300 seconds is 02:30. The pattern also accepts up to 02:49, as playback may move
        // on before the check.
        await("seek", () -> shown(R.id.currentTimeText).matches("02:[34]\\d"));
        view(R.id.np_stop_button).performClick();
        await("stopped", () -> d.transport.equals("Stopped") && !view(R.id.np_play_button).isSelected());
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-large-land")
    public void onATabletThePanelBesideTheLibraryShowsTheTrack() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        queue(d, "Opening");
        connect("Living Room");
        await("title", () -> shown(R.id.nowPlayingTitle).equals("Opening"));
        assertTrue(view(R.id.nowPlayingTitle).getHeight() > 0);
        assertEquals("First Album", shown(R.id.nowPlayingSubTitle));
        assertEquals("The Band", shown(R.id.nowPlayingSubTitle2));
        // The play/pause button shows whole: 48dp, none of it clipped by the panel.
        View button = view(R.id.middle_playback_button);
        Rect shown = new Rect();
        assertTrue(button.getGlobalVisibleRect(shown));
        // The visible height must be the full 48dp, within one pixel, so no part of the button is
        // clipped.
        assertEquals(48 * button.getResources().getDisplayMetrics().density, shown.height(), 1);
        button.performClick();
        await("paused", () -> d.transport.equals("Paused"));
    }

    @Test
    public void theNotificationControlsPlaybackUntilItIsDismissed() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        queue(d, "Opening", "Second Song", "Third");
        connect("Living Room");
        await("title", () -> notificationTitle().equals("Opening"));
        notificationButton(R.id.na_play_pause);
        await("paused", () -> d.transport.equals("Paused"));
        notificationButton(R.id.na_skip_fwd);
        await("next", () -> notificationTitle().equals("Second Song"));

        // Firing the delete intent stands for the user swiping the notification away.
        notification().deleteIntent.send();
        notificationButton(R.id.na_skip_fwd);
        // Even after the notification is dismissed, the skip still reaches the streamer, which
        // moves to the third track.
        await("third", () -> d.queueIndex == 2);
        pass(1000);
        // After dismissal, the notification's title is no longer updated, so it still shows the
        // second track.
        assertEquals("Second Song", notificationTitle());

        Object service = service();
        notificationButton(R.id.na_stop_service);
        assertTrue(shadowOf((android.app.Service) service).isStoppedBySelf());
    }

    @Test
    public void aPlaybackReportWithAMissingFormatAttributeIsDropped() throws Exception {
        streamer(StandInStreamer.LIVING_ROOM);
        connect("Living Room");
        view(R.id.nowplaying_port_fullscreen_button).performClick();
        Phone.follow();
        // With no queue set up, the streamer reports a radio station.
        await("station", () -> shown(R.id.np_track_title).equals("Harbour Jazz"));
        HashMap<String, String> reply = new HashMap<>();
        reply.put("actionName", "GetPlaybackDetails");
        // This report's format element lacks an attribute the app needs, so it must not replace
        // the title on screen.
        reply.put("RetPlaybackXML", "<playback-details><state>PLAYING</state><stream id=\"0\"><title>Other</title>"
                + "<format codec=\"MP3\" sample-rate=\"44100\" bit-depth=\"16\" vbr=\"0\"/></stream><source-type>1</source-type></playback-details>");
        ((SMUPnPService) service()).actionResult(reply);
        pass(500);
        assertEquals("Harbour Jazz", shown(R.id.np_track_title));
    }

    @Test
    public void volumeSliderMuteAndHardwareKeys() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        connect("Living Room");
        view(R.id.nowplaying_port_volume_button).performClick();
        pass(100);
        // The streamer starts at volume 30. Dragging to half the slider sets 50.
        assertNotNull(Phone.find(Phone.screen(), "Player Volume: 30"));
        drag((SeekBar) inDialog(R.id.volume_slider), 0.5f);
        await("volume 50", () -> d.volume[0] == 50 && Phone.find(Phone.screen(), "Player Volume: 50") != null);
        inDialog(R.id.volume_mute_button).performClick();
        await("muted", () -> d.mute[0] && inDialog(R.id.volume_mute_button).isSelected());

        // A volume key while muted raises the volume and unmutes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        await("volume 51, unmuted", () -> d.volume[0] == 51 && !d.mute[0]);
        // Five seconds with no use lets the volume dialog close by itself.
        pass(5000);
        assertFalse(dialog.isShowing());

        // The activity consumes a volume key and reopens the dialog, still showing 51 after 100ms.
        assertTrue(Phone.current().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        pass(100);
        assertNotNull(Phone.find(Phone.screen(), "Player Volume: 51"));
    }

    @Test
    public void aMuteFromThePlayerIsUndoneByTheMuteButton() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        connect("Living Room");
        d.mute[0] = true;
        // publish sends the mute change as a streamer event, not as a reply to the app.
        d.publish();
        await("mute event", () -> SMApplication.getInstance().muteState);
        view(R.id.nowplaying_port_volume_button).performClick();
        pass(100);
        assertTrue(inDialog(R.id.volume_mute_button).isSelected());
        inDialog(R.id.volume_mute_button).performClick();
        await("unmuted", () -> !d.mute[0] && !inDialog(R.id.volume_mute_button).isSelected());
    }

    @Test
    public void theButtonsDialogStaysOpenWhileItIsUsed() throws Exception {
        // With the slider turned off, the volume dialog shows up and down buttons instead.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("SliderVolumeON", false).commit();
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        connect("Living Room");
        view(R.id.nowplaying_port_volume_button).performClick();
        pass(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        inDialog(R.id.volume_up_button).performClick();
        await("31", () -> d.volume[0] == 31);
        pass(3000);
        inDialog(R.id.volume_down_button).performClick();
        await("30", () -> d.volume[0] == 30);
        // Each press restarts the dialog's close timer: it is still open 3 seconds after the last
        // press and closed 1.5 seconds later.
        pass(3000);
        assertTrue(dialog.isShowing());
        pass(1500);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void controlBusModeDrivesTheAmplifier() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("control_bus_mode", true).commit();
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        // These capabilities let the app send bus commands to the amplifier instead of changing
        // the streamer's own volume.
        d.capabilities = "EXT_VOLUME,POWER_IDLE";
        connect("Living Room");
        assertTrue(Phone.current().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        pass(100);
        assertNotNull(Phone.find(Phone.screen(), "Control Bus Mode"));
        inDialog(R.id.volume_up_button).performClick();
        await("volume up", () -> d.busCommands.equals(Arrays.asList("1072:1010")));
        // One press of the phone's key, down and up, steps once.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(ShadowDialog.getLatestDialog().dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        await("volume up again", () -> d.busCommands.size() == 2);
        // After waiting, still only two commands are recorded, so the key's down and up together
        // stepped exactly once.
        pass(500);
        assertEquals(Arrays.asList("1072:1010", "1072:1010"), d.busCommands);
        ShadowDialog.getLatestDialog().dismiss();
        view(R.id.action_power).performClick();
        pass(100);
        assertTrue(Phone.tap("Standby"));
        // The two-step off sequence: it may repeat, as each standby report from the streamer sends it.
        await("amplifier off", () -> d.busCommands.size() >= 4 && d.busCommands.get(2).equals("1072:106f")
                && new HashSet<>(d.busCommands.subList(2, d.busCommands.size())).equals(new HashSet<>(Arrays.asList("1072:106f", "1072:100f"))));
        // The streamer's own volume stays at 30 throughout control bus mode.
        assertEquals(30, d.volume[0]);
    }

    @Test
    public void inputsListTheStreamersNamesAndSwitchIt() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        connect("Living Room");
        drawer("Inputs");
        await("names", () -> Phone.find(Phone.screen(), "Spotify") != null);
        for (String name : new String[]{"USB Audio", "Digital 1", "Digital 2", "Bluetooth", "Analogue 1"})
            assertNotNull(name, Phone.find(Phone.screen(), name));
        assertTrue(Phone.tap("Digital 1"));
        // Tapping an input switches the streamer's source, here to 5. The row's tick then follows
        // the streamer's report.
        await("switched", () -> d.source() == 5);
        View row = (View) Phone.find(Phone.screen(), "Digital 1").getParent();
        await("ticked", () -> row.findViewById(R.id.input_state_image).getVisibility() == View.VISIBLE);
    }

    @Test
    public void thePowerButtonPutsTheStreamerInStandbyAndBack() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        connect("Living Room");
        // This streamer has no second zone, so no zone switch is shown.
        assertNull(view(R.id.action_zone_switch));
        view(R.id.action_power).performClick();
        pass(100);
        assertNotNull(Phone.find(Phone.screen(), "Put the player in standby?"));
        assertTrue(Phone.tap("Standby"));
        await("standby", () -> d.power.equals("IDLE"));
        await("told", () -> "Living Room is in Standby.".equals(ShadowToast.getTextOfLatestToast()));
        pass(1000);
        // Entering standby from the app must not bring up the wake-up prompt.
        assertNull(Phone.find(Phone.screen(), "Bring Living Room out of standby?"));
        view(R.id.action_power).performClick();
        await("on", () -> d.power.equals("ON"));
    }

    @Test
    public void zonesHaveTheirOwnPowerAndVolume() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.KITCHEN);
        connect("Kitchen");
        // On this streamer, power acts on the current zone without the standby prompt the
        // single-zone player shows.
        view(R.id.action_power).performClick();
        await("main zone off", () -> !d.zonePower[0]);
        view(R.id.action_zone_switch).performClick();
        await("zone 2", () -> d.currentZone == 1);
        pass(200);
        view(R.id.action_power).performClick();
        await("zone 2 on", () -> d.zonePower[1]);
        view(R.id.nowplaying_port_volume_button).performClick();
        pass(100);
        assertNotNull(Phone.find(Phone.screen(), "Player Volume: 10"));
        drag((SeekBar) inDialog(R.id.volume_slider), 0.5f);
        // Zone 2 starts at 10. Half the slider gives 15 here, not the 50 it gives the main zone,
        // and the main zone's volume stays at 30.
        await("zone 2 volume", () -> d.volume[1] == 15);
        assertEquals(30, d.volume[0]);
    }

    @Test
    public void theDeviceMenuShowsInfoTheWebPageAndStandby() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        connect("Living Room");
        drawer("Players");
        await("players", () -> Phone.find(Phone.screen(), "Living Room") != null);
        ((View) Phone.find(Phone.screen(), "Living Room").getParent()).findViewById(R.id.devicePopupMenuButton).performClick();
        await("menu", () -> ShadowPopupMenu.getLatestPopupMenu() != null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The player is on, so the power-on entry is hidden.
        assertFalse(menu.getMenu().findItem(R.id.power_on_menu_item).isVisible());

        menu.getMenu().performIdentifierAction(R.id.device_config_webpage, 0);
        Intent web = shadowOf((Application) Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1", web.getDataString());

        menu.getMenu().performIdentifierAction(R.id.device_info_menu_item, 0);
        Phone.follow();
        assertTrue(Phone.current() instanceof SMDeviceInfoActivity);
        pass(100);
        String info = Phone.text(Phone.screen());
        // The info screen must show the player's name, identifiers, address and firmware version.
        for (String value : new String[]{"Living Room", "SN-10", "SI10-0001", "127.0.0.1", StandInStreamer.LIVING_ROOM, "v007-a-590"})
            assertTrue(value, info.contains(value));
        Phone.current().finish();

        menu.getMenu().performIdentifierAction(R.id.idle_mode_menu_item, 0);
        pass(100);
        assertTrue(Phone.tap("Standby"));
        await("standby", () -> d.power.equals("IDLE"));
    }

    @Test
    public void anOfferedUpgradeRunsWhenAccepted() throws Exception {
        StandInStreamer.Device d = streamer(StandInStreamer.LIVING_ROOM);
        d.upgradeAvailable = true;
        connect("Living Room");
        await("prompt", () -> Phone.find(Phone.screen(), "A firmware upgrade is available for your player. Upgrade now?") != null);
        assertTrue(Phone.tap("Upgrade"));
        // Accepting the prompt clears the offer, and the streamer moves to the next firmware
        // version.
        await("upgraded", () -> !d.upgradeAvailable && d.servicePack.equals("v007-a-591"));
    }
}
