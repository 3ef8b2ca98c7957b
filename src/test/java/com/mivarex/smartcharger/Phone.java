/*
 * Sets up a simulated phone before each test and tears it down after, as a JUnit rule that every
 * test class holds. Tests drive the app through it: idle() and waitFor() run the main looper and
 * start any services the app asked for, keeping them in a map keyed by class name that service(),
 * post() and after() share. call() runs blocking work on a pooled thread while waitFor() keeps the
 * looper going. notificationAccess() must come before post(), which looks up the listener it
 * created.
 */
package com.mivarex.smartcharger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of Android that Robolectric leaves to a run: a phone with Bluetooth LE and the
 * location permission, services created when the app starts them, the main looper running while
 * other threads work, notifications posted to the app's listener, battery and Bluetooth adapter
 * broadcasts.
 */
public class Phone extends ExternalResource {
    /**
     * The Robolectric application for the current test; settings, broadcasts and packages all go
     * through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services created so far, keyed by class name so each is built once and later starts reuse
     * it; insertion order sets the order after() destroys them in.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Runs call()'s blocking work; a cached pool gives each concurrent call a thread, and after()
     * shuts it down.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Start ids handed to onStartCommand, counting from 1 across all services in a test.
     */
    private int startId = 0;

    @Override
    public void before() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The adapter reports on from its first use, without any state broadcast.
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A sticky broadcast, so any receiver the app registers later still gets 50% discharging.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // 64 GB of storage, a quarter of it free; 4 GB of memory, 1.5 GB of it free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_000_000, 4_000_000, 4_000_000);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        memory.availMem = 1_500_000_000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        try {
            // The app's own package is added again with sizes, so storage queries about it get 1
            // MB of code and 64 kB of data, like apps added by install().
            PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
            shadowOf(app.getPackageManager()).addPackage(self, sizes(self.packageName));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void after() {
        // Every service built by idle() or notificationAccess() is destroyed, so its onDestroy
        // runs before the next test.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // shutdownNow interrupts work still running from call(), such as a call whose wait timed
        // out.
        worker.shutdownNow();
        // What a new app process starts without: the listener's notifications and a crash handler.
        NLService.mCurrentNotifications.clear();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Runs the main looper, creating and starting the services that the app starts. */
    public void idle() {
        Intent intent;
        // Loops because a started service may post messages or start further services; the loop
        // ends only after a pass finds no pending start.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                // A listener built by notificationAccess() is found here and reused, so the app
                // and the test see the same instance.
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                    services.put(name, service);
                }
                // Flags are 0 and each start gets the next id, so the first start in a test gets
                // id 1.
                service.withIntent(intent).startCommand(0, ++startId);
            }
        } while (intent != null);
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        // The service must already exist through idle() or notificationAccess(); otherwise the map
        // gives null.
        return (S) services.get(type.getName()).get();
    }

    /** Lets the app run until the condition holds; the app's clock moves with the real one. */
    public void waitFor(String what, BooleanSupplier condition) {
        // Thirty seconds of real time; fail throws an AssertionError that names what was awaited.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // Each round runs pending work, sleeps 10 ms of real time so other threads progress,
            // then moves the looper clock the same 10 ms so delayed messages fall due at about the
            // real rate.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A final pass runs whatever the met condition left queued, such as a service start.
        idle();
    }

    /** Makes a blocking call, such as a charger's, off the main thread while the app runs. */
    public <T> T call(Callable<T> work) throws Exception {
        Future<T> result = worker.submit(work);
        // Waiting through waitFor keeps the main looper running, so work the call needs from the
        // main thread does not stall it.
        waitFor("a call to end", result::isDone);
        // get rethrows a failure of the work wrapped in an ExecutionException.
        return result.get();
    }

    public void battery(int level, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Scale 100 makes the level a percentage: battery(76, ...) reads as 76%.
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        // Sticky, so it replaces the previous battery state and registrations made later still
        // receive it.
        app.sendStickyBroadcast(battery);
    }

    /** Turns the Bluetooth adapter on or off, as the user does in the system settings. */
    public void bluetooth(boolean on) {
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        // Both the adapter's queried state and the broadcast to receivers change, so the app sees
        // the same state either way.
        shadowOf(adapter()).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** Gives the app notification access, as the user does in the system settings. */
    public NLService notificationAccess() {
        // The setting holds the listener's flattened component name, the form in which Android
        // lists enabled notification listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        ServiceController<NLService> listener = Robolectric.buildService(NLService.class).create();
        // Stored under the key idle() uses, so a later start of the listener reuses this instance.
        services.put(NLService.class.getName(), listener);
        return listener.get();
    }

    /** An app posts a notification; the system hands it to the app's listener. */
    public StatusBarNotification post(String packageName, int id, String ticker, long time) {
        Notification notification = new Notification.Builder(app, "default").setTicker(ticker).build();
        // The uid is 10000 plus the id and the tag is null; the post time given here sets list
        // order in NotificationTest.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, 10000 + id, 0, 0,
                notification, android.os.Process.myUserHandle(), time);
        NLService listener = service(NLService.class);
        // The shadow's active list makes getActiveNotifications return it; calling
        // onNotificationPosted directly plays the system's delivery.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        // The returned object is the one the listener holds, so changes made to it afterwards are
        // seen by the app.
        return sbn;
    }

    public static String text(android.app.Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView; both overloads search from the
        // given root.
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(android.view.View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Runs an app's process in the background: a real process of this machine named as the app
     * and running as its uid, with the app's data folder, which is how the app finds it. Needs
     * root, as these machines run tests.
     */
    public Process runInBackground(String packageName, int uid) throws java.io.IOException {
        // The folder gives the process a data folder named after the app; mkdirs returns false
        // without failing if it already exists.
        new java.io.File("/data/data", packageName).mkdirs();
        // setpriv sets the real and effective uid and gid and drops extra groups; exec -a names
        // the process after the package, and cat stays alive reading its input until the caller
        // closes it or destroys the process.
        return new ProcessBuilder("setpriv", "--reuid=" + uid, "--regid=" + uid, "--clear-groups",
                "bash", "-c", "exec -a " + packageName + " cat").start();
    }

    /** Installs an app with a label and uid; its code takes 1 MB and its data 64 kB. */
    public void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label goes in both name and nonLocalizedLabel, so a lookup of either field returns
        // it.
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.processName = packageName;
        // FLAG_INSTALLED marks the app installed for code that filters on that flag.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).addPackage(info, sizes(packageName));
    }

    private static PackageStats sizes(String packageName) {
        PackageStats stats = new PackageStats(packageName);
        // 1 << 20 is 1,048,576 bytes and 64 << 10 is 65,536 bytes.
        stats.codeSize = 1 << 20;
        stats.dataSize = 64 << 10;
        return stats;
    }
}
