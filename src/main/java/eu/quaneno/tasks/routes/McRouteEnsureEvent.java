package eu.quaneno.tasks.routes;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.ui.McUiWarning;

/**
 * Makes sure the parent event of a route is present, downloading it if needed,
 * and links the route and the event together.
 */
public class McRouteEnsureEvent extends Mc_Task {

    private Route route;

    /**
     * Set once the download is queued. A second miss then means the event is absent on the server
     * too.
     */
    private boolean downloadAlreadyRequestedHere = false;

    @Override
    public void process() {
        Utils.checkNonNull(route, "Need to call setRoute before enqueueing task" );

        int parentEventRemoteId = route.getParentEventRemoteId();

        if (parentEventRemoteId != 0) {
            Event event = dataSet().getEventByRemoteId( parentEventRemoteId );

            if (event == null) {
                if (downloadAlreadyRequestedHere) {
                    String message = "Event remoteId=" + parentEventRemoteId +
                            " parent of route remoteId=" + route.getRemoteId() +
                            " not found including on the server";
                    UsageLogger.getInstance().logError( message );
                    addAfterSelfInChain( new McUiWarning()
                            .setTitle( "Data inconsistency" )
                            .setMessage( message ));
                    // The event is still missing after downloading: log, warn, and cancel the rest
                    // of the chain.
                    cancelChain();
                } else {
                    downloadAlreadyRequestedHere = true;  // avoid re-running it again next time we visit this
                    // The download runs first, then this task looks the event up again.
                    insertBeforeSelfInChain( new McEventsDownload().setEventRemoteId( parentEventRemoteId ) );
                }
            } else {
                // Link both ways, so route and event each refer to the other.
                route.setParentEvent( event );
                event.setRoute( route );
                done();
            }
        } else {
            // A route tied to no event has nothing to ensure.
            done();
        }
    }

    public McRouteEnsureEvent setRoute( Route route ) {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
