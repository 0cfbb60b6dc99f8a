package eu.quaneno.tasks.dataset;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

/**
 * Fills the given track from buffered locations and makes it the track in progress, both in one
 * data set call.
 */
public class McDataSetProcessLocationBufferAndSetTrackInProgress extends Mc_Task {

    private Track track;

    @Override
    public void process() {
        // A task queued without setTrack fails here instead of handing null to the data set.
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        dataSet().processLocationBufferAndSetTrackInProgress(track);
        done();
    }

    /**
     * Set the track to process the location buffer into and to set
     * as the track in progress
     *
     * @param track Nonnull
     * @return Self
     */
    public McDataSetProcessLocationBufferAndSetTrackInProgress setTrack(Track track) {
        Utils.checkNonNull(track, "track cannot be null");
        this.track = track;
        return this;
    }
}
