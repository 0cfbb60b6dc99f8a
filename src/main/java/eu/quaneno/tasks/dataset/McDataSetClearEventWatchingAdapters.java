/*
 * Empties the data set's chat room and then its competitors list, on thread type 0.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.tasks.Mc_Task;

public class McDataSetClearEventWatchingAdapters extends Mc_Task {

    public McDataSetClearEventWatchingAdapters() {
        setThreadType(0);
    }

    @Override
    public void process() {
        dataSet().clearChatRoom();
        dataSet().clearCompetitorsList();
        done();
    }
}
