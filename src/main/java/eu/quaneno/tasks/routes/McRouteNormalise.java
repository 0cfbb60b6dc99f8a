/*
 * Offers to fill a route's large gaps with linearly interpolated points. If the user accepts, it
 * builds a denser point list and queues McRouteSetPointsInMemory after itself to put that list on
 * the route. The first pass queues a confirmation before itself that shows the average, minimum,
 * maximum and recommended maximum gap. The next pass acts on the answer, and declining ends the
 * task with the route unchanged.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.R;
import eu.quaneno.model.Point;
import eu.quaneno.model.Route;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiConfirm;

import java.util.ArrayList;

class McRouteNormalise extends Mc_Task
{
    private Route route;

    public McRouteNormalise()
    {}

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        if( isConfirmed() || isRejected() )
        {
            if( isConfirmed() )
            {
                obtainNewStatusMessage();

                getStatusMessage().setText( "Filling route gaps with interpolated points" );
                getStatusMessage().setMax( route.getSize() );

                int            routePointsSize = route.getSize();
                double         recommendedMaxGap    = route.getRecommendedMaxGap();
                ArrayList<RoutePoint> routePoints     = new ArrayList<RoutePoint>();
                // The first point is kept unchanged and opens the new list.
                RoutePoint previousPoint = route.getPoint(0);
                RoutePoint mostRecentPoint;

                routePoints.add( previousPoint );

                for( int i = 1; i < routePointsSize; i++ )
                {
                    RoutePoint nextPoint = route.getPoint(i);
                    double distance = Point.distanceMeters( previousPoint, nextPoint );

                    // mostRecentPoint is the last point added to the new list and is passed as the
                    // first constructor argument of each point built after it.
                    mostRecentPoint = previousPoint;
                    if( (distance > recommendedMaxGap) )
                    {
                        // Example: a gap of 250 with a recommended maximum of 100 gives ceil(2.5)
                        // = 3 parts. So j = 1 and j = 2 insert two points a third and two thirds
                        // of the way along, about 83 apart.
                        int numberOfPoints = (int)Math.ceil( distance / recommendedMaxGap );
                        for( int j = 1; j < numberOfPoints; j++ )
                        {
                            // X, Y and T are weighted averages, so at step j the new point sits
                            // j/numberOfPoints of the way from previousPoint to nextPoint, in
                            // position and in time.
                            RoutePoint newPoint = new RoutePoint(
                                mostRecentPoint,
                                (previousPoint.getX() * (numberOfPoints - j) + nextPoint.getX() * j) / numberOfPoints,
                                (previousPoint.getY() * (numberOfPoints - j) + nextPoint.getY() * j) / numberOfPoints,
                                (previousPoint.getT() * (numberOfPoints - j) + nextPoint.getT() * j) / numberOfPoints );
                            routePoints.add( newPoint );
                            mostRecentPoint = newPoint;
                        }
                    }

                    // The original next point is rebuilt rather than reused, so it too gets the
                    // last added point as its first argument. It then becomes the start of the
                    // next segment.
                    previousPoint = new RoutePoint(
                            mostRecentPoint,
                            nextPoint.getX(),
                            nextPoint.getY(),
                            nextPoint.getT() );
                    routePoints.add( previousPoint );

                    // Progress is updated every 100 source points, at i = 99, 199 and so on, and
                    // reports i + 1 points.
                    if( ((i + 1) % 100) == 0 )
                    {
                        getStatusMessage().setProgress( i + 1 );
                    }
                }

                getStatusMessage().remove();

                addAfterSelfInChain(
                    new McRouteSetPointsInMemory()
                        .setRoute( route )
                        .setRoutePoints( routePoints ) );

                done();
            }
            else
            {
                done();
            }
        }
        else
        {
            insertBeforeSelfInChain(
                new McUiConfirm()
                    .setTitle( getString( R.string.route_normalise_title ) )
                    .setMessage( getString( R.string.route_normalise_message,
                        Utils.formatDistanceWithUnits( route.getAverageGap() ),
                        Utils.formatDistanceWithUnits( route.getMinGap() ),
                        Utils.formatDistanceWithUnits( route.getMaxGap() ),
                        Utils.formatDistanceWithUnits( route.getRecommendedMaxGap() ) ) )
                    .setPositiveButtonText( getString( R.string.route_normalise_fill ) )
                    .setNegativeButtonText( getString( R.string.route_normalise_keep ) )
                    .setConfirmListener( this ) );
        }
    }

    public McRouteNormalise setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }
}
