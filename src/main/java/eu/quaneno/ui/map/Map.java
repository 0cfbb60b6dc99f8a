/*
 * Draws a tiled map for a MapView, with the recorded paths, competitors and the current position
 * painted on top, and handles panning and pinch zoom. Setup runs in stages. configure() must run
 * off the main thread and binds the DataSet, PathsDrawable and TileProvider.
 * initialiseIfRequiredAndPossible posts message 0 to bgHandler, so initialiseMap builds the sizes,
 * tile cache, overlay bitmaps and paints there and then posts message 1 to start the first draw
 * cycle. After that, updateMetricsAndRedraw turns the centre into a viewport and redraws the back
 * overlay under flags set by the event methods. onDraw on the UI thread draws the tiles, swaps in
 * the redrawn overlay and adds the position marker. Positions are kept in world pixels, which are
 * normalised point coordinates multiplied by radius.
 */
package eu.quaneno.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import eu.quaneno.R;
import eu.quaneno._CONFIG;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Competitor;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.TrackPoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.ui.McUiWarning;

import java.util.ArrayList;

// This class wraps a MapView instance and the tiles of the map
// It updates the MapView
public class Map {

    /**
     * The one shared instance handed out by getInstance; a later call with a different view
     * rebinds it instead of creating a new Map.
     */
    private static Map instance = null;

    /**
     * Created in initialiseMap with a capacity taken from the visible tile grid, so it stays null
     * until then; toggleLayers checks for that.
     */
    private GpuTileCache gpuTileCache;

    /**
     * Both handlers share this callback, so a message is handled the same way whichever looper it
     * arrives on; onMessage picks the action from msg.what.
     */
    protected final Handler.Callback handlerCallback = msg -> onMessage(msg);
    public Handler fgHandler = new Handler(Looper.getMainLooper(), handlerCallback);
    /**
     * Messages 0 and 1 are sent here, so initialiseMap and initialiseFirstDrawCycleIfPossible run
     * on the orchestrator's background looper. The field initialiser needs that orchestrator to
     * exist before any Map is built.
     */
    public Handler bgHandler = new Handler(Mc_Orchestrator.getInstance().getBgLooper(), handlerCallback);

    /**
     * Set by setTileProviderIfPossible and cleared by onTileProviderClosed while other threads
     * test it; volatile makes the latest value visible to those null checks.
     */
    private volatile TileProvider tileProvider;
    private MapView mapView;
    private Rect mapRect;

    /**
     * Canvas size in density-scaled units: view pixels divided by the snapped densityFactor. For
     * example, 1080 px at density 2.625 snaps to 2, giving 540.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int overlayWidth;
    private int overlayHeight;
    private float canvasHalfWidth;
    private float canvasHalfHeight;
    /**
     * The map centre at the moment the current touch anchor was set; ACTION_MOVE offsets from it,
     * and zoom() scales it together with the centre.
     */
    private double initialWorldX, initialWorldY;
    /**
     * mapConfigured is set by configure and mapInitialised by a successful initialiseMap.
     * mapInitialisationFailed stops initialiseMap from running again after a bitmap failure.
     */
    private boolean mapInitialised = false;
    private boolean mapConfigured = false;
    private boolean mapInitialisationFailed = false;

    // Screen Zoom Levels
    private int zoomMin;
    /**
     * Clamped to 4..17 when restored from settings; zoom() lets it range from zoomMin up to 20.
     */
    private int zoom;

    /**
     * Centre of the view in world pixels at the current zoom, for example a normalised x of 0.5 at
     * radius 262144 gives 131072.
     */
    private double mapCenterInWpX;
    private double mapCenterInWpY;

    private DataSet dataSet;

    // Rendering metrics
    private float magnification;
    /**
     * The display density snapped to a fixed bucket; onDraw scales the canvas by it, and touch
     * deltas are divided by it to get world pixels.
     */
    private float densityFactor;

    /**
     * Viewport edges in world pixels. Left and top are truncated to whole pixels and serve as the
     * origin of the overlay, so paths and competitors are drawn at their world position minus
     * these values.
     */
    private float mapLeftInWpX;
    private float mapTopInWpY;
    private float mapRightInWpX;
    private float mapBottomInWpY;

    /**
     * Inclusive range of tile indexes covering the viewport at the current zoom; loadMissingTiles
     * requests every tile in it.
     */
    private int leftTilesX;
    private int rightTilesX;
    private int topTilesY;
    private int bottomTilesY;
    /**
     * Whole tiles that fit across the canvas plus 2 for partly visible tiles at both edges; for
     * example, 540 / 256 = 2 gives 4 columns.
     */
    private int numColumns;
    private int numRows;

    // Prevent useless repeated computations
    private boolean flagDrawOverlay = true;
    /**
     * World size in pixels, tileSize * 2^zoom. It is 0 until initialiseMap runs, which dragTo uses
     * to ignore drags made too early.
     */
    private int radius;
    private int tileSize;
    /**
     * Competitor timestamp last seen by checkIfCompetitorsUpdated; a newer one in the DataSet
     * triggers an overlay redraw.
     */
    private long competitorsLastUpdate;
    private TrackPoint lastPoint;
    private float lastBearing;
    private float lastSpeed;
    private boolean flagFollow;
    /**
     * flagLineBuffersNeedReload makes updateMetricsAndRedraw recompute path coordinates.
     * flagTilesMightBeMissing makes it request tiles. flagTrackHasMissingLines makes onDraw append
     * new track segments to the front overlay.
     */
    private boolean flagLineBuffersNeedReload;
    private boolean flagTilesMightBeMissing;
    private boolean flagTrackHasMissingLines;

    /**
     * flagOverlayNeedsRedraw asks for the back overlay to be redrawn. flagOverlayWasRedrawn tells
     * onDraw that it is ready to be swapped to the front.
     */
    private boolean flagOverlayNeedsRedraw;
    private boolean flagOverlayWasRedrawn;
    private boolean flagCompetitorsHaveMoved;

    private boolean flagViewNeedsInvalidate;

    // Touch related
    private boolean scaleIsActive;
    private ScaleGestureDetector scaleGestureDetector;
    private float lastTouchX;
    private float lastTouchY;

    // Layers
    private boolean overlay1;
    private boolean overlay2;
    private boolean overlay3;

    /**
     * Index of the front overlay shown by onDraw. 1 - overlayId is the back overlay redrawn by
     * drawOverlay. In low-memory mode both slots hold the same bitmap.
     */
    private int overlayId;
    private Bitmap[] overlays;
    private Canvas[] overlayCanvases;

    // Drawables
    private PathsDrawable pathsDrawable;

    // Position related paint objects and metrics
    private float lineWidthFactor;
    /**
     * Offset of a competitor's label from its point, scaled by lineWidthFactor in
     * updatePaintLineWidths.
     */
    private float xTextOffset, yTextOffset;
    private Paint backgroundPaint;
    private Paint combiningPaint;
    private Paint competitorTextPaint;
    private Paint competitorTextContourPaint;
    private Paint competitorAge1Paint;
    private Paint competitorAge2Paint;
    private Paint competitorAge3Paint;
    private Paint competitorAge4Paint;
    private Paint competitorAge5Paint;
    /**
     * Always half of the user's arrow size setting, both in initialiseMap and in
     * setArrowSizeFactor.
     */
    private float arrowSizeFactor;
    private Bitmap arrow;
    private Bitmap idler;
    private Matrix arrowMatrix;

    /**
     * Counts onDraw frames whose front overlay is null or recycled, so the error logging can be
     * thinned out.
     */
    private int onDrawFailuresCount = 0;

    /**
     * Only stores the view; all sizing waits for configure and initialiseMap.
     */
    public Map(MapView mapView) {
        super();
        this.mapView = mapView;
    }

    /**
     * Returns the shared instance, creating it with the first view it is given and switching it to
     * any later, different view.
     */
    public static Map getInstance(MapView mapView) {
        if (instance == null)
            instance = new Map(mapView);
        else if (instance.mapView != mapView) {
            instance.onNewMapView(mapView);
        }
        return instance;
    }

    /**
     * Moves the centre onto the last known point in world pixels. It does not redraw, so callers
     * follow it with updateMetricsAndRedraw or rely on a later call.
     */
    private synchronized void goToLastPoint(){
        if(lastPoint != null) {
            this.mapCenterInWpX = lastPoint.getX() * this.radius;
            this.mapCenterInWpY = lastPoint.getY() * this.radius;
        }
    }

    /**
     * Runs from message 1 once initialiseMap has succeeded. It does nothing until the tile
     * database is ready. It marks tiles, and paths if the DataSet is ready, for loading so that
     * the closing updateMetricsAndRedraw fills the whole first view.
     */
    private synchronized void initialiseFirstDrawCycleIfPossible() {
        if (mapInitialised){

            if (tileProvider!=null && tileProvider.isDbInitialised()) {

                flagTilesMightBeMissing = true;

                if (dataSet.isInitialised()) {
                    flagLineBuffersNeedReload = true;
                }

                updatePaintLineWidths();
                updateLastPointAndFollow();
                updateMetricsAndRedraw();
            }
        }
    }

    /**
     * Runs from message 0. It relies on tileProvider being set, which
     * initialiseIfRequiredAndPossible checks before posting. It needs the view to have a size,
     * because canvasWidth and canvasHeight come from getWidth and getHeight.
     */
    private synchronized void initialiseMap() {
        if (!mapInitialisationFailed) {
            this.zoomMin = tileProvider.getZoomMin();
            this.tileSize = tileProvider.getTileSize();

            // Set initial zoom and position
            UserSettings settings = UserSettings.getInstance();
            this.zoom = settings.getSavedZoom();
            // A saved zoom outside 4..17 is forced into that range before radius is derived from
            // it.
            if (zoom < 4) zoom = 4;
            if (zoom > 17) zoom = 17;
            // For example, with 256-pixel tiles, zoom 12 gives 256 * 4096 = 1048576 world pixels.
            this.radius = this.tileSize * (1 << this.zoom);
            // The saved position is normalised (savePosition divides by radius), so multiplying by
            // the new radius restores the same place at the clamped zoom.
            this.mapCenterInWpX = settings.getSavedX() * this.radius;
            this.mapCenterInWpY = settings.getSavedY() * this.radius;

            // Configure the screen bounds, snapping the density to a standard bucket
            DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
            this.densityFactor = metrics.density;
            if (densityFactor > 4){
                densityFactor = 4f;
            } else if (densityFactor > 3){
                densityFactor = 3f;
            } else if (densityFactor > 2){
                densityFactor = 2f;
            } else if (densityFactor > 1.5){
                densityFactor = 1.5f;
            } else if (densityFactor > 1){
                densityFactor = 1f;
            } else if (densityFactor > 0.75){
                densityFactor = 0.75f;
            } else {
                densityFactor = 0.5f;
            }

            // onDraw scales the canvas by densityFactor, so these reduced sizes fill the whole
            // view after scaling.
            canvasWidth = (int) (mapView.getWidth() / densityFactor);
            canvasHeight = (int) (mapView.getHeight() / densityFactor);
            overlayWidth = canvasWidth;
            overlayHeight = canvasHeight;
            magnification = UserSettings.getInstance().getMagnification();
            mapRect = new Rect(0, 0, canvasWidth, canvasHeight);
            numColumns = (canvasWidth / this.tileSize) + 2;
            numRows = (canvasHeight / this.tileSize) + 2;


            // A persisted flag marks overlay allocation as in progress and is cleared only after
            // both bitmaps exist. If it is already set here, an earlier run stopped between those
            // points, and this run switches to low-memory mode for good.
            boolean lowMemory = settings.isLowMemoryPhone();
            boolean bitmapCreationFlagSetHere = false;
            if (!lowMemory){
                if (!settings.isBitmapCreationStarted()){
                    settings.setBitmapCreationStarted(true);
                    bitmapCreationFlagSetHere = true;
                } else {
                    // A previous bitmap creation never finished: switch to low memory mode
                    lowMemory = true;
                    settings.setLowMemoryPhone(true);
                    settings.setBitmapCreationStarted(false);
                }
            }

            // With a 4 x 5 grid, low-memory mode keeps 20 tiles; otherwise it keeps 20 + 4 + 5 - 1
            // = 28, leaving room for an extra row and column when the view shifts.
            gpuTileCache = new GpuTileCache(
                    lowMemory ? (numColumns * numRows) : (numColumns * numRows + numColumns + numRows - 1),
                    lowMemory
            );

            canvasHalfWidth = canvasWidth / 2f;
            canvasHalfHeight = canvasHeight / 2f;
            // Two overlays allow one to be shown while the other is redrawn in the background.
            overlays = new Bitmap[2];
            overlays[0] = Bitmap.createBitmap(overlayWidth, overlayHeight, Bitmap.Config.ARGB_8888);

            if (!lowMemory) {
                overlays[1] = Bitmap.createBitmap(overlayWidth, overlayHeight, Bitmap.Config.ARGB_8888);
            } else {
                overlays[1] = overlays[0]; // In low memory mode a single overlay bitmap is shared
            }

            // Sanity check
            if (overlays[1] == null || overlays[0] == null) {

                mapInitialisationFailed = true;

                if (overlays[0] == null && overlays[1] == null) {
                    UsageLogger.getInstance().logError("Could not create both overlays with overlayWidth=" + overlayWidth + ",overlayHeight=" + overlayHeight + ",lowMemory=" + lowMemory + " map will not be initialised");
                } else if (overlays[0] == null) {
                    UsageLogger.getInstance().logError("Could not create overlay[0] with overlayWidth=" + overlayWidth + ",overlayHeight=" + overlayHeight + ",lowMemory=" + lowMemory + " map will not be initialised");
                } else {
                    UsageLogger.getInstance().logError("Could not create overlay[1] with overlayWidth=" + overlayWidth + ",overlayHeight=" + overlayHeight + ",lowMemory=" + lowMemory + " map will not be initialised");
                }

                StringBuilder sb = new StringBuilder("Could not initialise the map. A solution can be to try restarting the app after stopping some other applications or to restart the phone.");
                if (!lowMemory) {
                    UserSettings.getInstance().setLowMemoryPhone(true);
                    sb.append(" We will try to configure the application to use less memory. So restarting the app could maybe help");
                } else {
                    sb.append(" Note: The app was already configured to use less memory but it seems it did not help.");
                }

                Mc_Orchestrator.enqueue(new McUiWarning().setTitle("Error initialising map").setMessage(sb.toString()));
            }else{
                // The in-progress flag is cleared only if this run set it; in the fallback branch
                // it was already cleared.
                if (bitmapCreationFlagSetHere){
                    settings.setBitmapCreationStarted(false);
                }
                overlayCanvases = new Canvas[2];
                overlayCanvases[0] = new Canvas(overlays[0]);
                overlayCanvases[1] = new Canvas(overlays[1]);
                // Used for every bitmap drawn onto the screen canvas: the overlay, the arrow and
                // the idler marker.
                combiningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                competitorTextPaint = new Paint();
                competitorTextPaint.setAntiAlias(true);
                competitorTextPaint.setColor(mapView.getResources().getColor(R.color.competitorTextColor));
                competitorTextPaint.setFakeBoldText(true);

                competitorTextContourPaint = new Paint();
                competitorTextContourPaint.setAntiAlias(true);
                competitorTextContourPaint.setStyle(Paint.Style.STROKE);
                competitorTextContourPaint.setStrokeCap(Paint.Cap.ROUND);
                competitorTextContourPaint.setStrokeJoin(Paint.Join.ROUND);
                competitorTextContourPaint.setColor(mapView.getResources().getColor(R.color.competitorTextColorContour));
                competitorTextContourPaint.setFakeBoldText(true);

                // Five paints for the age of a competitor's fix. The stroke width falls from 8 to
                // 5 times lineWidthFactor in updatePaintLineWidths, so fresher fixes are drawn
                // larger.
                competitorAge1Paint = new Paint();
                competitorAge1Paint.setAntiAlias(true);
                competitorAge1Paint.setColor(mapView.getResources().getColor(R.color.competitorColorAge1));
                competitorAge1Paint.setStyle(Paint.Style.STROKE);
                competitorAge1Paint.setStrokeCap(Paint.Cap.ROUND);
                competitorAge1Paint.setStrokeJoin(Paint.Join.ROUND);

                competitorAge2Paint = new Paint();
                competitorAge2Paint.setAntiAlias(true);
                competitorAge2Paint.setColor(mapView.getResources().getColor(R.color.competitorColorAge2));
                competitorAge2Paint.setStyle(Paint.Style.STROKE);
                competitorAge2Paint.setStrokeCap(Paint.Cap.ROUND);
                competitorAge2Paint.setStrokeJoin(Paint.Join.ROUND);

                competitorAge3Paint = new Paint();
                competitorAge3Paint.setAntiAlias(true);
                competitorAge3Paint.setColor(mapView.getResources().getColor(R.color.competitorColorAge3));
                competitorAge3Paint.setStyle(Paint.Style.STROKE);
                competitorAge3Paint.setStrokeCap(Paint.Cap.ROUND);
                competitorAge3Paint.setStrokeJoin(Paint.Join.ROUND);

                competitorAge4Paint = new Paint();
                competitorAge4Paint.setAntiAlias(true);
                competitorAge4Paint.setColor(mapView.getResources().getColor(R.color.competitorColorAge4));
                competitorAge4Paint.setStyle(Paint.Style.STROKE);
                competitorAge4Paint.setStrokeCap(Paint.Cap.ROUND);
                competitorAge4Paint.setStrokeJoin(Paint.Join.ROUND);

                competitorAge5Paint = new Paint();
                competitorAge5Paint.setAntiAlias(true);
                competitorAge5Paint.setColor(mapView.getResources().getColor(R.color.competitorColorAge5));
                competitorAge5Paint.setStyle(Paint.Style.STROKE);
                competitorAge5Paint.setStrokeCap(Paint.Cap.ROUND);
                competitorAge5Paint.setStrokeJoin(Paint.Join.ROUND);

                this.lineWidthFactor = UserSettings.getInstance().getLineWidthFactor();
                this.arrowSizeFactor = UserSettings.getInstance().getArrowSizeFactor()/2;

                backgroundPaint = new Paint();
                backgroundPaint.setStyle(Paint.Style.FILL);
                backgroundPaint.setColor(mapView.getResources().getColor(R.color.map_background));

                // These paints are used only to render the arrow and idler bitmaps once, below.
                Paint arrowPaint = new Paint();
                arrowPaint.setAntiAlias(false);
                arrowPaint.setColor(mapView.getResources().getColor(R.color.arrowFill));
                arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                Paint arrowContourPaint = new Paint();
                arrowContourPaint.setStyle(Paint.Style.STROKE);
                arrowContourPaint.setStrokeWidth(0);
                arrowContourPaint.setStrokeCap(Paint.Cap.BUTT);
                arrowContourPaint.setColor(mapView.getResources().getColor(R.color.arrowContour));

                // An L-shaped corner 48 units long and 9 thick. After onDraw's extra 45 degree
                // rotation, the corner points straight up, so the bearing then turns it clockwise
                // from north. The 49-pixel bitmap leaves room for the contour stroke.
                Path path = new Path();
                path.moveTo( 0,  0);
                path.lineTo(48,  0);
                path.lineTo(48,  9);
                path.lineTo( 9,  9);
                path.lineTo( 9, 48);
                path.lineTo( 0, 48);
                path.lineTo( 0,  0);
                path.close();

                // A 17-unit square, shown as a diamond after the 45 degree rotation in onDraw when
                // the speed is zero.
                Path path2 = new Path();
                path2.moveTo(  0,  0);
                path2.lineTo( 17,  0);
                path2.lineTo( 17, 17);
                path2.lineTo(  0, 17);
                path2.lineTo(  0,  0);
                path2.close();

                arrow = Bitmap.createBitmap(49,49, Bitmap.Config.ARGB_8888);
                Canvas arrowCanvas = new Canvas(arrow);
                arrowCanvas.drawPath(path, arrowPaint);
                arrowCanvas.drawPath(path, arrowContourPaint);

                idler = Bitmap.createBitmap(18,18, Bitmap.Config.ARGB_8888);
                Canvas idlerCanvas = new Canvas(idler);
                idlerCanvas.drawPath(path2, arrowPaint);
                idlerCanvas.drawPath(path2, arrowContourPaint);

                arrowMatrix = new Matrix();
                setupScaleGestureDetector();

                this.mapInitialised = true;
                // The first draw cycle is queued as its own message on the same looper, so it runs
                // after this initialisation returns.
                bgHandler.sendEmptyMessage(1); // initialise the first draw cycle
            }

        }
    }

    /**
     * Message 0 initialises the map and message 1 starts the first draw cycle; any other value is
     * ignored. Returning false reports the message as not fully handled.
     */
    private boolean onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                initialiseFirstDrawCycleIfPossible();
                break;
            case 0:
                initialiseMap();
                break;
        }
        return false;
    }

    /**
     * The cache decides per tile whether a load is really needed, so asking for the whole range
     * again is harmless.
     */
    private void loadMissingTiles() {
        // Trigger the loading of missing tiles
        for (int x = leftTilesX; x <= rightTilesX; x++)
            for (int y = topTilesY; y <= bottomTilesY; y++)
                gpuTileCache.requestLoadingIfMissing(zoom, x, y);
    }

    /**
     * Path coordinates are stored relative to the overlay origin, so they must be reloaded
     * whenever mapLeftInWpX or mapTopInWpY changes.
     */
    private void loadPaths() {
        if (pathsDrawable != null)
            pathsDrawable.loadAllPaths(radius, mapLeftInWpX, mapTopInWpY, overlayWidth, overlayHeight);
    }

    /**
     * TileProvider.getInstance may return null; in that case tileProvider is left null and the map
     * waits for onTileProviderDbInitialised.
     */
    private void setTileProviderIfPossible() {
        this.tileProvider = TileProvider.getInstance();
        if (this.tileProvider != null) {
            this.tileProvider.setWeakMap(this);
        }
    }

    /**
     * Does nothing before initialiseMap has created the paints; setLineWidthFactor calls it again
     * when the setting changes.
     */
    private synchronized void updatePaintLineWidths() {
        if (mapInitialised) {

            competitorTextPaint.setTextSize(9 * lineWidthFactor);
            competitorTextContourPaint.setStrokeWidth(4 * lineWidthFactor);
            competitorTextContourPaint.setTextSize(9 * lineWidthFactor);

            competitorAge1Paint.setStrokeWidth(8 * lineWidthFactor);
            competitorAge2Paint.setStrokeWidth(7 * lineWidthFactor);
            competitorAge3Paint.setStrokeWidth(6 * lineWidthFactor);
            competitorAge4Paint.setStrokeWidth(5 * lineWidthFactor);
            competitorAge5Paint.setStrokeWidth(5 * lineWidthFactor);

            xTextOffset = 7 * lineWidthFactor;
            yTextOffset = 3 * lineWidthFactor;
        }
    }

    /**
     * Draws onto the back overlay and is called from drawOverlay while that bitmap is locked. The
     * list is walked from the end, so earlier entries are painted last and appear on top. The
     * competitors collection is locked while reading.
     */
    private void drawCompetitors() {
        synchronized (dataSet.getCompetitors()) {
            ArrayList<Competitor> competitors = dataSet.getExtendedCompetitors();
            for (int i = competitors.size() - 1; i >= 0; i--) {
                Competitor user = competitors.get(i);
                // The thresholds are tested in ascending order and the first one the age is below
                // wins; anything older than the fourth uses the fifth paint.
                long gpsAge = System.currentTimeMillis() - user.getT();
                Paint paint = null;
                if (gpsAge < _CONFIG.COMPETITOR_FIX_AGE_1)
                    paint = competitorAge1Paint;
                else if (gpsAge < _CONFIG.COMPETITOR_FIX_AGE_2)
                    paint = competitorAge2Paint;
                else if (gpsAge < _CONFIG.COMPETITOR_FIX_AGE_3)
                    paint = competitorAge3Paint;
                else if (gpsAge < _CONFIG.COMPETITOR_FIX_AGE_4)
                    paint = competitorAge4Paint;
                else
                    paint = competitorAge5Paint;

                float x = (float) (user.getX() * radius - mapLeftInWpX);
                float y = (float) (user.getY() * radius - mapTopInWpY);
                overlayCanvases[1 - overlayId].drawPoint(x, y, paint);
                float tx = x + xTextOffset;
                float ty = y + yTextOffset;
                String nick = user.getNick();
                // Competitors in an event get their rank in front of the name, and an empty nick
                // shows as "?". For example, rank 3 with an empty nick gives "3•?".
                nick = (user.getEventId() != 0 ? user.getRank() + "•" : "") + ("".equals(nick) ? "?" : nick);
                // The contour is drawn before the fill, so the outline sits behind the text.
                overlayCanvases[1 - overlayId].drawText(nick, tx, ty, competitorTextContourPaint);
                overlayCanvases[1 - overlayId].drawText(nick, tx, ty, competitorTextPaint);
            }
        }
    }

    /**
     * Called from onDraw after the front overlay has already been copied to the screen, so the new
     * segments appear on the next frame. Locking the bitmap keeps drawOverlay from writing to it
     * at the same time in low-memory mode.
     */
    private void drawMissingTrack() {
        synchronized (overlays[overlayId]) {
            pathsDrawable.drawMissingTrackLines(overlayCanvases[overlayId]);
        }
    }

    /**
     * Clears and redraws the back overlay under its own lock, so onDraw, which locks the bitmap it
     * shows, never copies it half drawn.
     */
    private void drawOverlay() {
        synchronized (overlays[1 - overlayId]) {
            overlays[1 - overlayId].eraseColor(Color.TRANSPARENT); // Clear the back overlay before redrawing it
            pathsDrawable.drawAllPaths(overlayCanvases[1 - overlayId]);
            drawCompetitors();
        }
    }

    public void invalidateMap() {
        mapView.postInvalidate();
    }

    /**
     * The single place where the viewport follows the centre. It derives the new origin and tile
     * range, reloads paths and redraws the back overlay as the flags require, posts an invalidate,
     * and requests missing tiles. It does nothing before initialiseMap succeeds.
     */
    public synchronized void updateMetricsAndRedraw() {

        if (mapInitialised) {
            // Truncating to whole world pixels means a move smaller than a pixel leaves the origin
            // unchanged and triggers no reload.
            float newLeftX = (int)(mapCenterInWpX - canvasHalfWidth);
            float newTopY = (int)(mapCenterInWpY - canvasHalfHeight);

            if (newLeftX != mapLeftInWpX || newTopY != mapTopInWpY) {
                flagViewNeedsInvalidate = true;
            }

            // A new origin shifts every overlay coordinate, so the paths must be reloaded and the
            // overlay redrawn.
            if (newLeftX != mapLeftInWpX || newTopY != mapTopInWpY) {
                flagLineBuffersNeedReload = true;
                flagOverlayNeedsRedraw = true;
            }

            mapLeftInWpX = newLeftX;
            mapTopInWpY = newTopY;
            mapRightInWpX = newLeftX + canvasWidth;
            mapBottomInWpY = newTopY + canvasHeight;

            // Integer division gives the tile index; for example, a left edge at 1000 with
            // 256-pixel tiles is tile 3.
            int newLeftTileX = (int) (newLeftX / tileSize);
            int newRightTileX = (int) (mapRightInWpX / tileSize);
            int newTopTileY = (int) (newTopY / tileSize);
            int newBottomTileY = (int) (mapBottomInWpY / tileSize);

            // Only a range that grows past its previous edges can expose tiles not yet requested;
            // a shrinking range triggers no loading.
            if (newLeftTileX < leftTilesX ||
                    newRightTileX > rightTilesX ||
                    newTopTileY < topTilesY ||
                    newBottomTileY > bottomTilesY) {
                flagTilesMightBeMissing = true;
            }

            leftTilesX = newLeftTileX;
            rightTilesX = newRightTileX;
            topTilesY = newTopTileY;
            bottomTilesY = newBottomTileY;

            // While the overlay is dimmed this block is skipped and its flags stay set, so
            // unDimOverlay's call does the pending work.
            if (flagDrawOverlay) {

                if (flagLineBuffersNeedReload) {
                    loadPaths(); // Recompute the path coordinates relative to the overlay
                    flagOverlayNeedsRedraw = true;
                    flagTrackHasMissingLines = false;
                    flagLineBuffersNeedReload = false;
                }
                if (flagOverlayNeedsRedraw || flagCompetitorsHaveMoved) {
                    drawOverlay(); //This is the method where paths are drawn to the overlay bitmap
                    flagOverlayNeedsRedraw = false;
                    flagCompetitorsHaveMoved = false;
                    // Tells onDraw that the back overlay is complete and may be swapped to the
                    // front.
                    flagOverlayWasRedrawn = true;
                    flagViewNeedsInvalidate = true;
                }
            }
            if (flagViewNeedsInvalidate) {
                flagViewNeedsInvalidate = false;
                mapView.postInvalidate();
            }
            // Until the tile database is ready the flag stays set, and onTileProviderDbInitialised
            // retries.
            if (flagTilesMightBeMissing && tileProvider != null && tileProvider.isDbInitialised()) {
                loadMissingTiles();
                flagTilesMightBeMissing = false;
            }
        }
    }

    /**
     * During a pinch only magnification changes, scaling the canvas around its centre while the
     * overlay is hidden. When the pinch ends, magnification is restored and the zoom changes by
     * whole steps instead.
     */
    private void setupScaleGestureDetector() {
        scaleGestureDetector = new ScaleGestureDetector(this.mapView.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            float initialMagnification;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning false keeps the detector from resetting its reference span, so
                // getScaleFactor stays relative to the start of the pinch. It is floored at 0.1.
                magnification = initialMagnification * Math.max(0.1f, Math.abs(detector.getScaleFactor()));
                mapView.invalidate();
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                initialMagnification = magnification;
                flagDrawOverlay = false;
                scaleIsActive = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // The change is applied as a zoom level, so the temporary magnification is undone
                // first. For example, a final factor of 3.0 calls zoom(2), and any factor from 0.8
                // to 1.25 only redraws.
                magnification = initialMagnification;
                flagDrawOverlay = true;

                float scaleFactor = Math.abs(detector.getScaleFactor());
                if (scaleFactor > 5)
                    zoom(3);
                else if (scaleFactor > 2.5)
                    zoom(2);
                else if (scaleFactor > 1.25)
                    zoom(1);
                else if (scaleFactor < 0.2)
                    zoom(-3);
                else if (scaleFactor < 0.4)
                    zoom(-2);
                else if (scaleFactor < 0.8)
                    zoom(-1);
                else
                    updateMetricsAndRedraw();
            }
        });
    }

    /**
     * Ignored until configure has run, since dataSet and pathsDrawable are set there.
     */
    public void onDataSetInitialised() {
        if (mapConfigured) {
            updateLastPointAndFollow();
            checkIfCompetitorsUpdated();
            flagViewNeedsInvalidate = true;
            updateMetricsAndRedraw();
        }
    }

    /**
     * The one-time setup binds the DataSet, PathsDrawable and tile provider, and throws when
     * called on the main thread. Every call then tries to start initialisation, so a repeat call
     * can complete it once the view is laid out.
     */
    public synchronized void configure() {

        if (!mapConfigured) {

            if (Looper.getMainLooper() == Looper.myLooper()) {
                throw new IllegalArgumentException("Map.configure() must be called on a different thread");
            }

            //Keep a reference to the DataSet for easy access
            this.dataSet = DataSet.getInstance();
            Utils.checkNonNull(this.dataSet, "Map being initialised before DataSet has been created");

            // Configure the PathsDrawable
            pathsDrawable = new PathsDrawable(mapView, dataSet);

            dataSet.onMapViewConfigured();

            if (dataSet.isInitialised()) {
                updateLastPointAndFollow();
                checkIfCompetitorsUpdated();
            }

            this.setTileProviderIfPossible();

            mapConfigured = true;
        }

        this.initialiseIfRequiredAndPossible(false);
    }

    /**
     * Uses invalidate rather than postInvalidate, so it must run on the UI thread, as it does from
     * onTouchEvent.
     */
    public void dimOverlay() {
        this.flagDrawOverlay = false;
        mapView.invalidate();
    }

    /**
     * Takes world pixel coordinates. It is ignored before radius is set or when the centre would
     * not move.
     */
    public synchronized void dragTo(int x, int y) {
        if (radius != 0 && (mapCenterInWpX != x || mapCenterInWpY != y)) {
            mapCenterInWpX = x;
            mapCenterInWpY = y;

            updateMetricsAndRedraw();
        }
    }

    public String getLayers() {
        return "Layers:\n" + (overlay1 ? "hike" : overlay2 ? "bike" : "none");
    }

    /**
     * Half the tile grid plus one; for example, 4 columns give 3.
     */
    public int getMapRadiusInTilesX() {
        return (numColumns / 2) + 1;
    }

    public int getMapRadiusInTilesY() {
        return (numRows / 2) + 1;
    }

    /**
     * Bounds of the unmagnified viewport in world pixels, taken from the centre and half the
     * canvas size.
     */
    public double getXMax() {
        return mapCenterInWpX + canvasHalfWidth;
    }

    public double getXMin() {
        return mapCenterInWpX - canvasHalfWidth;
    }

    public double getYMax() {
        return mapCenterInWpY + canvasHalfHeight;
    }

    public double getYMin() {
        return mapCenterInWpY - canvasHalfHeight;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Posts initialisation only once the map is configured and not yet initialised and the tile
     * database is ready. It also requires the view to be laid out, unless forced is true.
     */
    public void initialiseIfRequiredAndPossible(boolean forced) {
        if (mapConfigured && !mapInitialised && tileProvider != null && tileProvider.isDbInitialised()) {
            if (mapView.isLaidOut() || forced) {
                postInitialised();
            }
        }
    }

    /**
     * Pans with the centroid of all pointers and passes every event to the scale detector.
     * Returning true keeps the view receiving the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if(mapInitialised){

            scaleGestureDetector.onTouchEvent(event);

            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {

                dimOverlay();
                scaleIsActive = false;

            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

                unDimOverlay();
                // Re-enable following when the map was released close to the last point
                if (lastPoint != null && !scaleIsActive) {
                    // Converts a 100-pixel screen distance into world pixels; for example,
                    // magnification 1 and density 2 give 50.
                    double distanceInPx = 100f / (magnification * densityFactor);
                    if (Math.abs(mapCenterInWpX - lastPoint.getX() * radius) < distanceInPx && Math.abs(mapCenterInWpY - lastPoint.getY() * radius) < distanceInPx) {
                        setFlagFollow(true);
                    }
                }
            }
            // Whenever the set of pointers changes, the anchor is reset to the new centroid and
            // the current centre. This keeps the jump in centroid from becoming a pan.
            // ACTION_POINTER_UP leaves out the lifting pointer, found by getActionIndex.
            if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_POINTER_DOWN ||
                    action == MotionEvent.ACTION_POINTER_UP) {
                float sumX = 0;
                float sumY = 0;
                int pointerCount = event.getPointerCount();
                int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                for (int i = 0; i < pointerCount; i++) {
                    if (i != skipIndex) {
                        sumX += event.getX(i);
                        sumY += event.getY(i);
                    }
                }
                if (skipIndex != -1) {
                    pointerCount--;
                }
                if (pointerCount > 0) {
                    lastTouchX = sumX / pointerCount;
                    lastTouchY = sumY / pointerCount;
                    initialWorldX = mapCenterInWpX;
                    initialWorldY = mapCenterInWpY;
                    setFlagFollow(false);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                int pointerCount = event.getPointerCount();
                float sumX = 0;
                float sumY = 0;
                for (int j = 0; j < pointerCount; j++) {
                    sumX += event.getX(j);
                    sumY += event.getY(j);
                }

                // The screen delta is divided by magnification and density to get world pixels,
                // and subtracted so the map follows the finger. For example, dx 100 at
                // magnification 1 and density 2 moves the centre 50 pixels left.
                float dx = sumX / pointerCount - lastTouchX;
                float dy = sumY / pointerCount - lastTouchY;
                double updateX = initialWorldX - dx / (magnification * densityFactor);
                double updateY = initialWorldY - dy / (magnification * densityFactor);
                dragTo((int) updateX, (int) updateY);
            }
        }
        return true;
    }

    public void postInitialised() {
        bgHandler.sendEmptyMessage(0); // initialise the map
    }

    /**
     * Picks the zoom at which the normalised box first fills the canvas in either direction, then
     * centres on it. The size starts at the box's extent for zoom 2, scaled by tileSize,
     * magnification and density, and doubles with each step up to 17. The local zoom shadows the
     * field.
     */
    public void requestBoundingBox(DoubleRect wp) {
        double centerX = (wp.left + wp.right) / 2;
        double centerY = (wp.top + wp.bottom) / 2;

        double targetSizeX = tileSize * (wp.right - wp.left) * (magnification * densityFactor) * 4;
        double targetSizeY = tileSize * (wp.bottom - wp.top) * (magnification * densityFactor) * 4;
        int zoom = 1;

        while (targetSizeX < canvasWidth && targetSizeY < canvasHeight && zoom < 17) {
            zoom++;
            targetSizeX *= 2;
            targetSizeY *= 2;
        }

        // zoom() clamps the change to its own limits, and dragTo then uses the radius it leaves
        // behind.
        zoom(zoom - this.zoom);
        setFlagFollow(false);
        dragTo((int) (centerX * radius), (int) (centerY * radius));
    }

    public void savePosition() {
        if(mapInitialised) {
            // Stored normalised so initialiseMap can restore it at any zoom.
            UserSettings.getInstance().setMapPosition(zoom, mapCenterInWpX / radius, mapCenterInWpY / radius);
        }
    }

    public void setArrowSizeFactor(float arrowSizeFactor) {
        this.arrowSizeFactor = arrowSizeFactor/2;
        mapView.invalidate();
    }

    /**
     * Turning following on recentres and redraws; turning it off only clears the flag. Without a
     * fix yet, lastPoint is set to a fixed default point so there is something to centre on.
     */
    public void setFlagFollow(boolean followTheGPS) {
        this.flagFollow = followTheGPS;
        if (followTheGPS) {
            if(mapInitialised){
                if (lastPoint == null)
                    lastPoint = new TrackPoint(null, .54005d, .33877d, System.currentTimeMillis(), 0f, 0f, 0f);

                goToLastPoint();
            }
            updateMetricsAndRedraw();
        }
    }

    public void setLineWidthFactor(float lineWidthFactor) {
        this.lineWidthFactor = lineWidthFactor;
        this.updatePaintLineWidths();
        // The overlay is redrawn at once with the new widths and marked as redrawn, so the next
        // onDraw swaps it in; invalidate requires the UI thread.
        this.pathsDrawable.updatePaintLineWidths(lineWidthFactor);
        this.drawOverlay();
        synchronized (this) {
            flagOverlayWasRedrawn = true;
        }
        this.mapView.invalidate();
    }
    /**
     * Only sets the redraw flag; the redraw happens in the next updateMetricsAndRedraw.
     */
    public void checkIfCompetitorsUpdated() {
        if (dataSet != null && competitorsLastUpdate < dataSet.getCompetitorsLastUpdate()) {
            competitorsLastUpdate = dataSet.getCompetitorsLastUpdate();
            flagOverlayNeedsRedraw = true;
        }
    }

    /**
     * Changes only the canvas scale in onDraw; the viewport, tiles and overlay are not recomputed.
     */
    public void setMagnification(float magnification) {
        this.magnification = magnification;
        this.mapView.invalidate();
    }

    /**
     * Cycles the layers: none, then overlay1, then overlay2 with overlay3, then none. The cache is
     * reset afterwards and the visible tiles are requested again. tileProvider must be non-null
     * here.
     */
    public void toggleLayers() {
        if (overlay1) {
            overlay1 = false;
            overlay2 = true;
            overlay3 = true;
        } else if (overlay2) {
            overlay1 = false;
            overlay2 = false;
            overlay3 = false;
        } else {
            overlay1 = true;
            overlay2 = false;
            overlay3 = false;
        }
        tileProvider.setOverlay1(overlay1);
        tileProvider.setOverlay2(overlay2);
        tileProvider.setOverlay3(overlay3);
        if (gpuTileCache != null) {
            gpuTileCache.resetTiles();
            loadMissingTiles();
        }
    }

    /**
     * Re-enables the overlay and forces an invalidate, so flags left pending while dimmed are
     * handled now.
     */
    public void unDimOverlay() {
        this.flagDrawOverlay = true;
        this.flagViewNeedsInvalidate = true;
        this.updateMetricsAndRedraw();
    }

    public void updateLastPoint() {
        if (dataSet != null) {
            lastPoint = dataSet.getLastGpsPoint();
            lastBearing = dataSet.getLastBearing();
            lastSpeed = dataSet.getLastSpeed();
        }
    }

    /**
     * Following starts only while a track is in progress; no redraw happens here.
     */
    public void updateLastPointAndFollow() {
        updateLastPoint();

        if (dataSet.getTrackInProgress() != null) {
            goToLastPoint();
            flagFollow = true;
        }
    }

    /**
     * Draws in order: tiles, the front overlay, the position marker, then any pending track
     * segments onto the front overlay. All coordinates are in canvas units after the two scale
     * calls, the second centred on the canvas.
     */
    public void onDraw(Canvas canvas) {
        if (mapInitialised) {


            canvas.scale(densityFactor, densityFactor);
            canvas.scale(magnification, magnification, canvasHalfWidth, canvasHalfHeight);

            gpuTileCache.drawIf(canvas, zoom, (int) mapLeftInWpX, (int) mapTopInWpY, (int) mapRightInWpX, (int) mapBottomInWpY, backgroundPaint);

            if (flagDrawOverlay) {

                // While a redraw is pending, the front overlay was built for an older origin and
                // would be misplaced, so it is skipped for this frame.
                if (!flagOverlayNeedsRedraw) {

                    // Swap the front and back overlays once the back one has been redrawn
                    synchronized (this) {
                        // Swapped under the same lock that updateMetricsAndRedraw holds while
                        // setting the flag, so a swap never falls between its redraw and its flag
                        // update.
                        if (flagOverlayWasRedrawn) {
                            overlayId = 1 - overlayId;
                            flagOverlayWasRedrawn = false;
                        }
                    }

                    if (overlays[overlayId] == null) {
                        onDrawFailuresCount++;
                        // Logs on the 1st, 101st, 201st and later failures.
                        if (onDrawFailuresCount % 100 == 1) { // try to avoid possible spam on the server when the bitmap is null
                            UsageLogger.getInstance().logError("Bitmap for overlayId " + overlayId + " is null (onDraw issues since start: " + onDrawFailuresCount + ")");
                        }
                    } else if (overlays[overlayId].isRecycled()) {
                        onDrawFailuresCount++;
                        // Logs and warns on the 1st, 601st and later failures.
                        if (onDrawFailuresCount % 600 == 1) {
                            UsageLogger.getInstance().logError("Bitmap for overlayId" + overlayId + " was recycled (onDraw issues since start: " + onDrawFailuresCount + ")");
                            Mc_Orchestrator.enqueue(new McUiWarning().setTitle("Map render error").setMessage("Could not display the overlay maybe because of memory related issues in Android"));
                        }
                    } else {
                        synchronized (overlays[overlayId]) { // This prevents from drawing a Bitmap on the canvas while it's being drawn in the background.
                            canvas.drawBitmap(overlays[overlayId], mapRect, mapRect, combiningPaint); // Draw the Overlay Bitmap on this canvas from the 0,0 to the last point of the bitmap
                        }
                    }
                }

                if (lastPoint != null) {
                    if (lastSpeed > 0) {
                        arrowMatrix.setScale(arrowSizeFactor, arrowSizeFactor);
                        // The arrow is moved so a point inside its corner lies on the origin, then
                        // rotated by the bearing and placed at the canvas centre offset by the
                        // distance between the centre and the last point. When following, this is
                        // the centre plus one pixel.
                        arrowMatrix.postTranslate(-4 * arrowSizeFactor, -4 * arrowSizeFactor);
                        arrowMatrix.postRotate(45f + lastBearing);
                        double px = (mapCenterInWpX - lastPoint.getX() * radius);
                        double py = (mapCenterInWpY - lastPoint.getY() * radius);
                        arrowMatrix.postTranslate((float) (canvasWidth / 2 - px + 1), (float) (canvasHeight / 2 - py + 1));
                        canvas.drawBitmap(arrow, arrowMatrix, combiningPaint);
                    } else {
                        // The idler is centred on its 9,9 midpoint before scaling, so the 45
                        // degree turn spins it in place.
                        arrowMatrix.setTranslate(-9, -9);
                        arrowMatrix.postScale(arrowSizeFactor, arrowSizeFactor);
                        arrowMatrix.postRotate(45f);
                        double px = (mapCenterInWpX - lastPoint.getX() * radius);
                        double py = (mapCenterInWpY - lastPoint.getY() * radius);
                        arrowMatrix.postTranslate((float) (canvasWidth / 2 - px + 1), (float) (canvasHeight / 2 - py + 1));
                        canvas.drawBitmap(idler, arrowMatrix, combiningPaint);
                    }
                }

                if (flagTrackHasMissingLines) {
                    drawMissingTrack();
                    flagTrackHasMissingLines = false;
                }
            }
        }
    }

    /**
     * When following, it recentres and redraws only if the centre moved or track work is pending.
     * Otherwise it only invalidates so the marker moves.
     */
    public void onNewLocation() {
        if(mapInitialised) {
            if (dataSet != null) {
                lastPoint = dataSet.getLastGpsPoint();
                if (lastPoint != null) {
                    lastBearing = dataSet.getLastBearing();
                    lastSpeed = dataSet.getLastSpeed();

                    if (flagFollow) {
                        double oldX = mapCenterInWpX;
                        double oldY = mapCenterInWpY;
                        goToLastPoint();
                        if (mapCenterInWpX != oldX || mapCenterInWpY != oldY || flagLineBuffersNeedReload || flagTrackHasMissingLines) {
                            updateMetricsAndRedraw();
                        }
                    } else {
                        mapView.postInvalidate();
                    }
                }
            }
        }
    }

    /**
     * Only the view reference changes; sizes and the gesture detector from initialiseMap stay as
     * they were.
     */
    public void onNewMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public void onNewDataSet() {
        pathsDrawable.onNewDataSet();
        flagOverlayNeedsRedraw = true;
        updateMetricsAndRedraw();
    }

    /**
     * Adds the newest track point to the path in overlay coordinates, unless a full reload is
     * pending that will include it. onNewLocation then replaces lastPoint with the DataSet's last
     * GPS point.
     */
    public void onNewTrackPoint() {

        if(mapInitialised) {

            if (dataSet != null) {
                lastPoint = dataSet.getTailTrackPoint();
                if (lastPoint != null) {

                    double pixelX = lastPoint.getX() * radius;
                    double pixelY = lastPoint.getY() * radius;

                    lastBearing = lastPoint.getBearing();
                    lastSpeed = lastPoint.getSpeed();

                    if (!flagLineBuffersNeedReload) {
                        pathsDrawable.addTrackPoint((float) (pixelX - mapLeftInWpX), (float) (pixelY - mapTopInWpY));
                        flagTrackHasMissingLines = true;
                    }

                    onNewLocation();
                }
            }
        }
    }

    /**
     * The visible set of paths changed, so all path coordinates are reloaded and the overlay is
     * redrawn.
     */
    public void onPathVisibilityChange(PathDrawable path) {
        pathsDrawable.onPathVisibilityChange(path);
        flagLineBuffersNeedReload = true;
        updateMetricsAndRedraw();
    }

    /**
     * Reloads paths and competitors and recentres on the track before redrawing.
     */
    public void onRestart() {
        if (mapInitialised && dataSet != null) {
            flagLineBuffersNeedReload = true;
            checkIfCompetitorsUpdated();
            updateLastPointAndFollow();
            updateMetricsAndRedraw();
        }
    }

    public void onRouteUpdated() {
        flagLineBuffersNeedReload = true;
        updateMetricsAndRedraw();
    }

    /**
     * Clearing mapConfigured makes the next configure() call repeat its full setup.
     */
    public void onTileProviderClosed(){
        mapConfigured = false;
        tileProvider = null;
    }

    /**
     * Binds the new provider, tries initialisation, and forces a tile check and an invalidate on
     * the next updateMetricsAndRedraw.
     */
    public void onTileProviderDbInitialised() {
        this.setTileProviderIfPossible();

        this.initialiseIfRequiredAndPossible(false);

        this.flagTilesMightBeMissing = true;
        this.flagViewNeedsInvalidate = true;
        this.updateMetricsAndRedraw();      // check if loadMissingTiles has to be run
    }

    /**
     * Moves the zoom by whole steps, clamped between zoomMin and 20. Each step doubles or halves
     * radius, the centre and the drag anchor, so the same normalised point stays centred. For
     * example, zoom 18 with steps 5 goes only to 20, and a centre of 1000 at zoom 10 becomes 2000
     * after zoom(1).
     */
    public synchronized void zoom(int steps) {
        if (steps == 0) {
            return;
        }
        int remaining;
        double factor;
        int step;
        if (steps > 0) {
            remaining = Math.min(steps, 20 - zoom);
            factor = 2.0;
            step = 1;
        } else {
            remaining = Math.max(steps, zoomMin - zoom);
            step = -1;
            factor = 0.5;
        }
        for (; remaining != 0; remaining -= step) {
            zoom += step;
            radius = step == 1 ? radius * 2 : radius / 2;
            mapCenterInWpX *= factor;
            mapCenterInWpY *= factor;
            initialWorldX *= factor;
            initialWorldY *= factor;
        }
        updateMetricsAndRedraw();
    }

    public void onMapViewBeingProbablyDestroyed(){
    }

}
