package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.map.Map;
import eu.quaneno.ui.map.MapView;
import eu.quaneno.ui.map.TileProvider;
import eu.quaneno.ui.pages.TilesManagementPage;

/** Offline tiles: caching from Config2Widget, the tiles management page and an unreadable tile database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class TilesTest {
    private Host host;
    private Map map;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void launch() throws Exception {
        host = new Host();
        host.launch();
        map = ((MapView) host.activity.findViewById(R.id.map)).map;
        host.runUntil(() -> map.getZoom() > 0 && TileProvider.getInstance().isDbInitialised(), 10000);
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
        host.run(100);
    }

    /** Waits for a new dialog whose text contains the given words. */
    private Dialog dialog(String text) {
        return dialog(text, 20000);
    }

    private Dialog dialog(String text, long millis) {
        Dialog[] found = { null };
        host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && texts(d).contains(text))
                found[0] = d;
            return found[0] != null;
        }, millis);
        return found[0];
    }

    private static String texts(Dialog d) {
        StringBuilder all = new StringBuilder();
        collect(d.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(android.view.View view, StringBuilder all) {
        if (view instanceof TextView && view.getVisibility() == android.view.View.VISIBLE)
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), all);
    }

    /** Tiles of the area that the visible-area button caches (the view and the margin, zoom 4 to 17) missing in the database. */
    private int missingInArea() throws Exception {
        SQLiteDatabase db = (SQLiteDatabase) field("tileCacheDB");
        int missing = 0;
        for (int z = 4; z <= 17; z++) {
            double scale = Math.pow(2, z - map.getZoom());
            int x0 = (int) (map.getXMin() * scale) / 256 - map.getMapRadiusInTilesX();
            int x1 = (int) (map.getXMax() * scale) / 256 + map.getMapRadiusInTilesX();
            int y0 = (int) (map.getYMin() * scale) / 256 - map.getMapRadiusInTilesY();
            int y1 = (int) (map.getYMax() * scale) / 256 + map.getMapRadiusInTilesY();
            missing += (x1 - x0 + 1) * (y1 - y0 + 1) - (int) DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM (SELECT DISTINCT x,y FROM tiles WHERE z=? AND x>=? AND x<=? AND y>=? AND y<=?)",
                    new String[] { "" + z, "" + x0, "" + x1, "" + y0, "" + y1 });
        }
        return missing;
    }

    private void answer(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        host.run(200);
    }

    /**
     * Below zoom 11 the visible area is refused; at zoom 17 it is confirmed, progress shows on the
     * status line, the summary counts every tile of the area that was missing, and all of them
     * are in the database then.
     */
    @Test
    public void cachesTheVisibleArea() throws Exception {
        launch();
        while (map.getZoom() > 10)
            click(R.id.map_button_zoom_out);
        click(R.id.button_fragment_left);
        click(R.id.button_fragment_left);
        click(R.id.button_cache_tiles_area);
        answer(dialog("Area too large"), DialogInterface.BUTTON_POSITIVE);

        while (map.getZoom() < 17)
            click(R.id.map_button_zoom_in);
        // the map's own tiles of the view are in before the area is counted
        MapTest.waitForTiles(host);
        int missing = missingInArea();
        click(R.id.button_cache_tiles_area);
        answer(dialog("Download map"), DialogInterface.BUTTON_POSITIVE);
        TextView status = host.activity.findViewById(R.id.statusLine);
        host.runUntil(() -> status.getText().toString().startsWith("Downloading map tiles"), 20000);
        // some 700 tiles, one download at a time
        Dialog done = dialog("Map download finished", 90000);
        String summary = texts(done);
        answer(done, DialogInterface.BUTTON_POSITIVE);
        Matcher m = Pattern.compile("(\\d+) map tiles downloaded \\(zoom 4 to 17\\).*The map cache now holds (\\d+) tiles", Pattern.DOTALL).matcher(summary);
        assertTrue(summary, m.find());
        assertTrue(missing > 14);
        assertEquals(missing, Integer.parseInt(m.group(1)));
        assertEquals(0, missingInArea());
        assertEquals(TileProvider.getInstance().getTileCount(), Integer.parseInt(m.group(2)));
        host.runUntil(() -> status.getText().length() == 0, 5000);
    }

    /** The route button asks for a route, then caches the tiles along it band by band up to zoom 17. */
    @Test
    public void cachesTheTilesOfARoute() throws Exception {
        host = new Host();
        MainActivity activity = RoutesTest.start(host);
        RoutesTest.register(host, "cacher@example.com");
        RoutesTest.openWithTheApp(host, activity, "hill.gpx", "hill", 50.0, 14.0, 50.0003, 14.0);
        activity.onBackPressed();
        host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
        click(R.id.button_fragment_left);
        click(R.id.button_fragment_left);
        int before = TileProvider.getInstance().getTileCount();
        click(R.id.button_cache_tiles_route);
        host.runUntil(() -> RoutesTest.dialog() != null && RoutesTest.dialog().isShowing() && RoutesTest.dialog().findViewById(R.id.route_picker_recycler_view) != null, 10000);
        RoutesTest.row(host, RoutesTest.dialog().findViewById(R.id.route_picker_recycler_view), "hill").findViewById(R.id.route_info).performClick();
        String summary;
        do {
            Dialog done = dialog("Map download finished", 180000);
            summary = texts(done);
            answer(done, DialogInterface.BUTTON_POSITIVE);
        } while (!summary.contains("to 17)"));
        Matcher m = Pattern.compile("(\\d+) map tiles downloaded \\(zoom 17 to 17\\).*The map cache now holds (\\d+) tiles", Pattern.DOTALL).matcher(summary);
        assertTrue(summary, m.find());
        assertTrue(Integer.parseInt(m.group(1)) > 0);
        assertEquals(TileProvider.getInstance().getTileCount(), Integer.parseInt(m.group(2)));
        assertTrue(TileProvider.getInstance().getTileCount() > before + Integer.parseInt(m.group(1)));
    }

    /** The tiles page shows the database's figures; clearing it (confirmed) leaves it empty. */
    @Test
    public void tilesPageShowsFiguresAndClears() throws Exception {
        launch();
        host.runUntil(() -> TileProvider.getInstance().getTileCount() > 0, 10000);
        click(R.id.button_fragment_left);
        click(R.id.button_fragment_left);
        click(R.id.button_tiles_manage);
        host.runUntil(() -> host.activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof TilesManagementPage, 5000);
        Fragment page = host.activity.getSupportFragmentManager().findFragmentById(R.id.main);
        TextView count = page.getView().findViewById(R.id.text_tiles_count);
        host.run(1200);
        assertEquals(String.valueOf(TileProvider.getInstance().getTileCount()), count.getText().toString());
        assertEquals("0", ((TextView) page.getView().findViewById(R.id.text_tiles_locked_count)).getText().toString());
        assertTrue(((TextView) page.getView().findViewById(R.id.text_size_on_disk)).getText().toString().matches("\\d+[.,]\\d MB"));
        assertTrue(((TextView) page.getView().findViewById(R.id.text_free_storage)).getText().toString().matches("\\d+[.,]\\d MB"));

        ((Button) page.getView().findViewById(R.id.button_clear_tiles)).performClick();
        host.run(100);
        answer(dialog("Delete all map tiles?"), DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> "0".equals(count.getText().toString()), 5000);
        assertEquals(0, TileProvider.getInstance().getTileCount());
    }

    /**
     * A tile database that can't be opened at start brings McTilesCorruptDb's three choices;
     * "Reset when the app closes" makes a new database.
     */
    @Test
    public void unreadableDatabaseOffersChoices() throws Exception {
        File[] folders = RuntimeEnvironment.getApplication().getExternalFilesDirs(null);
        File db = new File(folders.length >= 2 && folders[1] != null ? folders[1] : folders[0], "QuaneNo-Tiles.db");
        // a folder where the database file should be can't be opened as a database
        assertTrue(db.mkdirs());
        host = new Host();
        host.launch();
        Dialog choice = dialog("Reset when the app closes");
        assertTrue(texts(choice).contains("Reset now"));
        assertTrue(texts(choice).contains("Do not reset"));
        choice.findViewById(R.id.dialogSelect_button_second).performClick();
        host.runUntil(() -> db.isFile() && TileProvider.getInstance().isDbInitialised(), 5000);
    }

    private static Object field(String name) throws Exception {
        return MapTest.member(TileProvider.getInstance(), name);
    }

    /** Caching stopped after some tiles of the area are in (while the network was away): the batch closes, its status line goes and the wake lock is released. */
    @Test
    public void stoppedAreaCachingClosesTheBatch() throws Exception {
        launch();
        while (map.getZoom() < 17)
            click(R.id.map_button_zoom_in);
        MapTest.waitForTiles(host);
        click(R.id.button_fragment_left);
        click(R.id.button_fragment_left);
        click(R.id.button_cache_tiles_area);
        answer(dialog("Download map"), DialogInterface.BUTTON_POSITIVE);
        TextView status = host.activity.findViewById(R.id.statusLine);
        host.runUntil(() -> status.getText().toString().matches("Downloading map tiles: ([2-9]\\d|\\d{3,}) of .*"), 30000);
        // the network goes: the download under way ends, the rest wait; the user stops caching, the network comes back
        host.networkLost();
        host.run(1000);
        TileProvider.getInstance().setFlagCachingStopRequested(true);
        host.networkAvailable();
        host.runUntil(() -> !TileProvider.getInstance().batchInProgress() && status.getText().length() == 0, 20000);
        assertFalse(((android.os.PowerManager.WakeLock) field("wakeLockTileDownload")).isHeld());
    }

    /** An area whose tiles are all cached downloads nothing, and the wake lock taken for it is released. */
    @Test
    public void cachedAreaReleasesTheWakeLock() throws Exception {
        launch();
        while (map.getZoom() < 17)
            click(R.id.map_button_zoom_in);
        MapTest.waitForTiles(host);
        // every tile of the area is stored (as a copy of a tile the map fetched)
        SQLiteDatabase db = (SQLiteDatabase) field("tileCacheDB");
        for (int z = 4; z <= 17; z++) {
            double scale = Math.pow(2, z - map.getZoom());
            int x0 = (int) (map.getXMin() * scale) / 256 - map.getMapRadiusInTilesX();
            int x1 = (int) (map.getXMax() * scale) / 256 + map.getMapRadiusInTilesX();
            int y0 = (int) (map.getYMin() * scale) / 256 - map.getMapRadiusInTilesY();
            int y1 = (int) (map.getYMax() * scale) / 256 + map.getMapRadiusInTilesY();
            for (int x = x0; x <= x1; x++)
                for (int y = y0; y <= y1; y++)
                    db.execSQL("INSERT OR IGNORE INTO tiles SELECT 0,?,?,?,tile FROM tiles LIMIT 1", new Object[] { z, x, y });
        }
        assertEquals(0, missingInArea());
        click(R.id.button_fragment_left);
        click(R.id.button_fragment_left);
        click(R.id.button_cache_tiles_area);
        answer(dialog("Download map"), DialogInterface.BUTTON_POSITIVE);
        answer(dialog("No tile was downloaded"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(TileProvider.getInstance().batchInProgress());
        assertFalse(((android.os.PowerManager.WakeLock) field("wakeLockTileDownload")).isHeld());
    }

    /** Unlocking an event's tiles near its reached waypoints keeps the event's locks elsewhere. */
    @Test
    public void unlockingNearWaypointsKeepsOtherLocks() throws Exception {
        launch();
        SQLiteDatabase db = (SQLiteDatabase) field("tileCacheDB");
        int x = (int) (0.54005 * (1 << 15)), y = (int) (0.33877 * (1 << 15));
        db.execSQL("INSERT INTO tileLocks (z,x,y,eventLock) VALUES (15,?,?,77), (15,?,?,77)", new Object[] { x, y, x + 100, y });
        TileProvider.getInstance().requestTilesUnlocking(77, java.util.Collections.singletonList(
                new eu.quaneno.model.TrackPoint(null, 0.54005, 0.33877, System.currentTimeMillis(), 0f, 0f, 0f)));
        host.runUntil(() -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tileLocks WHERE eventLock=77 AND x=" + x, null) == 0, 5000);
        host.run(300);
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tileLocks WHERE eventLock=77", null));
    }

    /** With no writable external folder the tile database is made in the app's own folder; its size on disk is that file's. */
    @Test
    public void databaseInTheAppFolderReportsItsSize() throws Exception {
        // a test file can't be made in any external folder
        for (File folder : RuntimeEnvironment.getApplication().getExternalFilesDirs(null))
            if (folder != null)
                assertTrue(new File(folder, "___testFile___.txt/keep").mkdirs());
        launch();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("QuaneNo-Tiles.db");
        assertTrue(db.isFile());
        assertTrue(db.length() > 0);
        assertEquals(db.length(), TileProvider.getInstance().getSizeOnDisk());
    }

    /** Caches the route's tiles on one layer through the app's task, band by band; returns the count downloaded in its first band (zoom 4 to 15). */
    private int cacheRoute(eu.quaneno.model.Route route, int layer) {
        eu.quaneno.tasks.Mc_Orchestrator.enqueue(new eu.quaneno.tasks.tiles.McTilesGetForRoute().setLayer(layer).setRoute(route).setMapSize(1, 1).setThreadType(2));
        int first = -1;
        String summary;
        do {
            Dialog done = dialog("Map download finished", 60000);
            summary = texts(done);
            answer(done, DialogInterface.BUTTON_POSITIVE);
            Matcher m = Pattern.compile("(\\d+) map tiles downloaded \\(zoom 4 to 15\\)").matcher(summary);
            if (m.find())
                first = Integer.parseInt(m.group(1));
        } while (!summary.contains("to 17)"));
        return first;
    }

    /** Caching a route on an overlay layer downloads that layer's tiles where the base layer's are already stored. */
    @Test
    public void cachesAnOverlayLayerOverStoredBaseTiles() throws Exception {
        host = new Host();
        MainActivity activity = RoutesTest.start(host);
        RoutesTest.register(host, "layers@example.com");
        eu.quaneno.model.Route route = RoutesTest.openWithTheApp(host, activity, "hill.gpx", "hill", 50.0, 14.0, 50.0003, 14.0);
        activity.onBackPressed();
        host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
        int base = cacheRoute(route, 0);
        assertTrue(base > 0);
        int overlay = cacheRoute(route, 1);
        assertTrue(overlay + " < " + base, overlay >= base);
    }
}
