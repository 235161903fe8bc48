/* Stand-in for the phone: under Robolectric it plays the device's part for the app and no more.
 * It starts the stand-in services on 127.0.0.1, gives the phone Wi-Fi at 127.0.0.1, points the
 * app's settings at this machine, launches the manifest's launcher, runs the services and
 * activities that the app starts, lets the main looper run, prints each screen's text and saves a
 * screenshot under target/screens/. `mvn -q test -Dtest=Phone` runs it (see README); tests use its
 * helpers to drive the app the same way. */
package stubs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    public static final String HOST = "127.0.0.1";

    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private static final java.util.Set<ServiceController<? extends Service>> created = new java.util.HashSet<>();
    private static final java.util.LinkedList<Intent> pending = new java.util.LinkedList<>();
    private static int shots;

    /** The start command: the first launch (tutorial, closed as a user would), then the next one. */
    @Test
    public void start() throws Exception {
        boot();
        show(launch(), 10000);
        View close = current().findViewById(com.miretro.cambridgeconnect.R.id.viewpager_finish_button);
        if (close != null) {
            close.performClick();
            show(follow(), 10000);
        }
        for (String text : System.getProperty("phone.taps", "").split(",")) {
            if (!text.isEmpty() && tap(text))
                show(follow(), 5000);
        }
        System.out.println("=== the next start ===");
        show(launch(), 10000);
    }

    /** Starts the stand-ins and gives the phone its Wi-Fi. */
    public static void boot() throws Exception {
        // Each run is a new process: what the earlier run left open (its screens, and its services
        // with their streamer connections and DNS-SD browsing) ends with it, so it can't act on this run.
        closeScreens();
        for (ServiceController<? extends Service> service : created)
            try {
                // Its Wi-Fi receiver went with the earlier run's registrations, which Robolectric has cleared.
                ReflectionHelpers.setField(service.get(), "mWifiManager", null);
                service.destroy();
            } catch (RuntimeException ended) {
                // A service that can't stop in order is left behind all the same.
            }
        services.clear();
        created.clear();
        pending.clear();
        // Each run is a new process: the app's crash handler must not pass crashes on to the
        // handler of an earlier run's application, which would end this whole JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ReflectionHelpers.callInstanceMethod(app(), "setupAppCrashExceptionHandler");
        // The system hands a bound service's binder to the app; Robolectric needs it beforehand,
        // so each service of the manifest is made ready here and created when the app starts it.
        for (ServiceInfo info : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
            ServiceController<? extends Service> service = Robolectric.buildService(cls);
            services.add(service);
            shadowOf((Application) app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), cls), service.get().onBind(new Intent(app(), cls)));
        }
        StandIns.start(app());
        wifi(true);
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void wifi(boolean on) throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(HOST));
        shadowOf(wifi).setConnectionInfo(info);
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /** Launches the app from the package manager's launch intent, as the home screen does. */
    public static Activity launch() throws Exception {
        // The screens of an earlier start are closed, as the user left them.
        closeScreens();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    private static void closeScreens() {
        for (ActivityController<? extends Activity> controller : activities)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        activities.clear();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // A single-top screen on top, or a single-task one anywhere, gets the intent instead of a new copy.
        int launchMode = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        // Intent flags such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK are ignored, and
        // singleInstance is handled as standard. Android honours those flags and gives the intent
        // to a running singleInstance screen.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (a.isFinishing() || a.isDestroyed())
                continue;
            if (a.getClass() == cls && launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (int j = i + 1; j < activities.size(); j++)
                    activities.get(j).get().finish();
                activities.get(i).newIntent(intent);
                return a;
            }
            if (launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                if (a.getClass() == cls && launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                    activities.get(i).newIntent(intent);
                    return a;
                }
                break;
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Runs what the app has started (services and activities) and the main looper for a while. */
    public static Activity follow() throws Exception {
        Activity last = current();
        // At most twenty rounds: an app that keeps starting screens or services is cut off here,
        // where Android would go on.
        for (int i = 0; i < 20; i++) {
            runServices();
            Intent next = oldestStarted();
            if (next == null) {
                idle(100);
                next = oldestStarted();
                if (next == null && !runServices())
                    break;
            }
            if (next != null && next.getComponent() != null)
                last = start(next);
        }
        return last;
    }

    /** The activity starts in the order the app made them (Robolectric hands the newest first). */
    private static Intent oldestStarted() {
        List<Intent> newer = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf((Application) app()).getNextStartedActivity()) != null)
            newer.add(0, intent);
        pending.addAll(newer);
        return pending.poll();
    }

    private static boolean runServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf((Application) app()).getNextStartedService()) != null) {
            any = true;
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (ServiceController<? extends Service> service : services) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    if (!created.contains(service))
                        service.create();
                    created.add(service);
                    // The start id is the number of services created so far. On Android, each
                    // start request of a service gets its own increasing id, which stopSelf(int)
                    // checks against.
                    service.withIntent(intent).startCommand(0, created.size());
                }
                if (created.contains(service)) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app(), service.get().getClass());
                    running.add(info);
                }
            }
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
        return any;
    }

    /** Lets the main looper run for about the given time, so that replies from other threads land. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed())
                return a;
        }
        return null;
    }

    /** The window on top: the latest dialog while it shows on the current activity (its token is the activity's or the activity window's), else the activity's own. */
    public static View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Window own = current().getWindow();
        Object token = dialog == null ? null : dialog.getWindow().getAttributes().token;
        if (dialog != null && dialog.isShowing() && token != null && (token == own.getAttributes().token || token == own.getDecorView().getWindowToken()))
            return dialog.getWindow().getDecorView();
        return own.getDecorView();
    }

    /** Taps the view or list row that shows the text, as a finger would. */
    public static boolean tap(String text) {
        View view = find(screen(), text);
        if (view == null && drawer(screen()) != null) {
            // Not on the screen: the user swipes the menu drawer open and looks there.
            drawer(screen()).openDrawer(GravityCompat.START, false);
            idle(100);
            view = find(screen(), text);
        }
        if (view == null)
            return false;
        // performClick is called directly, so a disabled or covered view still runs its listener.
        // A finger's touch reaches no covered view, and a disabled view takes it without a click.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                return list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
            if (v.isClickable())
                return v.performClick();
        }
        return view.performClick();
    }

    private static DrawerLayout drawer(View view) {
        if (view instanceof DrawerLayout)
            return (DrawerLayout) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerLayout found = drawer(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    public static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** Lets the app settle, then prints the screen's text and saves its picture. */
    public static void show(Activity activity, long settleMillis) throws Exception {
        idle(settleMillis);
        follow();
        View screen = screen();
        String name = current().getClass().getSimpleName();
        System.out.println("--- " + name + " ---");
        System.out.print(text(screen));
        if (ShadowToast.getLatestToast() != null)
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        if (screen.getWidth() > 0 && screen.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot) " + file.getPath());
        }
    }
}
