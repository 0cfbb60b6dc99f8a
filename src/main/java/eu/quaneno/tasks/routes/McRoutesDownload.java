/*
 * Fetches the route list from the server for a registered user. Without a user id it only inserts
 * a registration proposal and finishes. Otherwise it hands itself to the API client and waits. The
 * reply arrives through setRoutes, which queues the merge of the list into the data set and a task
 * that marks the waiting tasks done.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.R;
import eu.quaneno.coms.ApiClient;
import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.user.McUserProposeRegistration;

import java.util.ArrayList;
import java.util.Collection;

public class McRoutesDownload extends Mc_ApiTask {
    /**
     * 0 is the default, and the setter accepts only positive ids, so 0 means no id was set.
     */
    private int routeRemoteId = 0;

    @Override
    public boolean equals(Object obj) {
        if (obj.getClass() != getClass())
            return false;
        // Equal when the class and the remote id match, so two downloads both left at 0 compare
        // equal.
        return ((McRoutesDownload)obj).routeRemoteId == this.routeRemoteId;
    }

    public int getRouteRemoteId() {
        return routeRemoteId;
    }

    @Override
    public void process() {
        // A user id of 0 is treated as not registered, so no request is sent.
        if (UserSettings.getInstance().getUserId() == 0) {
            insertBeforeSelfInChain(
                    new McUserProposeRegistration()
                            .setSalesArgument(getString(R.string.sales_argument_register_for_routes))
            );
            done();
        }
        else {
            getApiClient().requestRoutes(this);
            markWaitingInput();
        }
    }

    public McRoutesDownload setRouteRemoteId(int routeRemoteId) {
        Utils.checkPositive(routeRemoteId, "routeRemoteId must be positive");
        this.routeRemoteId = routeRemoteId;
        return this;
    }

    /**
     * The follow-ups are passed in this order: first merge the received list, then mark
     * waitForTasks done.
     */
    public void setRoutes(ArrayList<ApiClient.RouteItem> routes, Collection<Mc_Task> waitForTasks) {
        addAfterSelfInChain(
                new McRoutesProcessListReceived()
                        .setRoutesReceived(routes),
                new McSetOtherTasksDone()
                        .setOtherTasks(waitForTasks)
        );
        done();
        runScheduler();
    }
}
