/*
 * Asks the API client for an event's participants and then stores them on the event. process()
 * sends the request with this task as the callback target and parks the task waiting for input.
 * The API side answers through setParticipants(), which queues McEventSetParticipants and then
 * McSetOtherTasksDone, finishes this task and restarts the scheduler.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.model.Participant;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;
import java.util.Collection;

public class McEventLoadParticipants extends Mc_Task {

    private Event event;

    /**
     * Two load tasks are equal only when they hold the very same Event object, compared by
     * reference rather than with Event.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o.getClass() != this.getClass()) {
            return false;
        }
        if (((McEventLoadParticipants) o).event == this.event) {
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
        getApiClient().requestEventParticipants(this);
        markWaitingInput();
    }

    public McEventLoadParticipants setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

    /**
     * Callback for the participants request: queues storing the list, then McSetOtherTasksDone for
     * the given tasks, and finishes. runScheduler() is needed because the task had been parked by
     * markWaitingInput().
     */
    public void setParticipants(ArrayList<Participant> participants, Collection<Mc_Task> otherTasks) {
        addAfterSelfInChain(
                new McEventSetParticipants().setEvent(event).setParticipants(participants),
                new McSetOtherTasksDone().setOtherTasks(otherTasks));
        done();
        runScheduler();
    }
}
