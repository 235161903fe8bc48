/*
 * Checks where a launch leads and what the main controller offers. Every test boots the phone
 * first. The first launch runs the tutorial, while startAgain and the tablet test store
 * show_tutorial_on_launch as false so the launch goes straight to the main controller, landscape
 * under the large qualifier. drawer opens the navigation drawer without animation and taps an
 * entry, and the tests then check which fragment or activity that entry brought up.
 */
package com.miretro.cambridgeconnect;

import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.miretro.cambridgeconnect.activities.MainControllerActivityLandscape;
import com.miretro.cambridgeconnect.activities.MainControllerActivityPortrait;
import com.miretro.cambridgeconnect.activities.SMRadioActivity;
import com.miretro.cambridgeconnect.activities.TutorialViewPagerActivity;
import com.miretro.cambridgeconnect.fragments.QueueFragment;
import com.miretro.cambridgeconnect.fragments.SMDeviceDialogFragment;
import com.miretro.cambridgeconnect.fragments.SMDeviceInputsFragment;
import com.miretro.cambridgeconnect.fragments.SMServerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Phone;

import static org.junit.Assert.*;

/** The app's start: launcher, tutorial on the first launch, then the main controller and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static MainControllerActivityPortrait startAgain() throws Exception {
        // Committed before launching so the launch reads it; the cast fails if anything other than
        // the portrait controller follows.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("show_tutorial_on_launch", false).commit();
        Phone.launch();
        return (MainControllerActivityPortrait) Phone.follow();
    }

    private static void drawer(String entry) {
        ((DrawerLayout) Phone.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Phone.idle(100);
        assertTrue(Phone.tap(entry));
        // A longer idle than the other drawer helpers allow, so the entry's screen is up before
        // the fragment manager is queried.
        Phone.idle(200);
    }

    @Test
    public void firstLaunchShowsTheTutorialThenTheMainController() throws Exception {
        Phone.boot();
        Phone.launch();
        Phone.follow();
        assertTrue(Phone.current() instanceof TutorialViewPagerActivity);
        // Finishing the tutorial should leave the UPnP service running and the preference stored
        // as false, so the tutorial is skipped next time.
        Phone.current().findViewById(R.id.viewpager_finish_button).performClick();
        Phone.follow();
        assertTrue(Phone.current() instanceof MainControllerActivityPortrait);
        assertTrue(SMApplication.getInstance().isCCUPnPServiceRunning());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getBoolean("show_tutorial_on_launch", true));
    }

    @Test
    public void nextLaunchOpensTheLibraryWithTheDrawerMenu() throws Exception {
        Phone.boot();
        MainControllerActivityPortrait main = startAgain();
        // The library fragment fills the main area after a launch, and the drawer is expected to
        // list 7 entries.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_layout) instanceof SMServerFragment);
        assertEquals(7, ((ListView) main.findViewById(R.id.main_menu_drawer)).getCount());
        assertTrue(SMApplication.getInstance().isCCUPnPServiceRunning());

        drawer("Inputs");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_layout) instanceof SMDeviceInputsFragment);
        drawer("Players");
        // Players appears as a dialog fragment found by its tag, not in the main container.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("PLAYERS_DIALOG_FRAGMENT"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("PLAYERS_DIALOG_FRAGMENT") instanceof SMDeviceDialogFragment);
    }

    @Test
    public void radioOpensItsOwnScreen() throws Exception {
        Phone.boot();
        startAgain();
        drawer("Radio");
        assertTrue(Phone.follow() instanceof SMRadioActivity);
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletsShowTheQueueBesideNowPlaying() throws Exception {
        Phone.boot();
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putBoolean("show_tutorial_on_launch", false).commit();
        Phone.launch();
        MainControllerActivityLandscape main = (MainControllerActivityLandscape) Phone.follow();
        // The large layout holds a QueueFragment in its own queue container beside now playing.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.queueContainer) instanceof QueueFragment);
    }
}
