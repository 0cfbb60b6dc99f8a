/*
 * Merges a route list received from the server into the data set on thread type 0. Each item is
 * looked up by its remote id in a clone of the data set's map of routes by remote id. A known
 * route is updated in place from the server fields. An unknown one is built as a new Route and
 * added to the data set. The loop removes entries from the clone only.
 */
package eu.quaneno.tasks.routes;

import android.util.SparseArray;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;

class McRoutesProcessListReceived extends Mc_Task {
    private ArrayList<ApiClient.RouteItem> routesReceived;

    public McRoutesProcessListReceived() {
        setThreadType(0);
    }

    @Override
    public void process() {
        Utils.checkNonNull(routesReceived, "Need to call setRoutes before enqueueing task");

        SparseArray<Route> routesByRemoteIdClone = dataSet().getRoutesByRemoteIdClone();

        for (ApiClient.RouteItem item : routesReceived) {
            // item.id is the server-side id, matched against the remote ids of local routes.
            Route localRoute = routesByRemoteIdClone.get(item.id);
            if (localRoute != null)
                localRoute.updateFromServer(
                        item.name,
                        item.owningUserId,
                        item.parentEventRemoteId,
                        item.size,
                        item.distance,
                        item.duration,
                        item.lastDate);
            else {
                // A route seen for the first time is built from the item's id, owner, parent
                // event, name, size, distance, duration and last date. Every other constructor
                // argument is a fixed false or 0.
                Route route = new Route(
                        dataSet(),
                        false,
                        0,
                        item.id,
                        item.owningUserId,
                        item.parentEventRemoteId,
                        item.name,
                        0,
                        false,
                        false,
                        0,
                        0,
                        item.size,
                        item.distance,
                        item.duration,
                        item.lastDate);
                dataSet().addRoute(route, false);
            }
            // Each handled id is removed from the clone, so if the same id appears twice in the
            // list, the second occurrence finds no entry and takes the new-route branch.
            routesByRemoteIdClone.remove(item.id);
        }
        done();
    }

    public McRoutesProcessListReceived setRoutesReceived(ArrayList<ApiClient.RouteItem> routesReceived) {
        Utils.checkNonNull(routesReceived, "Routes cannot be null");
        this.routesReceived = routesReceived;
        return this;
    }
}
