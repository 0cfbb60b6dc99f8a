/*
 * Merges two tracks of the same event into one new track after the user confirms. process() is
 * built to run more than once. It first validates the pair, then queues point loading ahead of
 * itself until both tracks are loaded. It then shows a confirm dialog with this task as listener,
 * and on the pass after the answer it either queues the whole merge chain or drops the request.
 * Every path that ends the merge without queuing the chain clears the data set's merge-in-progress
 * flag, and both setTrack1 and setTrack2 must be called before enqueueing.
 */
package eu.quaneno.tasks.tracks;

import android.text.Html;

import eu.quaneno.model.Point;
import eu.quaneno.model.Track;
import eu.quaneno.model.TrackPoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetAddTrack;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;

public class McTracksMerge extends Mc_Task {

    /**
     * The checks depend on this order: only track1's end is compared with track2's start, and only
     * track2's recording state decides whether tracking carries on in the merged track.
     */
    private Track track1; // the older track
    private Track track2; // the younger track

    @Override
    public void process() {
        Utils.checkNonNull(track1, "Need to call setTrack1 before enqueueing task");
        Utils.checkNonNull(track2, "Need to call setTrack2 before enqueueing task");

        // checks
        // ...at least one size OnServer or size must not be zero
        if (track1.getSize() == 0 && track1.getSizeOnServer() == 0) {
            // A track counts as empty only when both its local size and its size on the server are
            // zero, so a track whose points exist only on the server passes this check.
            addAfterSelfInChain(new McUiWarning()
                    .setTitle("Cannot merge")
                    .setMessage("Track 1 is empty and cannot be combined"));
            // Each early exit clears the data set's merge-in-progress flag and then finishes the
            // task without queuing anything but the warning.
            dataSet().setTrackMergeInProgress(false);
            done();
        } else if (track2.getSize() == 0 && track2.getSizeOnServer() == 0) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle("Cannot merge")
                    .setMessage("Track 2 is empty and cannot be combined"));
            dataSet().setTrackMergeInProgress(false);
            done();
        } else {
            // ...they must belong to the same event
            if (track1.getEventRemoteId() != track2.getEventRemoteId()) {
                addAfterSelfInChain(new McUiWarning()
                        .setTitle("Cannot merge")
                        .setMessage("Tracks belong to different events and cannot be combined"));
                dataSet().setTrackMergeInProgress(false);
                done();
            } else {
                // ...they must not overlap in time (close intervals allowed)
                long track1_end = track1.getDate() + track1.getDuration();
                // Touching intervals pass: with track1 at date 1000 and duration 500 its end is
                // 1500, so track2 starting at 1500 is allowed while a start of 1400 is refused.
                if (track1_end > track2.getDate()) {
                    addAfterSelfInChain(new McUiWarning()
                            .setTitle("Cannot merge")
                            .setMessage("Tracks overlap in time by " + Utils.formatDurationDaysToMillisWithSign(track2.getDate() - track1_end) + " and cannot be combined"));
                    dataSet().setTrackMergeInProgress(false);
                    done();
                } else {
                    // checks were ok

                    // must have loaded points!!!!!
                    if (!track1.isLoaded()) {
                        // done() is not called on the load branches, so the task stays open with
                        // the loader placed ahead of it; only one track is loaded per pass, track1
                        // first.
                        insertBeforeSelfInChain(
                                new McTrackLoadPoints()
                                        .setTrack(track1));
                    } else if (!track2.isLoaded()) {
                        insertBeforeSelfInChain(
                                new McTrackLoadPoints()
                                        .setTrack(track2));
                    } else {

                        // Both tracks are loaded at this point; the gap runs from track1's last
                        // point to track2's first point and is used only in the dialog text.
                        TrackPoint lastPoint1 = track1.getPoint(track1.getSize() - 1);
                        TrackPoint firstPoint2 = track2.getPoint(0); //at position 0
                        double distanceMeters = Point.distanceMeters(firstPoint2, lastPoint1);

                        // If neither answer flag is set, the dialog is built and shown; once one
                        // is set, the answer is acted on.
                        if (isConfirmed() || isRejected()) {
                            // this is after user input
                            if (isConfirmed()) {
                                boolean inProgress = false;
                                // When track2 is still recording, recording stops on it: the
                                // new-track-requested flag is set, the data set's in-progress
                                // track is cleared, track2 is closed and the merged track is built
                                // with inProgress true.
                                if(track2.isInProgress()) {
                                    // stop tracking on track2 and continue on the merged track
                                    dataSet().setNewTrackRequested(true);
                                    dataSet().setTrackInProgress(null);
                                    track2.close();

                                    inProgress=true;
                                }
                                Track mergedTrack = new Track(track1, track2, inProgress);
                                // The queued chain adds the merged track locally, registers and
                                // updates it on the server, deletes track1 and then track2 with
                                // execution delays of 500 and 1000, queues the merge-finished task
                                // and finally uploads the merged points.
                                addAfterSelfInChain(
                                        // add to local dataset
                                        new McDataSetAddTrack()
                                                .setTrack(mergedTrack),
                                        // register on server
                                        new McTrackRegister()
                                                .setTrack(mergedTrack),
                                        // update the merged track on the server
                                        new McTrackUpdateOnServer()
                                                .setTrack(mergedTrack),
                                        // delete the source tracks
                                        new McTrackDelete()
                                                .setTrack(track1)
                                                .setAfterMerge()
                                                .setExecutionDelay(500),
                                        new McTrackDelete()
                                                .setTrack(track2)
                                                .setAfterMerge()
                                                .setExecutionDelay(1000),
                                        // merge finished
                                        new McTrackMergeFinished(),
                                        // upload points
                                        new McTrackUploadPoints()
                                                .setTrack(mergedTrack));
                                // The continue-progress task is queued by a separate call and only
                                // when track2 was recording.
                                if(inProgress){
                                    addAfterSelfInChain(
                                            new McTrackContinueProgress()
                                                    .setTrack(mergedTrack));
                                }
                            } else {
                                // On rejection nothing is queued; only the flag is cleared.
                                dataSet().setTrackMergeInProgress(false);
                            }
                            // Either answer finishes this task.
                            done();
                        } else {
                            // The message is built as HTML and parsed with Html.fromHtml below;
                            // each track line shows its name or default name in bold with its
                            // fingerprint.
                            StringBuilder message = new StringBuilder();
                            message.append("<p>Will merge tracks<br>\u25cf <b>");
                            message.append(track1.getNameOrDefault()).append("</b> (").append(track1.getFingerPrint()).append(")<br>");
                            message.append("\u25cf <b>").append(track2.getNameOrDefault()).append("</b> (").append(track2.getFingerPrint()).append(")</p>");

                            // Only a gap above 50 m adds the distance warning, and the notes about
                            // continued tracking and the route sit inside the same branch, so with
                            // a gap of 30 m none of the three appears.
                            if (distanceMeters > 50) { // warn if the tracks are far apart
                                message.append("<p>Caution, distance between tracks is <b>").append(Utils.formatDistanceWithUnits(distanceMeters)).append("</b>!</p>");
                                if(track2.isInProgress()){
                                    message.append("<p>Tracking will continue on the merged track.</p>");
                                }
                                // A route local id above zero triggers a lookup of that route in
                                // the data set for its user-friendly id.
                                if(track2.getRouteLocalId()>0){
                                    message.append("<p>The merged track will be measured against the route <b>")
                                            .append(dataSet().getRouteByLocalId(track2.getRouteLocalId()).getUserFriendlyId())
                                            .append("</b></p>");
                                }
                            }

                            // The dialog is inserted ahead of this task with this task as its
                            // confirm listener, and done() is not called, so the answer is handled
                            // on a later pass.
                            insertBeforeSelfInChain(
                                    new McUiConfirm()
                                            .setTitle("Merge tracks?")
                                            .setFormattedMessage(Html.fromHtml(message.toString()))
                                            .setPositiveButtonText("YES merge")
                                            .setConfirmListener(this));
                        }
                    }
                }
            }
        }

    }

    /**
     * Both setters reject null through Utils.checkNonNull and return this for chaining.
     */
    public McTracksMerge setTrack1(Track track1) {
        Utils.checkNonNull(track1, "Track cannot be null");
        this.track1 = track1;
        return this;
    }

    public McTracksMerge setTrack2(Track track2) {
        Utils.checkNonNull(track2, "Track cannot be null");
        this.track2 = track2;
        return this;
    }
}
