package eu.quaneno.tasks.chat;

import eu.quaneno.model.Competitor;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.List;

/**
 * Passes a competitor list received from the server to the data set's nick processing.
 */
class McNicksProcessListReceived extends Mc_Task {

    private List<Competitor> competitors;

    public McNicksProcessListReceived() {
        setThreadType(0);
    }

    @Override
    public void process() {
        // A task queued without setCompetitors fails here instead of handing null to the data set.
        Utils.checkNonNull(
                competitors,
                "Need to call setCompetitors before enqueueing task");

        dataSet().processNicksFromServer(competitors);
        done();
    }

    /**
     * Set the list of competitors to be processed
     *
     * @param competitors List of competitors as returned by server.
     * @return Self
     */
    public McNicksProcessListReceived setCompetitors(List<Competitor> competitors) {
        Utils.checkNonNull(competitors, "Competitors cannot be null");
        this.competitors = competitors;
        return this;
    }
}
