/*
 * Keeps process-wide state and decides how long the Jungle of components lives. onCreate()
 * installs a crash handler that passes on to the platform default, and it resolves a device id.
 * MainActivity and QuaneNoService report their creation and destruction here. The activity, or a
 * service start that promotes further, builds and initialises a Jungle, and once both references
 * are null the Jungle is dismissed. The class also sets and cancels a single AlarmManager alarm
 * that restarts the service at the earliest requested time.
 */
package eu.quaneno.core;

import compat.PlatformCompat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.sensors.BatteryWatchDog;
import eu.quaneno.sensors.GpsReceiver;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.MainActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Holds the process-wide state: the Jungle, the live MainActivity and QuaneNoService, and the
 * crash handler. The jungle is dismissed only once both the activity and the service are gone.
 */
public class QuaneNoApplication extends Application {

    /**
     * Set in onCreate() and again by onAnythingStarted(). Jungle and other classes read it through
     * getInstance().
     */
    static QuaneNoApplication instance;
    private Thread.UncaughtExceptionHandler androidDefaultUEH;
    private String deviceId;
    private Jungle jungle;
    private MainActivity mainActivity;
    private QuaneNoService quaneNoService;
    /**
     * Zero until the first ensureFullJungle(). It feeds the crash handler's five-second window and
     * the uptime in the shutdown log.
     */
    private long startUpTime;
    /**
     * True once the Jungle has been dismissed. ensureFullJungle() then builds a fresh Jungle and
     * clears the flag.
     */
    private boolean stopping;
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {

            String errorMessage = "Unexpected exception | build: 278"
                    + " | os-api: " + Build.VERSION.SDK_INT
                    + " | model: " + Build.MODEL
                    + ": \n" + Log.getStackTraceString(throwable);

            // crashReported stays false when logging succeeds or no UsageLogger exists, so in
            // those cases the report screen opens only for crashes within five seconds of
            // start-up.
            boolean crashReported = false;
            if (UsageLogger.getInstance() != null) {
                try {
                    UsageLogger.getInstance().logCrash(errorMessage);
                } catch (Exception ex) {
                    String errorMessageAdd = "\nPlus additional exception when trying to report the problem: "
                            + ex.getMessage() + "\n" + Log.getStackTraceString(ex);
                    launchErrorReportingActivity(errorMessage + errorMessageAdd);
                    crashReported = true;
                }
            }

            // Example: with startUpTime = T, a crash at T + 3000 gives T - 2000 < T and opens the
            // report, while a crash at T + 6000 does not. Before any ensureFullJungle()
            // startUpTime is 0, so the test is false.
            if (System.currentTimeMillis() - 5000 < startUpTime && !crashReported)
                launchErrorReportingActivity(errorMessage);

            // Throw exception to Android default UncaughtExceptionHandler
            androidDefaultUEH.uncaughtException(thread, throwable);
        }
    };
    /**
     * Time of the pending scheduled-start alarm. Long.MAX_VALUE means no alarm is known.
     */
    private long nextStartAlarm = Long.MAX_VALUE;
    /**
     * Builds a hex MD5 of Build.FINGERPRINT. Each byte is written without zero padding, so 0x0a
     * becomes "a" and the result has between 16 and 32 characters. If MD5 is unavailable it falls
     * back to a random UUID, which differs on every call.
     */
    private String fingerprint() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Build.FINGERPRINT.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString(0xff & b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return UUID.randomUUID().toString();
        }
    }

    public static QuaneNoApplication getInstance() {
        return instance;
    }

    /**
     * Opens the report screen through an AlarmManager alarm one second ahead. The alarm is held by
     * the system, so it can fire after the default handler has ended this process.
     */
    private void launchErrorReportingActivity(String stackTrace) {
        Intent intent = new Intent(this, ErrorReportingActivity.class);
        intent.putExtra("stackTrace", stackTrace);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent, flags);
        AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
        }
    }

    /**
     * Uses ANDROID_ID unless it equals one fixed constant, in which case the hash of the build
     * fingerprint is used instead.
     */
    @SuppressLint("HardwareIds")
    private void resolveDeviceId() {
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equals(deviceId))
            deviceId = fingerprint();
    }

    private void startQuaneNoService() {
        Intent i = new Intent(QuaneNoApplication.this, QuaneNoService.class);
        i.setAction(QuaneNoService.ACTION_START_FROM_APPLICATION);
        startService(i);
    }

    /**
     * Acts only when neither the activity nor the service is registered. Before dismissing and
     * dropping the Jungle, it logs the uptime and, when available, the battery consumption.
     */
    private void stopJungleAndSelfIfRequired() {
        if (quaneNoService == null && mainActivity == null) {
            stopping = true;
            if (UsageLogger.getInstance() != null) {
                String message = "uptime=" + Utils.formatDurationDaysToSecondsWithSign(System.currentTimeMillis() - startUpTime);
                if (BatteryWatchDog.getInstance() != null)
                    message += " | currentConsumption=" + BatteryWatchDog.getInstance().getConsumptionOverallValue();
                UsageLogger.getInstance().logUsage("shutdown", message);
            }
            jungle.dismissAnimals();
            jungle = null;
        }
    }

    /**
     * Lives only as long as this Application object, so the missing-permission warning is shown at
     * most once per process.
     */
    private boolean alarmPermissionMissingWarningFired;
    /**
     * The intent (component, action, request code 0) must match scheduleStartAtLatest() for the
     * cancel to hit. nextStartAlarm is reset here, so a later schedule takes effect at any time.
     */
    public void cancelScheduledStart() {
        Intent intent = new Intent(this, QuaneNoService.class);
        intent.setAction(QuaneNoService.ACTION_SCHEDULED_START);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, flags);
        AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (manager == null)
            throw new RuntimeException("AlarmManager returned by getSystemService is null");
        manager.cancel(pendingIntent);
        nextStartAlarm = Long.MAX_VALUE;
    }

    /**
     * Creates a new Jungle if there is none or the current one is stopping, then initialises it.
     */
    public void ensureFullJungle() {
        if (jungle == null || stopping) {
            stopping = false;
            jungle = new Jungle();
            // Only a new Jungle resets this clock. Initialising an existing Jungle keeps its start
            // time.
            startUpTime = System.currentTimeMillis();
        }
        jungle.initialise();
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public String getMyDeviceId() {
        return deviceId;
    }

    /**
     * Builds a Jungle without initialising it, which creates only UserSettings. startUpTime is
     * left unchanged.
     */
    public void insureUserSettings() {
        if (jungle == null)
            jungle = new Jungle();
    }

    public void onAnythingStarted() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous handler is saved before it is replaced, so the crash handler can pass every
        // exception on to it.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        resolveDeviceId();
        instance = this;
    }

    public void onJungleInitialised() {
        FrontEndProxy.getInstance().notifyRedrawMap();
    }

    public void onMainActivityCreated(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // ensureFullJungle() creates the singletons synchronously, so the getInstance() calls
        // below find them.
        ensureFullJungle();
        Mc_Orchestrator.getInstance().onUiActive();
        FrontEndProxy.getInstance().onMainActivityInitialised(mainActivity);
        // The service is started only when none has registered through setQuaneNoService().
        if (quaneNoService == null)
            startQuaneNoService();
        if (GpsReceiver.getInstance() != null)
            GpsReceiver.getInstance().onMainActivityCreated();
        if (WakefulnessWatchDog.getInstance() != null)
            WakefulnessWatchDog.getInstance().onMainActivityCreated();
    }

    public void onMainActivityDestroyed(boolean appCanContinueToRun) {
        Mc_Orchestrator.getInstance().onUiGone();
        mainActivity = null;
        if (FrontEndProxy.getInstance() != null)
            FrontEndProxy.getInstance().onMainActivityDestroy();
        if (appCanContinueToRun) {
            // mainActivity was just cleared, so startMainActivity() always launches a new activity
            // here.
            startMainActivity();
        } else {
            // If tracking keeps the service alive, the check below leaves the Jungle running, and
            // onQuaneNoServiceDestroyed() dismisses it later.
            if (quaneNoService != null)
                quaneNoService.onActivityDestroyed();
            stopJungleAndSelfIfRequired();
        }
    }

    public void onQuaneNoServiceDestroyed() {
        quaneNoService = null;
        stopJungleAndSelfIfRequired();
    }

    /**
     * Schedules a start of the service at the given time, unless an earlier start is already scheduled.
     */
    public void scheduleStartAtLatest(long scheduledTime) {
        // nextStartAlarm decreases from Long.MAX_VALUE, so the first call always schedules. A time
        // later than the stored one is ignored until that alarm has fired or been cancelled.
        if (scheduledTime < nextStartAlarm || nextStartAlarm <= System.currentTimeMillis()) {
            // Stored before scheduling, so it changes even if the exact alarm is then refused.
            // Example: with 5000 stored and the clock at 1000, a call for 8000 is ignored and a
            // call for 3000 replaces it; once the clock passes 5000, any time is accepted.
            nextStartAlarm = scheduledTime;
            Intent intent = new Intent(this, QuaneNoService.class);
            intent.setAction(QuaneNoService.ACTION_SCHEDULED_START);
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags = PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, flags);
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (manager == null)
                throw new RuntimeException("AlarmManager returned by getSystemService is null");
            // Clears any pending alarm for the same intent before setting the new one, so only one
            // scheduled start exists.
            manager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    PlatformCompat.scheduleExactWhileIdle(manager, scheduledTime, pendingIntent);
                } catch (SecurityException ex) {
                    // After a SecurityException no alarm is set, because the cancel above already
                    // ran. The user is warned and the event is logged only the first time.
                    if (!alarmPermissionMissingWarningFired) {
                        Mc_Orchestrator.enqueue(new McUiWarning().
                                setTitle(this.getResources().getString(R.string.warning)).
                                setMessage(this.getResources().getString(R.string.permission_missing)));
                        UsageLogger.getInstance().logUsage("permission", ex.getMessage());
                        alarmPermissionMissingWarningFired = true;
                    }
                }
            } else
                manager.setExact(AlarmManager.RTC_WAKEUP, scheduledTime, pendingIntent);
        }
    }

    public void setQuaneNoService(QuaneNoService quaneNoService) {
        this.quaneNoService = quaneNoService;
    }

    public void startMainActivity() {
        // Starts the activity only when none is registered. FLAG_ACTIVITY_NEW_TASK is needed
        // because this context is not an activity.
        if (mainActivity == null)
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
