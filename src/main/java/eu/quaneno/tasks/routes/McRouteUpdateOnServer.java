/*
 * Keeps a route's attributes in step with the server. A route without a remote id is registered
 * first. Otherwise this task is handed to the API client's route update request and waits. The
 * reply comes through setAttributesChangedOnServer, which queues McRouteSetChangedFlags and
 * finishes the task.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;

public class McRouteUpdateOnServer extends Mc_ApiTask {
    private Route route;

    @Override
    public boolean equals(Object obj) {
        // Two update tasks are equal only when they hold the very same Route object, compared by
        // reference, not routes with equal fields.
        if (obj.getClass() != getClass())
            return false;
        return ((McRouteUpdateOnServer) obj).route == route;
    }

    public Route getRoute() {
        return route;
    }

    @Override
    public void process() {
        Utils.checkNonNull(route, "Need to call setRoute before enqueueing task");

        // A remote id of 0 means the server does not know the route yet. Process returns without
        // done(), so this task stays pending behind the inserted register task.
        if (route.getRemoteId() == 0)
            insertBeforeSelfInChain(
                    new McRouteRegister()
                            .setRoute(route)
            );
        else {
            getApiClient().requestRouteUpdate(this);
            markWaitingInput();
        }
    }

    /**
     * The flags task goes right after this one, then done() and runScheduler() let the chain move
     * on.
     */
    public void setAttributesChangedOnServer(int attributesChangedOnServer) {
        addAfterSelfInChain(
                new McRouteSetChangedFlags()
                        .setRoute(route)
                        .setAttributesChangedOnServer(attributesChangedOnServer)
        );
        done();
        runScheduler();
    }

    public McRouteUpdateOnServer setRoute(Route route) {
        Utils.checkNonNull(route, "Route cannot be null");
        this.route = route;
        return this;
    }
}
