/*
 * Removes one route from the data set as a queued task; McRouteDelete queues it after deleting a
 * route locally. setRoute must be called first, and the constructor sets thread type 0, as
 * McRouteAddToDataSet does.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McRouteDeleteFromDataSet extends Mc_Task {

    private Route route;

    public McRouteDeleteFromDataSet() {
        setThreadType(0);
    }

    @Override
    public void process() {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        dataSet().removeRoute( route );
        done();
    }

    public McRouteDeleteFromDataSet setRoute( Route route ) {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
