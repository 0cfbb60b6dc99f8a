/*
 * Watches whether the app keeps getting CPU time and when GPS updates should resume, through a
 * single lazily built instance that is also registered as a broadcast receiver. A periodic message
 * 0 on the main-looper handler runs check(), which resumes GPS once its resume time has passed and
 * no GPS wake lock is held, and reports a gap when the check ran late. notifyGpsToResumeAfter sets
 * the resume time and arms either a delayed handler message alone or one backed by an AlarmManager
 * broadcast. Whichever of these fires first calls resumeGps(), which cancels the others. Screen
 * on/off broadcasts record the screen state and the time it changed.
 */
package eu.quaneno.core;

import compat.PlatformCompat;
import util.MiscCompat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import eu.quaneno.R;
import eu.quaneno._CONFIG;
import eu.quaneno.plus.Utils;
import eu.quaneno.sensors.GpsReceiver;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.ui.McUiWarning;

public class WakefulnessWatchDog extends BroadcastReceiver {

    /**
     * Lazily created by getInstance() and cleared by close(), so the next getInstance() builds and
     * registers a fresh watchdog.
     */
    private static WakefulnessWatchDog instance;
    private final AlarmManager alarmManager;

    /**
     * Initialised before the constructor body runs, so the constructor's scheduleNextCheck() can
     * already post to it; messages run on the main thread.
     */
    public final Handler fgHandler = new Handler(Looper.getMainLooper(), createHandlerCallback());

    private final PowerManager.WakeLock gpsWakeLock;
    private final PowerManager.WakeLock apiWakeLock;

    private boolean isScreenOn;
    private int checkCount;
    private long nextCheckTime;
    /**
     * Wall-clock time after which check() may resume GPS itself; stays 0 until
     * notifyGpsToResumeAfter is called.
     */
    private long nextGpsResumeTime;
    /**
     * Wall-clock time of the last screen on/off broadcast, compared against in
     * correlateGpsOffScreenOff.
     */
    private long screenChangeTime;


    private WakefulnessWatchDog() {
        // Queues the first periodic check, so the check loop starts as soon as the instance
        // exists.
        scheduleNextCheck();

        alarmManager = (AlarmManager) QuaneNoApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            throw new RuntimeException("AlarmManager returned by getSystemService is null");
        }

        final PowerManager pm = (PowerManager) QuaneNoApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            throw new RuntimeException("PowerManager returned by getSystemService is null");
        }

        IntentFilter intentFilter = getIntentFilter();
        final QuaneNoApplication quaneNoApplication = QuaneNoApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MiscCompat.registerWatchDogReceiver(quaneNoApplication, this, intentFilter);
        } else {
            quaneNoApplication.registerReceiver(this, intentFilter);
        }
        gpsWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuaneNo:WakeLockGPS");
        apiWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuaneNo:WakeLockAPI");
    }


    /**
     * Static bridge used by the handler callback to reach the private handleMessage.
     */
    public static boolean dispatchMessage(WakefulnessWatchDog watchDog, Message msg) {
        return watchDog.handleMessage(msg);
    }

    private void cancelGpsResumingAlarm() {
        if (alarmManager == null) {
            return;
        }
        alarmManager.cancel(getPendingIntentForGpsResuming());
    }

    private void cancelGpsResumingMessages() {
        fgHandler.removeMessages(1);
    }

    /**
     * For example, with an interval of 60000 ms and a tolerance of 30000 ms, a check that runs
     * 200000 ms after scheduling exceeds nextCheckTime by 140000 ms and reports that gap.
     */
    private void check() {
        checkCount++;

        long now = System.currentTimeMillis();

        if (!gpsWakeLock.isHeld() && now > nextGpsResumeTime) {
            resumeGps();
        }

        if (now > nextCheckTime + _CONFIG.WAKE_GAP_TOLERANCE) {
            reportGap();
        }

        // Rescheduling last re-arms the loop and moves nextCheckTime forward from the current
        // time, so a late check is reported once rather than again.
        scheduleNextCheck();
    }

    private Handler.Callback createHandlerCallback() {
        return message -> dispatchMessage(this, message);
    }


    public static WakefulnessWatchDog getInstance() {
        if (instance == null) {
            instance = new WakefulnessWatchDog();
        }
        return instance;
    }

    private IntentFilter getIntentFilter() {
        final IntentFilter result = new IntentFilter();
        result.addAction(Intent.ACTION_SCREEN_ON);
        result.addAction(Intent.ACTION_SCREEN_OFF);
        result.addAction("eu.quaneno.intent.action.RESUME_GPS");

        return result;
    }

    /**
     * Each call builds the same action with request code 0, so the PendingIntent passed to cancel
     * matches the one set by requestAlarmAfter. FLAG_IMMUTABLE is set on M and later, where it is
     * available.
     */
    private PendingIntent getPendingIntentForGpsResuming() {
        Intent intent = new Intent("eu.quaneno.intent.action.RESUME_GPS");
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(QuaneNoApplication.getInstance(), 0, intent, flag);
    }

    /**
     * Short pauses keep the wake lock, so the delayed handler message alone can be relied on to
     * fire on time.
     */
    private void keepWakeLockAndResumeGpsAfter(long duration) {
        fgHandler.sendEmptyMessageDelayed(1, duration);
        scheduleNextCheck();
    }

    // Message 0: periodic check, message 1: resume GPS
    private boolean handleMessage(Message msg) {
        // Returning false lets the Handler fall through to its own default handling after the
        // message is processed.
        switch (msg.what) {
            case 0:
                check();
                return false;
            case 1:
                resumeGps();
                return false;
        }
        return false;
    }

    /**
     * With the wake lock released the device may sleep and delay handler messages, so a wake-up
     * alarm 5 seconds after the message's due time backs it up. Scheduling the check before the
     * release moves nextCheckTime forward.
     */
    private void releaseWakeLockAndResumeGpsAfter(long duration) {
        fgHandler.sendEmptyMessageDelayed(1, duration);
        requestAlarmAfter(duration + 5_000);
        scheduleNextCheck();
        releaseGpsWakeLock();
    }

    private void reportGap() {
        final long now = System.currentTimeMillis();
        long gap = now - nextCheckTime;
        UsageLogger.getInstance().logUsage("wake", "Gap detected: " + Utils.formatDurationDaysToSeconds(gap));
        if (UserSettings.getInstance().isTrackingEnabled()) {
            Mc_Orchestrator.enqueueIfNotQueued(new McUiWarning()
                .setTitle(QuaneNoApplication.getInstance().getString(R.string.alarm_timeout_title))
                .setMessage(QuaneNoApplication.getInstance().getString(R.string.alarm_timeout_msg, Utils.formatDurationDaysToSeconds(gap))));
        }
    }

    private void resumeGps() {
        // Cancelling both paths first ensures that the message and the alarm together resume GPS
        // only once.
        cancelGpsResumingMessages();
        cancelGpsResumingAlarm();
        GpsReceiver.getInstance().resumeLocationUpdates();
    }


    private void scheduleNextCheck() {
       final long now = System.currentTimeMillis();
       final long checkInterval = _CONFIG.WAKE_CHECK_INTERVAL;
       nextCheckTime = now + checkInterval;
       // Removing any pending message 0 keeps a single periodic check queued, even when called
       // from several places.
       fgHandler.removeMessages(0);
       fgHandler.sendEmptyMessageDelayed(0, checkInterval);
   }

    @SuppressLint("WakelockTimeout")
    public void acquireApiWakeLock() {
        // The isHeld guard keeps the lock from being acquired twice, so one release call is enough
        // to free it.
        if (!apiWakeLock.isHeld()) {
            apiWakeLock.acquire();
        }
    }


    @SuppressLint("WakelockTimeout")
    public void acquireGpsWakeLock() {
        if (!gpsWakeLock.isHeld()) {
            gpsWakeLock.acquire();
        }
    }

    public void close() {
        // A null token removes every pending check and GPS-resume message.
        fgHandler.removeCallbacksAndMessages(null);
        QuaneNoApplication.getInstance().unregisterReceiver(this);
        cancelGpsResumingAlarm();
        instance = null;
    }

    /**
     * True only while the screen is off and the given time lies within 2 seconds of the last
     * screen change. For example, a screen-off at 10000 and a time of 11500 give 1500 < 2000, so
     * the result is true.
     */
    public boolean correlateGpsOffScreenOff(long time) {
        if (isScreenOn) {
            return false;
        }
        return Math.abs(time - screenChangeTime) < 2_000;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void notifyGpsToResumeAfter(long duration) {
        nextGpsResumeTime = System.currentTimeMillis() + duration;
        // Durations at or above the threshold let the device go idle. Shorter ones keep the GPS
        // wake lock held.
        if (duration >= _CONFIG.WAKE_THRESHOLD_ALLOW_GOING_IDLE) {
            releaseWakeLockAndResumeGpsAfter(duration);
        } else {
            keepWakeLockAndResumeGpsAfter(duration);
        }
    }

    public void onMainActivityCreated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Exact-alarm permission is checked on S and later, and the activity is asked to
            // prompt for it when it is missing.
            if (!alarmManager.canScheduleExactAlarms()) {
                QuaneNoApplication.getInstance().getMainActivity().checkAlarmPermissions();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            QuaneNoApplication.getInstance().getMainActivity().checkNotificationPermission();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
            isScreenOn = false;
            screenChangeTime = System.currentTimeMillis();
            if (UserSettings.getInstance().isTrackingEnabled()) {
                // Only with tracking enabled, GPS is asked to check again after the configured
                // delay following screen-off.
                GpsReceiver.getInstance().scheduleNextCheck(_CONFIG.GPS_ALARM_LOST_SIGNAL_AFTER_SCREEN_OFF_DELAY);
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intentAction)) {
            isScreenOn = true;
            screenChangeTime = System.currentTimeMillis();
        } else if ("eu.quaneno.intent.action.RESUME_GPS".equals(intentAction)) {
            resumeGps();
        }
    }

    public void releaseApiWakeLock() {
        if (apiWakeLock.isHeld()) {
            apiWakeLock.release();
        }
    }

    public void releaseGpsWakeLock() {
        if (gpsWakeLock.isHeld()) {
            gpsWakeLock.release();
        }
    }

    public void removeGpsNotifications() {
        cancelGpsResumingAlarm();
        cancelGpsResumingMessages();
    }

    /**
     * The trigger time is wall-clock based. On S and later an exact alarm is used only when
     * permission allows it, otherwise an inexact idle-capable one; M up to S always uses exact
     * while idle; older versions use setExact with RTC_WAKEUP.
     */
    public void requestAlarmAfter(long delay) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                PlatformCompat.scheduleExactWhileIdle(alarmManager, System.currentTimeMillis() + delay, getPendingIntentForGpsResuming());
            } else {
                PlatformCompat.scheduleWhileIdle(alarmManager, System.currentTimeMillis() + delay, getPendingIntentForGpsResuming());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlatformCompat.scheduleExactWhileIdle(alarmManager, System.currentTimeMillis() + delay, getPendingIntentForGpsResuming());
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, getPendingIntentForGpsResuming());
        }
    }
}
