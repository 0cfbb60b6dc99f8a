package eu.quaneno.tasks.dataset;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tracks.McTrackClose;
import eu.quaneno.tasks.ui.McUiConfirm;

/**
 * Starts recording to a route. When a track is already in progress it asks the user first, then
 * runs again with the answer.
 */
public class McDataSetInitiateNewRecording extends Mc_Task {

    private Route route;

    @Override
    public void process() {
        // While an event is in progress the request is logged and dropped.
        if (dataSet().getEventInProgress() != null) {
            // do not record anything when event in progress
            UsageLogger.getInstance().logError("McDataSetInitiateNewRecording was called when eventInProgress=" + dataSet().getEventInProgress().getRemoteId());
            done();
            return;
        }
        // Track in progress may be set or null; if set, the user has to
        // confirm before a new recording is started

        boolean trackInProgressConfirmationPending = dataSet().getTrackInProgress() != null
                && !isConfirmed()
                && !isRejected();

        // Four outcomes. With no track, recording starts at once. With a track and no answer yet,
        // the user is asked. If confirmed, the track is closed and recording starts. If rejected,
        // nothing happens.
        if (dataSet().getTrackInProgress() == null) {
            // No track active, proceed with starting new recording

            // Here too route may be null (New track gives none).
            if (route != null) {
                route.setVisible(true);
            }
            dataSet().setRouteInProgress(route);

            UserSettings.getInstance().setTrackingEnabled(true);
            done();
        } else if (trackInProgressConfirmationPending) {
            // Track recording is active but no confirmation yet

            insertBeforeSelfInChain(new McUiConfirm()
                    .setTitle(getString(R.string.new_recording_confirm_title))
                    .setMessage(getString(R.string.new_recording_confirm_message))
                    .setPositiveButtonText(getString(R.string.confirm_yes))
                    .setNegativeButtonText(getString(R.string.confirm_cancel))
                    .setConfirmListener(this)
            );
            // This task is the dialog's listener. On the next run, isConfirmed or isRejected picks
            // the branch.
            markWaitingInput();
        } else if (isConfirmed()) {
            // User is requesting a new recording while a track is active

            Track trackInProgress = dataSet().getTrackInProgress();
            // The track is read again on this run, so one cleared while the dialog was open is not
            // closed.
            if (trackInProgress != null) {
                // A track was in progress so we will close and cancel it

                dataSet().setTrackInProgress(null);
                // The track in progress is cleared first. McTrackClose then closes it after this
                // task.
                addAfterSelfInChain(new McTrackClose()
                        .setTrack(trackInProgress)
                );
            }

            dataSet().setRouteInProgress(route);

            // Here route may be null. Tracking is enabled either way.
            if (route != null) {
                route.setVisible(true);
            }

            UserSettings.getInstance().setTrackingEnabled(true);
            done();
        } else {
            // user rejected confirmation, do nothing
            done();
        }
    }

    /**
     * Route to display and record to.
     *
     * @param route Route to set visible and to record to.
     * @return Self
     */
    public McDataSetInitiateNewRecording setRoute(Route route) {
        this.route = route;
        return this;
    }
}
