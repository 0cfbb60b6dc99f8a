/*
 * Fully deletes one track through the track model and ends in the same run. It is visible only
 * within its package and is queued by the delete task once deletion on the server is under way.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McTrackDeleteFully extends Mc_Task {
    private Track track;

    public McTrackDeleteFully() {
    }

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        track.deleteFully();
        done();
    }

    public McTrackDeleteFully setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }
}
