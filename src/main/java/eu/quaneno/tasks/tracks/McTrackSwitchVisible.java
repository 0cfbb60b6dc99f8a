/*
 * Toggles a track's visibility. Hiding finishes at once. Showing also chains a move to the root
 * screen and a map fit to the track's drawable, so the track comes into view.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McMapFitToDrawable;

public class McTrackSwitchVisible extends Mc_Task {

    private Track track;

    public McTrackSwitchVisible setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");

        this.track = track;
        return this;
    }
    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        // The switch follows the visibility the track reports, and this task keeps no state of its
        // own.
        if (track.isReportedVisible()) {
            track.setVisible(false);
            done();
        } else {
            track.setVisible(true);
            addAfterSelfInChain(new McGoToScreen().toRoot(),
                    new McMapFitToDrawable().setPathDrawable(track));
            done();
        }
    }
}
