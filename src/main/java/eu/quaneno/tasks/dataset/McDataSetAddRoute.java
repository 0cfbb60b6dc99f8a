/*
 * Adds one route to the data set on thread type 0, passing false as addRoute's second argument,
 * and then finishes.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McDataSetAddRoute extends Mc_Task {

    private Route route;

    public McDataSetAddRoute() {
        setThreadType(0);
    }

    @Override
    public void process() {
        // Fails before any data set change if setRoute was never called; setRoute itself also
        // rejects null.
        Utils.checkNonNull(route, "Need to call setRoute before enqueueing task");

        dataSet().addRoute(route, false);
        done();
    }

    /**
     * Set the route to be added
     *
     * @param route Nonnull
     * @return Self
     */
    public McDataSetAddRoute setRoute(Route route) {
        Utils.checkNonNull(route, "route cannot be null");
        this.route = route;
        return this;
    }
}
