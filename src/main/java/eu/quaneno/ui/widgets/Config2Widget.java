/*
 * Provides map display settings and tile caching controls for the map held by the parent
 * MainFragment. Setup runs in handler steps. Message 0 caches views and attaches listeners, then
 * posts message 1, which sets the seek bars from UserSettings and enables or disables the two
 * cache buttons. Messages 2 and 3 each refresh one of those buttons. Each seek bar changes the map
 * live while the user drags and writes the value to UserSettings on release, using a linear
 * mapping between progress 0 to 50 and a factor starting at 1. The cache buttons enqueue tile
 * download tasks built from the map's current size, zoom and bounds, or from a route.
 */
package eu.quaneno.ui.widgets;

import app.pages.PageClickListener;

import app.widgets.Config2ClickListener;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Route;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.tiles.McTilesGetForArea;
import eu.quaneno.tasks.tiles.McTilesGetForRoute;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.MainFragment;
import eu.quaneno.ui.McFragment;
import eu.quaneno.ui.UiUtils;
import eu.quaneno.ui.map.MapView;
import eu.quaneno.ui.pages.TilesManagementPage;

/*--------------------------------------------------------+
 | Configuration screen                                   |
 +--------------------------------------------------------*/
public class Config2Widget extends McFragment {
    
    /**
     * Taken from the parent MainFragment in cacheViewReferences; seek bar callbacks and tile
     * requests read its map, so they must not run before that.
     */
    private MapView mapView;
    private Button buttonCacheTilesRoute;
    private Button buttonCacheTilesEvent;
    private Button buttonTilesManage;
    private SeekBar seekBarMagnification;
    private SeekBar seekBarLineWidth;
    private SeekBar seekBarArrowSize;
    
    /*--------------------------------------------------------+
     | Initialisation                                         |
     +--------------------------------------------------------*/
    @Override
    public int setLayout() {
        return R.layout.fragment_config2;
    }
    
    @Override
    public void withinOnCreateView() {
        // Begins the handler sequence; views are cached only once message 0 is handled.
        bgHandler.sendEmptyMessage(0);
    }

    /*--------------------------------------------------------+
     | Initialisation                                      |
     +--------------------------------------------------------*/
    @Override
    public Handler.Callback setHandlerCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // Message 0 must be handled before message 1, since configureSeekBars and the
                // button updates use fields cached in step 0. The setProgress calls in step 1 run
                // after the listeners exist, which is why those listeners check fromUser. Unknown
                // codes throw.
                switch(msg.what) {
                    case 0: // cache views and set up listeners on a background thread
                        cacheViewReferences();
                        initialiseUiListeners();
                        fgHandler.sendEmptyMessage(1);
                        break;
                    case 1: // resume on foreground loop
                        configureSeekBars();
                        updateButtonsFromState();
                        break;
                    case 2:
                        updateButtonCacheAroundRoute();
                        break;
                    case 3:
                        updateButtonCacheAroundEvent();
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
                return false;
            }
        };
    }

    @Override
    public void cacheViewReferences() {
        buttonCacheTilesRoute = (Button) getView(R.id.button_cache_tiles_route);
        buttonCacheTilesEvent = (Button) getView(R.id.button_cache_tiles_event);
        buttonTilesManage = (Button) getView(R.id.button_tiles_manage);
        seekBarMagnification  = (SeekBar) getView(R.id.seek_magnification);
        seekBarLineWidth  = (SeekBar) getView(R.id.seek_line_width);
        seekBarArrowSize  = (SeekBar) getView(R.id.seek_arrow_size);
        // The cast requires the parent to be a MainFragment; any other parent throws here.
        MainFragment mainFragment = (MainFragment) getParentFragment();
        mapView = mainFragment.mapView;
    }

    
    /**
     * Static accessor for code outside this class that needs the map view.
     */
    public static MapView getMapView(Config2Widget config2Widget) {
        return config2Widget.mapView;
    }
    
    public void configureSeekBars() {
        // All three bars share the range 0 to 50, and the second argument sets the factor span.
        // Magnification and line width therefore cover 1 to 3.5, and arrow size covers 1 to 4.
        this.seekBarMagnification.setMax(50);
        this.seekBarMagnification.setProgress(factor2progress(UserSettings.getInstance().getMagnification(), 2.5f));
        this.seekBarLineWidth.setMax(50);
        this.seekBarLineWidth.setProgress(factor2progress(UserSettings.getInstance().getLineWidthFactor(), 2.5f));
        this.seekBarArrowSize.setMax(50);
        this.seekBarArrowSize.setProgress(Config2Widget.factor2progress(UserSettings.getInstance().getArrowSizeFactor(), 3f));
    }
    
    public void initialiseUiListeners() {
        ((Button)getView(R.id.button_cache_tiles_area)).setOnClickListener(new Config2ClickListener(this, 0));
        buttonCacheTilesRoute.setOnClickListener(new Config2ClickListener(this, 1));
        buttonCacheTilesEvent.setOnClickListener(new Config2ClickListener(this, 2));
        buttonTilesManage.setOnClickListener(new PageClickListener(12));
        seekBarMagnification.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser excludes the programmatic setProgress calls in configureSeekBars, so
                // loading saved values does not push them to the map again.
                if (fromUser) mapView.map.setMagnification(progressToFactor(progress, 2.5f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is persisted once on release, not on every step of the drag.
                UserSettings.getInstance().setMagnification(progressToFactor(seekBar.getProgress(), 2.5f));
            }
        });
        seekBarLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) mapView.map.setLineWidthFactor(progressToFactor(progress, 2.5f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                UserSettings.getInstance().setLineWidthFactor(progressToFactor(seekBar.getProgress(), 2.5f));
            }
        });
        seekBarArrowSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mapView.map.setArrowSizeFactor(progressToFactor(progress, 3f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                UserSettings.getInstance().setArrowSizeFactor(progressToFactor(seekBar.getProgress(),3f));
            }
        });
    }
    
    private static int factor2progress(float factor, float max) {
        // Inverse of progress2factor, rounded to the nearest step: magnification 2.0 with span 2.5
        // gives (1.0*50)/2.5 = 20.
        return Math.round(( (factor-1f) * 50 ) / max);
    }
    
    /**
     * Public wrapper, so other classes convert progress with the same formula.
     */
    public static float progressToFactor(int progress, float max) {
        return progress2factor(progress, max);
    }

    private static float progress2factor(int progress, float max) {
        // Linear map from 0..50 to 1..1+max: progress 20 with max 2.5 gives 20*2.5/50+1 = 2.0, and
        // progress 50 gives 3.5.
        return ((progress * max) / 50 ) + 1f;
    }


    /*--------------------------------------------------------+
     | Actions                                                |
     +--------------------------------------------------------*/
    private void requestTilesForArea() {
        int sizeX = mapView.map.getMapRadiusInTilesX();
        int sizeY = mapView.map.getMapRadiusInTilesY();
        int zoom = mapView.map.getZoom();
        // Full map width and height in pixels at this zoom, 256 per tile doubled at each level:
        // zoom 3 gives 256 << 3 = 2048.
        int mapSizeInPixel = 256 << zoom;
        double x1 = mapView.map.getXMin();
        double y1 = mapView.map.getYMin();
        double x2 = mapView.map.getXMax();
        double y2 = mapView.map.getYMax();
        // reject empty areas and areas outside of the map
        if(    x1 < 0 || y1 < 0 || x2 < 0 || y2 < 0
            || x1 >= x2 || y1 >= y2
            || x2 >= mapSizeInPixel || y2 >= mapSizeInPixel ) {
            // A rejected area produces a warning and no download task. At zoom 3, for example, an
            // xMax or yMax of 2048 or more lands here.
            Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.toast_title_tiles_too_large)).setMessage(getString(R.string.toast_message_tiles_too_large)));
        }
        else {
            // The task receives the map radius in tiles and the current bounds at the current
            // zoom; layer and thread type are passed as fixed values.
            Mc_Orchestrator.enqueue(new McTilesGetForArea().setLayer(0).setMapSize(sizeX, sizeY).setArea(zoom, x1, y1, x2, y2).setThreadType(2));
        }
    }

    private void requestTilesForEvent() {
        int sizeX    = mapView.map.getMapRadiusInTilesX();
        int sizeY    = mapView.map.getMapRadiusInTilesY();
        Route route = dataSet.getEventRoute();
        // Without an event route nothing is enqueued and no warning is shown.
        if(route != null) Mc_Orchestrator.enqueue(new McTilesGetForRoute().setLayer(0).setRoute(route).setMapSize(sizeX, sizeY).setThreadType(2));
    }

    private void requestTilesForRoute() {        
        int sizeX = mapView.map.getMapRadiusInTilesX();
        int sizeY = mapView.map.getMapRadiusInTilesY();
        // Only the map size is set here; unlike the event request, no route or layer is passed to
        // the task.
        Mc_Orchestrator.enqueue(new McTilesGetForRoute().setMapSize(sizeX, sizeY).setThreadType(2));
    }
    
    
    /*--------------------------------------------------------+
     | Handle state changes                                   |
     +--------------------------------------------------------*/
    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates both cache buttons each time the fragment resumes, since routes or events
        // may have changed in the meantime.
        updateButtonsFromState();
    }

    private void updateButtonCacheAroundEvent() {
        // The null check covers calls that arrive before cacheViewReferences has run, such as
        // onResume. That case and the no-event case both take the disable branch.
        if(buttonCacheTilesEvent != null && (dataSet.getEventInProgress() != null || dataSet.getEventPlanned() != null)) {
            enableButton(buttonCacheTilesEvent, 2);
        }
        else {
            UiUtils.disableButton(buttonCacheTilesEvent, 0, null);
        }
    }

    private void updateButtonCacheAroundRoute() {
        if(buttonCacheTilesRoute == null || !dataSet.isInitialised() || dataSet.getRoutesCount() <= 0) { // dataSet was not yet fully initialised, there is no route yet
            UiUtils.disableButton(buttonCacheTilesRoute, 0, null);
        }
        else {
            // Reached only when the button is cached, DataSet reports itself initialised and at
            // least one route exists.
            enableButton(buttonCacheTilesRoute, 2);
        }
    }

    private void updateButtonsFromState() {
        updateButtonCacheAroundRoute();
        updateButtonCacheAroundEvent();
    }



    /*--------------------------------------------------------+
     | Buttons                                                |
     +--------------------------------------------------------*/
    public static void handleTilesAreaClick(Config2Widget config2Widget, View view) {
        // These static handlers forward clicks to the private request methods for callers outside
        // this class.
        config2Widget.requestTilesForArea();
    }
    public static void handleTilesEventClick(Config2Widget config2Widget, View view) {
        config2Widget.requestTilesForEvent();
    }
    public static void handleTilesRouteClick(Config2Widget config2Widget, View view) {
        config2Widget.requestTilesForRoute();
    }
    public static void openTilesManagementScreen(View view) {
        Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new TilesManagementPage()));
    }

    /**
     * Public hooks for refreshing button state from outside. They do the same work as handler
     * messages 2 and 3, but run directly on the caller's thread.
     */
    public static void refreshButtonStates(Config2Widget config2Widget) {
        config2Widget.updateButtonsFromState();
    }
    public static void refreshRouteCacheButton(Config2Widget config2Widget) {
        config2Widget.updateButtonCacheAroundRoute();
    }
    public static void refreshEventCacheButton(Config2Widget config2Widget) {
        config2Widget.updateButtonCacheAroundEvent();
    }
}
