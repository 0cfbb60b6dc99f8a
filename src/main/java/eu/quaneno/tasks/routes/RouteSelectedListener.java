/*
 * Callback through which a chosen Route is passed to onRouteSelected.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;

public interface RouteSelectedListener {
    void onRouteSelected(Route route);
}
