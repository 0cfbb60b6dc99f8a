/*
 * Downloads the map tiles covering a rectangle at one zoom level after the user confirms.
 * setMapSize and setArea must be called before the task runs, or process fails its positive
 * checks. Process refuses zooms below 11 and refuses while another tile batch is running, each
 * time queueing a warning and ending. Otherwise it puts a confirmation dialog ahead of itself, and
 * on the run after confirmation it hands the area to the tile provider with a fresh status
 * message.
 */
package eu.quaneno.tasks.tiles;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.map.TileProvider;

public class McTilesGetForArea extends Mc_Task {
    /**
     * Both radii stay zero until setMapSize is called, so process checks them before doing
     * anything.
     */
    private int radiusInTilesX;
    private int radiusInTilesY;

    private int zoom;
    private double xMin;
    private double yMin;
    private double xMax;
    private double yMax;

    /**
     * Tile layer passed to the provider; it stays 0 unless setLayer is called.
     */
    private int layer;

    @Override
    public void process() {
        Utils.checkPositive(radiusInTilesX, "Need to call setMapSize before enqueueing task");
        Utils.checkPositive(radiusInTilesY, "Need to call setMapSize before enqueueing task");
        Utils.checkPositive(zoom, "Need to call setArea before enqueueing task");

        // Any zoom of 10 or lower is refused outright, before a confirmation is ever asked.
        if (zoom < 11) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.map_title_area_download_zoom_too_low))
                    .setMessage(getString(R.string.map_message_area_download_zoom_too_low, zoom)));
            done();
        } else if (TileProvider.getInstance().batchInProgress()) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.map_title_tile_caching_in_progress))
                    .setMessage(getString(R.string.map_message_tile_caching_in_progress)));
            done();
        } else if (!isConfirmed() && !isRejected()) {
            insertBeforeSelfInChain(new McUiConfirm()
                    .setConfirmListener(this)
                    .setTitle(getString(R.string.map_title_tile_download_warning))
                    .setMessage(getString(R.string.map_message_tile_download_warning)));
        } else if (isConfirmed()) {
            // Clears any earlier stop request so that this batch is not halted at once.
            TileProvider.getInstance().setFlagCachingStopRequested(false);
            obtainNewStatusMessage();

            int countMissing = TileProvider.getInstance().getTilesForArea(radiusInTilesX, radiusInTilesY, layer, zoom, xMin, yMin, xMax, yMax, getStatusMessage());

            // Zero missing tiles is read as the tile store being nearly full, and the warning
            // shows the current tile count.
            if (countMissing == 0) {
                addAfterSelfInChain(new McUiWarning()
                        .setTitle(getString(R.string.map_title_database_nearly_full))
                        .setMessage(getString(R.string.map_message_database_nearly_full, TileProvider.getInstance().getTileCount())));
            }

            done();
        } else {
            done();
        }
    }

    /**
     * Each value is checked before any field is assigned.
     */
    public McTilesGetForArea setArea(int zoom, double xMin, double yMin, double xMax, double yMax) {
        Utils.checkPositive(zoom, "zoom must be positive");
        Utils.checkPositive(xMin, "xMin must be positive");
        Utils.checkPositive(yMin, "yMin must be positive");
        Utils.checkPositive(xMax, "xMax must be positive");
        Utils.checkPositive(yMax, "yMax must be positive");

        this.zoom = zoom;
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;

        return this;
    }

    public McTilesGetForArea setLayer(int layer) {
        this.layer = layer;
        return this;
    }

    public McTilesGetForArea setMapSize(int radiusInTilesX, int radiusInTilesY) {
        Utils.checkPositive(radiusInTilesX, "MapWidth must be positive");
        Utils.checkPositive(radiusInTilesY, "MapWidth must be positive");

        this.radiusInTilesX = radiusInTilesX;
        this.radiusInTilesY = radiusInTilesY;

        return this;
    }
}
