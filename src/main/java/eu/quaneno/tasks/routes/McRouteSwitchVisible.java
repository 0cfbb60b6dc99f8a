/*
 * Toggles a route's visibility. A route reported visible is hidden. Otherwise it is shown, and
 * tasks are queued to go to the root screen and fit the map to the route.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McMapFitToDrawable;

public class McRouteSwitchVisible extends Mc_Task
{
    private Route route;

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        // The choice reads isReportedVisible, while the change goes through setVisible.
        if( route.isReportedVisible() )
        {
            route.setVisible( false );
            done();
        }
        else
        {
            route.setVisible( true );

            // Both tasks are queued after this one, so the root screen is reached first and the
            // map then fits the route's path.
            addAfterSelfInChain(
                new McGoToScreen()
                    .toRoot(),
                new McMapFitToDrawable()
                    .setPathDrawable( route ) );

            done();
        }
    }
    public McRouteSwitchVisible setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }
}
