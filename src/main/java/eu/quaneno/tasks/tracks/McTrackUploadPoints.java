/*
 * Uploads a local track's points that the server does not hold yet. For a track in progress it
 * repeats at the user's sync interval while tracking stays enabled. process inserts registration
 * or point loading ahead of itself as needed, then calls the API client and waits for
 * setSizeOnServer. That callback inserts McTrackSetSizeOnServer and then reschedules, retries
 * after 5 seconds, or finishes. Each finishing path ends the settings subscription and unsets the
 * data set's upload task.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;

public class McTrackUploadPoints extends Mc_ApiTask implements UserSettingsObserver {

    private Track track;

    /**
     * Records whether setTrack subscribed, so each finishing path unsubscribes only when needed
     * and only once.
     */
    private boolean userSettingsSubscriptionActive = false;

    public Track getTrack() {
        return track;
    }

    @Override
    public boolean equals(Object o) {
        return (o.getClass() == getClass()) ? ((McTrackUploadPoints) o).track == track : false;
    }

    public McTrackUploadPoints setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        Utils.checkTrue(track.isLocal(), "Track needs to be local");
        this.track = track;
        if (track.isInProgress()) {
            // The sync interval is taken as seconds, so for example 30 becomes a 30000 ms repeat
            // interval.
            setRepeatInterval(UserSettings.getInstance().getSyncInterval()*1000L);
            UserSettings.getInstance().subscribe(this);
            userSettingsSubscriptionActive = true;
        }
        return this;
    }

    @Override
    public void onUserSettingsChanged(int settingKey) {
        // Key 4 reloads the repeat interval and runs the task now. Key 7 only runs it now. Other
        // keys are ignored.
        if (settingKey == 4) {
            setRepeatInterval(UserSettings.getInstance().getSyncInterval()*1000L);
            resetExecutionTimeToNow();
            runScheduler();

        } else if (settingKey == 7) {
            resetExecutionTimeToNow();
            runScheduler();
        }
    }

    @Override
    public void process() {

        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        // Uploads only when local points outnumber the server's, for example 250 local against 200
        // on the server.
        if (track.getSize() > track.getSizeOnServer()) {

            if (track.getRemoteId() == 0) {
                insertBeforeSelfInChain(new McTrackRegister().setTrack(track));

            } else if (!track.isLoaded()) {
                insertBeforeSelfInChain(new McTrackLoadPoints().setTrack(track));

            } else {
                getApiClient().uploadTrackPoints(this);
                if (track.isInProgress()) {
                    dataSet().notifyMcCompetitorsGetUploadInProgress();
                }

                // waiting for setSizeOnServer to be called
                markWaitingInput();
            }
        } else if (!track.isInProgress() || getRepeatInterval() <= 0) { // not in progress or no repeat interval
            if (userSettingsSubscriptionActive) {
                UserSettings.getInstance().unsubscribe(this);
                userSettingsSubscriptionActive = false;
            }
            dataSet().unsetUploadTask(this);
            done();
        } else { // reset time
            // A repeating task stays scheduled, one interval ahead, only while tracking is
            // enabled. Otherwise it cleans up the same way as the non-repeating case.
            if (UserSettings.getInstance().isTrackingEnabled()) {
                resetExecutionTimeToInterval();
                dataSet().setUploadTask(this);
            } else {
                if (userSettingsSubscriptionActive) {
                    UserSettings.getInstance().unsubscribe(this);
                    userSettingsSubscriptionActive = false;
                }
                dataSet().unsetUploadTask(this);
                done();
            }
        }
    }

    public void setSizeOnServer(int sizeOnServer) {
        insertBeforeSelfInChain(new McTrackSetSizeOnServer().setTrack(track)
                .setSizeOnServer(sizeOnServer));

        // A repeating in-progress track waits a full interval. Otherwise points still missing, for
        // example 250 local against 200 reported, trigger a retry in 5 seconds. With all points
        // uploaded, the task cleans up and finishes. The check uses the reported size passed in.
        if (track.isInProgress() && (getRepeatInterval() > 0)) {
            resetExecutionTimeToInterval();
            markReady();
        } else if (track.getSize() > sizeOnServer) {
            setExecutionDelay(5000L); // repeat upload in 5 secs
            markReady();
        } else {
            if (userSettingsSubscriptionActive) {
                UserSettings.getInstance().unsubscribe(this);
                userSettingsSubscriptionActive = false;
            }
            dataSet().unsetUploadTask(this);
            done();
        }
        runScheduler();
    }
}
