/*
 * Callbacks for data network gain or loss and for signal level changes.
 */
package eu.quaneno.coms;

public interface ConnectivityObserver {
    void onConnectivityChanged ( int previousSignalLevel, int newSignalLevel );

    void onConnectivityGained ();

    void onConnectivityLost ();
}
