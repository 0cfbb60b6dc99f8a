/*
 * Records how many of a track's points the server holds. McTrackUploadPoints queues it after each
 * upload answer. For a track in progress it also tells the data set that the upload is done.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

// INTERNAL USE ONLY, should be called through upload points requests
class McTrackSetSizeOnServer extends Mc_Task {

    private Track track;
    /**
     * -1 marks the size as unset. process accepts 0 or more, so a server holding no points is a
     * valid value.
     */
    private int sizeOnServer = -1;

    public McTrackSetSizeOnServer() {}

    public McTrackSetSizeOnServer setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    public McTrackSetSizeOnServer setSizeOnServer(int sizeOnServer) {
        this.sizeOnServer = sizeOnServer;
        return this;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        Utils.checkPositiveOrZero(sizeOnServer, "Need to call setSizeOnServer before enqueueing task");

        track.setSizeOnServer(sizeOnServer);
        if (track.isInProgress()) {
            dataSet().notifyMcCompetitorsGetUploadDone();
        }
        done();

    }
}
