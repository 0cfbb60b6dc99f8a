/*
 * Resumes recording on a local track. Each run resolves one missing piece by placing a task ahead
 * of itself: first the route, then the event, then the points. Only when all of them are present
 * does it make the track, and its route if it has one, the ones in progress and visible. For a
 * track with a route and an event it queues tile unlocking. Every finishing run queues processing
 * of the location buffer for the track.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetProcessLocationBufferAndSetTrackInProgress;
import eu.quaneno.tasks.tiles.McTilesUnlock;

public class McTrackContinueProgress extends Mc_Task {
    private Track track;

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        // A nonzero remote id with no linked object means the route still has to be resolved; an
        // id of 0 means the track has no route.
        if (track.getRouteRemoteId() != 0 && track.getRoute() == null) {
            insertBeforeSelfInChain(new McTrackEnsureRoute().setTrack(track));
        } else if (track.getEventRemoteId() != 0 && track.getEvent() == null) {
            insertBeforeSelfInChain(new McTrackEnsureEvent().setTrack(track));
        } else {
            // Points are loaded only if the track has some locally or on the server, so an empty
            // track goes straight on.
            if (!track.isLoaded() && (track.getSize() > 0 || track.getSizeOnServer() > 0)) {
                insertBeforeSelfInChain(new McTrackLoadPoints().setTrack(track));
            } else {
                dataSet().setTrackInProgress(track);
                dataSet().setNewTrackRequested(false);
                track.setVisible(true);

                Route route = track.getRoute();

                if (track.getRoute() != null) {
                    dataSet().setRouteInProgress(route);
                    route.setTrack(track);
                    route.setVisible(true);

                    Event event = track.getEvent();

                    if (event != null) {
                        // Unlocking is queued only for a track whose route is set, because the
                        // event check sits inside the route branch.
                        addAfterSelfInChain(new McTilesUnlock().setEvent(event));
                    }
                }

                addAfterSelfInChain(new McDataSetProcessLocationBufferAndSetTrackInProgress().setTrack(track));
                done();
            }

        }
    }

    public McTrackContinueProgress setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        Utils.checkTrue(track.isLocal(), "Track must be local");

        this.track = track;
        return this;
    }
}
