/*
 * Holds one map tile bitmap with its tile position and draws it when it overlaps the view.
 * setCoordinates gives it a position and state 2, setBitmap or setTileStateLoaded set state 3, and
 * setTileStateEmpty sets 0. drawIf paints the bitmap only in state 3 and otherwise fills the tile
 * area with the given paint. Each draw that passes the overlap test refreshes lastAccess, which
 * GpuTileCache reads to pick the tile to reuse.
 */
package eu.quaneno.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import eu.quaneno._CONFIG;

class GpuTile {

	private final int tileSize;
	private Bitmap tile;
	private final Coordinates coordinates;
	private final Rect tCoordinates;
	private final Rect sCoordinates;
	private int state;
	/**
	 * Pixel bounds of the tile at its own zoom level, set by setCoordinates; drawIf shifts them
	 * left by the digital zoom.
	 */
	private int mLeft, mTop, mRight, mBottom;
	private long lastAccess;

	public GpuTile(int pTileSize, boolean is16bpp) {
		tileSize = pTileSize;
		coordinates = new Coordinates(0, 0, 0, 0);
		tCoordinates = new Rect();
		sCoordinates = new Rect(0, 0, pTileSize, pTileSize);

		state = 0;

		// With hardware tiles enabled no bitmap is made here, and tile stays null until setBitmap
		// supplies one.
		if (_CONFIG.HARDWARE_TILES == false) {
			if (is16bpp == false) {
				tile = Bitmap.createBitmap(pTileSize, pTileSize, Bitmap.Config.ARGB_8888);
			} else {
				tile = Bitmap.createBitmap(pTileSize, pTileSize, Bitmap.Config.ARGB_4444);
			}

			tile.setHasAlpha(false);
		}
	}


	/**
	 * The l argument is not passed on; only x, y and z are compared.
	 */
	public boolean confirmNeed(int l, int z, int x, int y) {
		return coordinates.samePosition(x, y, z);
	}

	public void drawIf(Canvas canvas, int origZ, int viewLeft, int viewTop, int viewRight, int viewBottom, long timeStamp, int digitalZoom, Paint paint) {
		if (digitalZoom < 0 || digitalZoom > 10) {
			throw new IllegalArgumentException("digitalZoom can be only int between 0 and 10");
		}

		// Make sure this tile is used for requested z level
		if ((origZ - digitalZoom) != coordinates.z) {
			return;
		}

		int l = mLeft << digitalZoom;
		int t = mTop << digitalZoom;
		int r = mRight << digitalZoom;
		int b = mBottom << digitalZoom;

		int ts = tileSize;

		// World width in pixels at origZ; e.g. 256-pixel tiles at origZ 2 give 1024, and viewLeft
		// -100 wraps to 924.
		int offset = ts << origZ;

		// Wrap the horizontal view position into the world width
		int wrappedLeft = ((viewLeft % offset) + offset) % offset;

		// The right bound is the view's right edge moved by the same amount as the wrapped left
		// edge.
		if (b < viewTop || t > viewBottom || r < wrappedLeft || l > wrappedLeft - viewLeft + viewRight) {
			return;
		}

		lastAccess = timeStamp;


		ts = ts << digitalZoom;

		int cL = l - wrappedLeft;
		int cT = t - viewTop;

		tCoordinates.set(cL, cT, cL + ts, cT + ts);

		if (state == 3) {
			canvas.drawBitmap(tile, sCoordinates, tCoordinates, null);
		} else {
			canvas.drawRect(tCoordinates, paint);
		}
	}

	public Bitmap getBitmap() {
		return tile;
	}

	public Coordinates getCoordinates() {
		return coordinates;
	}

	public long getLastAccess() {
		return lastAccess;
	}

	public void setBitmap(Bitmap newTile) {
		tile = newTile;

		setTileStateLoaded();
	}

	public void setCoordinates(int l, int z, int x, int y) {
		state = 2;

		coordinates.set(x, y, z, l);
		mLeft = x * tileSize;
		mTop = y * tileSize;

		mRight = mLeft + tileSize;
		mBottom = mTop + tileSize;
	}

	public void setTileStateEmpty() {
		state = 0;
	}

	public void setTileStateLoaded() {
		state = 3;
	}

	public void setTimeStamp(long timeStamp) {
		lastAccess = timeStamp;
	}
}
