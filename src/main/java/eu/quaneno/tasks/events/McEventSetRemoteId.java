package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteEnsureRoute;

/**
 * Chained step that stores a newly assigned remote id on an event and links the event's route back
 * to it. When the event refers to a route by remote id but no Route object is present yet, it
 * inserts McRouteEnsureRoute ahead of itself and does not finish, so the id is applied on a later
 * run.
 */
class McEventSetRemoteId extends Mc_Task {

    private Event event;
    /**
     * Starts at -1 so that the positive check in process() fails unless setRemoteId() was called.
     */
    private int remoteId = -1;

    public McEventSetRemoteId() {
    }

    @Override
    public void process() {
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");
        Utils.checkPositive(remoteId, "Need to call setRemoteId before enqueueing task");
        if (event.getRouteRemoteId() != 0 && event.getRoute() == null) {
            insertBeforeSelfInChain(
                    new McRouteEnsureRoute().setEvent(event));
        } else {
            event.setRemoteId(remoteId);
            // The route is only linked when the event has a route id. By this point, getRoute()
            // has passed the check above.
            if (event.getRouteRemoteId() != 0) {
                event.getRoute().setParentEvent(event);
            }
            done();
        }
    }

    public McEventSetRemoteId setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

    public McEventSetRemoteId setRemoteId(int remoteId) {
        Utils.checkPositive(remoteId, "RemoteId must be positive");
        this.remoteId = remoteId;
        return this;
    }
}
