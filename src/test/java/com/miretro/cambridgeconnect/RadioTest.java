/*
 * Exercises the Radio screen from the app's start. radio resets the StandInStreamer devices, boots
 * the phone with the living room streamer saved as the default, skips the tutorial, waits for a
 * current device and opens Radio from the drawer. The tests tap filters and rows by their text, or
 * hand search intents straight to SMRadioActivity. They read the result list and the status label,
 * and check the device's station and preset slots. until calls Phone.idle(50) between up to 200
 * checks before it asserts.
 */
package com.miretro.cambridgeconnect;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miretro.cambridgeconnect.XML.StationItem;
import com.miretro.cambridgeconnect.activities.NowPlayingFullScreenActivity;
import com.miretro.cambridgeconnect.activities.SMRadioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.Phone;
import stubs.StandInStreamer;

import static org.junit.Assert.*;

/** Internet radio (search with filters, play a station) and presets, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * The presets tab is tapped by this exact text, padding spaces and all.
     */
    private static final String PRESETS = "    PRESETS   ";
    /**
     * Set by radio so that later steps can read the living room device's station and presets.
     */
    private StandInStreamer.Device streamer;

    /** Starts the app connected to the living room streamer and opens Radio from the drawer. */
    private SMRadioActivity radio() throws Exception {
        StandInStreamer.reset();
        streamer = StandInStreamer.device(StandInStreamer.LIVING_ROOM);
        streamer.upgradeAvailable = false;
        Phone.boot();
        final SMApplication app = (SMApplication) Phone.app();
        app.saveDefaultDevice(StandInStreamer.LIVING_ROOM, "Living Room", "http://127.0.0.1:8050/" + StandInStreamer.LIVING_ROOM + "/description.xml");
        Phone.launch();
        Phone.follow();
        Phone.tap("Skip");
        Phone.follow();
        // Radio needs a connected streamer, so openRadio runs only once the app reports a current
        // device.
        until(() -> app.getCurrentDevice() != null);
        return openRadio();
    }

    private static SMRadioActivity openRadio() throws Exception {
        ((DrawerLayout) Phone.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Phone.idle(100);
        assertTrue(Phone.tap("Radio"));
        return (SMRadioActivity) Phone.follow();
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // After the loop, a final check makes a condition that is still false fail the test
        // instead of passing silently.
        for (int i = 0; i < 200 && !condition.call(); i++) Phone.idle(50);
        assertTrue(condition.call());
    }

    private static void tap(String text) throws Exception {
        // Waits until the text is on screen, taps it, then idles so the tap takes effect before
        // the next step.
        until(() -> Phone.find(Phone.screen(), text) != null);
        assertTrue(Phone.tap(text));
        Phone.idle(100);
    }

    /** The stations the browse list shows, once a search has answered (row 0 is the filter header). */
    private static List<String> results() throws Exception {
        final ListView list = (ListView) Phone.current().findViewById(R.id.browse_results_listview);
        // Waits until no "Searching" text remains; the extra idle lets the list update after the
        // label changes.
        until(() -> !Phone.text(Phone.screen()).contains("Searching"));
        Phone.idle(200);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount() - 1; i++) names.add(((StationItem) list.getItemAtPosition(i)).stationName);
        return names;
    }

    private static List<String> searchFor(String query) throws Exception {
        // Robolectric's SearchManager has no searchable info, so the toolbar's SearchView cannot
        // launch the search itself: this is the intent the system delivers to the singleTop activity.
        ((SMRadioActivity) Phone.current()).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return results();
    }

    private static String status() {
        return ((TextView) Phone.current().findViewById(R.id.browse_status_label)).getText().toString();
    }

    @Test
    public void genreAndLocationFiltersListOnlyTheirStations() throws Exception {
        radio();
        tap("All locations");
        tap("Canada");
        tap("All genres");
        tap("Jazz");
        tap("Search");
        assertEquals(Arrays.asList("Late Night Swing"), results());
        // A tap on the filter header row itself picks no station.
        ListView list = (ListView) Phone.current().findViewById(R.id.browse_results_listview);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // "All" takes the location filter off again.
        tap("Canada");
        tap("All");
        tap("Search");
        assertEquals(Arrays.asList("Harbour Jazz", "Late Night Swing", "Rive Gauche Jazz"), results());
        // Reset drops every filter: the empty search lists every station.
        tap("Reset");
        assertNotNull(Phone.find(Phone.screen(), "All genres"));
        tap("Search");
        assertEquals(11, results().size());
    }

    @Test
    public void aNameSearchListsMatchingStationsOrSaysThereAreNone() throws Exception {
        radio();
        assertEquals(Arrays.asList("Garage Rock Radio", "Tokyo Rock", "Classic Rock Roadhouse"), searchFor("rock"));
        // A search with results leaves the status label empty; a search with none sets it to "No
        // results found".
        assertEquals("", status());
        assertEquals(Arrays.asList(), searchFor("opera"));
        assertEquals("No results found", status());
    }

    @Test
    public void codecAndBitrateFiltersNarrowTheSearch() throws Exception {
        SMRadioActivity radio = radio();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "")
                .putExtra("FILTER_CODEC", "MP3").putExtra("FILTER_BITRATE", "192");
        // With an empty query, only the FILTER_CODEC and FILTER_BITRATE extras narrow the list.
        radio.handleFilteredSearch(search);
        assertEquals(Arrays.asList("Rive Gauche Jazz", "Kyoto Strings", "Classic Rock Roadhouse"), results());
        // The same intent is reused, and putExtra replaces both extras, so this search asks for
        // any codec at bitrate 1000.
        radio.handleFilteredSearch(search.putExtra("FILTER_CODEC", "All").putExtra("FILTER_BITRATE", "1000"));
        assertEquals(Arrays.asList("Concert Hall"), results());
    }

    @Test
    public void aPlayingStationSavedInAnEmptySlotShowsInThePresetList() throws Exception {
        radio();
        tap("All genres");
        tap("Jazz");
        tap("Search");
        tap("Late Night Swing");
        until(() -> streamer.station.name.equals("Late Night Swing"));
        Phone.current().onBackPressed();
        Phone.current().findViewById(R.id.nowplaying_port_fullscreen_button).performClick();
        assertTrue(Phone.follow() instanceof NowPlayingFullScreenActivity);
        until(() -> Phone.find(Phone.screen(), "Late Night Swing") != null);

        Phone.current().findViewById(R.id.add_radio_preset).performClick();
        // The expected text shows slot 3 holding World Report (News) followed by slot 4 reading
        // Empty.
        until(() -> Phone.text(Phone.screen()).contains("3.\nWorld Report\nNews\n4.\nEmpty\n"));
        tap("4.");
        // Slot 4 on screen is index 3 in the device's presets array.
        assertEquals("Late Night Swing", streamer.presets[3].name);

        Phone.current().onBackPressed();
        openRadio();
        tap(PRESETS);
        until(() -> Phone.text(Phone.screen()).contains("4.\nLate Night Swing\nJazz\n"));
    }

    @Test
    public void aPresetPlaysByItsNumberAndDeletesFromItsMenu() throws Exception {
        radio();
        tap(PRESETS);
        until(() -> Phone.find(Phone.screen(), "Concert Hall") != null);
        View row = Phone.find(Phone.screen(), "Concert Hall");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        assertTrue(row.performLongClick());
        tap("Delete preset");
        until(() -> Phone.find(Phone.screen(), "Concert Hall") == null);
        // Concert Hall was preset 2, so deleting it empties index 1.
        assertNull(streamer.presets[1]);

        // World Report is now the second row but still preset 3.
        tap("World Report");
        until(() -> streamer.station.name.equals("World Report"));
    }
}
