/*
 * Chained step that stores the user's role and per-event nick on an event. It then queues
 * McRouteEnsureRoute for that event before finishing. Role and nick are not checked here, so the
 * defaults 0 and null are passed through when their setters were not called.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteEnsureRoute;

class McEventSetRelationship extends Mc_Task {

    private Event event;
    private int userRole;
    private String userEventNick;

    public McEventSetRelationship() {
    }

    @Override
    public void process() {
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");
        event.setRelationship(userRole, userEventNick);
        addAfterSelfInChain(
                new McRouteEnsureRoute().setEvent(event));
        done();
    }

    public McEventSetRelationship setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

    public McEventSetRelationship setUserEventNick(String userEventNick) {
        this.userEventNick = userEventNick;
        return this;
    }

    public McEventSetRelationship setUserRole(int userRole) {
        this.userRole = userRole;
        return this;
    }
}
