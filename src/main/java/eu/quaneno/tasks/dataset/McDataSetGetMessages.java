/*
 * Loads chat messages for the event being watched and chains McDataSetSetMessages to apply them.
 * When no event is watched it chains nothing and just finishes.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.DataSetDbAdapter;
import eu.quaneno.model.Event;
import eu.quaneno.tasks.Mc_Task;

public class McDataSetGetMessages extends Mc_Task {

    @Override
    public void process() {
        Event eventWatching = dataSet().getEventWatching();
        if (dataSet().getEventWatching() != null) {
            addAfterSelfInChain(new McDataSetSetMessages()
                    .setEventWatching(eventWatching)
                    .setMessageList(DataSetDbAdapter.getInstance().loadChatMessages(eventWatching))
            );
        }
        done();
    }
}
