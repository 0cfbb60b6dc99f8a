/*
 * Hosts the map and a swipeable pager of seven widget fragments, and is the map's message receiver
 * for the frontend proxy. Map buttons get no listeners until the map has been configured, so taps
 * do nothing until then. After that, the proxy's notifications arrive as numbered messages, and
 * handleMessage turns each one into map calls. Pausing saves the map position and tells frontend
 * observers the frontend is hidden. Resuming restarts the map and tells them it is shown.
 */
package eu.quaneno.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.quaneno.R;
import eu.quaneno.ui.map.DoubleRect;
import eu.quaneno.ui.map.MapView;
import eu.quaneno.ui.map.PathDrawable;
import eu.quaneno.ui.widgets.ChatWidget;
import eu.quaneno.ui.widgets.Config1Widget;
import eu.quaneno.ui.widgets.Config2Widget;
import eu.quaneno.ui.widgets.Dashboard1Widget;
import eu.quaneno.ui.widgets.DebugWidget;
import eu.quaneno.ui.widgets.LeaderBoard;
import eu.quaneno.ui.widgets.MainWidget;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends McFragment {

    private Button buttonFragmentLeft;
    private Button buttonFragmentRight;
    private Button buttonLayers;
    private Button buttonSnap;
    /**
     * Created once and reused when the view is rebuilt, so each widget keeps its index: 0 is
     * DebugWidget and 3 is MainWidget.
     */
    private List<Fragment> fragments;
    public MapView mapView;
    private ViewPager viewPager;

    public MainFragment() { }

    @Override
    public int setLayout() { return R.layout.fragment_main; }

    @Override
    public Handler.Callback setHandlerCallback() { return this::handleMessage; }

    private void createWidgets() {
        if (fragments == null) {    // if we already have them, don't re-create
            fragments = new ArrayList<>();
            fragments.add(new DebugWidget());
            fragments.add(new Config2Widget());
            fragments.add(new Config1Widget());
            fragments.add(new MainWidget());
            fragments.add(new Dashboard1Widget());
            fragments.add(new LeaderBoard());
            fragments.add(new ChatWidget());
        }
        // The pager and its adapter are rebuilt on every view creation, but they point at the
        // retained fragment list.
        viewPager = (ViewPager) getView(R.id.viewpager);
        // An offscreen limit equal to the page count keeps every widget page alive, so pages are
        // not destroyed as they scroll away.
        viewPager.setOffscreenPageLimit(fragments.size());
        // With this behaviour only the visible page reaches the resumed state. The proxy sends
        // updates only to resumed fragments, so hidden widgets receive none until they are swiped
        // into view.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });
        viewPager.setCurrentItem(3); // start at MainWidget ... (position 3 - see above)
    }

    @Override
    public void withinOnCreateView() {
        createWidgets();
        // Views and their listeners are set up here on the main thread. The map is configured as
        // code 1 on the background looper, which then posts code 2 to the main thread to attach
        // the map listeners.
        cacheViewReferences();
        initialiseUiListeners();
        bgHandler.sendEmptyMessage(1);
    }

    /**
     * Also called from McFragment.onViewStateRestored, so these references are fetched again after
     * state restoration.
     */
    @Override
    public void cacheViewReferences() {
        // widget navigation buttons
        buttonFragmentLeft = (Button) getView(R.id.button_fragment_left);
        buttonFragmentRight = (Button) getView(R.id.button_fragment_right);

        // custom/map-specific UI component references
        buttonLayers = (Button) getView(R.id.map_button_layers);
        buttonSnap = (Button) getView(R.id.map_button_snap);

        mapView = (MapView) getView(R.id.map);
    }

    private void initialiseUiListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int position) {
                // Only boundary pages change the buttons. With seven widgets, landing on 6
                // disables the right button and coming back to 5 re-enables it. Landing on 0
                // disables the left button and reaching 1 re-enables it. Middle pages change
                // nothing.
                if (position == fragments.size() - 2) {
                    enableButton(buttonFragmentRight, 6);
                }
                if (position == 1) {
                    enableButton(buttonFragmentLeft, 6);
                }
                if (position == fragments.size() - 1) {
                    disableButton(buttonFragmentRight, 7);
                }
                if (position == 0) {
                    disableButton(buttonFragmentLeft, 7);
                }
            }
        });
    }

    /**
     * Runs only from message 2, after the map has been configured, so these clicks never reach an
     * unconfigured map.
     */
    private void initialiseMapUiListeners() {
        getView(R.id.map_button_zoom_in).setOnClickListener(this::clickZoomIn);
        getView(R.id.map_button_zoom_out).setOnClickListener(this::clickZoomOut);
        getView(R.id.map_button_layers).setOnClickListener(this::clickToggleLayers);
        getView(R.id.map_button_snap).setOnClickListener(this::clickSetFlagFollow);
        getView(R.id.button_fragment_left).setOnClickListener(this::clickNavigateLeft);
        getView(R.id.button_fragment_right).setOnClickListener(this::clickNavigateRight);
    }

    /**
     * zoom(1) and zoom(-1) step the map in or out by one unit per tap.
     */
    private void clickZoomIn(View v) { mapView.map.zoom(1); }
    private void clickZoomOut(View v) { mapView.map.zoom(-1); }
    /**
     * After toggling, the layers button label is refreshed from the map's new layer state.
     */
    private void clickToggleLayers(View v) { mapView.map.toggleLayers(); updateButtonLayers(); }
    private void clickSetFlagFollow(View v) { mapView.map.setFlagFollow(true); }
    private void clickNavigateLeft(View v) { navigateLeft(); }
    private void clickNavigateRight(View v) { navigateRight(); }

    /**
     * Both handlers share this callback, so a code behaves the same on the main or background
     * looper, and the sender picks the thread. Returning false means the Handler's own
     * handleMessage is also invoked.
     */
    private boolean handleMessage(Message msg) {
        switch(msg.what) {
            case 0: tick(); break;  // 'ticking'

            case 1: /* sent from withinOnCreateView, once the widgets and views have been set up */
                mapView.map.configure();
                fgHandler.sendEmptyMessage(2);
                break;

            case 2: /* sent once the map has been configured (message 1) */
                initialiseMapUiListeners();
                break;

            case 3: mapView.map.onDataSetInitialised(); break;
            case 4: mapView.map.onNewDataSet(); break;
            case 5: mapView.map.requestBoundingBox((DoubleRect) msg.obj);   /* the msg object is the DoubleRect input parameter */ break;
            // obj carries the PathDrawable whose visibility changed.
            case 6: mapView.map.onPathVisibilityChange((PathDrawable) msg.obj); break;
            // The last point and follow state are updated before metrics are recalculated and the
            // map is redrawn.
            case 7: mapView.map.updateLastPointAndFollow(); mapView.map.updateMetricsAndRedraw(); break;
            case 8: mapView.map.onRouteUpdated(); break;
            case 9: mapView.map.onNewTrackPoint(); break;
            case 10: mapView.map.onNewLocation(); break;
            // The competitor check runs before the redraw, so the redraw includes any newly
            // received competitors.
            case 11: mapView.map.checkIfCompetitorsUpdated(); mapView.map.updateMetricsAndRedraw(); break;
            case 12: mapView.map.updateMetricsAndRedraw(); break;

            // An unlisted code throws on whichever thread runs the handler, so every code a sender
            // uses must appear above.
            default: throw new IllegalStateException("Unexpected value: " + msg.what);
        }
        return false;
    }

    /**
     * Moves one page with smooth scrolling; the page change listener then updates the navigation
     * buttons.
     */
    private void navigateLeft() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    private void navigateRight() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onPause() {
        // Observers hear that the frontend is hidden before the map saves its position and ticking
        // stops; super.onPause comes last.
        FrontEndProxy.getInstance().onMainFragmentPaused();
        /* save the current map view and position ready for any return ... */
        mapView.map.savePosition();
        // Removes any pending code 0 messages from the main-thread handler.
        pauseTicker();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Mirrors onPause in reverse: super first, then the map restarts, ticking resumes and
        // observers learn the frontend is shown.
        super.onResume();
        mapView.map.onRestart();
        tick();
        FrontEndProxy.getInstance().onMainFragmentResumed();
    }
    private void pauseTicker() { fgHandler.removeMessages(0); }

    /**
     * Accepts indexes from 1 up to the last widget; 0 or any other value leaves the pager where it
     * is. With seven widgets, 6 selects ChatWidget, while 7 or 0 does nothing.
     */
    public void scrollToWidget(int widget) {
        if (widget > 0 && widget <= fragments.size() - 1) {
            viewPager.setCurrentItem(widget);
        }
    }

    /**
     * The label is the map's getLayers result.
     */
    private void updateButtonLayers() { buttonLayers.setText(mapView.map.getLayers()); }

    private void tick() { }
}
