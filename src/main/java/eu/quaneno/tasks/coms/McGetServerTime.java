package eu.quaneno.tasks.coms;

import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_ApiTask;

public class McGetServerTime extends Mc_ApiTask {

    private ServerTimeRequester serverTimeRequester;
    private long timeOfRequest;

    @Override
    public void process() {
        Utils.checkNonNull(
                serverTimeRequester,
                "Need to call setRequestingTask before enqueueing task");
        // Taken just before the request so setServerTime can measure the round trip.
        timeOfRequest = System.currentTimeMillis();
        getApiClient().requestServerTime(this);
        markWaitingInput();
    }


    public void setServerTime(long remoteServerTime) {
        long diff = System.currentTimeMillis() - timeOfRequest;

        // When half the round trip is over 500 ms the reply is discarded and the request is
        // repeated after 5000 ms. For example, a 1200 ms round trip gives 600 ms and is retried.
        if (diff / 2 > 500L) {
            markReady();
            setExecutionDelay(5000L);
        } else {

            // we assume that the time of the reply on the server has been
            // about half the full round trip
            long latencyCompensation = diff / 2;

            // For example, a 400 ms round trip adds 200 ms to the server's value.
            serverTimeRequester.setServerTime(remoteServerTime + latencyCompensation);
            done();
        }
        // Called on both paths, to run the retry or to let the requester continue.
        runScheduler();
    }


    /**
     * Set a ServerTimeRequester to be given the server time once it is known
     *
     * @param serverTimeRequester The task requesting the server time.
     * @return Self
     */
    public McGetServerTime setServerTimeRequester(ServerTimeRequester serverTimeRequester) {
        Utils.checkNonNull(serverTimeRequester, "RequestingTask cannot be null");
        this.serverTimeRequester = serverTimeRequester;
        return this;
    }

}
