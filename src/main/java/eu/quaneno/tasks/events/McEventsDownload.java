/*
 * Downloads events from the server, either all of them (eventRemoteId 0) or a single one. Users
 * without a positive user id get McUserProposeRegistration instead of a request. The API answers
 * through setEvents(). That callback chains McSetOtherTasksDone, McRoutesDeleteUnused for full
 * downloads, and McEventsProcessListReceived, which merges the list into the data set, then
 * finishes and restarts the scheduler.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.R;
import eu.quaneno.coms.ApiClient;
import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRoutesDeleteUnused;
import eu.quaneno.tasks.user.McUserProposeRegistration;

import java.util.ArrayList;
import java.util.Collection;

public class McEventsDownload extends Mc_ApiTask {

    /**
     * 0 means a download of all events. setEventRemoteId() only accepts positive ids.
     */
    private int eventRemoteId = 0;

    /**
     * Equal when the target remote id matches, so two full downloads (both 0) compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o.getClass() != this.getClass()) {
            return false;
        }
        if (((McEventsDownload) o).eventRemoteId == this.eventRemoteId) {
            return true;
        }
        return false;
    }

    public int getEventRemoteId() {
        return eventRemoteId;
    }

    @Override
    public void process() {
        if (UserSettings.getInstance().getUserId() > 0) {
            int apiResult = getApiClient().requestEvents(this);
            // Results 0 and 1 leave the task waiting for the setEvents() callback. Any other
            // result finishes the task at once without receiving events.
            switch (apiResult) {
                case 0:
                case 1:
                    markWaitingInput();
                    break;
                default:
                    done();
                    break;
            }
        } else {
            addAfterSelfInChain(
                    new McUserProposeRegistration()
                            .setSalesArgument(getString(R.string.sales_argument_events)));
            done();
        }
    }

    public McEventsDownload setEventRemoteId(int eventRemoteId) {
        Utils.checkPositive(eventRemoteId, "eventRemoteId must be positive");
        this.eventRemoteId = eventRemoteId;
        return this;
    }

    public void setEvents(ArrayList<ApiClient.EventItem> eventItems,
                          Collection<Mc_Task> otherTasks) {
        addAfterSelfInChain(
                new McSetOtherTasksDone().setOtherTasks(otherTasks));
        // Unused routes are only cleaned up after a full download, since a single-event reply does
        // not cover every event.
        if (eventRemoteId == 0) {
            addAfterSelfInChain(
                    new McRoutesDeleteUnused());
        }
        addAfterSelfInChain(
                new McEventsProcessListReceived()
                        .setEventsReceived(eventItems));
        done();
        runScheduler();
    }
}
