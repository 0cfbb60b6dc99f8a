/*
 * Stores a server-assigned remote id on a track. McTrackRegister chains it once the server
 * answers.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McTrackSetRemoteId extends Mc_Task {

    private Track track;
    /**
     * -1 marks an id that has not been set, and the positive check in process rejects it.
     */
    private int remoteId = -1;

    public McTrackSetRemoteId setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    public McTrackSetRemoteId setRemoteId(int remoteId) {
        // Zero is rejected too, in line with McTrackRegister treating 0 as not registered.
        Utils.checkPositive(remoteId, "RemoteId must be positive");
        this.remoteId = remoteId;
        return this;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        Utils.checkPositive(remoteId, "Need to call setRemoteId before enqueueing task");

        track.setRemoteId(remoteId);
        done();

    }
}
