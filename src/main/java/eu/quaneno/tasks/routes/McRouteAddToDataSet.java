/*
 * Adds one route to the data set as a queued task, passing false as the second argument of
 * addRoute. setRoute must be called first, and the constructor sets thread type 0.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McRouteAddToDataSet extends Mc_Task {

    private Route route;

    public McRouteAddToDataSet() {
        setThreadType(0);
    }

    @Override
    public void process() {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );
        dataSet().addRoute( route, false );
        done();
    }

    public McRouteAddToDataSet setRoute( Route route ) {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
