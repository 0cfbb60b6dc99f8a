/*
 * Clears the data set's track-merge-in-progress flag and finishes at once.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.tasks.Mc_Task;

public class McTrackMergeFinished extends Mc_Task {
    @Override
    public void process() {
        dataSet().setTrackMergeInProgress(false);
        done();
    }
}
