/*
 * Recalculates a track's progress along its route, using the data set's track in progress when no
 * track was set. Without a track or a route it finishes at once. Otherwise it inserts loading of
 * track points, then of route points, ahead of itself until both are loaded. Only then does it
 * recalculate and notify the front end that the route changed.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteLoadPoints;
import eu.quaneno.ui.FrontEndProxy;

public class McTrackRecalculateProgress extends Mc_Task {

    private Track track;

    public McTrackRecalculateProgress setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    @Override
    public void process() {

        // Covers the case where setTrack was never called.
        if (track == null) {
            track = dataSet().getTrackInProgress();
        }

        if (track != null) {
            Route route = track.getRoute();
            if (route == null) {
                done();
            } else {
                // Track points are checked before route points, so each pass inserts at most one
                // load task.
                if (!track.isLoaded()) {
                    insertBeforeSelfInChain(new McTrackLoadPoints().setTrack(track));

                } else if (!route.isLoaded()) {
                    insertBeforeSelfInChain(new McRouteLoadPoints().setRoute(route));

                } else {
                    track.recalculateTrackProgress();
                    FrontEndProxy.getInstance().notifyRouteUpdated();
                    done();
                }
            }
        } else {
            done();
        }
    }
}
