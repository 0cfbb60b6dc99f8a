/*
 * Obtains a server id for a route that exists only locally. process asks the API client for an id
 * and waits. The answer arrives through setRemoteId, which queues tasks to store the id on the
 * route and to finish the deferred tasks. setRoute rejects routes that are not local or that
 * already have a remote id, and equals matches tasks on the same Route instance.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;

import java.util.Collection;

public class McRouteRegister extends Mc_ApiTask
{
    private Route       route;


    @Override
    public boolean equals(Object other)
    {
        if( other.getClass() != getClass() ) return false;
        return ((McRouteRegister)other).route == route;
    }

    public Route getRoute()
    {
        return route;
    }


    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        if( route.isLocal() && (route.getRemoteId() == 0) )
        {
            getApiClient().requestRouteRemoteId( this );
            markWaitingInput();
        }
    }


    public McRouteRegister setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        Utils.checkTrue( route.isLocal(), "Route must be local" );
        Utils.checkZero( route.getRemoteId(), "Already registered, remoteId=" + route.getRemoteId() );

        this.route = route;
        return this;
    }


    public void setRemoteId(final int remoteId, final Collection<Mc_Task> deferredTasks)
    {
        addAfterSelfInChain(
            new McRouteSetRemoteId()
                .setRoute( route )
                .setRemoteId( remoteId ),
            new McSetOtherTasksDone()
                .setOtherTasks( deferredTasks ) );

        // Calling runScheduler after done lets the two queued tasks start.
        done();
        runScheduler();
    }
}
