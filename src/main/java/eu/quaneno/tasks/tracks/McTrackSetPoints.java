/*
 * Puts an already obtained list of points into a track's memory. McTrackLoadPoints chains it with
 * the points it received.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.model.TrackPoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;

// INTERNAL USE ONLY, should be called through load points requests
class McTrackSetPoints extends Mc_Task {

    private Track track;
    private ArrayList<TrackPoint> trackPoints;

    public McTrackSetPoints() {}

    public McTrackSetPoints setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    /**
     * Null becomes an empty list, so a null database or server result still sets zero points
     * rather than null.
     */
    public McTrackSetPoints setTrackPoints(ArrayList<TrackPoint> trackPoints) {
        if (trackPoints != null) {
            this.trackPoints = trackPoints;
        } else {
            this.trackPoints = new ArrayList<>();
        }
        return this;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        // Can trip only when setTrackPoints was never called, because that setter never stores
        // null.
        Utils.checkNonNull(trackPoints, "Need to call setTrackPoints before enqueueing task");

        track.setTrackPointsInMemory(trackPoints);
        done();
    }
}
