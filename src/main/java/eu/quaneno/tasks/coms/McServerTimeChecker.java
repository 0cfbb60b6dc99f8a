package eu.quaneno.tasks.coms;

/**
 * Implemented by tasks that start a CheckServerTime and need its outcome.
 */
public interface McServerTimeChecker {
    /**
     * Called to notify the result of the server time request.
     *
     * @param success whether the server time is deemed accurate or not.
     */
    public void setServerTimeCheckResult(boolean success);
}
