/*
 * Pushes local changes of an event to the server. If the event has no remote id yet, process()
 * inserts McEventRegister ahead of itself and does not finish, so registration runs first.
 * Otherwise it sends the update request with this task as the callback target and waits. The
 * server's answer arrives in setAttributesChangedOnServer(), which queues McEventSetChangedFlags
 * with that value, finishes and restarts the scheduler.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;

public class McEventUpdateOnServer extends Mc_ApiTask {

    private Event event;

    /**
     * Equal only when both tasks hold the same Event instance, compared by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (o.getClass() != this.getClass()) {
            return false;
        }
        if (((McEventUpdateOnServer) o).event == this.event) {
            return true;
        }
        return false;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public void process() {
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");
        if (event.getRemoteId() == 0) {
            insertBeforeSelfInChain(
                    new McEventRegister().setEvent(event));
        } else {
            getApiClient().requestEventUpdate(this);
            markWaitingInput();
        }
    }

    public void setAttributesChangedOnServer(int attributesChangedOnServer) {
        addAfterSelfInChain(
                new McEventSetChangedFlags().setEvent(event).setAttributesChangedOnServer(attributesChangedOnServer));
        done();
        runScheduler();
    }

    public McEventUpdateOnServer setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }
}
