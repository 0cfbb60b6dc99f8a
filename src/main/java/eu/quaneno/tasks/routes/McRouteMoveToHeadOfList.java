/*
 * Moves a route to the first position of the data set's route list as one queued task that
 * finishes at once; setRoute must have been called before it is enqueued.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McRouteMoveToHeadOfList extends Mc_Task
{
    private Route route;

    public McRouteMoveToHeadOfList()
    {
        setThreadType( 0 );
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );
        dataSet().updateRoutePositionToFirst( route );
        done();
    }

    public McRouteMoveToHeadOfList setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }
}
