/*
 * Adds one event to the data set, passing false as addEvent's second argument. The task runs on
 * thread type 0.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McDataSetAddEvent extends Mc_Task {

    private Event event;

    public McDataSetAddEvent() {
        setThreadType(0);
    }

    @Override
    public void process() {
        // Stops before the data set is touched if setEvent was never called.
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");

        dataSet().addEvent(event, false);
        done();
    }

    public McDataSetAddEvent setEvent(Event event) {
        Utils.checkNonNull(event, "event cannot be null");
        this.event = event;
        return this;
    }
}
