/*
 * Clears a route's change flags as a queued task by passing attributesChangedOnServer to
 * clearChangedFlags; the route must be set before enqueueing.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McRouteSetChangedFlags extends Mc_Task
{
    private Route route;
    /**
     * Stays 0 when the setter is never called, and the setter checks no range.
     */
    private int   attributesChangedOnServer;

    public McRouteSetChangedFlags()
    {}

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        route.clearChangedFlags( attributesChangedOnServer );
        done();
    }


    public McRouteSetChangedFlags setAttributesChangedOnServer(int attributesChangedOnServer)
    {
        this.attributesChangedOnServer = attributesChangedOnServer;
        return this;
    }


    public McRouteSetChangedFlags setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
