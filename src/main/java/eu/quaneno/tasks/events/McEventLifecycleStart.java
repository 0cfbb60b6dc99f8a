/*
 * Moves an event into its running stage at its start date. Each run may first insert
 * McRouteEnsureRoute or CheckServerTime before itself and wait. The server-time flags and
 * setServerTimeCheckResult carry the result to the next run. Statuses other than 1, 2 and 3 are
 * reported, and the task queues a re-download and McEventCheckLifecycle. Before the start date it
 * re-arms its alarm; after the end date it hands over to McEventLifecycleEnd. At the start it sets
 * status 3, makes the event and its route the in-progress ones, enables tracking, and queues tile
 * unlocking and an end task alarmed for the end date.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Event;
import eu.quaneno.model.Track;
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
 * The task is made to start the event, better said
 * enter the event's start phase.
 */

class McEventLifecycleStart extends Mc_Task implements McServerTimeChecker {

    private Event event;

    // set to true once requested, because we don't want to try to retrieve server time
    // on each run of the task
    private boolean serverTimeCheckRequested;
    /**
     * Defaults to false; only setServerTimeCheckResult or a status of 3 sets it.
     */
    private boolean serverTimeCheckPassed;

    public McEventLifecycleStart() {
    }

    @Override
    public boolean equals(Object o) {
        if (o.getClass() != getClass()) {
            return false;
        }

        // Matching by Event instance lets McEventLifecycleLeave cancel the start queued for the
        // same event.
        return ((McEventLifecycleStart) o).event == event;
    }

    @Override
    public void process() {

        // A route must exist before anything else; McRouteEnsureRoute is inserted ahead and this
        // task returns without done, to be processed again.
        if (this.event.getRoute() == null) {
            insertBeforeSelfInChain(new McRouteEnsureRoute().setEvent(this.event));
            return;
        }

        if (event.getUserStatus() == 3) {
            // we dont block by checking server time if we are entering the event with a second start
            serverTimeCheckRequested = true;
            serverTimeCheckPassed = true;
        }

        if (serverTimeCheckRequested == false) {
            // Set before inserting the check so the resumed run reads serverTimeCheckPassed
            // instead of requesting again.
            serverTimeCheckRequested = true;
            insertBeforeSelfInChain(new CheckServerTime().setRequestingTask(this));
            markWaitingInput();
            return;
        }

        if (serverTimeCheckPassed == false) {

            final String errorString = getString(R.string.event_start_failed_prefix, this.event.getName())
                    + getString(R.string.event_lifecycle_wrong_time);

            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_lifecycle_wrong_time_title))
                    .setMessage(errorString));
            UsageLogger.getInstance().logError(errorString);

            done();
            return;
        }

        // Status 1, as left by McEventLifecycleJoin before any pre-start, is accepted as well as
        // 2; 3 marks a repeat start.
        if (event.getUserStatus() != 2
                && event.getUserStatus() != 1
                && event.getUserStatus() != 3 ) {

            String message = getString(R.string.event_start_failed_prefix, this.event.getName())
                            + getString(R.string.event_start_unexpected_status, this.event.getUserStatusLabel());

            // After the warning, queues a download of this event by remoteId and
            // McEventCheckLifecycle for it.
            addAfterSelfInChain(
                    new McUiWarning().setTitle(getString(R.string.event_lifecycle_unexpected_status_title)).setMessage(message),
                    new McEventsDownload().setEventRemoteId(this.event.getRemoteId()),
                    new McEventCheckLifecycle().setEvent(this.event)
            );
            UsageLogger.getInstance().logError(message);

            done();
            return;
        }

        // For startDate S and endDate E: now < S re-arms the alarm for S, S <= now < E starts the
        // event, and now >= E queues McEventLifecycleEnd.
        if (System.currentTimeMillis() < this.event.getEndDate()) {

            // if the start part of the event has started
            if (System.currentTimeMillis() >= this.event.getStartDate()) {

                // if there is another event currently tracking
                Event eventInProgress = dataSet().getEventInProgress();
                // If a different event is already in progress, that one wins: this event is left
                // through a McEventLifecycleLeave created with confirm(), and the user is warned.
                if (eventInProgress != null && eventInProgress != this.event) {

                    String message = getString(R.string.event_start_failed_prefix, this.event.getName())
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

                // unlock the tiles and schedule the end with an alarm
                addAfterSelfInChain(
                        new McTilesUnlock().setEvent(this.event),
                        new McEventLifecycleEnd().setEvent(this.event).replaceSimilarTasksQueued().setExecutionTimeWithAlarm(this.event.getEndDate())
                );

                // notify server we are starting now
                if (this.event.getUserStatus() != 3) {
                    final String logMessage = "Starting event remoteId=" + this.event.getRemoteId()
                            + " (" + this.event.getName() + ")";
                    UsageLogger.getInstance().logUsage("event", logMessage);

                    this.event.setUserStatus(3);

                    // stop current track because we will change the route
                    Track trackInProgress = dataSet().getTrackInProgress();
                    // A track already tied to this event's remoteId is kept; any other running
                    // track is detached from the dataSet and closed.
                    if (trackInProgress != null && trackInProgress.getEventRemoteId() != this.event.getRemoteId()) {
                        dataSet().setTrackInProgress(null);
                        insertBeforeSelfInChain(new McTrackClose().setTrack(trackInProgress).setShouldAskForRename(false)); // no need to ask for a rename
                    }

                    // The logging, track handling and server update run only on the first start; a
                    // repeat run with status 3 skips them.
                    insertBeforeSelfInChain(new McEventUpdateOnServer().setEvent(this.event));
                }

                // Clears the planned slot whatever event it holds, then makes this event and its
                // route the ones in progress.
                dataSet().setEventPlanned(null)
                        .setEventInProgress(this.event)
                        .setRouteInProgress(this.event.getRoute())
                        .escalateConfiguration();

                // Both route ids are read back from the values set just above.
                UsageLogger.getInstance().logUsage("event", "Event remoteId=" + this.event.getRemoteId()
                        + " started with dataSet().event.route.remoteId=" + dataSet().getEventInProgress().getRoute().getRemoteId()
                        + " dataSet().route.remoteId=" + dataSet().getRouteInProgress().getRemoteId());

                // enable tracking
                UserSettings.getInstance().setTrackingEnabled(true);

                // notify the front end
                FrontEndProxy.getInstance().notifyEventStatusChanged();
                addAfterSelfInChain(new McDataSetSetEventWatching().setEvent(this.event));

                done();
            } else {

                // Not started yet: the task is re-armed with an alarm at the start date and stays
                // queued without done.
                setExecutionTimeWithAlarm(this.event.getStartDate());
            }

        } else {

            final String logMessage = "Processed task McEventStart on event remoteId " + this.event.getRemoteId()
                    + " (" + this.event.getName() + ")"
                    + " while endDate was " + Utils.formatDateTimeAndZone(this.event.getEndDate())
                    + " so enqueuing McEventLifecycleEnd";
            UsageLogger.getInstance().logUsage("event", logMessage);

            // McEventLifecycleEnd acts only on status 3 or 30, so from status 1 or 2 it just logs
            // and finishes.
            addAfterSelfInChain(new McEventLifecycleEnd().setEvent(this.event));
            done();
        }
    }

    public McEventLifecycleStart setEvent(Event event) {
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
