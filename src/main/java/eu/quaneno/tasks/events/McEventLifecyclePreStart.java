/*
 * Moves a joined event into its pre-start stage when the pre-start date arrives. Each run first
 * makes sure a route is attached and the server time has been checked. For either one it inserts a
 * task before itself and returns, and setServerTimeCheckResult stores the result and marks the
 * task ready again. Too early, it reschedules itself for the pre-start date; past the end date, it
 * hands over to McEventLifecycleEnd. On time it sets status 2, marks the event planned, enables
 * tracking, and queues tile unlocking and a McEventLifecycleStart alarmed for the start date.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.coms.CheckServerTime;
import eu.quaneno.tasks.coms.McServerTimeChecker;
import eu.quaneno.tasks.dataset.McDataSetSetEventWatching;
import eu.quaneno.tasks.routes.McRouteEnsureRoute;
import eu.quaneno.tasks.tiles.McTilesUnlock;
import eu.quaneno.tasks.tracks.McTrackClose;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.FrontEndProxy;

/**
 * The task is made to enter the pre-start phase of an event the participant has joined.
 */

class McEventLifecyclePreStart extends Mc_Task implements McServerTimeChecker {

    private Event event;

    // set to true once requested, because we don't want to try to retrieve server time
    // on each run of the task
    private boolean serverTimeCheckRequested;
    /**
     * Defaults to false, so a check whose result never arrives counts as failed.
     */
    private boolean serverTimeCheckPassed;

    public McEventLifecyclePreStart() {
    }

    @Override
    public boolean equals(Object o) {
        if (o.getClass() != getClass()) {
            return false;
        }

        // Matching by Event instance lets McEventLifecycleLeave cancel the pre-start queued for
        // the same event.
        return ((McEventLifecyclePreStart) o).event == event;
    }

    @Override
    public void process() {
        Utils.checkNonNull(this.event, "Need to call setEvent before enqueueing task");

        // Without a route nothing else is checked; McRouteEnsureRoute runs first and this task
        // returns without done, to be processed again.
        if (this.event.getRoute() == null) {
            insertBeforeSelfInChain(new McRouteEnsureRoute().setEvent(this.event));
            return;
        }

        // Read once, so the end-date and pre-start comparisons below use the same instant.
        final long now = System.currentTimeMillis();

        if (event.getUserStatus() == 2) {
            // we don't block by checking server time if we pre-start for a second time
            serverTimeCheckRequested = true;
            serverTimeCheckPassed = true;
        }

        if (serverTimeCheckRequested == false) {
            // Set before the request so the run after markReady goes on to read the result instead
            // of asking again.
            serverTimeCheckRequested = true;
            insertBeforeSelfInChain(new CheckServerTime().setRequestingTask(this));
            markWaitingInput();
            return;
        }

        if (serverTimeCheckPassed == false) {

            final String errorString = getString(R.string.event_prestart_failed_prefix, this.event.getName())
                    + getString(R.string.event_lifecycle_wrong_time);

            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_lifecycle_wrong_time_title))
                    .setMessage(errorString));
            UsageLogger.getInstance().logError(errorString);

            done();
            return;
        }

        // Only statuses 1 and 2 can pre-start; anything else is logged as an error and the task
        // finishes without changes.
        if (event.getUserStatus() != 1
            && event.getUserStatus() != 2) {
            UsageLogger.getInstance().logError("Did not process task McEventLifecyclePreStart on event remoteId " + this.event.getRemoteId()
                    + " (" + this.event.getName() + ")"
                    + " because the user status was " + this.event.getUserStatusLabel());
            done();
            return;
        }

        if (this.event.getEndDate() > now) {

            if (now >= event.getPreStartDate()) {
                final Event eventInProgress = dataSet().getEventInProgress();

                // If a different event is already in progress, that one wins: this event is left
                // through a McEventLifecycleLeave created with confirm(), and the user is told
                // why.
                if (eventInProgress != null && eventInProgress != this.event) {

                    String message = getString(R.string.event_prestart_failed_prefix, this.event.getName())
                            + getString(R.string.event_lifecycle_other_in_progress, eventInProgress.getName());
                    // leave the event
                    addAfterSelfInChain(
                            new McEventLifecycleLeave().setEvent(this.event).confirm(),
                            new McUiWarning().setTitle(getString(R.string.event_lifecycle_other_in_progress_title)).setMessage(message)
                    );

                    UsageLogger.getInstance().logUsage("event error", message);
                    done();
                    return;
                }

                // unlock the tiles and schedule the start with an alarm
                addAfterSelfInChain(
                        new McTilesUnlock().setEvent(this.event),
                        new McEventLifecycleStart()
                                .setEvent(this.event)
                                .setExecutionTimeWithAlarm(this.event.getStartDate())
                                .replaceSimilarTasksQueued()
                );

                // we did not enter pre-start yet
                if (this.event.getUserStatus() != 2) {
                    final String logMessage = "Pre-starting event remoteId=" + this.event.getRemoteId()
                            + " (" + this.event.getName() + ")";
                    UsageLogger.getInstance().logUsage("event", logMessage);
                    // Status 2, the optional track close and the server update happen only the
                    // first time; a repeat run with status 2 only re-sets the planned event,
                    // tracking and watching.
                    this.event.setUserStatus(2);

                    // close the track in progress if tracking was disabled
                    if (UserSettings.getInstance().isTrackingEnabled() == false && dataSet().getTrackInProgress() != null) {
                        // Only when tracking is off; the track reference is passed to McTrackClose
                        // before the dataSet slot is cleared.
                        insertBeforeSelfInChain(new McTrackClose().setTrack(dataSet().getTrackInProgress()));
                        dataSet().setTrackInProgress(null);
                    }

                    insertBeforeSelfInChain(new McEventUpdateOnServer().setEvent(this.event));
                }

                // setEventPlanned returns the object on which escalateConfiguration is then
                // called.
                dataSet().setEventPlanned(this.event).escalateConfiguration();

                // enable tracking
                UserSettings.getInstance().setTrackingEnabled(true);

                FrontEndProxy.getInstance().notifyEventStatusChanged();
                addAfterSelfInChain(new McDataSetSetEventWatching().setEvent(this.event));
                done();
                return;
            }

            // Too early: the task moves to the pre-start date and stays queued, since done is not
            // called; for example a preStartDate 1000 ms after now reschedules it to that instant.
            setExecutionTime(event.getPreStartDate());
            return;

        } else {

            // Past the end date the pre-start is skipped and McEventLifecycleEnd decides; the log
            // text names McEventHomeStart as it stands.
            final String logMessage = "Processed task McEventHomeStart on event remoteId " + this.event.getRemoteId()
                    + " (" + this.event.getName() + ")"
                    + " while endDate was " + Utils.formatDateTimeAndZone(this.event.getEndDate());
            UsageLogger.getInstance().logUsage("event", logMessage);

            addAfterSelfInChain(new McEventLifecycleEnd().setEvent(this.event));

            done();
            return;

        }
    }

    public McEventLifecyclePreStart setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

    @Override
    public void setServerTimeCheckResult(boolean serverTimeCheckPassed) {
        // On the next run serverTimeCheckRequested is already true, so process goes straight to
        // reading this value.
        this.serverTimeCheckPassed = serverTimeCheckPassed;
        // resume the task so the queue can continue with it
        markReady();
    }

}
