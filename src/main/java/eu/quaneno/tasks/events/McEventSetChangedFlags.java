/*
 * Chained step that passes the value returned by the server update, attributesChangedOnServer, to
 * the event's clearChangedFlags() and finishes at once. McEventUpdateOnServer queues it after the
 * update reply, so an event must be set before it runs.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

class McEventSetChangedFlags extends Mc_Task {

    private int attributesChangedOnServer;
    private Event event;

    public McEventSetChangedFlags() {
    }

    @Override
    public void process() {
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");
        event.clearChangedFlags(attributesChangedOnServer);
        done();
    }

    public McEventSetChangedFlags setAttributesChangedOnServer(int attributesChangedOnServer) {
        this.attributesChangedOnServer = attributesChangedOnServer;
        return this;
    }

    public McEventSetChangedFlags setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }
}
