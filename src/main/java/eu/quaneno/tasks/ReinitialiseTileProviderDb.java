/*
 * Rebuilds the map tile provider's database, then finishes.
 */
package eu.quaneno.tasks;

import eu.quaneno.ui.map.TileProvider;

public class ReinitialiseTileProviderDb extends Mc_Task {

	@Override
	public void process() {
		TileProvider.getInstance().initialiseDb();
		done();
	}
	
}
