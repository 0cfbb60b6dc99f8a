package eu.quaneno.tasks.competitors;

import eu.quaneno.tasks.Mc_Task;

/**
 * Task that configures the data set's download tasks
 */
public class McEventConfigureDownloadTask extends Mc_Task {

    @Override
    public void process() {
        // Finishes right after configuring and waits for nothing.
        dataSet().configureDownloadTasks();
        done();
    }
}
