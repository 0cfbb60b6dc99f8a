package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiConfirm;

/**
 * Unbinds the route from the given track, or from the track in progress, after asking the user for confirmation.
 * A bound route that is still in construction gets closed.
 *
 * At the end of this sequence, tracking will be possible without any bound route.
 */

public class McRouteUnBind extends Mc_Task {
    private Track track;

    @Override
    public void process() {
        Route route;
        if (track == null) {
            track = dataSet().getTrackInProgress();
            route = dataSet().getRouteInProgress();
        }
        else
            route = track.getRoute();

        // Without a bound route there is nothing to unbind.
        if (route == null) {
            done();
            return;
        }

        if (track == null) {
            if (!isConfirmed() && !isRejected()) {
                insertBeforeSelfInChain(
                        new McUiConfirm()
                                .setTitle("Unbind route?")
                                .setMessage("Tracking will be done without any route")
                                .setConfirmListener(this));
                markWaitingInput();
            } else if (isConfirmed()) {
                dataSet().setRouteInProgress(null);
                done();
            } else  // confirmation was rejected
                done();
        }
        else {
            if (!isConfirmed() && !isRejected()) {
                insertBeforeSelfInChain(
                        new McUiConfirm()
                                .setTitle("Unbind route?")
                                .setMessage("The route (name: " + route.getName() + ") will be unbound from the current track in progress.")
                                .setConfirmListener(this));
                markWaitingInput();

            }
            else if (isConfirmed()) {
                if (route.isInConstruction())
                    addAfterSelfInChain(
                            new McRouteClose()
                                    .setRoute(route)
                    );
                track.unBindRoute();
                dataSet().setRouteInProgress(null);
                done();
            }
            else  // confirmation was rejected
                done();
        }
    }

    public McRouteUnBind setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }
}
