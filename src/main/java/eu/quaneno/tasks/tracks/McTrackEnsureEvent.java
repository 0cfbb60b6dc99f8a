/*
 * Links a track to its event, found in the data set by the track's event remote id. If the event
 * is missing, the first run places an event download ahead of itself. If the event is still
 * missing on the next run, the task logs the error, queues a data inconsistency warning and ends.
 * A track with event remote id 0 needs nothing, so the task ends at once.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Event;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.ui.McUiWarning;

public class McTrackEnsureEvent extends Mc_Task {
    private Track track;

    /**
     * Set when the download is queued, so a second miss is treated as the event being absent from
     * the server too.
     */
    private boolean downloadAlreadyRequestedHere = false;

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        int eventRemoteId = track.getEventRemoteId();

        if (eventRemoteId != 0) {
            Event event = dataSet().getEventByRemoteId(eventRemoteId);

            if (event == null) {
                if (downloadAlreadyRequestedHere) {
                    String error = "Event remoteId=" + eventRemoteId + " on trackRemoteId=" + track.getRemoteId() + " not found including on the server";
                    UsageLogger.getInstance().logError(error);

                    addAfterSelfInChain(new McUiWarning()
                            .setTitle("Data inconsistency")
                            .setMessage(error));
                    done();
                } else {
                    downloadAlreadyRequestedHere = true;
                    insertBeforeSelfInChain(new McEventsDownload().setEventRemoteId(eventRemoteId));
                }
            } else {
                track.setEvent(event);
                done();
            }
        } else {
            done();
        }
    }

    public McTrackEnsureEvent setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }
}
