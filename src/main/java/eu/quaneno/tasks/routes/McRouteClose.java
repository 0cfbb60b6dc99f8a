/*
 * Closes a locally created route as a task. If its points are not loaded, a load task is inserted,
 * and the next pass clears the in-construction flag and closes the route.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

/**
 * Closes a locally created route, loading its points first if needed
 */
public class McRouteClose extends Mc_Task {

    private Route route;

    /**
     * Two close tasks are equal when they target the same route object, compared by identity.
     */
    @Override
    public boolean equals( Object o ) {
        return o.getClass() == getClass() &&
                ((McRouteClose) o).route == route;
    }

    @Override
    public void process() {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );
        Utils.checkTrue( route.isLocal(), "Cannot close a server originated route" );

        if (!route.isLoaded()) {
            insertBeforeSelfInChain( new McRouteLoadPoints().setRoute( route ) );
        } else {
            route.setInConstruction( false );
            route.close();
            done();
        }
    }

    public McRouteClose setRoute( Route route ) {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }
}
