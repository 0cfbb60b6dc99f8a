/*
 * Writes a route's in-memory points to storage as a queued task and passes the current status
 * message to storeRoutePoints; McRouteLoadPoints queues it after asking for a download.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McRouteStorePoints extends Mc_Task
{
    private Route route;

    public McRouteStorePoints()
    {
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        route.storeRoutePoints( getStatusMessage() );
        // The status message can be null, so its removal is guarded.
        if( getStatusMessage() != null )
            getStatusMessage().remove();
        done();
    }


    public McRouteStorePoints setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
