package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import eu.quaneno.core.UserSettings;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.map.Map;
import eu.quaneno.ui.map.MapView;
import eu.quaneno.ui.map.TileProvider;

/** The map on the main screen: tiles from the tile stand-in, its buttons, gestures and the sliders of Config2Widget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class MapTest {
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

    private double centreX() {
        return (map.getXMin() + map.getXMax()) / 2;
    }

    private double centreY() {
        return (map.getYMin() + map.getYMax()) / 2;
    }

    /** Waits until the tile server has served, and the database stored, nothing new for a while. */
    static void waitForTiles(Host host) {
        int[] last = { -1 };
        long[] since = { 0 };
        host.runUntil(() -> {
            int now = host.tiles.served.get() + TileProvider.getInstance().getTileCount();
            if (now != last[0]) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 700;
        }, 15000);
    }

    private static MotionEvent event(long down, int action, float[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][0];
            coords[i].y = pointers[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(View view, long down, int action, float[]... pointers) {
        view.dispatchTouchEvent(event(down, action, pointers));
        host.run(50);
    }

    /** Dragged to a new place, the map fetches its tiles from the tile stand-in into the database; the zoom buttons change the zoom about the centre and fetch the new level's tiles. */
    @Test
    public void mapShowsTilesAndZoomButtonsWork() throws Exception {
        launch();
        while (map.getZoom() > 12)
            click(R.id.map_button_zoom_out);
        waitForTiles(host);
        int served = host.tiles.served.get();
        int stored = TileProvider.getInstance().getTileCount();
        MapView view = host.activity.findViewById(R.id.map);
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, new float[] { 100, 600 });
        for (int step = 1; step <= 8; step++)
            touch(view, down, MotionEvent.ACTION_MOVE, new float[] { 100 + 200 * step, 600 });
        touch(view, down, MotionEvent.ACTION_UP, new float[] { 1700, 600 });
        host.runUntil(() -> host.tiles.served.get() > served, 10000);
        waitForTiles(host);
        assertTrue(TileProvider.getInstance().getTileCount() >= stored + host.tiles.served.get() - served);

        int zoom = map.getZoom();
        double x = centreX() / (256 << zoom);
        int before = host.tiles.served.get();
        click(R.id.map_button_zoom_in);
        assertEquals(zoom + 1, map.getZoom());
        assertEquals(x, centreX() / (256 << zoom + 1), 1e-6);
        host.runUntil(() -> host.tiles.served.get() > before, 10000);

        click(R.id.map_button_zoom_out);
        click(R.id.map_button_zoom_out);
        assertEquals(zoom - 1, map.getZoom());
        assertEquals(x, centreX() / (256 << zoom - 1), 1e-6);
    }

    /** The layers button cycles none, hike, bike, none; its label follows and the overlay tiles are fetched at zoom 11 and above. */
    @Test
    public void layersButtonCyclesOverlays() throws Exception {
        launch();
        while (map.getZoom() < 12)
            click(R.id.map_button_zoom_in);
        waitForTiles(host);
        Button layers = host.activity.findViewById(R.id.map_button_layers);

        int served = host.tiles.served.get();
        click(R.id.map_button_layers);
        assertEquals("Layers:\nhike", layers.getText().toString());
        host.runUntil(() -> host.tiles.served.get() > served, 10000);
        waitForTiles(host);

        int hiked = host.tiles.served.get();
        click(R.id.map_button_layers);
        assertEquals("Layers:\nbike", layers.getText().toString());
        host.runUntil(() -> host.tiles.served.get() > hiked, 10000);
        waitForTiles(host);

        click(R.id.map_button_layers);
        assertEquals("Layers:\nnone", layers.getText().toString());
    }

    /** A drag moves the map, a pinch zooms in, and the follow button brings the map back to the position. */
    @Test
    public void dragPinchAndFollow() throws Exception {
        launch();
        MapView view = host.activity.findViewById(R.id.map);
        double x = centreX(), y = centreY();
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, new float[] { 400, 600 });
        touch(view, down, MotionEvent.ACTION_MOVE, new float[] { 340, 560 });
        touch(view, down, MotionEvent.ACTION_MOVE, new float[] { 300, 500 });
        touch(view, down, MotionEvent.ACTION_UP, new float[] { 300, 500 });
        // 100 screen pixels at density 2 (the map takes the bucket below, 1.5) and magnification 1
        // are 66 world pixels the other way
        assertEquals(x + 100 / 1.5, centreX(), 1);
        assertEquals(y + 100 / 1.5, centreY(), 1);

        while (map.getZoom() > 15)
            click(R.id.map_button_zoom_out);
        int zoom = map.getZoom();
        down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, new float[] { 200, 500 });
        touch(view, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[] { 200, 500 }, new float[] { 600, 500 });
        for (int step = 1; step <= 8; step++)
            touch(view, down, MotionEvent.ACTION_MOVE, new float[] { 200 - 40 * step, 500 }, new float[] { 600 + 40 * step, 500 });
        touch(view, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, new float[] { -120, 500 }, new float[] { 920, 500 });
        touch(view, down, MotionEvent.ACTION_UP, new float[] { -120, 500 });
        // the span grew from 480 pixels (where the pinch began) to 1040: one level in
        assertEquals(zoom + 1, map.getZoom());

        click(R.id.map_button_snap);
        int radius = 256 << map.getZoom();
        // with no GPS fix yet, following goes to the app's default position
        assertEquals(0.54005 * radius, centreX(), 1);
        assertEquals(0.33877 * radius, centreY(), 1);
    }

    /** Pausing the main screen saves the map's zoom and position; they are there again on resume. */
    @Test
    public void positionSavedOnPauseAndKeptOnResume() throws Exception {
        host = new Host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = controller.get();
        host.run(500);
        host.networkAvailable();
        map = ((MapView) host.activity.findViewById(R.id.map)).map;
        host.runUntil(() -> map.getZoom() > 0, 10000);
        click(R.id.map_button_zoom_in);
        MapView view = host.activity.findViewById(R.id.map);
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, new float[] { 400, 600 });
        touch(view, down, MotionEvent.ACTION_MOVE, new float[] { 200, 700 });
        touch(view, down, MotionEvent.ACTION_UP, new float[] { 200, 700 });
        int zoom = map.getZoom();
        double x = centreX() / (256 << zoom), y = centreY() / (256 << zoom);

        controller.pause();
        host.run(100);
        assertEquals(zoom, UserSettings.getInstance().getSavedZoom());
        assertEquals(x, UserSettings.getInstance().getSavedX(), 1e-9);
        assertEquals(y, UserSettings.getInstance().getSavedY(), 1e-9);

        controller.resume();
        host.run(300);
        assertEquals(zoom, map.getZoom());
        assertEquals(x, centreX() / (256 << zoom), 1e-9);
    }

    private static float field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(object);
    }

    private void slide(int id, float fraction) {
        SeekBar bar = host.activity.findViewById(id);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = bar.getHeight() / 2f;
        float from = bar.getWidth() / 2f;
        float to = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
        host.run(100);
    }

    /** The sliders of Config2Widget change the map while dragging and are saved on release. */
    @Test
    public void config2SlidersChangeTheMapAndAreSaved() throws Exception {
        launch();
        click(R.id.button_fragment_left);
        click(R.id.button_fragment_left);

        slide(R.id.seek_magnification, 1f);
        assertEquals(3.5f, field(map, "magnification"), 0.01f);
        assertEquals(3.5f, UserSettings.getInstance().getMagnification(), 0.01f);

        slide(R.id.seek_line_width, 0.4f);
        assertEquals(2f, field(map, "lineWidthFactor"), 0.1f);
        assertEquals(2f, UserSettings.getInstance().getLineWidthFactor(), 0.1f);

        slide(R.id.seek_arrow_size, 0f);
        assertEquals(0.5f, field(map, "arrowSizeFactor"), 0.01f);
        assertEquals(1f, UserSettings.getInstance().getArrowSizeFactor(), 0.01f);

        slide(R.id.seek_magnification, 0f);
        assertEquals(1f, field(map, "magnification"), 0.01f);
    }

    static Object member(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** After the layers button drops the shown tiles and fetches them again, the map's tile index finds each indexed tile under its place, once. */
    @Test
    public void layersButtonKeepsTheTileIndexInStep() throws Exception {
        launch();
        waitForTiles(host);
        click(R.id.map_button_layers);
        waitForTiles(host);
        Object cache = member(map, "gpuTileCache");
        java.util.Map<?, ?> index = (java.util.Map<?, ?>) member(member(cache, "index"), "hashMap");
        for (java.util.Map.Entry<?, ?> entry : index.entrySet())
            assertTrue(entry.getKey().toString(), index.get(entry.getKey()) == entry.getValue());
        assertEquals(index.size(), new java.util.HashSet<>(index.values()).size());
        assertTrue(index.size() <= ((Object[]) member(cache, "tiles")).length);
    }

    /** Panning while the map has no tile provider (it was closed) does not fail; once a provider is there again, the new tiles are fetched. */
    @Test
    public void panningWithTheTileProviderClosed() throws Exception {
        launch();
        waitForTiles(host);
        map.onTileProviderClosed();
        int served = host.tiles.served.get();
        MapView view = host.activity.findViewById(R.id.map);
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, new float[] { 100, 600 });
        for (int step = 1; step <= 8; step++)
            touch(view, down, MotionEvent.ACTION_MOVE, new float[] { 100 + 200 * step, 600 });
        touch(view, down, MotionEvent.ACTION_UP, new float[] { 1700, 600 });
        assertEquals(served, host.tiles.served.get());
        map.onTileProviderDbInitialised();
        host.runUntil(() -> host.tiles.served.get() > served, 10000);
    }

    /** A stored tile that can't be decoded is removed from the tile database when the map loads it. */
    @Test
    public void undecodableStoredTileIsRemoved() throws Exception {
        // as on a device, bytes that are no image decode to nothing
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        launch();
        waitForTiles(host);
        android.database.sqlite.SQLiteDatabase db = (android.database.sqlite.SQLiteDatabase) member(TileProvider.getInstance(), "tileCacheDB");
        db.execSQL("UPDATE tiles SET tile=x'00' WHERE l=0 AND z=" + map.getZoom());
        assertTrue(android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tiles WHERE tile=x'00'", null) > 0);
        // the layers button drops the shown tiles and loads them again from the database
        click(R.id.map_button_layers);
        host.runUntil(() -> android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tiles WHERE tile=x'00'", null) == 0, 10000);
    }
}
