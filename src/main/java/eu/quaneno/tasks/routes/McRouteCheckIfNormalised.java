package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

/**
 * Checks whether the route points must be normalised, and if so adds a normalising task after itself
 */
class McRouteCheckIfNormalised extends Mc_Task {

    private Route route;

    public McRouteCheckIfNormalised() {
    }

    /**
     * Fewer than two points have no gaps to measure. A max gap of 0 is read as stats not yet
     * calculated, so they are calculated under a temporary status message.
     */
    @Override
    public void process() {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        if (route.getSize() < 2) {  // no calculations needed
            done();
        } else {
            if (route.getMaxGap() == 0) {
                // stats not calculated yet
                obtainNewStatusMessage();
                route.calculateStatsIfRequired( getStatusMessage() );
                getStatusMessage().remove();
            }
            // Only a gap above the recommended maximum queues normalisation.
            if (route.getMaxGap() > route.getRecommendedMaxGap()) {
                addAfterSelfInChain( new McRouteNormalise().setRoute( route ) );
            }
            done();
        }
    }

    public McRouteCheckIfNormalised setRoute( Route route ) {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
