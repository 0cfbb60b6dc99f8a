package eu.quaneno.tasks.competitors;

import eu.quaneno.model.Competitor;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.List;

/**
 * Passes a server competitor list to the data set. McCompetitorsGet queues it ahead of itself.
 */
class McCompetitorsProcessListReceived extends Mc_Task {

    private List<Competitor> competitors;

    public McCompetitorsProcessListReceived() {
        setThreadType(0);
    }

    @Override
    public void process() {
        // A task queued without setCompetitors fails here instead of handing null onward.
        Utils.checkNonNull(
                competitors,
                "Need to call setCompetitors before enqueueing task");

        dataSet().processCompetitorsFromServer(competitors);
        done();
    }

    /**
     * Set the list of competitors to be processed
     *
     * @param competitors List of competitors as returned by server.
     * @return Self
     */
    public McCompetitorsProcessListReceived setCompetitors(List<Competitor> competitors) {
        Utils.checkNonNull(competitors, "Competitors cannot be null");
        this.competitors = competitors;
        return this;
    }
}
