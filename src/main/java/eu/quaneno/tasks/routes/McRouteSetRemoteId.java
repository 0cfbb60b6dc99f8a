/*
 * Stores a server id on a route as a queued task; McRouteRegister queues it once the id arrives.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McRouteSetRemoteId extends Mc_Task
{
    private Route route;
    /**
     * -1 means unset and fails the positive check in process, as 0 would, so a positive id must be
     * set before the task runs.
     */
    private int   remoteId = -1;

    public McRouteSetRemoteId()
    {
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );
        Utils.checkPositive( remoteId, "Need to call setRemoteId before enqueueing task" );

        route.setRemoteId( remoteId );
        done();
    }


    public McRouteSetRemoteId setRemoteId(int remoteId)
    {
        Utils.checkPositive( remoteId, "RemoteId must be positive" );
        this.remoteId = remoteId;
        return this;
    }


    public McRouteSetRemoteId setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
