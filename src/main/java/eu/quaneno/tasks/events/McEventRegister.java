/*
 * Obtains a server-side remote id for an event that has none yet. setEvent() refuses events whose
 * remote id is already nonzero, and process() asks the API client for an id, with this task as the
 * callback target, then waits. The API answers through setRemoteId(), which queues
 * McEventSetRemoteId to store the id and McSetOtherTasksDone for the tasks passed in, then
 * finishes this task and restarts the scheduler.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;

import java.util.Collection;

public class McEventRegister extends Mc_ApiTask {

    private Event event;

    /**
     * Equal only when both tasks hold the same Event instance, compared by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (o.getClass() != this.getClass()) {
            return false;
        }
        if (((McEventRegister) o).event == this.event) {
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
        // The request is only sent while the event still has remote id 0.
        if (event.getRemoteId() == 0) {
            getApiClient().requestEventRemoteId(this);
            markWaitingInput();
        }
    }

    public McEventRegister setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        Utils.checkZero(event.getRemoteId(), "Already registered, remoteId=" + event.getRemoteId());
        this.event = event;
        return this;
    }

    /**
     * Callback for the remote id request. The id is applied by the chained McEventSetRemoteId,
     * which rejects values that are not positive.
     */
    public void setRemoteId(int remoteId,
                            Collection<Mc_Task> otherTasks) {
        addAfterSelfInChain(
                new McEventSetRemoteId().setEvent(event).setRemoteId(remoteId),
                new McSetOtherTasksDone().setOtherTasks(otherTasks));
        done();
        runScheduler();
    }
}
