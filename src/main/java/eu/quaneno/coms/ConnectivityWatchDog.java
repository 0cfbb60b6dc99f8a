/*
 * Tracks whether a data network is available and what the current cellular signal level is, and
 * tells subscribed ConnectivityObservers when either changes. startWatching registers a
 * ConnectivityManager network callback, which sets connectivityAvailable and reports gain or loss.
 * It also registers a signal listener chosen by Android version: a TelephonyCallback on API 31 and
 * newer, a PhoneStateListener below that. Each signal update stores the old level in
 * previousSignalLevel and notifies only when the level differs. stopWatching unregisters the same
 * objects, and close drops the shared instance.
 */
package eu.quaneno.coms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.plus.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

public class ConnectivityWatchDog {
    /**
     * Created lazily by getInstance and cleared by close.
     */
    private static ConnectivityWatchDog   instance;
    private        ConnectivityManager.NetworkCallback networkCallback; // Saved for deregistering
    private        PhoneStateListener    phoneStateListener; // Old api support

    private SignalStrengthListener        signalStrengthsListener; // New api support
    /** Currently best signal level (NO_SIGNAL, POOR, MODERATE, GOOD, EXCELLENT) */
    private int                           signalLevel;
    /**
     * Set true by onAvailable and false by onLost; before any callback it only becomes true from
     * the active network check or when ConnectivityManager is missing.
     */
    private boolean                       connectivityAvailable;
    /**
     * Level before the latest signal update, passed with signalLevel to onConnectivityChanged.
     */
    private int previousSignalLevel;

    /**
     * Read once when the object is built; close sets it to null, so start and stop calls on this
     * object must come before close.
     */
    private QuaneNoApplication              quaneNoApplication = QuaneNoApplication.getInstance();

    /**
     * A set, so subscribing the same observer twice keeps one entry; guarded by this object's lock
     * through the synchronized subscribe, unsubscribe and notify methods.
     */
    private final HashSet<ConnectivityObserver> observers = new HashSet<>();

    private ConnectivityWatchDog() {
    }

    /**
     * registerTelephonyCallback accepts only a TelephonyCallback, so the signal listener interface
     * is combined with it here; used only on API 31 and newer.
     */
    public abstract static class SignalStrengthListener extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
    }

    public static ConnectivityWatchDog getInstance () {
        // After close, the next call builds a fresh instance with no observers and default levels.
        if (instance == null) instance = new ConnectivityWatchDog();
        return instance;
    }

    public void close () {
        // Unregisters nothing, so stopWatching has to run first or the callback and listener stay
        // registered with the system.
        quaneNoApplication=null;
        instance=null;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public boolean isDataConnectionAvailable () {
        return this.connectivityAvailable;
    }

    /**
     * MODERATE (2) or better counts as stable; POOR (1) and none (0) do not, even with a network
     * present.
     */
    public boolean isDataConnectionStable () {
        // Stable only above the poor signal level
        return connectivityAvailable && signalLevel > CellSignalStrength.SIGNAL_STRENGTH_POOR;
    }

    private void registerNetworkCallback () {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                quaneNoApplication.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Matches networks with internet capability over cellular, Wi-Fi, Bluetooth or Ethernet.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connectivityAvailable = true;
                // The flag is updated before observers are notified, so they can read the new
                // value through isDataConnectionAvailable.
                notifyConnectivityGained ( );
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {

            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {

            }

            @Override
            public void onLost(Network network) {
                connectivityAvailable = false;
                notifyConnectivityLost ( );
            }
        };

        if ( connectivityManager != null ) {
            // requestNetwork keeps the callback active until unregisterNetworkCallback in
            // stopWatching.
            connectivityManager.requestNetwork(request, networkCallback);
            // Picks up a network that was already connected without waiting for onAvailable;
            // nothing here sets the flag back to false.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if ( activeNetwork != null && activeNetwork.isConnected ( ) ) {
                connectivityAvailable = true;
            }
        }
        else {
            // Assume connectivity when the service is not available
            connectivityAvailable = true;
        }
    }

    private void registerPhoneStateListener () {
        phoneStateListener = new PhoneStateListener() {
            /* Get the Signal strength from the provider, each time there is an update */
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // Saved first so observers receive both the old and the new level.
                previousSignalLevel = signalLevel;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // supported only since android api v23
                    try {
                        signalLevel = signalStrength.getLevel ( );
                    }
                    catch ( SecurityException e ) {
                        // Impose a fixed moderate level
                        signalLevel=CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
                    }
                }
                else {
                    // Reflect getLevel() method of signal strength for api versions <23
                    try {
                        // Below API 23 getLevel is not public, so it is looked up and made
                        // accessible by reflection; a null result keeps the previous level.
                        Method method =
                                android.telephony.SignalStrength.class.getDeclaredMethod ( "getLevel" );
                        method.setAccessible(true);

                        Integer level = (Integer) method.invoke(signalStrength);
                        if ( level != null ) signalLevel = level;
                    }
                    catch ( InvocationTargetException | NoSuchMethodException
                            | IllegalAccessException e ) {
                        // Impose a fixed moderate level
                        signalLevel=CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
                    }
                }
                if ( previousSignalLevel != signalLevel ) {
                    // Notify only on a level change
                    notifyConnectivityChanged ( );
                }
            }
        };

        TelephonyManager telephonyManager = (TelephonyManager)
                quaneNoApplication.getSystemService(Context.TELEPHONY_SERVICE);

        if ( telephonyManager != null ) {
            telephonyManager.listen (
                    phoneStateListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
        }
        else {
            // Impose a fixed moderate level
            signalLevel=CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
        }
        previousSignalLevel = signalLevel;
    }

    private void registerSignalStrengthListener () {
        signalStrengthsListener = new SignalStrengthListener() {

            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                previousSignalLevel = signalLevel;
                signalLevel = signalStrength.getLevel ( );
                if ( previousSignalLevel != signalLevel ) {
                    // Notify only on a level change
                    notifyConnectivityChanged ( );
                }
            }
        };

        TelephonyManager telephonyManager = (TelephonyManager)
                quaneNoApplication.getSystemService(Context.TELEPHONY_SERVICE);

        if ( telephonyManager != null ) {
            // Callbacks go through the application's main executor, so on this path signal updates
            // and observer notifications run on the main thread.
            telephonyManager.registerTelephonyCallback (
                    quaneNoApplication.getMainExecutor(),
                    signalStrengthsListener);
        }
        else {
            // Impose a fixed moderate level
            signalLevel=CellSignalStrength.SIGNAL_STRENGTH_MODERATE;
        }
        previousSignalLevel = signalLevel;
    }

    private void startWatchingConnectivity () {
        registerNetworkCallback();
    }

    private void startWatchingSignalLevel () {
        // stopWatchingSignalLevel uses the same version test, so the object that was registered is
        // the one unregistered.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            // This works on android 31+
            registerSignalStrengthListener();
        }
        else {
            registerPhoneStateListener();
        }
    }

    private void stopWatchingConnectivity () {
        unregisterNetworkCallback();
    }

    private void stopWatchingSignalLevel () {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            unregisterSignalStateListener ( );
        }
        else {
            unregisterPhoneStateListener ();
        }
    }

    private void unregisterNetworkCallback () {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                quaneNoApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ( connectivityManager != null ) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    private void unregisterPhoneStateListener () {
        TelephonyManager telephonyManager = (TelephonyManager)
                quaneNoApplication.getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager != null ) {
            // LISTEN_NONE detaches the listener from all events.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void unregisterSignalStateListener () {
        TelephonyManager telephonyManager = (TelephonyManager)
                quaneNoApplication.getSystemService(Context.TELEPHONY_SERVICE);

        if ( telephonyManager != null )
            telephonyManager.unregisterTelephonyCallback( signalStrengthsListener );
    }

    /**
     * Pair each call with stopWatching: a second startWatching replaces the saved callback and
     * listener, and only the latest ones can be unregistered then.
     */
    public void startWatching () {
        startWatchingConnectivity();
        startWatchingSignalLevel () ;
    }

    public void stopWatching () {
        stopWatchingConnectivity();
        stopWatchingSignalLevel();
    }

    public synchronized void subscribe ( ConnectivityObserver observer ) {
        Utils.checkNonNull( observer, "Observer cannot be null");
        observers.add ( observer );
    }

    public synchronized void unsubscribe ( ConnectivityObserver observer ) {
        Utils.checkNonNull( observer, "Observer cannot be null");
        observers.remove ( observer );
    }

    private synchronized void notifyConnectivityChanged() {
        // Observers run while this object's lock is held; an observer that subscribes or
        // unsubscribes from inside its own callback changes the set mid-iteration, which the
        // HashSet iterator rejects with ConcurrentModificationException.
        for ( ConnectivityObserver observer: observers ) {
            observer.onConnectivityChanged(previousSignalLevel, signalLevel);
        }
    }

    private synchronized void notifyConnectivityGained() {
        for ( ConnectivityObserver observer: observers ) {
            observer.onConnectivityGained();
        }
    }

    private synchronized void notifyConnectivityLost() {
        for ( ConnectivityObserver observer: observers ) {
            observer.onConnectivityLost();
        }
    }
}
