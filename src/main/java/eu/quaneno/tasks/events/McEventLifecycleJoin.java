/*
 * Decides whether the user may join an event, then records the join and schedules what follows.
 * Several branches insert a task before this one and return without calling done: a confirmation
 * dialog, McEventGetRelationship or CheckServerTime. That leaves this task to be processed again
 * with updated state. The two server-time flags carry state across those runs, and CheckServerTime
 * reports back through setServerTimeCheckResult. A successful join makes the event the planned one
 * and queues a route check and a pre-start task timed to the pre-start date. An event whose end
 * date has passed is left instead.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.R;
import eu.quaneno._CONFIG;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.coms.CheckServerTime;
import eu.quaneno.tasks.coms.McServerTimeChecker;
import eu.quaneno.tasks.routes.McRouteEnsureRoute;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.FrontEndProxy;

import java.util.Collection;

public class McEventLifecycleJoin extends Mc_Task implements McServerTimeChecker {

    private Event event;

    // set to true once requested, because we don't want to try to retrieve server time
    // on each run of the task
    private boolean serverTimeCheckRequested;
    /**
     * Defaults to false and is read only once serverTimeCheckRequested is true, so a check that
     * never reported counts as failed.
     */
    private boolean serverTimeCheckPassed;

    @Override
    public void process() {

        Utils.checkNonNull(this.event, "Need to call setEvent before enqueueing task");

        // An event with remoteId 0 cannot be joined; the user sees the not-on-server warning and
        // the task finishes.
        if (this.event.getRemoteId() == 0) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_join_not_on_server_title))
                    .setMessage(getString(R.string.event_join_not_on_server_message)));
            done();
            return;
        }

        // Roles 1 and 12 stop the join with a fixed English warning rather than a string resource.
        if (this.event.getUserRole() == 1
                || this.event.getUserRole() == 12) {

            addAfterSelfInChain(new McUiWarning()
                    .setTitle("Only watcher")
                    .setMessage("You are only watcher of this event, this should not happen"));

            done();
            return;
        }

        int userStatus = event.getUserStatus();
        // Any other queued task matching this one by example blocks the join, and the first
        // match's event name goes into the warning; the cast assumes each match is a
        // McEventLifecycleJoin.
        Collection<Mc_Task> joinTasksPending = Mc_Orchestrator.getInstance().findOtherTasksByExample(this);

        if (joinTasksPending.size() > 0) {
            Event pendingEvent = ((McEventLifecycleJoin) joinTasksPending.iterator().next()).event;
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_join_pending_title))
                    .setMessage(getString(R.string.event_join_pending_message, pendingEvent.getName())));

            done();
            return;
        }

        // For status 6 the user must confirm first: a McUiConfirm with this task as listener runs
        // ahead of it, and once an answer is recorded this branch no longer applies.
        if (userStatus == 6
                && !isConfirmed()
                && !isRejected()) {
            insertBeforeSelfInChain(new McUiConfirm()
                    .setTitle(getString(R.string.event_join_completed_title))
                    .setMessage(getString(R.string.event_join_completed_message))
                    .setPositiveButtonText(getString(R.string.confirm_yes))
                    .setNegativeButtonText(getString(R.string.confirm_cancel))
                    .setConfirmListener(this));

            return;
        }

        // A rejection ends the task quietly; a confirmation falls through to the checks below with
        // userStatus still 6.
        if (userStatus == 6 && isRejected()) {
            done();
            return;
        }

        if (userStatus == 3) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_join_running_title))
                    .setMessage(getString(R.string.event_join_running_message)));
            done();
            return;
        }

        if (userStatus == 2) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_join_prestart_title))
                    .setMessage(getString(R.string.event_join_prestart_message)));
            done();
            return;
        }

        // Status 1, which this task itself sets on a successful join, lets a closed event be
        // processed again.
        if (this.event.canBeJoined() == false && userStatus != 1) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_join_closed_title))
                    .setMessage(getString(R.string.event_join_closed_message)));
            done();
            return;
        }

        // Only one event may be in progress and one planned at a time; re-joining the event that
        // is already planned passes the second check.
        if (dataSet().getEventInProgress() != null) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_join_other_in_progress_title))
                    .setMessage(getString(R.string.event_join_other_in_progress_message,
                            dataSet().getEventInProgress().getName())));
            done();
            return;
        }

        if (dataSet().getEventPlanned() != null && dataSet().getEventPlanned() != this.event) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_join_other_planned_title))
                    .setMessage(getString(R.string.event_join_other_planned_message,
                            dataSet().getEventPlanned().getName())));
            done();
            return;
        }

        // A relationship of -1 is resolved first by McEventGetRelationship inserted before this
        // task; the whole join is evaluated again afterwards.
        if (userStatus == -1) {
            insertBeforeSelfInChain(new McEventGetRelationship().setEvent(this.event));
            return;
        }

        // Because status 1 is set by a successful join, a repeat run skips the server time check
        // entirely.
        if (userStatus == 1) {
            // if user already confirmed his presence, we don't block by checking server time
            serverTimeCheckRequested = true;
            serverTimeCheckPassed = true;
        }

        // On the first run, require a data connection, then request the check;
        // serverTimeCheckRequested is set before returning so the next run reads the result
        // instead of asking again.
        if (serverTimeCheckRequested == false) {

            // server time check requires an internet connection
            if (ConnectivityWatchDog.getInstance().isDataConnectionAvailable() == false) {
                addAfterSelfInChain(new McUiWarning()
                        .setTitle(getString(R.string.event_join_no_connection_title))
                        .setMessage(getString(R.string.event_join_no_connection_message)));

                done();
                return;
            }

            serverTimeCheckRequested = true;
            insertBeforeSelfInChain(new CheckServerTime().setRequestingTask(this));
            return;
        }

        // Reached on a later run; serverTimeCheckPassed is true only if
        // setServerTimeCheckResult(true) was called or status was 1.
        if (serverTimeCheckPassed == false) {

            final String errorString = getString(R.string.event_join_failed_prefix, this.event.getName())
                    + getString(R.string.event_lifecycle_wrong_time);

            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.event_lifecycle_wrong_time_title))
                    .setMessage(errorString));
            UsageLogger.getInstance().logError(errorString);
            done();
            return;
        }

        // Only statuses 0, 4 and 1 are handled from here on.
        if (userStatus == 0
                || userStatus == 4
                || userStatus == 1) {

            // Joining is possible only while the end date lies ahead; otherwise the event is left
            // through a McEventLifecycleLeave created with confirm().
            if (this.event.getEndDate() > System.currentTimeMillis()) {

                // With status 1 the join is already recorded, so a repeat run skips the status
                // change, server update and message, and only reschedules.
                if (userStatus != 1) {
                    final String logMessage = "Joining event remoteId=" + this.event.getRemoteId()
                            + " (" + this.event.getName() + ")";
                    UsageLogger.getInstance().logUsage("event", logMessage);

                    // send request to the server
                    event.setUserStatus(1);
                    insertBeforeSelfInChain(new McEventUpdateOnServer().setEvent(event));

                    // tell the user when the event starts
                    if (event.getStartDate() > System.currentTimeMillis() + _CONFIG.EVENT_PRE_START_DELAY) {

                        // The first message shows EVENT_PRE_START_DELAY / 1000 seconds formatted;
                        // for example a 3600000 ms delay gives 3600 seconds.
                        final long seconds = _CONFIG.EVENT_PRE_START_DELAY / 1000;
                        String friendlyTime = Utils.formatTimeHourToSecondFriendly((int)seconds);
                        String friendlyStartsInMessage = getString(R.string.event_joined_starts_later, friendlyTime);
                        insertBeforeSelfInChain(new McUiWarning().setTitle(getString(R.string.event_joined_title)).setMessage(friendlyStartsInMessage));
                    } else if (event.getStartDate() > System.currentTimeMillis()) {
                        insertBeforeSelfInChain(new McUiWarning().setTitle(getString(R.string.event_joined_title)).setMessage(getString(R.string.event_joined_starts_soon)));
                    } else {
                        insertBeforeSelfInChain(new McUiWarning().setTitle(getString(R.string.event_joined_title)).setMessage(getString(R.string.event_joined_started)));
                    }


                }

                // First and repeat runs alike make this the planned event, notify the front end,
                // then queue McRouteEnsureRoute and a McEventLifecyclePreStart alarmed for the
                // pre-start date, with replaceSimilarTasksQueued applied to the pre-start.
                dataSet().setEventPlanned(this.event);
                FrontEndProxy.getInstance().notifyEventStatusChanged();

                // first, download (or prepare to download) the route
                // then, the pre-start task
                addAfterSelfInChain(
                        new McRouteEnsureRoute().setEvent(this.event),
                        new McEventLifecyclePreStart()
                                .setEvent(this.event)
                                .setExecutionTimeWithAlarm(this.event.getPreStartDate())
                                .replaceSimilarTasksQueued());

                done();
                return;
            }

            // Reached only when the end date has passed; the log text names McEventJoin and
            // McEventLifecycleLeave as they stand.
            UsageLogger.getInstance().logUsage("event", "Processed task McEventJoin on event remoteId " + this.event.getRemoteId()
                    + " (" + this.event.getName() + ")"
                    + " while endDate was " + Utils.formatDateTimeAndZone(this.event.getEndDate())
                    + " so enqueuing McEventLifecycleLeave");

            addAfterSelfInChain(new McEventLifecycleLeave().setEvent(this.event).confirm());

            done();
        }
    }

    /**
     * Rejecting null here means process's own null check fails only when setEvent was never
     * called.
     */
    public McEventLifecycleJoin setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }

    @Override
    public void setServerTimeCheckResult(boolean serverTimeCheckPassed) {
        this.serverTimeCheckPassed = serverTimeCheckPassed;
    }
}
