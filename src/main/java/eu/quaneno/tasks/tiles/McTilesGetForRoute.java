/*
 * Downloads map tiles along a chosen route, one zoom band at a time, from level 4 up to level 17.
 * Each run first checks for a running batch and for rejection. If no route is set, it asks for one
 * through a picker placed ahead of itself, and it loads the route's points first if needed. Each
 * batch covers zoomMin to zoomMax. When the tile provider reports missing tiles, the task waits
 * until onBatchDone moves it to the next band; when nothing is missing, it advances the band
 * itself. setMapSize must be called before the task runs.
 */
package eu.quaneno.tasks.tiles;

import android.annotation.SuppressLint;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteLoadPoints;
import eu.quaneno.tasks.routes.McRoutePicker;
import eu.quaneno.tasks.routes.RouteSelectedListener;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.map.TileProvider;

public class McTilesGetForRoute extends Mc_Task implements RouteSelectedListener, McTilesGetRequester {
    private Route route;

    private int zoomMin;
    private int zoomMax;

    private int layer;

    private int radiusInTilesX;
    private int radiusInTilesY;

    /**
     * Sum of missing tiles over every band; it stays zero only if no band found anything to fetch.
     */
    private int countMissingTotal;

    public McTilesGetForRoute() {
        super();

        zoomMin = 4;
        // The first band is 4 to 15, since Math.min(17, 15) is 15; each later band is a single
        // level.
        zoomMax = Math.min(17, 15);

        countMissingTotal = 0;
    }

    @Override
    public void onBatchDone() {
        // Called when a batch finishes; it moves to the next single-level band, so after 4–15
        // comes 16–16, and after that 17–17.
        zoomMin = zoomMax + 1;
        zoomMax++;

        // Past level 17 every band has been fetched, so the task ends; otherwise it is marked
        // ready and the scheduler runs, so process fetches the next band.
        if (zoomMin <= 17) {
            markReady();
            runScheduler();
        } else {
            done();
        }
    }

    @Override
    public void onRouteSelected(Route route) {
        // A null route from the picker rejects the task, and the next run then ends it.
        if (route != null) {
            this.route = route;
            return;
        }

        reject();
    }

    @Override
    @SuppressLint({"DefaultLocale", "StringFormatInvalid"})
    public void process() {
        Utils.checkPositive(radiusInTilesX, "Need to call setMapSize before enqueueing task");
        Utils.checkPositive(radiusInTilesY, "Need to call setMapSize before enqueueing task");

        if (TileProvider.getInstance().batchInProgress()) {
            addAfterSelfInChain(new McUiWarning()
                    .setTitle(getString(R.string.map_title_tile_caching_in_progress))
                    .setMessage(getString(R.string.map_message_tile_caching_in_progress)));
            done();
        } else if (isRejected()) {
            done();
        } else if (route == null) {
            insertBeforeSelfInChain(new McRoutePicker()
                    .setTitle(getString(R.string.map_title_route_picker))
                    .setMessage(getString(R.string.map_message_route_picker))
                    .setRouteSelectedListener(this));
        } else {
            TileProvider.getInstance().setFlagCachingStopRequested(false);

            // Unloaded points are fetched by a task placed ahead of this one, and the band stays
            // unchanged for the next run.
            if (!route.isLoaded()) {
                insertBeforeSelfInChain(new McRouteLoadPoints()
                        .setRoute(route));
            } else if (route.getSize() > 0) {
                obtainNewStatusMessage();
                // The task passes itself as the requester so that the provider can call
                // onBatchDone on it.
                int countMissing = TileProvider.getInstance().getTilesForRoute(route, radiusInTilesX, radiusInTilesY, layer, zoomMin, zoomMax, this, getStatusMessage());

                countMissingTotal += countMissing;

                if (countMissing == 0) {
                    // At the last band, the nearly-full warning appears only if no band at all had
                    // tiles missing.
                    if (zoomMax == 17) {
                        if (countMissingTotal == 0) {
                            addAfterSelfInChain(new McUiWarning()
                                    .setTitle(getString(R.string.map_title_database_nearly_full))
                                    .setMessage(getString(R.string.map_message_database_nearly_full, TileProvider.getInstance().getTileCount())));
                        }

                        done();
                    } else {
                        // Nothing is missing in this band, so the task skips to the next single
                        // level, for example from 4–15 to 16–16.
                        zoomMax++;
                        zoomMin = zoomMax;
                    }
                } else {
                    // Tiles are being fetched, so the task waits for onBatchDone.
                    markWaitingInput();
                }
            } else {
                UsageLogger.getInstance().logUsage("tiles", "Tiles download for route remoteId=" + route.getRemoteId() + " found route empty");
                done();
            }
        }
    }

    public McTilesGetForRoute setLayer(int layer) {
        this.layer = layer;
        return this;
    }

    public McTilesGetForRoute setMapSize(int radiusInTilesX, int radiusInTilesY) {
        Utils.checkPositive(radiusInTilesX, "MapWidth must be positive");
        Utils.checkPositive(radiusInTilesY, "MapWidth must be positive");

        this.radiusInTilesX = radiusInTilesX;
        this.radiusInTilesY = radiusInTilesY;

        return this;
    }

    public McTilesGetForRoute setRoute(Route route) {
        Utils.checkNonNull(route, "Route cannot be null");

        this.route = route;
        return this;
    }
}
