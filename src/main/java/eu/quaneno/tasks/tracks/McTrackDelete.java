/*
 * Deletes a track in stages chosen by its deleted status. A track in progress is refused with a
 * warning. So is an event track with route distance above 0, unless this follows a merge or the
 * user's event status is -1 or 1. Otherwise the user confirms through a dialog placed ahead of the
 * task, unless it is already confirmed or follows a merge. Status 0 deletes locally and removes
 * the track from the data set. Status 1 asks the server and waits, and the server's answer arrives
 * through onDeletedOnServer.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetRemoveTrack;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;

import java.util.Collection;

public class McTrackDelete extends Mc_Task {
    private Track track;
    private boolean isAfterMerge;

    @Override
    public boolean equals(Object obj) {
        // Equality is by the identity of the held track, just as in the close task.
        if (obj.getClass() != getClass()) {
            return false;
        }

        return ((McTrackDelete) obj).track == track;
    }

    public Track getTrack() {
        return track;
    }

    /**
     * Called once the server has deleted the track; it queues the full deletion and a task marking
     * the given tasks done, ends this task, and runs the scheduler so the queued tasks proceed.
     */
    public void onDeletedOnServer(Collection<Mc_Task> tasksToMarkDone) {
        addAfterSelfInChain(new McTrackDeleteFully().setTrack(track),
                new McSetOtherTasksDone().setOtherTasks(tasksToMarkDone));
        done();
        runScheduler();
    }

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        Utils.checkTrue(!track.isInProgress(), "Illegal state: cannot delete a track in progress");

        if (track.isInProgress()) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle("Cannot delete")
                    .setMessage("The track is in progress, cannot delete"));
            done();
        } else if (track.getEvent() != null && !isAfterMerge && track.getEvent().getUserStatus() != -1 && track.getEvent().getUserStatus() != 1 && track.getDistanceRoute() > 0) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle("Cannot delete")
                    .setMessage("The track is bound to an event and cannot be deleted because event results would be altered"));
            done();
        } else if (isConfirmed() || isRejected() || isAfterMerge) {
            // A rejection without a merge only ends the task, while a merge proceeds as if
            // confirmed.
            if (!isConfirmed() && !isAfterMerge) {
                done();
            } else if (track.getDeletedStatus() == 0) {
                track.deleteLocally();
                addAfterSelfInChain(new McDataSetRemoveTrack().setTrack(track));
            } else if (track.getDeletedStatus() == 1) {
                // A result of 0 from the request also queues the full deletion at once; either way
                // the task waits afterwards.
                if (getApiClient().requestTrackDeletion(this) == 0) {
                    addAfterSelfInChain(new McTrackDeleteFully().setTrack(track));
                }

                markWaitingInput();
            } else {
                done();
            }
        } else {
            // On a first run without an answer, the dialog is placed ahead and the task waits for
            // the user.
            insertBeforeSelfInChain(new McUiConfirm()
                    .setTitle("Delete track?")
                    .setMessage("The track will be deleted including on server")
                    .setConfirmListener(this));
            markWaitingInput();
        }
    }

    public McTrackDelete setAfterMerge() {
        isAfterMerge = true;
        return this;
    }

    public McTrackDelete setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }
}
