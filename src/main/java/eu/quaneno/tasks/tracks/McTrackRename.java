/*
 * Lets the user rename a track through an input dialog. The first process call inserts McUiInput
 * ahead of itself with this task as listener. Once the dialog has confirmed or rejected, a later
 * call takes the entered text as the new name on confirm and finishes either way.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiInput;

public class McTrackRename extends Mc_Task {

    private Track track;
    private boolean isNew;

    public McTrackRename setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    /**
     * Switches the dialog to post-save wording, with a message and "Later" instead of "Cancel".
     */
    public McTrackRename flagAsNewTrack() {
        this.isNew = true;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return (o.getClass() == getClass()) ? ((McTrackRename) o).track == track : false;
    }

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");
        // Neither state set means the dialog has not answered yet.
        if (!isRejected() && !isConfirmed()) {
            insertBeforeSelfInChain(new McUiInput().setTitle("Rename Track")
                    .setMessage(isNew ? "The track has been saved. Rename now?" : null)
                    .setPositiveButtonText(isNew ? "Rename now" : "Rename")
                    .setNegativeButtonText(isNew ? "Later" : "Cancel")
                    .setInitialText(track.getName())
                    .setUserInputListener(this));
        } else {
            if (isConfirmed()) {
                // getText holds what the user entered in the dialog, which started from the
                // current name.
                track.setName(getText());
            }
            done();
        }
    }
}
