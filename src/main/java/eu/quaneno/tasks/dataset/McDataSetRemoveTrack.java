/*
 * Deletes one track from the data set, running on thread type 0, and then finishes.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McDataSetRemoveTrack extends Mc_Task {

    private Track track;

    public McDataSetRemoveTrack() {
        setThreadType(0);
    }

    @Override
    public void process() {
        // Stops before any removal if setTrack was never called, so the data set is only changed
        // once a non-null track is present.
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        dataSet().removeTrack(track);
        done();
    }

    /**
     * Set the track to be deleted
     *
     * @param track Nonnull
     * @return Self
     */
    public McDataSetRemoveTrack setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }
}
