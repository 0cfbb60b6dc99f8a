/*
 * Callback that a tile download requester receives when its batch of tile downloads has finished.
 */
package eu.quaneno.tasks.tiles;

public interface McTilesGetRequester {
    void onBatchDone();
}
