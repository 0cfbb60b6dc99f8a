/*
 * Obtains a server remote id for a local track that has none. process asks the API client and
 * waits for input. The client answers through setRemoteId, which chains McTrackSetRemoteId to
 * store the id and McSetOtherTasksDone for the caller's other tasks, then finishes and runs the
 * scheduler.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;

import java.util.Collection;

public class McTrackRegister extends Mc_ApiTask {

    private Track track;

    public Track getTrack() {
        return track;
    }

    /**
     * Accepts only local tracks whose remote id is still 0.
     */
    public McTrackRegister setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        Utils.checkTrue(track.isLocal(), "Track must be local");
        Utils.checkZero(track.getRemoteId(), "Already registered, remoteId=" + track.getRemoteId());

        this.track = track;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return (o.getClass() == getClass()) ? ((McTrackRegister) o).track == track : false;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        // Checked again at run time, since the id may have been set after setTrack.
        if (track.getRemoteId() == 0) {
            getApiClient().requestTrackRemoteId(this);
            // waiting for setRemoteId to be called
            markWaitingInput();

        } else { // already registered, nothing to do

            done();
        }
    }

    public void setRemoteId(int remoteId, Collection<Mc_Task> otherTasks) {
        // If the track got an id in the meantime, nothing is chained, not even the other-tasks
        // completion, but this task still finishes.
        if (track.getRemoteId() == 0) {
            addAfterSelfInChain(new McTrackSetRemoteId().setTrack(track)
                    .setRemoteId(remoteId), new McSetOtherTasksDone().setOtherTasks(otherTasks));
        }
        done();
        runScheduler();

    }
}
