/*
 * Closes a local track, first loading its points through a task placed ahead of itself if needed.
 * For a track in progress, the linked route is cleaned up. The route in progress is cleared when
 * neither an event nor a route-bound track is in progress, the route is hidden unless it is still
 * the route in progress, and a route in construction gets a close task queued. The closed track is
 * then kept, with an optional rename prompt, or queued for pre-confirmed deletion if it is too
 * short.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteClose;

public class McTrackClose extends Mc_Task {
    private Track track;
    private boolean shouldAskForRename = false;

    @Override
    public boolean equals(Object obj) {
        // Two close tasks are equal when they hold the very same track object, compared by
        // identity rather than by equals.
        if (obj.getClass() != getClass()) {
            return false;
        }

        return ((McTrackClose) obj).track == track;
    }

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        Utils.checkTrue(track.isLocal(), "Cannot close a server originated track");

        if (!track.isLoaded()) {
            insertBeforeSelfInChain(new McTrackLoadPoints().setTrack(track));
        } else {
            if (track.isInProgress()) {
                Route route = track.getRoute();

                if (route != null) {
                    // The route in progress is cleared only when no event is in progress and any
                    // track in progress has no route.
                    if (dataSet().getEventInProgress() == null && (dataSet().getTrackInProgress() == null || dataSet().getTrackInProgress().getRoute() == null)) {
                        dataSet().setRouteInProgress(null);
                    }

                    if (dataSet().getRouteInProgress() != route) {
                        route.setVisible(false);
                    }

                    if (route.isInConstruction()) {
                        addAfterSelfInChain(new McRouteClose().setRoute(route));
                    }
                }

                track.close();

                // A track is kept only with at least 5 points and a distance of at least 50.0; for
                // example, 6 points over 40.0 is deleted.
                if (track.getSize() >= 5 && track.getDistance() >= 50.0) {
                    if (shouldAskForRename) {
                        addAfterSelfInChain(new McTrackRename().setTrack(track).flagAsNewTrack());
                    }
                } else {
                    // The delete task is already confirmed, so no dialog is shown for it.
                    addAfterSelfInChain(new McTrackDelete().setTrack(track).confirm());
                }
            }

            done();
        }
    }

    public McTrackClose setShouldAskForRename(boolean value) {
        shouldAskForRename = value;
        return this;
    }

    public McTrackClose setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }
}
