/*
 * Inflates each listed activity layout with the inflater of a real AppCompatActivity under
 * Robolectric and checks that each gives a view, so a broken layout resource fails here rather
 * than when its activity opens.
 */
package com.miretro.cambridgeconnect;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;

/** Each layout that an activity sets as its content view inflates. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * The seven layouts under test; a layout for a new activity is checked only once it is added
     * here.
     */
    private static final int[] ACTIVITY_LAYOUTS = {R.layout.activity_crash_main, R.layout.activity_device_info,
            R.layout.activity_main_controller, R.layout.activity_nowplaying_full_screen, R.layout.activity_queue,
            R.layout.activity_slidingtab_frame, R.layout.activity_viewpager_frame};

    @Test
    public void activityLayoutsInflate() {
        // An activity inflates them, since some hold fragments.
        LayoutInflater inflater = Robolectric.buildActivity(AppCompatActivity.class).setup().get().getLayoutInflater();
        for (int layout : ACTIVITY_LAYOUTS)
            assertNotNull(inflater.inflate(layout, null));
    }
}
