/*
 * Removes the data set's unused routes in one step on thread type 0 and finishes at once.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.tasks.Mc_Task;

public class McRoutesDeleteUnused extends Mc_Task {
    public McRoutesDeleteUnused() {
        setThreadType(0);
    }

    @Override
    public void process() {
        dataSet().deleteUnusedRoutes();
        done();
    }
}
