/*
 * Clears a track's changed flags using the value the server reported for changed attributes.
 * McTrackUpdateOnServer chains it after the server answers an update.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

// INTERNAL USE ONLY, should be called through track update requests
class McTrackSetChangedFlags extends Mc_Task {

    private Track track;
    /**
     * Passed unchanged to clearChangedFlags. It stays 0 if the setter is never called, and process
     * does not check it.
     */
    private int attributesChangedOnServer;

    public McTrackSetChangedFlags() {}

    public McTrackSetChangedFlags setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    public McTrackSetChangedFlags setAttributesChangedOnServer(int attributesChangedOnServer) {
        this.attributesChangedOnServer = attributesChangedOnServer;
        return this;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        track.clearChangedFlags(attributesChangedOnServer);
        done();
    }

}
