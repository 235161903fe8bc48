/*
 * Robolectric tests of TidalActivity's catalogue screens, each starting logged out against the
 * base URL that CatalogueStandIn.start returns, stored in the tidal_api_base_url preference. open
 * builds the activity for a named screen and logIn fills and submits the login dialog. screen,
 * visit, await and tap read and act on the visible text tree, counting only a pager's current
 * page. Because the main looper is paused, run both advances its clock and sleeps so background
 * replies can land. The last test starts the whole app with a streamer, plays a local track first,
 * then checks each catalogue queue action against the streamer's queue string.
 */
package com.miretro.cambridgeconnect.tidal;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miretro.cambridgeconnect.MediaTest;
import com.miretro.cambridgeconnect.R;
import com.miretro.cambridgeconnect.SMApplication;
import com.miretro.cambridgeconnect.SMUPnPService;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.tidal.sdk.TidalSDK;
import com.miretro.cambridgeconnect.tidal.widgets.PagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.CatalogueStandIn;
import stubs.Phone;
import stubs.StandInStreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue screens, driven as a user would: each job from the login dialog on. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueScreensTest {
    /**
     * Set by open, and replaced after a recreate or when the app itself navigates into the
     * activity.
     */
    private TidalActivity activity;
    /**
     * Kept so a test can recreate the activity, as a screen turn does.
     */
    private ActivityController<TidalActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Written before any activity is built, so the catalogue screens created later read this
        // base URL.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("tidal_api_base_url", CatalogueStandIn.start()).commit();
        // The SDK is a process-wide singleton: start each test logged out, as a fresh install is.
        Field apis = TidalSDK.class.getDeclaredField("mTidalAPIs");
        apis.setAccessible(true);
        Field login = apis.getType().getDeclaredField("mLoginInfo");
        login.setAccessible(true);
        // Clearing the login info makes the login dialog appear; logIn looks up that dialog by tag
        // and would find nothing with a session left from an earlier test.
        login.set(apis.get(TidalSDK.getInstance()), null);
        // Without the app's service (see open), nothing else reports the phone's Wi-Fi.
        SMApplication.getInstance().setWifiState(WifiBroadcastReceiver.mWifiStates.CONNECTED);
    }

    /**
     * Declaring the UPnP service unbindable makes the activity's bind attempt fail instead of
     * starting the service; when the app was started first, its running service is used.
     */
    private void open(String screen) {
        // Unless the app was started (which starts its service), the catalogue screens run alone.
        if (SMApplication.getInstance().getUPnP() == null)
            shadowOf((android.app.Application) Phone.app()).declareComponentUnbindable(new ComponentName(Phone.app(), SMUPnPService.class));
        // The extra names the screen to show once the user is logged in; setup then takes the
        // activity through create, start and resume.
        Intent intent = new Intent(Phone.app(), TidalActivity.class).putExtra(TidalActivity.TIDAL_LAUNCH_EXTRA, screen);
        controller = Robolectric.buildActivity(TidalActivity.class, intent).setup();
        activity = controller.get();
        // The idle lets the login dialog fragment be added before logIn looks it up.
        Phone.idle(200);
    }

    private AlertDialog logIn(String password) {
        // The dialog is reached through its fragment's tag, and it exists only while logged out,
        // which setUp ensures.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TidalLoginDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.tidalUsernameEditText)).setText("ada@example.com");
        ((EditText) dialog.findViewById(R.id.tidalPasswordEditText)).setText(password);
        // The dialog is returned so the caller can read its error text or check whether it closed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void openLoggedIn(String screen) throws InterruptedException {
        open(screen);
        logIn("harbour");
        // An empty text turns into a wait for any text label at all, followed by "|", i.e. the
        // first filled activity screen after login.
        await("");
    }

    /** The text a user sees: shown views, and of a pager only its current page. */
    private String screen() {
        StringBuilder out = new StringBuilder();
        visit(activity.getWindow().getDecorView(), null, out);
        return out.toString();
    }

    /**
     * Depth-first walk: with out set it collects every shown text followed by "|", and with wanted
     * set it returns the first shown TextView whose whole text equals it.
     */
    private static View visit(View view, String wanted, StringBuilder out) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown())
            return null;
        // Only the current page's fragment view is walked, so pages kept alive off screen add no
        // text; a page without a view yet adds nothing.
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            Fragment page = ((PagerAdapter) pager.getAdapter()).getFragmentAtPosition(pager.getCurrentItem());
            if (page == null || page.getView() == null)
                return null;
            view = page.getView();
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (((TextView) view).getText().toString().equals(wanted))
                return view;
            // Each label ends with "|", so "More|" in the result means a whole label, not part of
            // a longer one.
            if (out != null)
                out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visit(((ViewGroup) view).getChildAt(i), wanted, out);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Lets replies land and the clock run until the screen shows the text (the main looper is paused). */
    private String await(String text) throws InterruptedException {
        // Polls up to 150 times 20 ms for the text as a whole label, then runs 100 ms more so work
        // started by the same reply can finish; the assertion accepts the text anywhere in the
        // screen string.
        for (int i = 0; i < 150 && !screen().contains(text + "|"); i++)
            run(20);
        run(100);
        assertTrue(text + " not in " + screen(), screen().contains(text));
        return screen();
    }

    private static void run(long millis) throws InterruptedException {
        // idleFor runs main-looper tasks due within the interval; the sleep gives work on other
        // threads real time to finish before the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis);
    }

    private void tap(String text) throws InterruptedException {
        await(text);
        View view = visit(activity.getWindow().getDecorView(), text, null);
        assertNotNull(text + " not on " + screen(), view);
        // Text inside a row is often not clickable itself, so the walk climbs to the nearest
        // ancestor with a click listener or the clickable flag.
        while (!view.hasOnClickListeners() && !view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        run(100);
    }

    private String top() {
        // Returns the simple class name of whatever fragment is now in the main content container.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_layout);
        return top.getClass().getSimpleName();
    }

    @Test
    public void logInShowsTheServiceErrorThenOpensRecommendations() throws InterruptedException {
        open(TidalActivity.TIDAL_RECOMMENDS_FRAGMENT_TAG);
        // Turned while the login dialog is open: the screen asked for still opens after the login.
        activity = controller.recreate().get();
        Phone.idle(200);
        // A wrong password must keep the dialog open and show the service's message, polled for up
        // to 100 times 30 ms.
        AlertDialog dialog = logIn("wrong");
        for (int i = 0; i < 100 && dialog.findViewById(R.id.tidalLoginErrorTextView).getVisibility() != View.VISIBLE; i++)
            Phone.idle(30);
        assertEquals("Invalid username or password", ((TextView) dialog.findViewById(R.id.tidalLoginErrorTextView)).getText().toString());
        assertTrue(dialog.isShowing());
        // The second login goes through the same dialog, which must close once the recommendations
        // show; a stored sessionId shows the login was saved.
        logIn("harbour");
        await("Coastal Guitars");
        assertFalse(dialog.isShowing());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getString("sessionId", null));
    }

    private void scrollDown() throws InterruptedException {
        // Every shown list scrolls to its last item, so rows below the first screen get bound and
        // appear in screen().
        for (RecyclerView list : lists(activity.getWindow().getDecorView(), new ArrayList<RecyclerView>()))
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        run(200);
    }

    private static List<RecyclerView> lists(View view, List<RecyclerView> out) {
        // A shown RecyclerView is collected without looking inside it; a hidden one is still
        // searched for shown lists among its children.
        if (view instanceof RecyclerView && view.isShown())
            out.add((RecyclerView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                lists(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void recommendationTabsOpenTheirMoreScreens() throws InterruptedException {
        openLoggedIn(TidalActivity.TIDAL_RECOMMENDS_FRAGMENT_TAG);
        // Each row holds a tab label, the fragment class expected after More, and a title that
        // only that screen shows; back returns to the tabs for the next row.
        String[][] tabs = {{"Playlists", "NewPlaylistsFragment", "Focus Strings"},
                {"Albums", "NewAlbumsFragment", "Night Signals"}, {"Tracks", "NewTracksFragment", "Radio Towers"}};
        for (String[] tab : tabs) {
            tap(tab[0]);
            await("More");
            tap("More");
            await(tab[2]);
            assertEquals(tab[1], top());
            activity.onBackPressed();
        }
    }

    @Test
    public void genresAndMoodsOpenTheirLists() throws InterruptedException {
        openLoggedIn(TidalActivity.TIDAL_RECOMMENDS_FRAGMENT_TAG);
        // Jazz is a row of the Genres tab; back then returns to the tabs before the moods are
        // tried.
        tap("Genres");
        tap("Jazz");
        await("Quiet Street");
        assertEquals("GenreDetailsFragment", top());
        activity.onBackPressed();
        tap("Playlists");
        // Relax sits below the first screen of the Playlists tab, so the list is scrolled first.
        scrollDown();
        tap("Relax");
        await("Late Night Jazz");
        assertEquals("MoodsDetailsFragment", top());
    }

    @Test
    public void searchFindsEachTypeAndAnEmptySearchFindsNothing() throws InterruptedException {
        openLoggedIn(TidalActivity.TIDAL_RECOMMENDS_FRAGMENT_TAG);
        // The search item is clicked through the shadow; before any query, the screen shows the
        // no-results message.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        await("No search results");
        SearchView search = (SearchView) activity.getSupportActionBar().getCustomView().findViewById(R.id.generic_search_query);
        // Passing true submits the query; each result section shows its label followed by a More
        // label, e.g. "Tracks|More|".
        search.setQuery("o", true);
        assertTrue(await("Harbour Wall").contains("Tracks|More|"));
        tap("More");
        await("Blue Hour");
        assertEquals("SearchTracksFragment", top());
        activity.onBackPressed();
        await("Harbour Wall");
        // The playlist results come after the other sections, so they only show once the lists are
        // scrolled down.
        scrollDown();
        assertTrue(await("Coastal Guitars").contains("Playlists|"));
    }

    @Test
    public void myCollectionListsPlaylistsAlbumsArtistsAndTracks() throws InterruptedException {
        openLoggedIn(TidalActivity.MY_TIDAL_FRAGMENT_TAG);
        // The playlist title is followed directly by its "Created by me" label in the screen
        // string.
        assertTrue(await("Late Night Jazz").contains("Calm Evenings|Created by me"));
        String[][] tabs = {{"Albums", "Blue Hour"}, {"Artists", "Static Parade"}, {"Tracks", "Salt Roads"}};
        for (String[] tab : tabs) {
            tap(tab[0]);
            await(tab[1]);
        }
    }

    @Test
    public void detailsOfPlaylistAlbumAndArtist() throws InterruptedException {
        openLoggedIn(TidalActivity.TIDAL_RECOMMENDS_FRAGMENT_TAG);
        // A playlist from the recommendations, then an album from the Albums tab, whose artist
        // name opens the artist screen.
        tap("Coastal Guitars");
        await("Salt Roads");
        assertEquals("PlaylistDetailsFragment", top());
        activity.onBackPressed();
        tap("Albums");
        tap("Low Tide");
        await("Harbour Wall");
        tap("The Harbour Lights");
        await("Lanterns");
        assertEquals("ArtistDetailsFragment", top());
    }

    private static String queue() {
        // The format is each title followed by a comma, then "@" and the playing index, e.g.
        // "Field Notes,Lanterns,@1".
        StandInStreamer.Device streamer = StandInStreamer.device(StandInStreamer.LIVING_ROOM);
        StringBuilder out = new StringBuilder();
        for (StandInStreamer.Track track : streamer.queue)
            out.append(track.title).append(',');
        return out.append('@').append(streamer.queueIndex).toString();
    }

    /** Starts the app as the phone does, with the living-room streamer remembered, until it is connected. */
    private static void connectToStreamer() throws Exception {
        // The streamer is saved as the default device before launch, so the app connects to it
        // without the Players drawer.
        StandInStreamer.reset();
        StandInStreamer.device(StandInStreamer.LIVING_ROOM).upgradeAvailable = false;
        // A capability that the app doesn't know, reported after the catalogue's, leaves the catalogue on.
        StandInStreamer.device(StandInStreamer.LIVING_ROOM).capabilities += ",MULTIROOM";
        Phone.boot();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("localMediaPlayback", true).commit();
        SMApplication.getInstance().saveDefaultDevice(StandInStreamer.LIVING_ROOM, "Living Room",
                "http://127.0.0.1:8050/" + StandInStreamer.LIVING_ROOM + "/description.xml");
        Phone.launch();
        // The tutorial's finish button is clicked only if the first screen has one.
        View skip = Phone.follow().findViewById(R.id.viewpager_finish_button);
        if (skip != null)
            skip.performClick();
        // Follows the phone up to 300 times until the UPnP service exists and reports a current
        // device.
        for (int i = 0; i < 300 && (SMApplication.getInstance().getUPnP() == null || SMApplication.getInstance().getUPnP().getCurrentDevice() == null); i++) {
            Phone.follow();
        }
    }

    @Test
    public void playingAnItemQueuesItOnTheStreamer() throws Exception {
        connectToStreamer();
        // A track of the phone's music played first: the catalogue's actions below must not start at its position.
        MediaTest.open(Build.MODEL + " local library");
        MediaTest.open("Artists");
        MediaTest.open("Orla Finch");
        MediaTest.choose("Field Notes", false, "Play now");
        // The local track leaves a queue with one entry playing at index 0, so the catalogue
        // actions below start from a position other than an empty queue.
        MediaTest.awaitQueue(StandInStreamer.device(StandInStreamer.LIVING_ROOM), "Field Notes", 0);
        // Three backs return from the artist's tracks to the top of the library.
        for (int i = 0; i < 3; i++)
            MediaTest.back();
        // The library lists the catalogue once the streamer reports it.
        for (int i = 0; i < 50 && !Phone.tap("Recommended"); i++)
            Phone.follow();
        // Tapping Recommended starts TidalActivity, which follow returns; its login dialog is then
        // filled as in the screen tests.
        activity = (TidalActivity) Phone.follow();
        logIn("harbour");
        tap("Coastal Guitars");
        // Each menu choice sends QueueFolder with the item's JSON; play from here sends the
        // playlist, whose tracks the streamer queues from the catalogue, starting at the chosen one.
        String[][] steps = {{"Lanterns", "Play now", "Field Notes,Lanterns,@1"}, {"Salt Roads", "Add to end of queue", "Field Notes,Lanterns,Salt Roads,@1"},
                {"Low Tide", "Play next", "Field Notes,Lanterns,Low Tide,Salt Roads,@1"}, {"Salt Roads", "Replace queue", "Salt Roads,@0"},
                {"Lanterns", "Play from here", "Low Tide,Lanterns,Salt Roads,Last Ferry,@1"}};
        // Trace: Play now puts Lanterns after the playing local track and plays it (@1); Add to
        // end appends Salt Roads; Play next puts Low Tide after the playing Lanterns; Replace
        // queue leaves only Salt Roads at 0; Play from here queues the whole playlist and plays
        // Lanterns at 1.
        for (String[] step : steps) {
            tap(step[0]);
            assertTrue(Phone.tap(step[1]));
            // The streamer applies each action in the background, so the queue string is polled
            // for up to 150 times 20 ms before the final comparison.
            for (int i = 0; i < 150 && !queue().equals(step[2]); i++)
                run(20);
            assertEquals(step[2], queue());
        }
        // After the last action, the streamer's transport state must read PLAYING.
        assertEquals("PLAYING", StandInStreamer.device(StandInStreamer.LIVING_ROOM).transport);
    }
}
