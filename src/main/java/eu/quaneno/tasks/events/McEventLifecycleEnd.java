/*
 * Ends a participation in an event. When the user status is 3 or 30, it sets status 10 and queues
 * a server update. If this is the event in progress, it also clears the in-progress event, track
 * and route that belong to it and closes that track. Other statuses only log and finish. setEvent
 * must be called first, and process checks for that.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Event;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tracks.McTrackClose;
import eu.quaneno.ui.FrontEndProxy;

class McEventLifecycleEnd extends Mc_Task {

    private Event event;

    public McEventLifecycleEnd() {
    }

    @Override
    public boolean equals(Object o) {
        if (o.getClass() != getClass()) {
            return false;
        }

        // Two end tasks are equal when they hold the same Event instance, which lets
        // McEventLifecycleLeave cancel the end task queued for its event; a null o throws from
        // getClass.
        return ((McEventLifecycleEnd) o).event == event;
    }

    @Override
    public void process() {

        Utils.checkNonNull(this.event, "Need to call setEvent before enqueueing task");

        final String logMessage = "Ending event remoteId=" + this.event.getRemoteId()
                + " (" + this.event.getName() + ") while userStatus was " + this.event.getUserStatusLabel();
        UsageLogger.getInstance().logUsage("event", logMessage);

        if (this.event.getUserStatus() != 3
                && this.event.getUserStatus() != 30) {
            done();
            return;
        }

        this.event.setUserStatus(10);
        addAfterSelfInChain(new McEventUpdateOnServer().setEvent(this.event));

        // Only the event currently in progress frees the shared dataSet slots, and a
        // McEventsDownload delayed 10 * 1000 = 10000 ms follows unless eventStatus is 2.
        if (dataSet().getEventInProgress() == this.event) {

            dataSet().setEventInProgress(null);

            final Track trackInProgress = dataSet().getTrackInProgress();
            if (trackInProgress != null && trackInProgress.getEvent() == this.event) {
                dataSet().setTrackInProgress(null);
                dataSet().setRouteInProgress(null);
                addAfterSelfInChain(new McTrackClose().setTrack(trackInProgress).setShouldAskForRename(false));
            }

            // make sure we have current data in a few seconds
            if (event.getEventStatus() != 2)
                Mc_Orchestrator.enqueue(new McEventsDownload().setEventRemoteId(event.getRemoteId()).setExecutionDelay(10 * 1000L));
        }

        FrontEndProxy.getInstance().notifyEventStatusChanged();

        done();
    }

    public McEventLifecycleEnd setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

}
