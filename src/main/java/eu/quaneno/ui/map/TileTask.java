/*
 * Carries one unit of tile work for a TileProvider: either one tile identified by layer, zoom, x
 * and y and tied to an event lock, optionally with a GpuTile to deliver to, or a list of waypoints
 * for an event. When run, the task hands itself to its provider. The provider reads the
 * coordinates, state and retry count, stores fetched bytes through setBitmap and moves the task on
 * with setState. Whether a tile task is still worth doing is left to its GpuTile.
 */
package eu.quaneno.ui.map;

import eu.quaneno.model.Point;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * A unit of tile work, processed by TileProvider
 */
class TileTask implements Runnable {


    /**
     * Null until setBitmap is called; getByteArray and getInputStream return or wrap whatever is
     * stored here.
     */
    private byte[] byteArray;
    private final int eventLock;
    private int layer;
    private GpuTile gpuTile;
    private int zoom;
    private int tileX;
    private int tileY;
    private int retries;
    /**
     * Starts at 0 with the GpuTile constructor, 2 with the constructor without a GpuTile, and 11
     * for waypoint tasks; only setState changes it afterwards.
     */
    private int state;
    private final TileProvider tileProvider;
    private final List<Point> unlockWaypoints;

    public TileTask(TileProvider provider, int layer, int zoom, int x, int y, int eventId, GpuTile gpuTile) {
        this.layer = layer;
        this.zoom = zoom;
        this.tileX = x;
        this.tileY = y;
        this.eventLock = eventId;
        this.unlockWaypoints = null;
        this.gpuTile = gpuTile;
        this.tileProvider = provider;
    }

    /**
     * Leaves gpuTile null, so isPureDownload returns true and verifyThatStillNeeded keeps the
     * task.
     */
    public TileTask(TileProvider provider, int layer, int zoom, int x, int y, int eventId) {
        this.layer = layer;
        this.zoom = zoom;
        this.tileX = x;
        this.tileY = y;
        this.eventLock = eventId;
        this.unlockWaypoints = null;
        this.state = 2;
        this.tileProvider = provider;
    }

    /**
     * A task carrying waypoints for eventId, starting in state 11. Layer and tile coordinates stay
     * 0, and no GpuTile is set.
     */
    public TileTask(TileProvider provider, int eventId, List<Point> waypoints) {
        this.tileProvider = provider;
        this.state = 11;
        this.eventLock = eventId;
        this.unlockWaypoints = waypoints;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public int getEventLock() {
        return eventLock;
    }

    public GpuTile getGpuTile() {
        return gpuTile;
    }

    /**
     * Wraps the stored array in a new stream on each call, so every caller reads from the start;
     * setBitmap must have stored an array first, because ByteArrayInputStream throws
     * NullPointerException on null.
     */
    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(getByteArray());
    }

    public int getL() {
        return layer;
    }

    public int getRetries() {
        return retries;
    }

    public int getState()
    {
        return state;
    }

    public List<Point> getUnlockWaypoints() {
        return unlockWaypoints;
    }

    public int getX() {
        return tileX;
    }

    public int getY() {
        return tileY;
    }

    public int getZ() {
        return zoom;
    }

    /**
     * Retries start at 0 and only this method raises them; the provider reads the count through
     * getRetries.
     */
    public void incrementRetries() {
        this.retries++;
    }

    public boolean isPureDownload() {
        return gpuTile == null;
    }

    @Override
    public void run() {
        // All work is delegated to the provider with this task as argument, on whatever thread
        // runs this Runnable.
        tileProvider.processTask(this);
    }

    public void setBitmap(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * Tasks without a GpuTile are always kept. Otherwise the GpuTile decides for this exact layer,
     * zoom, x and y.
     */
    public boolean verifyThatStillNeeded() {
        if (this.gpuTile != null) {
            return gpuTile.confirmNeed(layer, zoom, tileX, tileY);
        } else {
            return true;
        }
    }
}
