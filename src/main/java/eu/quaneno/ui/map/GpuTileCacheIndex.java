/*
 * Maps tile coordinates to pooled tiles, using each tile's own coordinates object as the key. get
 * fills one reused coordinates object instead of allocating one per call.
 */
package eu.quaneno.ui.map;

import java.util.HashMap;

class GpuTileCacheIndex {

	private HashMap<Coordinates, GpuTile> hashMap;
	private Coordinates tempCoordinates;

	public GpuTileCacheIndex(int capacity) {
		this.hashMap = new HashMap<Coordinates, GpuTile>(capacity);
		this.tempCoordinates = new Coordinates(0, 0, 0, 0);
	}

	public void add(GpuTile gpuTile) {
		hashMap.put(gpuTile.getCoordinates(), gpuTile);
	}

	public GpuTile get(int l, int z, int x, int y) {
		tempCoordinates.set(x, y, z, l);

		return hashMap.get(tempCoordinates);
	}

	public void remove(GpuTile gpuTile) {
		hashMap.remove(gpuTile.getCoordinates());
	}

}
