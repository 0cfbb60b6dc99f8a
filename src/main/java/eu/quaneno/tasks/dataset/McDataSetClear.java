/*
 * Clears the data set's data on thread type 0, then finishes.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.tasks.Mc_Task;

public class McDataSetClear extends Mc_Task {

    public McDataSetClear() {
        setThreadType(0);
    }

    @Override
    public void process() {
        dataSet().clearData();
        done();
    }
}
