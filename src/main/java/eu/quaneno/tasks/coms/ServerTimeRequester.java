/*
 * Callback that receives a server time, which McGetServerTime has already adjusted for latency.
 */
package eu.quaneno.tasks.coms;

public interface ServerTimeRequester {
    public void setServerTime(long remoteServerTime);
}
