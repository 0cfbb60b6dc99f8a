/*
 * Callback receiving the API client's status as an integer code.
 */
package eu.quaneno.coms;

public interface ApiClientStatusObserver {
    void onApiStatusChanged ( int status );
}
