/*
 * Loads a track's points. It reads the local database first and, for a non-local track whose
 * stored points fall short of the server count, asks the server through the API client. Both paths
 * end in setTrackPoints, which chains McTrackSetPoints to put the points in memory and
 * McSetOtherTasksDone for tasks passed by the caller, then finishes. In the server case process
 * waits for input until the API client calls setTrackPoints.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.R;
import eu.quaneno.model.Track;
import eu.quaneno.model.TrackPoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;
import java.util.Collection;

public class McTrackLoadPoints extends Mc_Task {

    private Track track;

    public McTrackLoadPoints setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    public Track getTrack() {
        return track;
    }

    @Override
    public boolean equals(Object o) {
        return (o.getClass() == getClass()) ? ((McTrackLoadPoints) o).track == track : false;
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        obtainNewStatusMessage(getString(R.string.track_points_loading), track.getSize(), 0,
                10000L);

        ArrayList<TrackPoint> points = dataSetDbAdapter().getTrackPoints(track, getStatusMessage());
        getStatusMessage().remove();

        // A local track always uses the database result. A remote track uses it only if it holds
        // at least the server count, for example 120 stored points against 100 on the server.
        if (track.isLocal() || (points != null && points.size() >= track.getSizeOnServer())) {
            setTrackPoints(points, null);
        } else { // points missing locally, request them from the server

            int requestResult = getApiClient().requestTrackPoints(this);
            // Result 0 also chains McTrackStorePoints so fetched points are written locally. -1
            // cancels the task, and any other result just waits.
            if (requestResult == 0) {
                addAfterSelfInChain(new McTrackStorePoints().setTrack(track));
            } else if (requestResult == -1){
                cancel();
                return;
            }
            markWaitingInput();
        }
    }

    /**
     * otherTasks may be null, as in the local branch of process.
     */
    public void setTrackPoints(ArrayList<TrackPoint> trackPoints, Collection<Mc_Task> otherTasks) {
        addAfterSelfInChain(new McTrackSetPoints().setTrack(track).setTrackPoints(trackPoints),
                new McSetOtherTasksDone().setOtherTasks(otherTasks));
        done();
        runScheduler();
    }
}
