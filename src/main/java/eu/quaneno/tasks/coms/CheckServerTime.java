package eu.quaneno.tasks.coms;

import eu.quaneno._CONFIG;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;

/**
 * Check that the local time is close enough to the server time
 */
public class CheckServerTime extends Mc_ApiTask implements ServerTimeRequester {

    private McServerTimeChecker requestingTask;
    /**
     * Up to five mismatching server replies are tolerated before the check is reported as failed.
     */
    private int attemptsRemaining = 5;

    @Override
    public void process() {
        Utils.checkNonNull(
                requestingTask,
                "Need to call setRequestingTask before enqueueing task"
        );
        // Each run queues a new McGetServerTime ahead of itself and waits for its reply in
        // setServerTime.
        insertBeforeSelfInChain(new McGetServerTime().setServerTimeRequester(this));
        markWaitingInput();
    }

    /**
     * Set a McServerTimeChecker task to be notified when the success of the time check is known
     *
     * @param requestingTask The task requesting the check.
     * @return Self
     */
    public CheckServerTime setRequestingTask(McServerTimeChecker requestingTask) {
        Utils.checkNonNull(requestingTask, "RequestingTask cannot be null");
        this.requestingTask = requestingTask;
        return this;
    }

    @Override
    public void setServerTime(long remoteServerTime) {
        // The reply already includes half the round trip. A difference below MAX_TIME_DIFF in
        // either direction passes.
        if (Math.abs(System.currentTimeMillis() - remoteServerTime) < _CONFIG.MAX_TIME_DIFF) {
            requestingTask.setServerTimeCheckResult(true);
            done();
        } else {
            attemptsRemaining--;
            // The fifth mismatch reports failure. Earlier mismatches mark the task ready so
            // process asks again.
            if (attemptsRemaining < 1) {
                requestingTask.setServerTimeCheckResult(false);
                done();
            } else {
                // retry the server time request
                markReady();
            }
        }
    }
}
