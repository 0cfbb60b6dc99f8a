/*
 * Fetches the user's track list from the server. With user id 0 it inserts a registration proposal
 * ahead of itself and finishes without a request. Otherwise it asks the API client and waits until
 * setTracks. That callback chains McTracksProcessListReceived with the received list and
 * McSetOtherTasksDone for the caller's tasks, then finishes and runs the scheduler.
 */
package eu.quaneno.tasks.tracks;

import eu.quaneno.R;
import eu.quaneno.coms.ApiClient;
import eu.quaneno.core.UserSettings;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.user.McUserProposeRegistration;

import java.util.ArrayList;
import java.util.Collection;

public class McTracksDownload extends Mc_ApiTask {

    @Override
    public void process() {
        if (UserSettings.getInstance().getUserId() == 0) {
            insertBeforeSelfInChain(new McUserProposeRegistration()
                    .setSalesArgument(getString(R.string.sales_argument_tracks))
            );
            done();
        } else {
            getApiClient().requestTracks(this);
            markWaitingInput();
        }
    }

    /**
     * otherTasks is passed on unchanged to McSetOtherTasksDone.
     */
    public void setTracks(ArrayList<ApiClient.TrackItem> tracks, Collection<Mc_Task> otherTasks) {
        addAfterSelfInChain(new McTracksProcessListReceived().setTracksReceived(tracks),
                new McSetOtherTasksDone().setOtherTasks(otherTasks));
        done();
        runScheduler();
    }
}
