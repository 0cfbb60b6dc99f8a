package eu.quaneno.tasks.coms;

import eu.quaneno.tasks.Mc_ApiTask;

/**
 * One-step API task. The API client is given this task so it can deliver the result.
 */
public class McIdentify extends Mc_ApiTask {
    @Override
    public void process() {

        // Send the identify request and wait for the result
        getApiClient().identify(this);
        markWaitingInput();
    }
}
