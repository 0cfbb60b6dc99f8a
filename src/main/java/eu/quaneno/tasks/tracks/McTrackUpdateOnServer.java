/*
 * Sends a track's attribute changes to the server. An unregistered track first gets
 * McTrackRegister inserted ahead of this task. Otherwise the API client is asked, and the task
 * waits for setAttributesChangedOnServer. That callback chains McTrackSetChangedFlags with the
 * reported value and finishes.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;

public class McTrackUpdateOnServer extends Mc_ApiTask {

    private Track track;

    public Track getTrack() {
        return track;
    }

    public McTrackUpdateOnServer setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return (o.getClass() == getClass()) ? ((McTrackUpdateOnServer) o).track == track : false;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        // Remote id 0 means the track is not registered. The task is not finished here, so a later
        // pass checks the id again.
        if (track.getRemoteId() == 0) {
            insertBeforeSelfInChain(new McTrackRegister().setTrack(track));

        } else {
            getApiClient().requestTrackUpdate(this);

            // waiting for setAttributesChangedOnServer to be called
            markWaitingInput();
        }
    }

    public void setAttributesChangedOnServer(int attributesChangedOnServer) {
        addAfterSelfInChain(new McTrackSetChangedFlags().setTrack(track)
                .setAttributesChangedOnServer(attributesChangedOnServer));
        done();
        runScheduler();
    }
}
