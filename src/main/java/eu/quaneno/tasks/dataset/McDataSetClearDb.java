/*
 * Clears the data set's database, then finishes, leaving the thread type unset.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.tasks.Mc_Task;

public class McDataSetClearDb extends Mc_Task {

    @Override
    public void process() {
        dataSet().clearDb();
        done();
    }
}
