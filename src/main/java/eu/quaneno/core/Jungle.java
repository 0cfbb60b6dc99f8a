/*
 * Controls the lifetime of the app's component singletons. The constructor fetches only
 * UserSettings. initialise() obtains every other singleton on the calling thread, then posts their
 * start-up to the data set handler's thread, so start-up finishes after initialise() has returned.
 * dismissAnimals() closes each component it holds in a fixed order and drops the reference, and
 * its null checks let it run on a Jungle that was never initialised. A Jungle can be used only
 * once: the initialisation flag is never cleared, so a dismissed instance cannot be started again
 * and QuaneNoApplication builds a new one instead.
 */
package eu.quaneno.core;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.DataSetDbAdapter;
import eu.quaneno.sensors.BatteryWatchDog;
import eu.quaneno.sensors.GpsReceiver;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.map.TileProvider;

/**
 * The Jungle can be initialised (bringing all animals to life) and
 * disposed (bringing all animals to sleep) again
 */
class Jungle {

    private final QuaneNoApplication quaneNoApplication;
    /**
     * Set on the first initialise() and never reset, so every later call returns without doing
     * anything.
     */
    private boolean initialisationRequested = false;

    private ApiClient apiClient;
    private BatteryWatchDog batteryWatchDog;
    private ConnectivityWatchDog connectivityWatchDog;
    private DataSet dataSet;
    private DataSetDbAdapter dataSetDbAdapter;
    private FrontEndProxy frontEndProxy;
    private GpsReceiver gpsReceiver;
    private Mc_Orchestrator mcOrchestrator;
    private TileProvider tileProvider;
    private UsageLogger usageLogger;
    private UserSettings userSettings;
    private WakefulnessWatchDog wakefulnessWatchDog;

    public Jungle() {
        // Relies on QuaneNoApplication having set its static instance before any Jungle is built.
        quaneNoApplication = QuaneNoApplication.getInstance();
        createKeyAnimals();
    }

    private void createAdditionalAnimals() {
        apiClient = ApiClient.getInstance();
        connectivityWatchDog = ConnectivityWatchDog.getInstance();
        mcOrchestrator = Mc_Orchestrator.getInstance();
        usageLogger = UsageLogger.getInstance();
        dataSetDbAdapter = DataSetDbAdapter.getInstance();
        dataSet = DataSet.getInstance();
        frontEndProxy = FrontEndProxy.createInstance();
        wakefulnessWatchDog = WakefulnessWatchDog.getInstance();
        gpsReceiver = GpsReceiver.getInstance();
        tileProvider = TileProvider.getInstance();
        batteryWatchDog = BatteryWatchDog.getInstance();
    }

    private void createKeyAnimals() {
        userSettings = UserSettings.getInstance(quaneNoApplication);
    }

    /**
     * Runs on the data set handler's thread. frontEndProxy.initialise() comes before
     * quaneNoApplication.onJungleInitialised(), which asks FrontEndProxy to redraw the map.
     */
    private void startAnimals() {
        connectivityWatchDog.startWatching();
        tileProvider.initialiseOnce();
        tileProvider.initialiseDb();
        dataSetDbAdapter.initialise();
        usageLogger.startUploading();
        apiClient.initialise();
        dataSet.initialise();
        frontEndProxy.initialise();
        gpsReceiver.initialise();
        quaneNoApplication.onJungleInitialised();
        mcOrchestrator.scheduleNextTaskProcessing();
        batteryWatchDog.initialise();
    }

    public void dismissAnimals() {
        // GPS notifications are removed while the GPS receiver is still open, because the receiver
        // is closed just below.
        if (wakefulnessWatchDog != null)
        wakefulnessWatchDog.removeGpsNotifications();

        if (gpsReceiver != null) {
            gpsReceiver.close();
            gpsReceiver = null;
        }
        if (wakefulnessWatchDog != null) {
            wakefulnessWatchDog.close();
            wakefulnessWatchDog = null;
        }
        if (mcOrchestrator != null) {
            mcOrchestrator.close();
            mcOrchestrator = null;
        }
        if (apiClient != null) {
            apiClient.close();
            apiClient = null;
        }
        if (frontEndProxy != null) {
            frontEndProxy.close();
            frontEndProxy = null;
        }
        if (dataSetDbAdapter != null) {
            dataSetDbAdapter.close();
            dataSetDbAdapter = null;
        }
        if (dataSet != null) {
            dataSet.close();
            dataSet = null;
        }
        if (userSettings != null) {
            userSettings.close();
            userSettings = null;
        }
        if (tileProvider != null) {
            tileProvider.close();
            tileProvider = null;
        }
        if (connectivityWatchDog != null) {
            connectivityWatchDog.stopWatching();
            connectivityWatchDog.close();
            connectivityWatchDog = null;
        }
        if (usageLogger != null) {
            usageLogger.close();
            usageLogger = null;
        }
    }

    public synchronized void initialise() {

        if (initialisationRequested)
            return; // make initialise() idempotent

        initialisationRequested = true;

        // Runs synchronously, so callers such as QuaneNoApplication.onMainActivityCreated() can
        // use each singleton's getInstance() as soon as initialise() returns, even before
        // startAnimals() has run.
        createAdditionalAnimals();

        /* the remaining start-up runs on the data set handler's thread */

        mcOrchestrator.getDataSetHandler().post(this::startAnimals);
    }


}
