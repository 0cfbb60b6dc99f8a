/*
 * Calls restore on a route as a single queued task that finishes at once; setRoute must be called
 * before the task is enqueued, or process fails its null check.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McRouteRestore extends Mc_Task
{
    private Route route;

    public McRouteRestore()
    {}

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        route.restore();
        done();
    }

    public McRouteRestore setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }
}
