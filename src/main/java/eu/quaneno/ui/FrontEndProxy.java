package eu.quaneno.ui;

import androidx.fragment.app.Fragment;

import eu.quaneno._CONFIG;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.plus.Utils;
import eu.quaneno.ui.map.DoubleRect;
import eu.quaneno.ui.map.PathDrawable;
import eu.quaneno.ui.widgets.Config2Widget;
import eu.quaneno.ui.widgets.Dashboard1Widget;
import eu.quaneno.ui.widgets.DebugWidget;
import eu.quaneno.ui.widgets.MainWidget;

import java.util.HashSet;

/**
 * FrontEndProxy - singleton instance that mediates between the UI and the rest of the app.
 * 1. The UI receives status messages and progress reports via this class.
 * 2. Events that the UI should know about are passed on to the registered fragments via their handlers.
 * 3. The UI can request certain things via this class ..
 * - e.g. a bounding box for the map
 */

public class FrontEndProxy {
    /**
     * Selects which of a fragment's two handlers receives a message: Main uses fgHandler on the
     * main looper, Background uses bgHandler on the orchestrator's looper. Inside this class the
     * name hides java.lang.Thread.
     */
    public enum Thread {Main, Background}
    ;
    /**
     * Set only by createInstance and cleared by close, so it is null before the first
     * createInstance and after close.
     */
    private static FrontEndProxy instance;
    private Config2Widget config2Widget;
    private Dashboard1Widget dashboard1Widget;
    private DebugWidget debugWidget;
    private MainActivity mainActivity;
    private boolean mainActivityIsResumed;
    private MainFragment mainFragment;
    private MainWidget mainWidget;
    private final StatusMessageList statusMessageList = new StatusMessageList();
    private final HashSet<FrontendObserver> observers = new HashSet<>();

    // --------- Public methods -------------------- //

    public static FrontEndProxy createInstance() {
        // Lazy creation: repeated calls return the same object until close clears it.
        if (instance == null) {
            instance = new FrontEndProxy();
        }
        return instance;
    }

    /**
     * Returns null if createInstance has not run yet or close has been called;
     * McFragment.onDestroy checks for this.
     */
    public static FrontEndProxy getInstance() {
        return instance;
    }

    // ------- Private methods ----------------------------- //

    private void notifyDashboards() {
        // Only resumed widgets receive these messages. A paused or unregistered widget misses the
        // update; nothing is queued for it.
        notifyIfActive(mainWidget, Thread.Main, 1);
        notifyIfActive(dashboard1Widget, Thread.Main, 2);
        notifyIfActive(debugWidget, Thread.Main, 1);
    }

    /**
     * Synchronized with subscribe so the observer set cannot change while it is being iterated.
     */
    private synchronized void notifyFrontendHidden() {
        for (FrontendObserver observer : observers) {
            observer.onHidden();
        }
    }

    private synchronized void notifyFrontendShown() {
        for (FrontendObserver observer : observers) {
            observer.onShown();
        }
    }

    /**
     * Drops the message when the fragment is null or not resumed. Use notifyIfExists when the
     * message must reach a paused fragment.
     */
    private void notifyIfActive(McFragment fragment, Thread thread, int messageWhat) {
        if (fragment != null && fragment.isResumed()) {
            if (thread == Thread.Main) {
                fragment.fgHandler.sendEmptyMessage(messageWhat);
            } else {
                fragment.bgHandler.sendEmptyMessage(messageWhat);
            }
        }
    }

    /**
     * Sends even when the fragment is not resumed, so requests that carry an object still reach
     * it. Only a null fragment is skipped.
     */
    private void notifyIfExists(McFragment fragment, Thread thread, int messageWhat, Object obj) {
        if (fragment != null) {
            if (thread == Thread.Main) {
                fragment.fgHandler.sendMessage(fragment.fgHandler.obtainMessage(messageWhat, obj));
            } else {
                fragment.bgHandler.sendMessage(fragment.fgHandler.obtainMessage(messageWhat, obj));
            }
        }
    }

    // ----------- Public methods ------------------------ //

    public void close() {
        // Clears only the static reference. Later getInstance calls return null, and the next
        // createInstance builds a fresh proxy.
        instance = null;
    }

    public void displayCurrentStatusMessage() {
        statusMessageList.displayCurrentStatusMessage();
    }

    /**
     * Message with null text, zero maximum and zero progress, using the default rotation interval.
     */
    public StatusMessage getNewStatusMessage() {
        return getNewStatusMessage(null, 0, 0);
    }

    /**
     * Attaches the status list only if the application already has a main activity. Otherwise
     * onMainActivityInitialised attaches it later.
     */
    public void initialise() {
        mainActivity = QuaneNoApplication.getInstance().getMainActivity();
        if (mainActivity != null) {
            statusMessageList.attachToActivityAndStartRotation(mainActivity);
        }
    }

    /**
     * The frontend counts as visible only while MainFragment is registered and resumed.
     */
    public boolean isFrontendVisible() {
        return mainFragment != null && mainFragment.isResumed();
    }

    /**
     * Notifies the main fragment that competitors have been received; this method will
     * prod the map to check for the new competitors and redraw.
     */

    public void notifyCompetitorsReceived() {
        // Code 11 in MainFragment checks for new competitors and then redraws, on the background
        // looper.
        notifyIfActive(mainFragment, Thread.Background, 11);
    }

    // map, dashboards and config widget: notify that the dataset has been initialised
    public void notifyDataSetInitialised() {
        // Code 3 in MainFragment calls onDataSetInitialised on the background looper.
        // Config2Widget receives code 3 before code 2.
        notifyIfActive(mainFragment, Thread.Background, 3);
        notifyDashboards();
        notifyIfActive(config2Widget, Thread.Main, 3);
        notifyIfActive(config2Widget, Thread.Main, 2);
    }

    public void notifyEventStatusChanged() {
        notifyIfActive(config2Widget, Thread.Main, 3);
        notifyIfActive(mainWidget, Thread.Main, 1);
        notifyIfActive(debugWidget, Thread.Main, 1);
    }

    // map, dashboards and config widget: notify that a new dataset is available
    public void notifyNewDataSet() {
        // Code 4 in MainFragment calls onNewDataSet.
        notifyIfActive(mainFragment, Thread.Background, 4);
        notifyDashboards();
        notifyIfActive(config2Widget, Thread.Main, 3);
        notifyIfActive(config2Widget, Thread.Main, 2);
    }

    // for map: notify that a new location has been received
    public void notifyNewLocation() {
        // Code 10 in MainFragment calls onNewLocation.
        notifyIfActive(mainFragment, Thread.Background, 10);
        notifyIfActive(dashboard1Widget, Thread.Main, 2);
        notifyIfActive(debugWidget, Thread.Main, 1);
    }

    public void notifyNewTrackAllowedChanged() {
        notifyIfActive(mainWidget, Thread.Main, 3);
    }

    public void notifyNewTrackPoint() {
        // Code 9 (onNewTrackPoint) goes to the main thread, unlike most map updates, which use the
        // background looper.
        notifyIfActive(mainFragment, Thread.Main, 9);
        notifyDashboards();
    }

    public void notifyPathVisibilityChanged(PathDrawable pathDrawable) {
        // Code 6 carries the PathDrawable in msg.obj and is delivered even while the map is
        // paused.
        notifyIfExists(mainFragment, Thread.Background, 6, pathDrawable);
    }

    public void notifyRecordingStatusChanged() {
        notifyIfActive(mainWidget, Thread.Main, 2);
    }

    public void notifyRedrawMap() {
        // Code 12 in MainFragment only updates metrics and redraws.
        notifyIfActive(mainFragment, Thread.Background, 12);
    }

    public void notifyRouteInProgressChanged() {
        // Code 8 (onRouteUpdated) runs here on the main thread; notifyRouteUpdated sends the same
        // code to the background looper.
        notifyIfActive(mainFragment, Thread.Main, 8);
        notifyDashboards();
        notifyIfActive(config2Widget, Thread.Main, 2);
    }

    // for map: notify that the route has been updated
    public void notifyRouteUpdated() {
        notifyIfActive(mainFragment, Thread.Background, 8);
    }

    public void notifyTrackInProgressChanged() {
        notifyIfActive(mainWidget, Thread.Main, 3);
        notifyDashboards();
    }

    // the main activity is being destroyed; stop interacting with it here
    public void onMainActivityDestroy() {
        // The reference is cleared first, so postDisplayCurrentStatusMessage and
        // scheduleStatusLineRotation skip the activity from now on.
        mainActivity = null;
        statusMessageList.detachFromActivity();
    }

    public void onMainActivityInitialised(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Marked resumed at once, so status updates can be posted before the first onResume.
        mainActivityIsResumed = true;
        statusMessageList.attachToActivityAndStartRotation(mainActivity);
    }

    public void onMainActivityResume() {
        mainActivityIsResumed = true;
        statusMessageList.rotateStatusMessages();
    }

    // flag indicating that the main activity is NOT running in the foreground
    public void onMainActivityStop() {
        // While this is false, postDisplayCurrentStatusMessage and scheduleStatusLineRotation do
        // nothing.
        mainActivityIsResumed = false;
    }

    // called when the main fragment is paused - tells the observers that the frontend is hidden
    public void onMainFragmentPaused() {
        notifyFrontendHidden();
    }

    // called when the main fragment is resumed - tells the observers that the frontend is shown
    public void onMainFragmentResumed() {
        notifyFrontendShown();
    }

    public void postDisplayCurrentStatusMessage() {
        if (mainActivity != null && mainActivityIsResumed) {
            mainActivity.getFgHandler().sendEmptyMessage(1);
        }
    }

    /**
     * Matches the exact class, so a subclass is ignored, as are fragments of any other class. A
     * later fragment of the same class replaces the earlier one.
     */
    public void register(Fragment fragment) {
        Class<? extends Fragment> fragmentClass = fragment.getClass();
        if (fragmentClass == MainFragment.class) {
            mainFragment = (MainFragment) fragment;
        } else if (fragmentClass == MainWidget.class) {
            mainWidget = (MainWidget) fragment;
        } else if (fragmentClass == Dashboard1Widget.class) {
            dashboard1Widget = (Dashboard1Widget) fragment;
        } else if (fragmentClass == Config2Widget.class) {
            config2Widget = (Config2Widget) fragment;
        } else if (fragmentClass == DebugWidget.class) {
            debugWidget = (DebugWidget) fragment;
        }
    }

    public void requestMapBoundingBox(DoubleRect doubleRect) {
        // Code 5 hands the DoubleRect to the map in msg.obj, even while the map is paused.
        notifyIfExists(mainFragment, Thread.Background, 5, doubleRect);
    }

    public void rotateStatusMessages() {
        statusMessageList.rotateStatusMessages();
    }

    public void scheduleStatusLineRotation(long delayMillis) {
        if (mainActivity != null && mainActivityIsResumed) {
            // Removing the pending rotation first keeps at most one rotation queued, and each call
            // restarts the delay. Example: calls at 0 ms and 500 ms with a 2000 ms delay rotate
            // once, at 2500 ms.
            mainActivity.getFgHandler().removeMessages(2);
            mainActivity.getFgHandler().sendEmptyMessageDelayed(2, delayMillis);
        }
    }

    public synchronized void subscribe(FrontendObserver observer) {
        // Rejected here, so the notify loops never call a method on a null observer.
        Utils.checkNonNull(observer, "Observer cannot be null");
        observers.add(observer);
    }

    /**
     * Only MainFragment and MainWidget are cleared. Other widgets stay referenced, and
     * notifyIfActive then skips them because they are no longer resumed.
     */
    public void unregister(Fragment fragment) {
        Class<? extends Fragment> fragmentClass = fragment.getClass();
        if (fragmentClass == MainFragment.class) {
            mainFragment = null;
        } else if (fragmentClass == MainWidget.class) {
            mainWidget = null;
        }
    }

    // ----- Status messages ------------- //

    /**
     * Adds a new status message.
     *
     * @param statusMessage A string containing the status text message to be displayed in a status bar
     * @param maximum A numeric value representing the maximum progress bar value
     * @param progress A numeric value representing the current progress bar value
     */
    public StatusMessage getNewStatusMessage(String statusMessage, int maximum, int progress) {
        // Uses the configured default rotation interval for this message.
        return statusMessageList.add(statusMessage, maximum, progress, _CONFIG.STATUS_ROTATION_INTERVAL);
    }

    /**
     * Adds a new status message with a custom status line rotation interval.
     *
     * @param statusMessageText   A string containing the status text message to be displayed in a status bar
     * @param maximum             A numeric value representing the maximum progress bar value
     * @param progress            A numeric value representing the current progress bar value
     * @param statusRotateInterval The status line rotation interval for this message.
     */
    public StatusMessage getNewStatusMessage(String statusMessageText, int maximum, int progress, long statusRotateInterval) {
        return statusMessageList.add(statusMessageText, maximum, progress, statusRotateInterval);
    }

}
