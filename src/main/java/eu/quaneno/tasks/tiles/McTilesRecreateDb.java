/*
 * Has the tile provider recreate its tile database, then marks itself done in the same run.
 */
package eu.quaneno.tasks.tiles;

import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.ui.map.TileProvider;

public class McTilesRecreateDb extends Mc_Task {
    @Override
    public void process() {
        TileProvider.getInstance().recreateDatabase();
        done();
    }
}
