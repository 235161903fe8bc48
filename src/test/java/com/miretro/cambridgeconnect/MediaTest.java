/*
 * Robolectric tests that drive the app through its screens from a fresh start and check what the
 * Living Room device object records, plus two tests that feed DIDL-Lite XML straight to
 * DIDLMetadataXMLHandler. connect boots the phone, skips the tutorial and picks the player. open,
 * choose and back then move between screens, and every wait goes through await, which fails after
 * 20 seconds with the screen's text. awaitQueue compares the device's queue titles and playing
 * index, and the public helpers are reused by the catalogue tests.
 */
package com.miretro.cambridgeconnect;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;

import com.miretro.cambridgeconnect.XML.DIDLItem;
import com.miretro.cambridgeconnect.XML.DIDLMetadataXMLHandler;
import com.miretro.cambridgeconnect.activities.SMQueueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.Phone;
import stubs.StandInStreamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Media servers, from the app's start: the streamer's media server is listed, browsed and queued on the streamer. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** A new user's first start: the tutorial skipped, then Living Room picked from the players. */
    static StandInStreamer.Device connect(boolean localMusic) throws Exception {
        // Reset comes before boot so each test starts with an empty queue; the device returned
        // here is the same object whose queue and fetched lists the tests read.
        StandInStreamer.reset();
        StandInStreamer.Device streamer = StandInStreamer.device(StandInStreamer.LIVING_ROOM);
        streamer.upgradeAvailable = false;
        Phone.boot();
        // Written after boot but before launch, so the first activity already sees the preference.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("localMediaPlayback", localMusic).commit();
        Phone.launch();
        Phone.follow();
        assertTrue(Phone.tap("Skip"));
        Phone.follow();
        // The drawer opens and closes with animation off (the false argument), so no animation
        // frames must run before Players can be tapped.
        DrawerLayout drawer = (DrawerLayout) Phone.current().findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Phone.idle(100);
        assertTrue(Phone.tap("Players"));
        // The player list fills in as replies arrive, so the row is awaited before it is tapped.
        await("the players", () -> Phone.find(Phone.screen(), "Living Room") != null);
        Phone.tap("Living Room");
        // Connection is judged by the application's current device, not by anything on screen.
        await("the connection", () -> SMApplication.getInstance().getCurrentDevice() != null);
        drawer.closeDrawer(GravityCompat.START, false);
        Phone.idle(500);
        return streamer;
    }

    /** Lets the phone run, its clock too (for the app's delayed work), until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The limit is wall-clock time, so a condition that never holds ends the test with the
        // screen text instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; the screen shows:\n" + Phone.text(Phone.screen()));
            // Both steps are needed: Phone.idle runs the phone's pending work, and idleFor moves
            // the main looper's clock, without which delayed runnables would never come due.
            Phone.idle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Passes once a view with exactly this text is found; otherwise it fails through await.
     */
    static void shows(String text) throws Exception {
        await(text, () -> Phone.find(Phone.screen(), text) != null);
    }

    /**
     * Waiting first matters because a tap on a row not yet drawn returns false and fails the
     * assertion; the 300 ms idle lets the next screen start.
     */
    public static void open(String row) throws Exception {
        shows(row);
        assertTrue(Phone.tap(row));
        Phone.idle(300);
    }

    /**
     * Goes back through the current activity, as the back key does, then idles so the previous
     * screen resumes.
     */
    public static void back() {
        Phone.current().onBackPressed();
        Phone.idle(300);
    }

    /** Picks a queue action from the menu of a row (tapped, or long pressed in a grid), then waits until no dialog is left. */
    public static void choose(String row, boolean longPress, String action) throws Exception {
        shows(row);
        if (longPress) {
            // The text view is climbed to the child held directly by the list, since
            // getPositionForView and performLongPress expect a row of the list itself.
            View v = Phone.find(Phone.screen(), row);
            while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
            AbsListView list = (AbsListView) v.getParent();
            int position = list.getPositionForView(v);
            // performLongPress is reached through reflection and is given the row, its position
            // and its item id, the same values a real long press passes.
            ReflectionHelpers.callInstanceMethod(list, "performLongPress", ClassParameter.from(View.class, v),
                    ClassParameter.from(int.class, position), ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
        } else {
            assertTrue(Phone.tap(row));
        }
        // The action is a row of the menu that the tap or long press just opened.
        open(action);
        // Only the latest dialog is checked; null means no dialog was ever shown.
        await("the dialogs to close", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        });
    }

    static String queue(StandInStreamer.Device streamer) {
        StringBuilder titles = new StringBuilder();
        // The loop walks a copy, so a change to the device's queue during the join cannot break
        // it; three tracks give "Opening,Low Tide,Lanterns" with no trailing comma.
        for (StandInStreamer.Track t : new ArrayList<>(streamer.queue)) titles.append(titles.length() == 0 ? "" : ",").append(t.title);
        return titles.toString();
    }

    public static void awaitQueue(StandInStreamer.Device streamer, String titles, int playing) throws Exception {
        // Titles and index must match in the same poll, e.g. "Lanterns,Opening" with 0 after an
        // add to end.
        await("the queue " + titles, () -> queue(streamer).equals(titles) && streamer.queueIndex == playing);
    }

    /** The portrait now playing bar's queue button opens the queue screen, which shows the titles. */
    static void queueScreenShows(String... titles) throws Exception {
        // Phone.follow then moves on to the activity that the click started.
        Phone.current().findViewById(R.id.nowplaying_port_queue_button).performClick();
        Phone.follow();
        assertTrue(Phone.current() instanceof SMQueueActivity);
        for (String title : titles) shows(title);
    }

    @Test
    public void aFolderOfTheMediaServerPlaysOnTheStreamerAndShowsInTheQueue() throws Exception {
        // Long pressing the album in the grid and choosing Play now queues its three tracks in
        // album order and plays from index 0.
        StandInStreamer.Device streamer = connect(false);
        open("Kitchen Media");
        open("Blue Harbour");
        choose("Night Sessions", true, "Play now");

        awaitQueue(streamer, "Opening,Low Tide,Lanterns", 0);
        await("the streamer to fetch the track", () -> streamer.fetched.size() == 1);
        // Only the end of the fetched entry is compared: the escaped path of the first track, a
        // space and a number.
        assertTrue(streamer.fetched.get(0).endsWith("/media/Blue%20Harbour/Night%20Sessions/01%20Opening.wav 8044"));
        queueScreenShows("Opening", "Low Tide", "Lanterns");
    }

    @Test
    public void theQueueActionsOfAnAlbumPlaceItsTracksWhereAsked() throws Exception {
        // Each action builds on the queue left by the previous one: Add to end appends, Play next
        // inserts right after the playing index 0, and Replace queue from the album button swaps
        // in all tracks in order.
        StandInStreamer.Device streamer = connect(false);
        open("Living Room USB");
        open("Blue Harbour");
        open("Night Sessions");

        choose("Lanterns", false, "Play now");
        awaitQueue(streamer, "Lanterns", 0);
        choose("Opening", false, "Add to end of queue");
        awaitQueue(streamer, "Lanterns,Opening", 0);
        choose("Low Tide", false, "Play next");
        awaitQueue(streamer, "Lanterns,Low Tide,Opening", 0);
        Phone.current().findViewById(R.id.album_button).performClick();
        open("Replace queue");
        awaitQueue(streamer, "Opening,Low Tide,Lanterns", 0);
    }

    @Test
    public void browsingPagesPastTheServersFirstAnswer() throws Exception {
        StandInStreamer.Device streamer = connect(false);
        // With one entry per answer, the second artist and the later tracks only appear once
        // further pages are asked for.
        streamer.browseLimit = 1;
        open("Living Room USB");
        shows("Blue Harbour");
        assertNull(Phone.find(Phone.screen(), "Orla Finch"));
        // A drag to the end of the grid asks for the next page.
        AbsListView grid = (AbsListView) Phone.current().findViewById(R.id.gridview);
        // The listener is read from the grid's field by reflection and called directly: a
        // touch-scroll state, then onScroll with first visible 0, one visible and one total,
        // reports the end of the grid.
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scrolling.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scrolling.onScroll(grid, 0, 1, 1);
        shows("Orla Finch");

        open("Blue Harbour");
        open("Night Sessions");
        // An album's tracks are read page by page until the server's total is reached.
        shows("Lanterns");
        // Finding both the last and the first track shows paging went on past the first answer.
        assertNotNull(Phone.find(Phone.screen(), "Opening"));
    }

    @Test
    public void anItemKeepsItsFirstHttpResourceUnlessAWmaOrLpcmOneCanBeReplaced() throws Exception {
        // Each res text is "item-place", so the kept value shows which res won: item 1 keeps its
        // second, item 2 its first, item 3 its third.
        DIDLMetadataXMLHandler handler = new DIDLMetadataXMLHandler();
        Xml.parse("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">"
                + item(1, "http-get:*:audio/L16:DLNA.ORG_PN=LPCM", "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3", "http-get:*:audio/flac:*")
                + item(2, "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE", "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMAFULL")
                + item(3, "rtsp-rtp-udp:*:audio/mpeg:*", "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ADTS", "http-get:*:audio/wav:*")
                + "</DIDL-Lite>", handler);

        List<String> kept = new ArrayList<>();
        // The handler collects one DIDLItem per parsed element in DIDLItemArray.
        for (DIDLItem item : handler.DIDLItemArray) kept.add(item.res);
        assertEquals("[1-2, 2-1, 3-3]", kept.toString());
    }

    @Test
    public void flagsAreReadAsNumbersAndAPaddedOrEmptyTrackNumberStillParses() throws Exception {
        DIDLMetadataXMLHandler handler = new DIDLMetadataXMLHandler();
        // Flags arrive as "true", "0", "1" or missing, and the track numbers as " 7 " and empty;
        // both must parse without throwing.
        Xml.parse("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<container id=\"c\" parentID=\"0\" restricted=\"true\" searchable=\"0\"></container>"
                + "<item id=\"1\" parentID=\"c\" restricted=\"1\"><upnp:originalTrackNumber> 7 </upnp:originalTrackNumber></item>"
                + "<item id=\"2\" parentID=\"c\"><upnp:originalTrackNumber></upnp:originalTrackNumber></item></DIDL-Lite>", handler);

        // The container is an entry too, at index 0, ahead of the two items.
        assertEquals(3, handler.DIDLItemArray.size());
        // "true" is written back as restricted="1", so the flags are held as numbers.
        assertTrue(handler.DIDLItemArray.get(0).toString().contains("searchable=\"0\" restricted=\"1\""));
        assertTrue(handler.DIDLItemArray.get(1).toString().contains("restricted=\"1\""));
        assertEquals(Integer.valueOf(7), handler.DIDLItemArray.get(1).originalTrackNumber);
        // A missing flag is left out of toString instead of written with a default.
        assertFalse(handler.DIDLItemArray.get(2).toString().contains("restricted"));
    }

    /** An item with one res per protocol, each res naming its item and place. */
    private static String item(int id, String... protocols) {
        // For item(2, a, b) this builds two res elements with the texts "2-1" and "2-2"; places
        // count from 1.
        StringBuilder x = new StringBuilder("<item id=\"" + id + "\">");
        for (int i = 0; i < protocols.length; i++)
            x.append("<res protocolInfo=\"").append(protocols[i]).append("\">").append(id).append('-').append(i + 1).append("</res>");
        return x.append("</item>").toString();
    }
}
