/*
 * Reconciles a track list received from the server with the local data set. Each received item
 * either refreshes the local track with the same remote id or is added as a new local track, all
 * in one pass before the task finishes.
 */
package eu.quaneno.tasks.tracks;

import android.util.SparseArray;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;

class McTracksProcessListReceived extends Mc_Task {
    private ArrayList<ApiClient.TrackItem> tracksReceived;  // tracks received from the server

    public McTracksProcessListReceived(){
        // Thread type 0 is the same setting that the UI tasks in this package use.
        setThreadType(0);
    }

    @Override
    public void process() {
        Utils.checkNonNull(tracksReceived, "Need to call setTracks before enqueueing task");

        // iterate loaded tracks to map remoteIds to localIds
        SparseArray<Track> remoteMap = dataSet().getTracksByRemoteIdClone();
        // Lookups go through a map of local tracks keyed by remote id, fetched once before the
        // loop.
        for (ApiClient.TrackItem trackItem : tracksReceived) {
            Track track = remoteMap.get(trackItem.id);
            // A miss means no local track has this remote id, so a new Track is built from the
            // remote id and the server values, with the other constructor arguments fixed
            // literals.
            if (track != null) {
                // An existing track takes the server's minimum distance, name, event, route, size,
                // date, distance and duration.
                track.updateFromServer(trackItem.minDistance, trackItem.name, trackItem.eventId, trackItem.routeId, trackItem.size, trackItem.date, trackItem.distance, trackItem.duration);
            } else {
                // Not in Dataset - add it
                dataSet().addTrack(new Track(
                        dataSet(),
                        false,
                        0,
                        trackItem.id,
                        trackItem.minDistance,
                        trackItem.name,
                        0,
                        false,
                        false,
                        0,
                        0,
                        trackItem.size,
                        trackItem.date,
                        trackItem.distance,
                        trackItem.duration,
                        0,
                        trackItem.routeId,
                        -1,
                        0.0,
                        trackItem.eventId),
                        false);
            }
            // remove from map
            remoteMap.remove(trackItem.id);
        }

        // Entries left in the map after the loop are local tracks that are absent from the
        // received list, and this task does not act on them.
        done();
    }


    public McTracksProcessListReceived setTracksReceived(ArrayList<ApiClient.TrackItem> tracksReceived) {
        Utils.checkNonNull(tracksReceived, "Tracks cannot be null");
        this.tracksReceived = tracksReceived;
        return this;
    }
}
