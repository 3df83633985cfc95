package com.dravevel.healthpassportpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravevel.healthpassportpad.fragment.ScanFragment;
import com.dravevel.healthpassportpad.service.Constants;
import com.dravevel.healthpassportpad.service.MyService;
import com.dravevel.healthpassportpad.ui.LanchActivity;
import com.dravevel.healthpassportpad.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.BackendServer;
import standin.SocketServer;

/**
 * The host's part under Robolectric, shared by AppStart and the tests: the stand-in servers, the pillow
 * as a bonded Bluetooth device, and the activities and services that the app asks the system to start.
 */
public class Host {
    /**
     * The pillow's address. Tests send BLE broadcasts with it so the app takes them as coming from
     * that device.
     */
    public static final String PILLOW = "00:11:22:33:44:55";
    public BackendServer backend;
    public SocketServer socket;
    public Activity activity;
    /**
     * Kept so tests can drive MainActivity's lifecycle directly, for example pause, stop, restart
     * or destroy.
     */
    public ActivityController<MainActivity> main;
    /**
     * Null until the app first starts the service, and null again after the service stops itself.
     */
    public MyService service;

    public Host() throws Exception {
        // the sandbox outlives a test: drop the last test's LocalBroadcastManager and its registered activities
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        // Clearing the static singleton makes getInstance build a new manager for this test.
        lbm.set(null, null);
        backend = new BackendServer(new File("stubs/standin/users.json"));
        // start returns the base URL that the app then uses for every backend call.
        Constants.URL = backend.start();
        socket = new SocketServer();
        Constants.SOCKET_HOST = "127.0.0.1";
        Constants.SOCKET_PORT = socket.start();
        BluetoothDevice pillow = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PILLOW);
        shadowOf(pillow).setName("SmartPillow");
        // A single bonded device, so the settings' device list has exactly one row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pillow));
    }

    /** Launches the app as the launcher does and waits for the splash to open MainActivity. */
    public MainActivity launch() throws Exception {
        activity = Robolectric.buildActivity(LanchActivity.class).setup().get();
        // The cast holds only if MainActivity appeared within 5 s. Otherwise the splash is
        // returned and the cast throws ClassCastException.
        return (MainActivity) waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity instanceof MainActivity;
            }
        }, 5000);
    }

    /** Runs the main looper for about ms of real time, starting what the app asked for meanwhile. */
    public Activity run(long ms) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Never done, so waitFor runs for the full time.
                return false;
            }
        }, ms);
    }

    /**
     * Checks done before every step, so a condition already met returns after a single idle. The
     * final idle runs the tasks due now, whether the wait ended by success or by timeout.
     */
    public Activity waitFor(Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Advances Robolectric's clock by 20 ms and runs what falls due. The 20 ms real sleep
            // below gives the app's own threads and the servers time as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            startRequested();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void startRequested() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent from the queue, so intents for any other
        // activity are dropped here.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            // Built with the app's own intent so its extras reach MainActivity. From here on,
            // activity refers to the new screen.
            main = Robolectric.buildActivity(MainActivity.class, next).setup();
            activity = main.get();
        }
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            if (service == null) {
                // Only the first start creates the service. Later start intents reuse the same
                // instance.
                service = Robolectric.buildService(MyService.class, started).create().get();
                running(new ComponentName(app, MyService.class));
            }
            // startId is always 1 here, whatever the start count.
            service.onStartCommand(started, 0, 1);
        }
        // Robolectric only records stopSelf, so onDestroy is called here and the service is
        // reported as no longer running.
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            service = null;
            running(null);
        }
    }

    /** What ActivityManager.getRunningServices reports. */
    private static void running(ComponentName component) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = component;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // null reports no running service. Otherwise the given component is the only running
        // service.
        shadowOf(manager).setServices(component == null
                ? Collections.<ActivityManager.RunningServiceInfo>emptyList() : Collections.singletonList(info));
    }

    public View view(String idName) {
        // Ids are looked up by name in the current activity, so this returns null when that view
        // is not on screen, such as before its fragment is shown.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** What the screen shows: the visible texts, and the last page or script the WebView was given. */
    public static String screen(View v) {
        // An invisible view hides its whole subtree, so GONE panels add nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // EditText and Button are TextViews, so typed text and button labels are included.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("[").append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof WebView) {
            sb.append("{web: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append("} ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(screen(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Stops the servers and mutes the scan screen's 5 s poll, which runs as long as its view, for the next test. */
    public void stop() throws Exception {
        Fragment scan = activity instanceof MainActivity
                ? ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("ScanFragment") : null;
        if (scan != null) {
            // The field is found by name. If it is renamed in ScanFragment, this throws
            // NoSuchFieldException.
            Field poll = ScanFragment.class.getDeclaredField("handler");
            poll.setAccessible(true);
            poll.set(scan, new Handler());
        }
        // Stopping frees the servers' ports. The next Host starts new ones.
        backend.stop();
        socket.stop();
    }
}
