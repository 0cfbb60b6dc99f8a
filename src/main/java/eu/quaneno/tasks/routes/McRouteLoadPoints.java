/*
 * Makes sure a route's points are in memory, reading them from the local database first and
 * downloading them when a server-backed route has fewer points stored than the server holds. The
 * download is requested through the API client, and its answer arrives through setRoutePoints.
 * That method queues tasks that put the points in memory and finish the deferred tasks, then ends
 * this task and runs the scheduler.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.R;
import eu.quaneno.model.Route;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;
import java.util.Collection;

public class McRouteLoadPoints extends Mc_Task
{
    private Route route;

    @Override
    public boolean equals(Object other)
    {
        if( other.getClass() != getClass() ) return false;
        return ((McRouteLoadPoints)other).route == route;
    }

    public Route getRoute()
    {
        return route;
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        if( route.isLoaded() )
            done();
        else
        {
            // Only the first of several equal tasks (same Route instance) creates a status
            // message, so later uses of getStatusMessage may see null.
            if( Mc_Orchestrator.getInstance().findOtherTasksByExample( this ).isEmpty() )
                obtainNewStatusMessage( getString( R.string.route_points_loading ), route.getSize(), 0, 10000L );

            ArrayList<RoutePoint> routePoints = dataSetDbAdapter().getRoutePoints( route.getLocalId(), getStatusMessage() );
            // Local routes are never downloaded. A server route is downloaded when the database
            // gave null or too few points, e.g. 80 stored against 100 on the server.
            if( (route.isLocal() == false) && ( (routePoints == null) || (routePoints.size() < route.getSizeOnServer()) ) )
            {
                if( getStatusMessage() != null )
                    getStatusMessage().setText( getString( R.string.route_points_downloading ) );

                int result = getApiClient().requestRoutePoints( this );

                switch( result )
                {
                    // McRouteStorePoints is queued after this task so the downloaded points are
                    // also written to the database.
                    case 0:
                    {
                        // request is ongoing, don't remove the status message
                        addAfterSelfInChain(
                            new McRouteStorePoints().setRoute( route ) );
                        break;
                    }

                    // A result of -1 cancels the task at once instead of waiting.
                    case -1:
                    {
                        removeStatusMessage();
                        cancel();
                        return;
                    }

                    // Any other result drops the status message but still waits for input below.
                    default:
                    {
                        removeStatusMessage();
                    }
                }

                markWaitingInput();
            }
            else
            {
                route.setRoutePointsInMemory( routePoints );
                removeStatusMessage();
                done();
            }
        }
    }


    public McRouteLoadPoints setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }


    public void setRoutePoints(final ArrayList<RoutePoint> routePoints, final Collection<Mc_Task> deferredTasks)
    {
        addAfterSelfInChain(
            new McRouteSetPointsInMemory()
                .setRoute( route )
                .setRoutePoints( routePoints ),
            new McSetOtherTasksDone()
                .setOtherTasks( deferredTasks ) );

        removeStatusMessage();
        done();
        runScheduler();
    }

}
