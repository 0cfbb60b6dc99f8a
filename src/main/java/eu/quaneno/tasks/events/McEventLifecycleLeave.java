/*
 * Leaves an event in two passes. Before any answer, it inserts a McUiConfirm worded by user status
 * with this task as listener and marks itself waiting for input. Once confirmed, it cancels the
 * queued lifecycle task for the event's current stage and the scheduled start alarm. It then
 * resets the status and the shared planned or in-progress data, and queues a server update and
 * McDataSetSetEventWatching. A rejection just finishes.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.R;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetSetEventWatching;
import eu.quaneno.tasks.tracks.McTrackClose;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.ui.FrontEndProxy;

public class McEventLifecycleLeave extends Mc_Task {

    private Event event;

    @Override
    public boolean equals(Object o) {
        if (o.getClass() != getClass()) {
            return false;
        }

        // Two leave tasks are equal when they hold the same Event instance; a null o throws from
        // getClass.
        return ((McEventLifecycleLeave) o).event == event;
    }

    @Override
    public void process() {

        Utils.checkNonNull(this.event, "Need to call setEvent before enqueueing task");

        if (isConfirmed() == false && isRejected() == false) {

            int userStatus = this.event.getUserStatus();
            String message;
            // Statuses 1 and 2 share the plain leave text and 3 gets the running-event text; any
            // other status, 20 included, gets a literal placeholder message.
            switch (userStatus) {
                case 1:
                case 2:
                    message = getString(R.string.event_leave_confirm_message, this.event.getName());
                    break;
                case 3:
                    message = getString(R.string.event_leave_running_confirm_message, this.event.getName());
                    break;
                default:
                    message = "???";
            }

            insertBeforeSelfInChain(new McUiConfirm()
                    .setTitle(getString(R.string.event_leave_title))
                    .setMessage(message)
                    .setConfirmListener(this));
            // Waits for the dialog's answer; the next run of process takes the confirmed or the
            // rejected branch below.
            markWaitingInput();
            return;
        }

        if (isConfirmed()) {
            final String logMessage = "Leaving event remoteId=" + this.event.getRemoteId()
                    + " (" + this.event.getName() + ")";
            UsageLogger.getInstance().logUsage("event", logMessage);

            int userStatus = this.event.getUserStatus();
            // Each case cancels the lifecycle task that would come next for this event, matched by
            // example through that class's equals on the Event instance, so a later stage cannot
            // run after leaving.
            switch (userStatus) {
                case 1:
                    // prevent from execution the preStart
                    Mc_Orchestrator.getInstance().cancelOtherTasksByExample(new McEventLifecyclePreStart().setEvent(this.event));
                    // prevent from execution the alarm
                    QuaneNoApplication.getInstance().cancelScheduledStart();

                    // The planned slot is cleared only if it still holds this event, leaving a
                    // different planned event untouched.
                    if (dataSet().getEventPlanned() == this.event) {
                        dataSet().setEventPlanned(null);
                    }

                    this.event.setUserStatus(0);
                    break;
                case 2:
                    // prevent from execution the start
                    Mc_Orchestrator.getInstance().cancelOtherTasksByExample(new McEventLifecycleStart().setEvent(this.event));
                    // prevent from execution the alarm
                    QuaneNoApplication.getInstance().cancelScheduledStart();

                    if (dataSet().getEventPlanned() == this.event) {
                        dataSet().setEventPlanned(null);
                    }

                    this.event.setUserStatus(0);
                    break;
                // Leaving a running event sets status 4 rather than 0 and frees the in-progress
                // event and route; 4, like 0, is a status McEventLifecycleJoin accepts for a new
                // join.
                case 3:
                    // prevent from execution the end
                    Mc_Orchestrator.getInstance().cancelOtherTasksByExample(new McEventLifecycleEnd().setEvent(this.event));
                    // prevent from execution the alarm
                    QuaneNoApplication.getInstance().cancelScheduledStart();
                    this.event.setUserStatus(4);
                    dataSet().setEventInProgress(null);
                    dataSet().setRouteInProgress(null);

                    // close track
                    if (dataSet().getTrackInProgress() != null) {
                        // The track reference is handed to McTrackClose before the dataSet slot is
                        // emptied.
                        addAfterSelfInChain(new McTrackClose().setTrack(dataSet().getTrackInProgress()).confirm());
                        dataSet().setTrackInProgress(null);
                    }

                    break;
                // Status 20 has no queued lifecycle task to cancel here, only the start alarm.
                case 20:
                    // prevent from execution the alarm
                    QuaneNoApplication.getInstance().cancelScheduledStart();
                    this.event.setUserStatus(0);
                    break;
                default:
                    // do nothing
                    break;
            }

            // Runs for every confirmed status, including those the switch leaves unchanged.
            addAfterSelfInChain(new McEventUpdateOnServer().setEvent(this.event),
                                new McDataSetSetEventWatching().setEvent(this.event));

            FrontEndProxy.getInstance().notifyEventStatusChanged();

            done();
            return;
        } else {
            done();
            return;
        }
    }

    public McEventLifecycleLeave setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

}
