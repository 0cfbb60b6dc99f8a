package eu.quaneno.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.quaneno.R;
import eu.quaneno.coms.ApiClient;
import eu.quaneno.coms.ApiClientStatusObserver;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.QuaneNoService;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.sensors.GpsReceiver;
import eu.quaneno.sensors.ProximityConsumer;
import eu.quaneno.sensors.ProximityListener;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteCreateFromGpx;
import eu.quaneno.tasks.service.McUpgradeCheck;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.pages.RoutesPage;

import java.util.Arrays;

/**
 * The main Activity of this application.
 * <p>
 * Creates and controls the different Fragments of user interface, and also
 * performs other global operations that affect to the whole application.
 */
public class MainActivity extends AppCompatActivity implements UserSettingsObserver, ApiClientStatusObserver, ProximityConsumer
{
    private MainFragment mainFragment;
    public Handler fgHandler;
    public Handler bgHandler;
    ActivityResultLauncher<String> openDocumentLauncher;
    private ActivityResultLauncher<String> createDocumentLauncher;
    private NewDocumentRequester createDocumentRequester;
    private AlertDialog alertDialogLostGPS;
    private TextView iconConnectivity;
    private TextView iconProximity;
    private ProximityListener proximityListener;
    /**
     * True between onStart() and onStop().
     */
    private boolean isResumed;
    /**
     * True if the user manually activated the screen lock.
     */
    private boolean screenLock;
    private TextView iconLocked;
    private boolean gpsPermissionRequestInProgress = false;
    /**
     * Lets the location permissions be requested only once on each instance of this Activity.
     */
    private boolean gpsPermissionRequestSentOnThisInstance = false;
    private boolean alarmPermissionRequestInProgress = false;
    private Mc_Task storagePermissionRequestingTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Do not restore the state from a previous instance.
        super.onCreate(null);

        // Result launchers must be registered before the Activity reaches STARTED, which is why
        // both are registered here in onCreate().
        createDocumentLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument(), this::handleNewDocumentUri);
        fgHandler = new Handler(Looper.getMainLooper(), handlerCallback);
        // Both handlers share handlerCallback, so the same message codes reach the same switch;
        // the thread a case runs on depends only on which handler received the message.
        bgHandler = new Handler(Mc_Orchestrator.getInstance().getBgLooper(), handlerCallback);
        QuaneNoApplication.getInstance().onAnythingStarted();

        // Draw edge to edge; the insets are applied as padding below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);
        setContentView(R.layout.main_activity);

        // Pad the screen for the system bars.
        View main_activity_screen = findViewById(R.id.main_activity_screen);
        ViewCompat.setOnApplyWindowInsetsListener(main_activity_screen, MainActivity::applyInsets);
        // Also pad the screen to the visible display frame, e.g. when the keyboard is shown.
        ViewTreeObserver vto = main_activity_screen.getViewTreeObserver();
        // Runs on every layout pass, so the padding follows the keyboard as it opens and closes.
        vto.addOnGlobalLayoutListener(() -> MainActivity.updateWindowPadding(main_activity_screen));

        mainFragment = new MainFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.main, mainFragment).commit();

        // Register this activity before the background initialisation.
        QuaneNoApplication.getInstance().onMainActivityCreated(this);

        // Run the initialisation off the UI thread.
        bgHandler.sendEmptyMessage(0);

        // Show this Activity over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Initialise the top status icon display.
        iconLocked = findViewById(R.id.statusIconWakeLock);

        // Prepare appearance of proximity icon.
        iconProximity = findViewById(R.id.statusIconProximity);

        // Prepare appearance of connectivity.
        iconConnectivity = findViewById(R.id.statusIconConnectivity);
        // Add a click event to the status icons that gives some quick help.
        iconConnectivity.setOnClickListener(this::showLegend);

        // Prepare WakeLocks
        screenOnWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "QuaneNo:" + WAKE_LOCKSCREEN_TAG);
        screenOffWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "QuaneNo:" + WAKE_LOCKPROXIMITY_TAG);

        // Create the Contract that we'll need with
        // the GPX chooser.
        registerGpxChooserContract();

        // If called through
        // an intent, process
        // the intent .
        handleIntent(getIntent());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        GpsReceiver.getInstance().onMainActivityResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        GpsReceiver.getInstance().onMainActivityPause();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Closes the app if the main fragment is shown, otherwise goes back.
     */
    @Override
    public void onBackPressed()
    {
        // If mainFragment is visible, this press of "back" means closing the app.
        if (mainFragment.isResumed())
            finish();
        else
            super.onBackPressed();
    }

    /**
     * Put here everything we need to stop when the app is invisible for one
     * reason or another.
     */
    @Override
    public void onStop()
    {
        // super() must be called first.
        super.onStop();

        // Cleared before switchScreenOff() so the proximity branch is skipped: the screen is
        // neither dimmed nor handed to the proximity wake lock while the Activity is not visible.
        isResumed = false;
        switchScreenOff();
        // The proximity wake lock taken after a timeout is not needed in the background;
        // makeSureScreenOnForTimeout() in onStart() starts the cycle again.
        if (screenOffWakeLock != null && screenOffWakeLock.isHeld())
            screenOffWakeLock.release();
        ApiClient.getInstance().unsubscribe(this);
        FrontEndProxy.getInstance().onMainActivityStop();
    }

    /**
     * Put here everything that we may need the app back again.
     */
    @Override
    public void onStart()
    {
        // super() must be called first.
        super.onStart();

        // Set before makeSureScreenOnForTimeout() so a later switchScreenOff() may use the
        // proximity behaviour again.
        isResumed = true;
        QuaneNoApplication.getInstance().onAnythingStarted();
        FrontEndProxy.getInstance().onMainActivityResume();
        ApiClient.getInstance().subscribe(this);

        // Restarts the keep display on countdown, so the timeout is measured from the moment the
        // Activity became visible.
        lastActivityTime = System.currentTimeMillis();
        checkProtectedApp();
        checkLocationPowerSaveMode();

        makeSureScreenOnForTimeout();
    }

    /**
     * Posts to the UI thread that the GPS signal has been lost.
     */
    public void postGpsLost(int cause)
    {
        // Message 4: GPS lost
        fgHandler.sendMessage(fgHandler.obtainMessage(4, cause, 0));
    }

    /**
     * Posts to the UI thread that the GPS signal has been regained.
     */
    public void postGpsRegained()
    {
        // Message 5: GPS regained
        fgHandler.sendEmptyMessage(5);
    }

    /**
     * Begin registering so it can be used later for Gpx chooser handler.
     */
    private void registerGpxChooserContract()
    {
        // Register a callback for GPX file choosing.
        openDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                this::handleGpxUri);
    }

    private void checkLocationPowerSaveMode()
    {
        // getLocationPowerSaveMode() exists from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            int mode = ((PowerManager) getSystemService(POWER_SERVICE)).getLocationPowerSaveMode();
            if ((mode == PowerManager.LOCATION_MODE_ALL_DISABLED_WHEN_SCREEN_OFF) || (mode == PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF))
                Mc_Orchestrator.enqueue(
                        new McUiWarning().setTitle(getString(R.string.management_dialog_error_gps))
                                .setMessage(getString(R.string.mappinggps_gps_power_save_mode))
                                .setOkText(getString(R.string.generic_ok)));
        }
    }

    private boolean protectedAppAlreadyRequested = false;

    @SuppressLint("BatteryLife")
    private void checkProtectedApp()
    {
        // isIgnoringBatteryOptimizations() exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(getPackageName()) && !protectedAppAlreadyRequested)
            {
                // Set before asking so the settings screen opens at most once per Activity
                // instance.
                protectedAppAlreadyRequested = true;
                intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    private void loadConfiguration()
    {
        // The setting is in seconds; e.g. 30 becomes 30000 ms for the timeout arithmetic.
        keepDisplayOnDuration = UserSettings.getInstance().getKeepDisplayOn() * 1000L;
        displayOnProximity = UserSettings.getInstance().getDisplayOnProximity();
        simulateCall = UserSettings.getInstance().getSimulateCall();
        dimInsteadOfOff = UserSettings.getInstance().getDimInsteadOfOff();
        // Listen to settings change.
        UserSettings.getInstance().subscribe(this);
    }

    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        String type = intent.getType();

        // A view intent without a type is ignored.
        if (Intent.ACTION_VIEW.equals(action) && (type != null))
        {
            if ("application/gpx+xml".equals(type))
                handleGpxIntent(intent);      // Handle a GPX file.
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
        {
            // Shared items are not handled.
        }
    }

    private void handleGpxIntent(Intent gpxIntent)
    {
        Uri uri = gpxIntent.getData();
        handleGpxUri(uri);
    }

    private void handleGpxUri(@Nullable Uri uri)
    {
        if (uri != null)
        {
            // Show the RoutesPage fragment, and then load the gpx.
            Mc_Orchestrator.enqueue(new McGoToScreen().setScreen(new RoutesPage()),
                    new McRouteCreateFromGpx().setUri(uri));
        }
        else
            Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.mainactivity_gpx_error_loading)).setMessage(getString(R.string.mainactivity_gpx_error_loading_description)));
    }

    /**
     * Pads the screen to the visible display frame of the window, so that the
     * content stays above the keyboard.
     *
     * @param activityScreen The view that contains everything in the screen.
     *                       It doesn't matter the Fragment currently displayed.
     */
    private static void updateWindowPadding(View activityScreen)
    {
        Rect r = new Rect();
        activityScreen.getWindowVisibleDisplayFrame(r);
        int screenHeight = activityScreen.getHeight();
        // Example: height 2000 and a visible frame ending at 1200 give a bottom padding of 800,
        // the area covered by the keyboard.
        activityScreen.setPadding(0, r.top, 0, (screenHeight - r.bottom));
    }

    private static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets)
    {
        Insets sysBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(0, sysBarInsets.top, 0, sysBarInsets.bottom);
        // Return CONSUMED if you don't want the window
        // insets to keep passing down to descendant views.
        return insets;
    }

    private void handleNewDocumentUri(Uri uri)
    {
        // The Uri is null when the user cancels; only one requester is kept, and it is cleared
        // after use.
        createDocumentRequester.handle(uri);
        createDocumentRequester = null;
    }

    public void showLegend(View view)
    {
        // The symbols match those set by updateConnectivityIcon() for each connection status.
        Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.mainactivity_onboarding_title))
                .setMessage("\uD83D\uDD67 "+getString(R.string.mainactivity_onboarding_contacting)+"\n\uD83D\uDC9B "+
                        getString(R.string.mainactivity_onboarding_trying)+"\n\uD83D\uDC9A "+getString(R.string.mainactivity_onboarding_good)+"\n\u2708 "+
                        getString(R.string.mainactivity_onboarding_airplane)+"\n\uD83D\uDC94 "+getString(R.string.mainactivity_onboarding_broken)));
    }

    private void showDialogueDeniedLocationPermission()
    {
         new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.authorization_cannotgrant_title))
                .setMessage(getString(R.string.authorization_denied_gps_message))
                .setCancelable(true)
                .setPositiveButton(getText(R.string.generic_ok), null)
                .create()
                .show();
    }

    /**
     * Requests the location permissions, if they are not granted yet.
     *
     * @see #onRequestPermissionsResult(int, String[], int[])
     * @see ActivityCompat#requestPermissions(android.app.Activity, String[], int)
     */
    public void checkGpsPermissions()
    {
        // gpsPermissionRequestSentOnThisInstance is never cleared, so each Activity instance asks
        // at most once, even after a denial.
        if (!gpsPermissionRequestInProgress && !gpsPermissionRequestSentOnThisInstance && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            gpsPermissionRequestInProgress = true;
            gpsPermissionRequestSentOnThisInstance = true;
            // Request code 1: location
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            // We get the result when the user answers this dialog, at onRequestPermissionsResult().
        }
    }

    public void checkNotificationPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 4: notifications
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
        }
    }

    public void checkAlarmPermissions()
    {
        // Exact alarms are a special access that only the system's settings screen grants (from
        // API 31, which the caller checks). That screen gives no result, so the in-progress flag
        // stays set and it opens at most once per Activity instance.
        if (!alarmPermissionRequestInProgress && !((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms())
        {
            alarmPermissionRequestInProgress = true;
            startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Callback called by Android for permissions.
     *
     * @param requestCode  Our application code representing the permission.
     * @param permissions  The list of permissions.
     * @param grantResults The results for the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request codes must match those passed to requestPermissions(): 1 location, 2 exact
        // alarm (no longer requested here: checkAlarmPermissions() opens the settings screen),
        // 3 storage, 4 notifications.
        if (requestCode == 1)           // Location
        {
                UsageLogger.getInstance().logUsage("permissions", "Result for requesting GPS permission is: "+ Arrays.toString(grantResults));

            // Results are read only when both entries are present; otherwise nothing changes,
            // including gpsPermissionRequestInProgress.
            if (grantResults.length > 1)
            {
                // Index 0 is coarse and 1 is fine location, in the order requested; both must be
                // granted to start location updates.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    // The service may not be running; if it is not, only the location updates are
                    // started.
                    if (QuaneNoService.getInstance() != null)
                        QuaneNoService.getInstance().promoteToForeground();
                    GpsReceiver.getInstance().startOrResumeLocationUpdates();
                }
                else
                    Mc_Orchestrator.enqueue(
                            new McUiWarning().setTitle(getString(R.string.authorization_cannotgrant_title))
                                    .setMessage(getString(R.string.authorization_denied_gps_message)).setOkText(getString(R.string.generic_ok)));

                gpsPermissionRequestInProgress = false;
            }
        }
        else if (requestCode == 2)      // Exact alarm
        {
            UsageLogger.getInstance().logUsage("permissions", "Result for requesting ALARM permission is: "+ Arrays.toString(grantResults));

            if (grantResults.length > 0)
            {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    Mc_Orchestrator.enqueue(
                            new McUiWarning().setTitle(getString(R.string.authorization_cannotgrant_title))
                                    .setMessage(getString(R.string.authorization_denied_exact_alarm_message)).setOkText(getString(R.string.generic_ok)));

                alarmPermissionRequestInProgress = false;
            }
        }
        else if (requestCode == 3)      // Storage
        {
            UsageLogger.getInstance().logUsage("permissions", "Result for requesting STORAGE permission is: "+ Arrays.toString(grantResults));

            if (grantResults.length > 0)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The waiting task resumes only once it is marked ready and the orchestrator
                    // is told to process its queue again.
                    if (storagePermissionRequestingTask != null)
                    {
                        storagePermissionRequestingTask.markReady();
                        Mc_Orchestrator.getInstance().scheduleNextTaskProcessing();
                    }
                } else
                {
                    // On denial the waiting task's chain is cancelled, and the user is warned even
                    // if no task was waiting.
                    if (storagePermissionRequestingTask != null)
                        storagePermissionRequestingTask.cancelChain();
                    Mc_Orchestrator.enqueue(
                            new McUiWarning().setTitle(getString(R.string.authorization_cannotgrant_title))
                                    .setMessage(getString(R.string.authorization_denied_external_storage_message)).setOkText(getString(R.string.generic_ok)));
                }

                // Cleared after any answer so a later result cannot act on the same task twice.
                storagePermissionRequestingTask = null;
            }
        }
        else if (requestCode == 4)      // Notifications
        {
            UsageLogger.getInstance().logUsage("permissions", "Result for requesting NOTIFICATION permission is: "+ Arrays.toString(grantResults));

            if (grantResults.length > 0)
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    Mc_Orchestrator.enqueue(
                            new McUiWarning().setTitle(getString(R.string.authorization_cannotgrant_title))
                                    .setMessage(getString(R.string.authorization_denied_notifications)).setOkText(getString(R.string.generic_ok)));
        }
    }



    /**
     * Performed when we detect that GPS signal is lost, notifies the user with a dialog.
     *
     * @param gpsState The kind of GPS state this is.
     */
    private void onGPSLost(int gpsState)
    {
        // A dialog cannot be shown for a destroyed Activity; the flag keeps one loss from stacking
        // dialogs.
        if (!flagDialogueNoGPSActive && !this.isDestroyed())
        {
            String message;

            if (gpsState == 1)
                message = getString(R.string.mappingonline_notfound_message2);
            else
                message = getString(R.string.mappingonline_notfound_message1);

            // The dialog is built once; its message is set again for the cause of each loss.
            if (alertDialogLostGPS == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.mappingonline_notfound_title)).setMessage(message).setCancelable(true).setPositiveButton(getText(R.string.generic_dismiss), null).setOnDismissListener(this::clearGpsDialogFlag);
                alertDialogLostGPS = builder.create();
            }
            else
                alertDialogLostGPS.setMessage(message);

            this.alertDialogLostGPS.show();
            // Cleared again by the dismiss listener or by onGPSRegained().
            flagDialogueNoGPSActive = true;
        }
    }

    /**
     * Performed when we detect that GPS signal is regained.
     * Closes the "lost GPS" dialog if it is shown.
     */
    private void onGPSRegained()
    {
        if (flagDialogueNoGPSActive)
        {
            // dismiss() also fires clearGpsDialogFlag().
            this.alertDialogLostGPS.dismiss();
            flagDialogueNoGPSActive = false;
        }
    }

    private void clearGpsDialogFlag(DialogInterface dialog)
    {
        this.flagDialogueNoGPSActive = false;
    }

    private static final String WAKE_LOCKSCREEN_TAG = "screenOn";
    private static final String WAKE_LOCKPROXIMITY_TAG = "screenOff";
    private PowerManager.WakeLock screenOnWakeLock;
    private PowerManager.WakeLock screenOffWakeLock;
    private long keepDisplayOnDuration;
    private long lastActivityTime;
    private boolean displayOnProximity;
    private boolean simulateCall;
    private boolean dimInsteadOfOff;

    @Override
    public void onUserSettingsChanged(int setting)
    {
        // Setting codes 10 to 13 are the only ones handled; other codes are ignored.
        if (setting == 10)              // Keep display on
        {
            keepDisplayOnDuration = UserSettings.getInstance().getKeepDisplayOn() * 1000L;
            checkScreenOnCycle();
        } else if (setting == 11)       // Display on proximity
        {
            displayOnProximity = UserSettings.getInstance().getDisplayOnProximity();
            // fgHandler is null after onDestroy(); the icon itself is updated on the UI thread
            // through message 8.
            if (fgHandler != null)
                fgHandler.sendEmptyMessage(8);  // Configure the proximity icon
            releaseScreenOffWakelockIfObsolete();
        } else if (setting == 12)       // Simulate call
        {
            simulateCall = UserSettings.getInstance().getSimulateCall();
            releaseScreenOffWakelockIfObsolete();
        }
        else if (setting == 13)         // Dim instead of off
        {
            dimInsteadOfOff = UserSettings.getInstance().getDimInsteadOfOff();
        }
    }

    private void releaseScreenOffWakelockIfObsolete()
    {
        // The proximity wake lock is needed only when both simulateCall and displayOnProximity are
        // on; turning off either releases it.
        if (!simulateCall || !displayOnProximity)
        {
            if (screenOffWakeLock != null)
                if (screenOffWakeLock.isHeld())
                    screenOffWakeLock.release();
        }
    }

    @Override
    public void onProximityClose()
    {
        // Covering the sensor wakes the screen and restarts the timeout check.
        makeSureScreenOnForTimeout();
        iconProximity.setBackgroundColor(getResources().getColor(R.color.white_translucent));
    }

    @Override
    public void onProximityFar()
    {
        iconProximity.setBackgroundColor(Color.TRANSPARENT);
    }

    public void closeFragment()
    {
        FragmentManager fm = getSupportFragmentManager();

        // Pops only when a page is shown on top of the main fragment.
        if (fm.findFragmentById(R.id.main) != mainFragment)
            fm.popBackStack();
    }

    public void launchFragment(Fragment f)
    {
        // While the main fragment is shown it is detached rather than replaced, keeping its
        // instance; otherwise the current page is replaced. Both go on the back stack so back
        // returns.
        if (mainFragment.isResumed())
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_fragment_show, R.anim.animation_fragment_leave_back, R.anim.animation_fragment_hide_back, R.anim.animation_fragment_leave)
                    .detach(mainFragment)
                    .add(R.id.main, f)
                    .addToBackStack(null)
                    .commit();
        else
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_fragment_show, R.anim.animation_fragment_leave_back, R.anim.animation_fragment_hide_back, R.anim.animation_fragment_leave)
                    .replace(R.id.main, f)
                    .addToBackStack(null)
                    .commit();
    }

    public void returnToMainFragment()
    {
        FragmentManager fm = getSupportFragmentManager();

        // Pops until the main fragment is shown again or the back stack is empty.
        while (fm.getBackStackEntryCount()>0 && fm.findFragmentById(R.id.main) != mainFragment)
            fm.popBackStackImmediate();
    }

    public void hideKeyboardAndClearFocus()
    {
        // Any failure while hiding the keyboard is ignored.
        try
        {
            InputMethodManager inputManager = (InputMethodManager) QuaneNoApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null)
            {
                View v = getCurrentFocus();
                if (v != null)
                {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                }
            }
        }
        catch (Exception ignored) {}
    }

    public MainFragment getMainFragment()
    {
        return mainFragment;
    }


    private boolean flagDialogueNoGPSActive;
    private boolean restartRequested;

    /**
     * Requests the system to create a new document of the given MIME type.
     * The resulting Uri is passed to {@link NewDocumentRequester#handle(Uri)} of the given requester.
     */
    public void requestNewDocument(String mimeType, NewDocumentRequester listener)
    {
        // Only one request is remembered at a time.
        this.createDocumentRequester = listener;
        createDocumentLauncher.launch(mimeType);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // While the screen is locked, consume all touches.
        if (screenLock)
            return true;
        else
        {
            // Every touch counts as activity and restarts the keep display on countdown.
            lastActivityTime = System.currentTimeMillis();
            makeSureScreenOnForTimeout();
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Gives access to the Handler of the UI thread.
     *
     * @return The Handler of the UI thread.
     */
    public Handler getFgHandler()
    {
        return fgHandler;
    }
    private boolean processHandlerMessage(Message msg)
    {
        switch (msg.what)
        {
            // Message 0 is sent on bgHandler, so this case runs on the background looper; the
            // status and proximity steps touch views, so they are posted back to the UI thread as
            // messages 2 and 7.
            case 0:     // Initialise on background
            {
                initialiseOnBackground();
                fgHandler.sendEmptyMessage(2);
                fgHandler.sendEmptyMessage(7);
                break;
            }
            case 4:     // GPS lost
            {
                onGPSLost(msg.arg1);
                break;
            }
            case 5:     // GPS regained
            {
                onGPSRegained();
                break;
            }
            case 3:     // Screen on cycle
            {
                checkScreenOnCycle();
                break;
            }
            case 1:     // Display status message
            {
                FrontEndProxy.getInstance().displayCurrentStatusMessage();
                break;
            }
            case 2:     // Rotate status messages
            {
                FrontEndProxy.getInstance().rotateStatusMessages();
                break;
            }
            case 7:     // Configure proximity sensor
            {
                configureProximitySensor();
                // Message 8 is sent only after message 7 has created the listener, because
                // configureProximityIcon() reads proximityListener.hasSensor().
                fgHandler.sendEmptyMessage(8);
                break;
            }
            case 8:     // Configure proximity icon
            {
                configureProximityIcon();
                break;
            }
            case 9:     // API status changed
            {
                updateConnectivityIcon();
                break;
            }
            case 6:     // Location permission denied
            {
                showDialogueDeniedLocationPermission();
                break;
            }
            default:
                // Any message code without a case here is rejected.
                throw new IllegalStateException("Unexpected value: " + msg.what);
        }
        // Returning false lets the Handler process the message as well.
        return false;
    }
    Handler.Callback handlerCallback = this::processHandlerMessage;

    public void initialiseOnBackground()
    {
        loadConfiguration();
        // The screen on cycle touches the window and the wake locks, so it runs on the UI thread
        // (message 3).
        fgHandler.sendEmptyMessage(3);
        checkVersionOnServer();
    }

    private void updateConnectivityIcon()
    {
        // Status values other than 0 to 4 leave the icon unchanged; until the first status arrives
        // it stays at 0.
        switch (apiConnectionStatus)
        {
            case 0:
                iconConnectivity.setText("\uD83D\uDD67");  // displays 🕧
                break;
            case 2:
                iconConnectivity.setText("\uD83D\uDC9B");  // displays 💛
                break;
            case 1:
                iconConnectivity.setText("\uD83D\uDC9A");  // displays 💚
                break;
            case 3:
                iconConnectivity.setText("\u2708");        // displays ✈
                break;
            case 4:
                iconConnectivity.setText("\uD83D\uDC94");  // displays 💔
                break;
        }
    }

    @Override
    public void onApiStatusChanged(int status)
    {
        // The icon is updated on the UI thread through message 9.
        apiConnectionStatus = status;
        // Message 9: update the connectivity icon
        fgHandler.sendEmptyMessage(9);
    }

    /**
     * Enqueues a check for a newer version on the server.
     */
    private void checkVersionOnServer()
    {
        Mc_Orchestrator.enqueue(new McUpgradeCheck());
    }

    private int apiConnectionStatus;


    @SuppressLint("WakelockTimeout")
    private void makeSureScreenOnForTimeout()
    {
        // Method called always since it schedules also the next check of the screen on cycle.

        if (screenOffWakeLock != null)
            if (screenOffWakeLock.isHeld())
                screenOffWakeLock.release();

        if (screenOnWakeLock != null && !screenOnWakeLock.isHeld())
        {
            // Acquired without a timeout; only switchScreenOff() releases it, once the keep
            // display on time has passed.
            screenOnWakeLock.acquire();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (dimInsteadOfOff)
            {
                // Restore the default brightness.
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // A negative brightness removes the override so the system brightness applies
                // again.
                params.screenBrightness = -1f;
                getWindow().setAttributes(params);
            }

            // lastActivityTime is reset only when the lock is newly taken; while it is already
            // held, the current countdown continues.
            lastActivityTime = System.currentTimeMillis();
        }
        checkScreenOnCycle();
    }

    /**
     * Switches the screen off when the keep display on time is over,
     * otherwise schedules entering here again at that moment.
     */
    private void checkScreenOnCycle()
    {
        // Example: keepDisplayOnDuration 30000 ms and the last touch 12000 ms ago gives a next
        // check in 18000 ms; with a duration of 0 any elapsed time switches off at once.
        long timeSinceLastActivity = System.currentTimeMillis() - lastActivityTime;

        if (timeSinceLastActivity > keepDisplayOnDuration)
        {
            switchScreenOff();
        } else
        {
            long next = keepDisplayOnDuration - timeSinceLastActivity;
            if (fgHandler != null)
            {
                // Removing pending message 3 first keeps at most one scheduled check, however
                // often this method is called.
                fgHandler.removeMessages(3);
                fgHandler.sendEmptyMessageDelayed(3, next);   // Schedule entering here again for the moment of timeout.
            } else
                switchScreenOff();
        }
    }

    @SuppressLint("WakelockTimeout")
    private void switchScreenOff()
    {
        // Does nothing unless the screen-on wake lock is held, so repeated calls, e.g. from
        // onStop() and the timer, are harmless.
        if (screenOnWakeLock != null && screenOnWakeLock.isHeld())
        {
            screenOnWakeLock.release();
            // The proximity behaviour applies only while visible and enabled: either dim to zero
            // brightness, or let the screen time out and, with simulateCall, hold the proximity
            // wake lock so the sensor turns the screen off.
            if (isResumed && displayOnProximity)
            {
                if (dimInsteadOfOff){
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // A brightness of 0 turns the backlight fully down while the window still
                    // keeps the screen on.
                    params.screenBrightness = 0f;
                    getWindow().setAttributes(params);
                }
                else
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (screenOffWakeLock != null && simulateCall)
                        screenOffWakeLock.acquire();
                }
            }
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy()
    {
        // Before the application may close the settings: they stop notifying this instance.
        if (UserSettings.getInstance() != null)
            UserSettings.getInstance().unsubscribe(this);
        QuaneNoApplication.getInstance().onMainActivityDestroyed(restartRequested);

        if (this.proximityListener != null)
        {
            this.proximityListener.close();
            this.proximityListener = null;
        }

        if (screenOffWakeLock != null)
        {
            if (screenOffWakeLock.isHeld())
                screenOffWakeLock.release();
        }

        bgHandler = null;

        // Drops the pending message 3 so no screen check runs on a destroyed Activity; the null
        // handler also stops later scheduling elsewhere.
        fgHandler.removeCallbacksAndMessages(null);
        fgHandler = null;

        super.onDestroy();
    }

    private void configureProximitySensor()
    {
        proximityListener = new ProximityListener(this, this);
    }

    /**
     * Shows or hides the proximity icon depending on the user settings,
     * if the device has a proximity sensor.
     */
    private void configureProximityIcon()
    {
        // proximityListener exists only after message 7 has been processed.
        if (proximityListener.hasSensor())
        {
            if (displayOnProximity)
                iconProximity.setVisibility(View.VISIBLE);
            else
                iconProximity.setVisibility(View.GONE);
        }
    }

    private void switchProximityWake()
    {
        // Only if the phone has a proximity sensor.
        if (proximityListener.hasSensor())
            UserSettings.getInstance().switchDisplayOnProximity();
    }

    /**
     * Switches the screen lock, which ignores all touches, and shows its icon while locked.
     */
    private void switchScreenLock()
    {
        screenLock = !screenLock;

        if (screenLock)
        {
            iconLocked.setVisibility(View.VISIBLE);
        } else
            iconLocked.setVisibility(View.GONE);
    }

    /**
     * Volume up switches the screen lock, volume down switches the display on proximity.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        // fgHandler is null after onDestroy(); returning true below consumes the volume keys so
        // the volume does not change.
        if (getWindow().isActive() && fgHandler != null)
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                switchScreenLock();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                switchProximityWake();
            } else
                return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);

        return true;
    }
}
