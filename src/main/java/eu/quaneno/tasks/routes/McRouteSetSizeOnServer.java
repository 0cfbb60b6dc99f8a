/*
 * Records on a route how many points the server holds for it, as a queued task. McRouteLoadPoints
 * compares the route's getSizeOnServer count with the points stored locally to decide whether to
 * download.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McRouteSetSizeOnServer extends Mc_Task
{
    private Route route;
    /**
     * -1 means unset. process accepts 0 and above, so a size of 0 passes while the unset value
     * fails.
     */
    private int   sizeOnServer = -1;

    public McRouteSetSizeOnServer()
    {
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );
        Utils.checkPositiveOrZero( sizeOnServer, "Need to call setSizeOnServer before enqueueing task" );

        route.setSizeOnServer( sizeOnServer );
        done();
    }


    public McRouteSetSizeOnServer setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }


    public McRouteSetSizeOnServer setSizeOnServer(int sizeOnServer)
    {
        this.sizeOnServer = sizeOnServer;
        return this;
    }

}
