package eu.quaneno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.WakefulnessWatchDog;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.DataSetDbAdapter;
import eu.quaneno.plus.Utils;
import eu.quaneno.sensors.BatteryWatchDog;
import eu.quaneno.sensors.GpsReceiver;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.map.Map;
import eu.quaneno.ui.map.TileProvider;
import stubs.QuaneNoServerStub;
import stubs.TileServerStub;

/**
 * Plays the device's part for the launcher and the tests: starts the stand-ins on 127.0.0.1,
 * points the app at them, launches MainActivity, brings the network up and runs the loopers.
 */
public class Host {
    public final QuaneNoServerStub server = new QuaneNoServerStub();
    public final TileServerStub tiles = new TileServerStub();
    public MainActivity activity;
    /** Real time up to which the looper clock has been advanced. */
    private long synced = System.currentTimeMillis();
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    public Host() throws Exception {
        // Each test starts the app as a new process would. A thread of an earlier test's app may
        // have made a singleton again after that app closed, holding the old app: it is dropped.
        for (Class<?> singleton : new Class<?>[] { ApiClient.class, BatteryWatchDog.class, ConnectivityWatchDog.class,
                DataSet.class, DataSetDbAdapter.class, FrontEndProxy.class, GpsReceiver.class, Map.class, Mc_Orchestrator.class,
                TileProvider.class, UsageLogger.class, UserSettings.class, Utils.class, WakefulnessWatchDog.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        System.setProperty("quaneno.server.url", server.start());
        System.setProperty("quaneno.report.url", server.reportUrl());
        System.setProperty("quaneno.tiles.url", tiles.start());
    }

    public MainActivity launch() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        Object lastSignalListener = shadowOf(telephony).getLastTelephonyCallback();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the app starts watching the network, then the signal, on its background thread
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        runUntil(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty() && shadowOf(telephony).getLastTelephonyCallback() != lastSignalListener, 20000);
        // the rest of the start-up runs there too: the user acts once it is done
        java.util.concurrent.atomic.AtomicBoolean started = new java.util.concurrent.atomic.AtomicBoolean();
        Mc_Orchestrator.getInstance().getDataSetHandler().post(() -> started.set(true));
        runUntil(started::get, 20000);
        run(200);
        networkAvailable();
        return activity;
    }

    /** A good signal and the network comes up: what the device tells the registered listeners. */
    public void networkAvailable() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(new SignalStrength() {
            @Override
            public int getLevel() {
                return 4;
            }
        });
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(1));
    }

    /** The network goes away: what the device tells the registered listeners. */
    public void networkLost() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onLost(ShadowNetwork.newInstance(1));
    }

    /** Runs the main looper for about this many milliseconds; its clock (and so the others') follows the real one. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - synced));
            synced = now;
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the loopers until the condition holds; fails after the given time. */
    public void runUntil(BooleanSupplier condition, long millis) {
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > millis)
                throw new AssertionError("condition not met in " + millis + " ms");
            run(50);
        }
    }

    /** The device's GPS reports a fix taken now. */
    public void gpsFix(double latitude, double longitude, float speed, float accuracy) {
        gpsFix(latitude, longitude, speed, accuracy, System.currentTimeMillis());
    }

    /** The device's GPS reports a fix taken at this time (ms epoch): Robolectric's location manager hands it to the listeners the app registered. */
    public void gpsFix(double latitude, double longitude, float speed, float accuracy, long time) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // the fix's own clock: the location manager holds back fixes closer than the app's interval
        location.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(manager).simulateLocation(location);
    }

    /** The activity is made again, as after a rotation of the device. */
    public MainActivity recreate() {
        controller.recreate();
        activity = controller.get();
        run(500);
        return activity;
    }

    /** The user leaves the app: the activity is paused, stopped and destroyed, and with it the app's parts are dismissed. */
    public void quit() {
        Mc_Orchestrator orchestrator = activity.isDestroyed() ? null : Mc_Orchestrator.getInstance();
        Thread[] appThreads = orchestrator == null ? new Thread[0]
                : new Thread[] { orchestrator.getDataSetLooper().getThread(), orchestrator.getBgLooper().getThread() };
        controller.pause().stop().destroy();
        run(100);
        // once the app has closed its threads, the task each was running ends before anything else starts
        if (orchestrator != null && orchestrator.getDataSetLooper() == null)
            for (Thread thread : appThreads)
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
    }

    /** The user leaves the app if still in it, then the stand-ins stop. */
    public void stop() throws Exception {
        if (controller != null && !activity.isDestroyed())
            quit();
        server.shutdown();
        tiles.stop();
    }
}
