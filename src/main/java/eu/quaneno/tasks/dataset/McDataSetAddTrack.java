package eu.quaneno.tasks.dataset;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

/**
 * Adds one track to the data set. process rejects a task queued without setTrack.
 */
public class McDataSetAddTrack extends Mc_Task {

    private Track track;

    public McDataSetAddTrack() {
        setThreadType(0);
    }

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        // Passes false as the second argument, as the event and route add tasks do.
        dataSet().addTrack(track, false);
        done();
    }

    /**
     * Set the Track to be added to the data set
     *
     * @param track Nonnull
     * @return Self
     */
    public McDataSetAddTrack setTrack(Track track) {
        Utils.checkNonNull(track, "track cannot be null");

        this.track = track;
        return this;
    }
}
