/*
 * Covers Settings, Help, the what's new prompt, the Wi-Fi alert and the crash report, starting
 * from a first launch with Wi-Fi off and the tutorial skipped. Screens are driven by tapping text,
 * and started activities are read back from Robolectric's shadow of the application. Later
 * launches reuse the same booted phone, so the tests can check what a setting or a crash changes
 * the next time.
 */
package com.miretro.cambridgeconnect;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.miretro.cambridgeconnect.activities.TutorialViewPagerActivity;
import com.miretro.cambridgeconnect.diagnostics.WifiBroadcastReceiver;
import com.miretro.cambridgeconnect.objects.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help, what's new, the Wi-Fi alert and the crash report, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSupportTest {
    private static final String WHATS_NEW = "See what's new in this version";

    /** A new user's first start without Wi-Fi (so no streamer is needed): the tutorial, skipped. */
    private static void firstStart() throws Exception {
        Phone.boot();
        Phone.wifi(false);
        Phone.launch();
        Phone.follow();
        assertTrue(Phone.tap("Skip"));
        Phone.follow();
    }

    private static void drawer(String entry) {
        ((DrawerLayout) Phone.current().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Phone.idle(100);
        assertTrue(Phone.tap(entry));
        Phone.idle(100);
    }

    /**
     * Pops the next intent the application started, so each call consumes one; with none left, it
     * returns null.
     */
    private static Intent started() {
        return shadowOf((Application) Phone.app()).getNextStartedActivity();
    }

    @Test
    public void settingsFromTheDrawerChangeTheNextStart() throws Exception {
        firstStart();
        // Kept to check that leaving Settings restores the main controller's title.
        CharSequence title = ((AppCompatActivity) Phone.current()).getSupportActionBar().getTitle();
        drawer("Settings");
        assertTrue(Phone.text(Phone.screen()).contains("Offer a crash report"));
        assertTrue(Phone.tap("Show the tutorial on start"));
        ((DrawerLayout) Phone.current().findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        Phone.current().onBackPressed();
        Phone.idle(100);
        assertEquals(title, ((AppCompatActivity) Phone.current()).getSupportActionBar().getTitle());
        Phone.launch();
        Phone.follow();
        // The Settings tap turned the tutorial on, so the next launch opens it again.
        assertTrue(Phone.current() instanceof TutorialViewPagerActivity);
    }

    @Test
    public void helpAndTheSupportButtonMailCustomerSupport() throws Exception {
        firstStart();
        drawer("Help");
        Phone.current().findViewById(R.id.customer_support_button).performClick();
        // The support button is expected to start two choosers, each wrapping a mailto intent
        // whose subject ends in " Help".
        for (int i = 0; i < 2; i++) {
            Intent chooser = started();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto:" + Global.CUSTOMER_SUPPORT_EMAIL, mail.getDataString());
            assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Help"));
        }
        assertTrue(shadowOf(Phone.current()).clickMenuItem(R.id.action_send_feedback));
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Feedback"));
    }

    @Test
    public void whatsNewShowsOnceForANewVersion() throws Exception {
        firstStart();
        assertTrue(Phone.tap(WHATS_NEW));
        Phone.idle(100);
        assertTrue(Phone.text(Phone.screen()).contains("What's new"));
        assertTrue(Phone.tap("Close"));
        Phone.launch();
        Phone.follow();
        assertNull(Phone.find(Phone.screen(), WHATS_NEW));
    }

    @Test
    public void wifiOffShowsTheAlertAndStopsUPnPUntilItIsBack() throws Exception {
        firstStart();
        // The first start saw Wi-Fi off, so the app's state is NOT_CONNECTED.
        assertEquals(WifiBroadcastReceiver.mWifiStates.NOT_CONNECTED, SMApplication.getInstance().getWifiState());
        Phone.launch();
        Phone.follow();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertNotNull(Phone.find(Phone.screen(), Phone.app().getString(R.string.limited_wifi)));
        // UPnP follows Wi-Fi: it exists after Wi-Fi returns and is null again once Wi-Fi drops.
        Phone.wifi(true);
        Phone.idle(100);
        assertNotNull(SMApplication.getInstance().getUPnP());
        Phone.wifi(false);
        Phone.idle(100);
        assertNull(SMApplication.getInstance().getUPnP());
    }

    /** A new process: no handler from an earlier one, then the application starts. */
    private static void processStart() {
        // With the handler cleared, onCreate starts as a fresh process would, rather than finding
        // a handler left by an earlier start.
        Thread.setDefaultUncaughtExceptionHandler(null);
        SMApplication.getInstance().onCreate();
    }

    @Test
    public void afterACrashTheNextStartOffersToMailTheLog() throws Exception {
        Phone.boot();
        Phone.wifi(false);
        processStart();
        // The uncaught exception on another thread reaches the handler the first processStart
        // installed; join waits until the thread has ended.
        Thread thread = new Thread(() -> { throw new IllegalStateException("crash"); });
        thread.start();
        thread.join();
        processStart();
        Phone.follow();
        assertTrue(Phone.current() instanceof NativeCrashHandler);
        assertTrue(Phone.tap("Send report"));
        // A longer idle lets the report be prepared before the mail intent is read.
        Phone.idle(1000);
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Phone.app().getString(R.string.developer_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
