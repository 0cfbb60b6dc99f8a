/*
 * Links a track to its route, found in the data set by the track's route remote id. If the route
 * is missing, the first run places a route download ahead of itself. If the route is still missing
 * on the next run, the task logs the error, queues a data inconsistency warning and ends. A track
 * with route remote id 0 needs nothing, so the task ends at once.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRoutesDownload;
import eu.quaneno.tasks.ui.McUiWarning;

public class McTrackEnsureRoute extends Mc_Task {
    private Track track;

    /**
     * Set when the download is queued, so the next miss is treated as the route being absent from
     * the server too.
     */
    private boolean downloadAlreadyRequestedHere = false;

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        int routeRemoteId = track.getRouteRemoteId();

        if (routeRemoteId != 0) {
            Route route = dataSet().getRouteByRemoteId(routeRemoteId);

            if (route == null) {
                if (downloadAlreadyRequestedHere) {
                    String error = "Route remoteId=" + routeRemoteId + " on trackRemoteId=" + track.getRemoteId() + " not found including on the server";
                    UsageLogger.getInstance().logError(error);

                    addAfterSelfInChain(new McUiWarning()
                            .setTitle("Data inconsistency")
                            .setMessage(error));
                    done();
                } else {
                    downloadAlreadyRequestedHere = true;
                    insertBeforeSelfInChain(new McRoutesDownload().setRouteRemoteId(routeRemoteId));
                }
            } else {
                track.setRoute(route);

                // Only a track in progress is also linked back from the route.
                if (track.isInProgress()) {
                    route.setTrack(track);
                }

                done();
            }
        } else {
            done();
        }
    }

    public McTrackEnsureRoute setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }
}
