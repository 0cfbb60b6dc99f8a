/*
 * Marks the data set as initialised, on thread type 0, and then finishes.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.tasks.Mc_Task;

public class McDataSetMarkInitialised extends Mc_Task {

    public McDataSetMarkInitialised() {
        setThreadType(0);
    }

    @Override
    public void process() {
        dataSet().setInitialised();
        done();
    }

}
