/*
 * Replaces a route's in-memory points with a given list as a queued task; McRouteLoadPoints and
 * McRouteNormalise queue it after themselves.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;

class McRouteSetPointsInMemory extends Mc_Task
{
    private Route                 route;
    private ArrayList<RoutePoint> routePoints;

    public McRouteSetPointsInMemory()
    {}

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );
        Utils.checkNonNull( routePoints, "Need to call setRoutePoints before enqueueing task" );

        route.setRoutePointsInMemory( routePoints );
        done();
    }


    public McRouteSetPointsInMemory setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }


    public McRouteSetPointsInMemory setRoutePoints(ArrayList<RoutePoint> routePoints)
    {
        Utils.checkNonNull( routePoints, "RoutePoints cannot be null" );
        this.routePoints = routePoints;
        // Only this setter calls markReady, so it comes last in the chained calls in
        // McRouteLoadPoints and McRouteNormalise. process still checks both fields.
        markReady();
        return this;
    }

}
