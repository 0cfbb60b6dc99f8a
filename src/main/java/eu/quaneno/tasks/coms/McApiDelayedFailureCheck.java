/*
 * Runs the shared ApiClient's delayed failure check, then finishes. It passes on the reason
 * exactly as setReason stored it, which is null if setReason was never called.
 */
package eu.quaneno.tasks.coms;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.tasks.Mc_Task;

public class McApiDelayedFailureCheck extends Mc_Task {

    private String reason;


    @Override
    public void process() {
        ApiClient.getInstance().delayedFailureCheck(reason);

        done();
    }

    public McApiDelayedFailureCheck setReason(String reason) {

        this.reason = reason;

        return this;
    }
}
