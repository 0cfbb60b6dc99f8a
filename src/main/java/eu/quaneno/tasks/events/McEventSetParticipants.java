package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.model.Participant;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;

/**
 * Chained step that stores a participant list on an event and finishes at once.
 */
class McEventSetParticipants extends Mc_Task {

    private Event event;
    private ArrayList<Participant> participants;

    public McEventSetParticipants() {
    }

    @Override
    public void process() {
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");
        event.setParticipants(participants);
        done();
    }

    public McEventSetParticipants setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

    /**
     * A null list is replaced by an empty list, so Event.setParticipants() receives a list even
     * when the server returned none.
     */
    public McEventSetParticipants setParticipants(ArrayList<Participant> participants) {
        if (participants != null) {
            this.participants = participants;
        } else {
            this.participants = new ArrayList<>();
        }
        return this;
    }
}
