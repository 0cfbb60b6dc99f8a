/*
 * Removes one event from the data set on thread type 0, then finishes.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McDataSetRemoveEvent extends Mc_Task {

    private Event event;

    public McDataSetRemoveEvent() {
        setThreadType(0);
    }

    @Override
    public void process() {
        // Fails before any removal if setEvent was never called; setEvent itself also rejects
        // null.
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");

        dataSet().removeEvent(event);
        done();
    }

    public McDataSetRemoveEvent setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }
}
