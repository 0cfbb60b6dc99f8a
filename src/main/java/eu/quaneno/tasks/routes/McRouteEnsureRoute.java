/*
 * Makes sure a route, given by remote id or by an event's route id, is in the data set with its
 * points loaded, then links it with the event. Each pass inserts the missing step, either a
 * download or point loading, and the next pass checks again. If the route is still missing after
 * one download, the task logs an error, queues a warning and cancels the chain.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;

/**
 * Makes sure the route of an event (or the route of a given remote id) is present and loaded,
 * downloading it if needed, and links it to the event if one is given.
 */
public class McRouteEnsureRoute extends Mc_Task {

    private Event event;
    private int routeRemoteId;

    private boolean downloadAlreadyRequestedHere = false;

    @Override
    public void process() {
        // An event overrides any id from setRouteRemoteId, and an id of 0 leaves nothing to
        // ensure.
        if (event != null) {
            routeRemoteId = event.getRouteRemoteId();
        }

        if (routeRemoteId != 0) {
            Route route = dataSet().getRouteByRemoteId( routeRemoteId );

            if (route == null) {
                // Set on the first miss, so a second miss means the download did not bring the
                // route.
                if (downloadAlreadyRequestedHere) {
                    String message = "Route remoteId=" + routeRemoteId +
                            (event != null ? " on eventRemoteId=" + event.getRemoteId() : "") +
                            " not found including on the server";
                    UsageLogger.getInstance().logError( message );
                    addAfterSelfInChain( new McUiWarning()
                            .setTitle( "Data inconsistency" )
                            .setMessage( message ));
                    cancelChain();
                } else {
                    downloadAlreadyRequestedHere = true;  // avoid re-running it again next time we visit this
                    insertBeforeSelfInChain( new McRoutesDownload().setRouteRemoteId( routeRemoteId ) );
                }
            } else if (!route.isLoaded()) {
                insertBeforeSelfInChain( new McRouteLoadPoints().setRoute( route ));
            } else if (event != null) {
                // The link is made both ways, and only once the points are loaded.
                event.setRoute( route );
                route.setParentEvent( event );
                done();
            } else {
                done();
            }
        } else {
            done();
        }
    }

    public McRouteEnsureRoute setEvent( Event event ) {
        Utils.checkNonNull( event, "Event cannot be null" );
        this.event = event;
        return this;
    }

    public McRouteEnsureRoute setRouteRemoteId( int routeRemoteId ) {
        this.routeRemoteId = routeRemoteId;
        return this;
    }

}
