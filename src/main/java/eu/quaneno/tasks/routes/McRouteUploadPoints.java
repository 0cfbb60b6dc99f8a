/*
 * Uploads the points of a local route that the server holds only partly. Each missing
 * prerequisite, registration or loading the points, is inserted as its own task ahead of this one,
 * which stays pending meanwhile. Once both are met the upload request is sent, and the API client
 * answers through setSizeOnServer, which queues McRouteSetSizeOnServer and finishes the task.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;

public class McRouteUploadPoints extends Mc_ApiTask {
    private Route route;

    @Override
    public boolean equals(Object obj) {
        if (obj.getClass() != getClass())
            return false;
        return ((McRouteUploadPoints) obj).route == route;
    }

    public Route getRoute() {
        return route;
    }

    @Override
    public void process() {
        Utils.checkNonNull(route, "Need to call setRoute before enqueueing task");
        // 180000 ms gives the upload three minutes.
        setTimeout(180000L);

        // There is nothing to send for a non-local route or when the server already has at least
        // as many points. For example, size 120 with 120 on the server finishes here, while size
        // 150 with 120 goes on.
        if (!route.isLocal() || route.getSize() <= route.getSizeOnServer())
            done();
        else {
            // Registration is checked before loading, so an unregistered route is registered first
            // even when its points are not loaded yet.
            if (route.getRemoteId() == 0)
                insertBeforeSelfInChain(
                        new McRouteRegister()
                                .setRoute(route)
                );
            else if (!route.isLoaded())
                insertBeforeSelfInChain(
                        new McRouteLoadPoints()
                                .setRoute(route)
                );
            else {
                getApiClient().uploadRoutePoints(this);
                markWaitingInput();
            }
        }
    }

    public McRouteUploadPoints setRoute(Route route) {
        Utils.checkNonNull(route, "Route cannot be null");
        this.route = route;
        return this;
    }

    public void setSizeOnServer(int sizeOnServer) {
        addAfterSelfInChain(
                new McRouteSetSizeOnServer()
                        .setRoute(route)
                        .setSizeOnServer(sizeOnServer)
        );
        done();
        runScheduler();
    }
}
