/*
 * Has the track write its points to local storage. McTrackLoadPoints chains it when it requests
 * points from the server.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

// INTERNAL USE ONLY, should be called through load points requests
class McTrackStorePoints extends Mc_Task {

    private Track track;

    public McTrackStorePoints() {}

    public McTrackStorePoints setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        track.storeTrackPoints();
        done();
    }
}
