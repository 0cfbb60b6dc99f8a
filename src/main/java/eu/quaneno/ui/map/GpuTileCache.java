/*
 * Keeps a fixed pool of tiles, made once at the provider's tile size, and reuses them for the
 * tiles the view needs. requestLoadingIfMissing looks a position up in the index; on a miss it
 * takes the tile with the oldest access time, moves it to the new position and asks the provider
 * for that tile. drawIf asks every pooled tile to draw itself. Beyond the provider's maximum zoom,
 * tiles of the maximum level are drawn enlarged.
 */
package eu.quaneno.ui.map;

import android.graphics.Canvas;
import android.graphics.Paint;

class GpuTileCache {

	private final int zoomMax;

	final private GpuTile[] tiles;
	private final GpuTileCacheIndex index;

	public GpuTileCache(int size, boolean is16bpp) {
		zoomMax = TileProvider.getInstance().getZoomMax();

		tiles = new GpuTile[size];
		for (int i = 0; i < size; i++) {
			tiles[i] = new GpuTile(TileProvider.getInstance().getTileSize(), is16bpp);
		}

		index = new GpuTileCacheIndex(size);
	}

	/**
	 * Scans the whole pool; because of <=, ties go to the later tile. An empty pool fails on
	 * tiles[0].
	 */
	private GpuTile getTileOldestByAccess() {
		GpuTile result = tiles[0];
		long oldestAccess = result.getLastAccess();
		
		for (GpuTile newResult : tiles) {
			if (newResult.getLastAccess() <= oldestAccess) {
				result = newResult;
				oldestAccess = result.getLastAccess();
			}
		}

		return result;
	}


	public void drawIf(Canvas canvas, int z, int viewportWorldLeft, int viewportWorldTop, int viewportWorldRight, int viewportWorldBottom, Paint paint) {
		long currentTimeStamp = System.currentTimeMillis();

		int digitalZoom;
		digitalZoom = z - zoomMax;

		// Zoom past zoomMax is done by scaling; GpuTile.drawIf rejects more than 10 levels of it.
		if (digitalZoom < 0) {
			digitalZoom = 0;
		}



		for (GpuTile tile : tiles) {
			tile.drawIf(canvas, z, viewportWorldLeft, viewportWorldTop, viewportWorldRight, viewportWorldBottom, currentTimeStamp, digitalZoom, paint);
		}
	}

	public void requestLoadingIfMissing(int z, int x, int y) {
		int digitalZoomLevel = z - zoomMax;

		if (digitalZoomLevel < 0) {
			digitalZoomLevel = 0;
		}

		// E.g. zoomMax 18 and z 20 give digital zoom 2, tiles loaded at level 18, and x 1000
		// becomes column 250 of 262144.
		int loadZoomLevel = z - digitalZoomLevel;
		int NumberOfTilesRow = 1 << loadZoomLevel;
		int tx = (x >> digitalZoomLevel) % NumberOfTilesRow;
		int ty = y >> digitalZoomLevel;

		// Make sure we load only tiles on Y within the rows of the load zoom level
		if (ty < 0 || ty >= (NumberOfTilesRow)) {
			ty = -1;
		}

		if (ty != -1) {
			long currentTimeStamp = System.currentTimeMillis();
			GpuTile tile = index.get(0, loadZoomLevel, tx, ty);

			if (tile != null) {
				tile.setTimeStamp(currentTimeStamp);
			} else {
				tile = getTileOldestByAccess();
				tile.setTimeStamp(currentTimeStamp);

				// The tile's own coordinates object is its index key, so the tile leaves the index
				// before setCoordinates changes it and is added back after.
				index.remove(tile);
				tile.setCoordinates(0, loadZoomLevel, tx, ty);
				index.add(tile);

				TileProvider.getInstance().requestTile(0, loadZoomLevel, tx, ty, tile);
			}
		}
	}


	public void resetTiles() {
		for (GpuTile tile : tiles) {
			// Out of the index before its key is mutated; an emptied tile is not looked up again.
			index.remove(tile);
			tile.setCoordinates(0, 0, 0, 0);
			tile.setTileStateEmpty();
		}
	}

}
