/*
 * Loads tracks, routes and events from the database adapter, in that order. It then chains a
 * McDataSetSetLists after itself to apply them, and finishes.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.DataSetDbAdapter;
import eu.quaneno.tasks.Mc_Task;

public class McDataSetGetLists extends Mc_Task {

    @Override
    public void process() {
        addAfterSelfInChain(new McDataSetSetLists()
                .setTrackList(DataSetDbAdapter.getInstance().loadTracks())
                .setRouteList(DataSetDbAdapter.getInstance().loadRoutes())
                .setEventList(DataSetDbAdapter.getInstance().loadEvents())

        );
        done();
    }
}
