/*
 * Calls deleteFully on the route as a queued task; McRouteDelete queues it when the server reports
 * this route deleted. setRoute must be called first.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McRouteDeleteFully extends Mc_Task {

    private Route route;

    @Override
    public void process() {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        route.deleteFully();
        done();
    }

    public McRouteDeleteFully setRoute( Route route ) {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
