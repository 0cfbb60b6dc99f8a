package eu.quaneno.sensors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import eu.quaneno.R;
import eu.quaneno._CONFIG;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.core.WakefulnessWatchDog;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Point;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.coms.McGetServerTime;
import eu.quaneno.tasks.coms.ServerTimeRequester;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.MainActivity;

/**
 * Singleton that drives the GPS provider. Incoming locations, loss checks and resumes run as
 * bgHandler messages on the data-set looper: 0 new location, 1 report loss, 2 check for missing
 * signal, 4 reset filter, 5 resume.
 */
public class GpsReceiver implements UserSettingsObserver, ServerTimeRequester {

  private static GpsReceiver instance;
  private Location previousLocation;
  private Location previousGoodLocation;
  private boolean gpsPermissionGranted;
  private long gpsIntervalSensor;
  private LocationManager locationManager;
  private LocationListener locationListener;
  private DataSet dataSet;
  private long pauseLength;
  private boolean pausingSensorEnabled;
  private long startedAt;
  private long pausedAt;
  private long timeAtLastGpsReceivedOrStarted;
  private long timeAtGpsTempUnavailable;
  private long gpsDisabledTime;
  private boolean gpsEnabled = true;
  private int countAfterFix;
  private int minCountAfterFix;
  private boolean gpsActive;
  private int gpsStatus;
  private McUiWarning gpsDisabledWarningTask;
  private int counterLocations;
  private int counterGpsRestartBeforeFix;
  private int maxPlausibleSpeedIncreaseRequests;
  private int counterLocationsWithoutSpeed;
  private long diffFromServerTime = 0;
  private int gpsCorrectionCounter = 0;
  private float maxPlausibleSpeed = 6.0f;
  private boolean activityNotifiedNoGps = false;
  private boolean soundLostGpsPlayed = false;
  private boolean waitingOnMainActivity = false;

  private final QuaneNoApplication quaneNoApplication;
  private boolean fixReported;
  private int sampleIndex;
  private double timeFromPreviousLocation;
  private double accuracyReported;
  private double speedReported;
  private double accelerationReported;
  private double cumulativeLatitude;
  private double cumulativeLongitude;
  private double cumulativeSpeed;
  private float cumulativeBearing;
  private float cumulativeAccuracy;
  private long cumulativeTime;
  public Handler bgHandler;

  protected final Handler.Callback handlerCallback = this::processBgMessage;

  private GpsReceiver() {
    quaneNoApplication = QuaneNoApplication.getInstance();
    bgHandler = new Handler(Mc_Orchestrator.getInstance().getDataSetLooper(), handlerCallback);
    instance = this;
  }

  private boolean processBgMessage(Message message) {
    switch(message.what) {
      case 0: {
        // New location
        dispatchNewLocation((Location)message.obj);
        break;
      }
      case 1: {
        // GPS signal lost
        reportGpsSignalLost();
        break;
      }
      case 2: {
        // Check whether GPS signal is missing
        checkLastLocationUpdateTime();
        break;
      }
      case 5: {
        // Resume GPS
        resumeLocationUpdatesOnBackgroundThread();
        break;
      }
      case 4: {
        // Initialise GPS filter
        initFilter();
        break;
      }
    }
    // Returning false lets the Handler fall through to its own handleMessage. That does nothing
    // here because the Handler was built with this callback only.
    return false;
  }

  private void dispatchNewLocation(Location location) {
    counterLocations++;
    boolean hasSpeed = location.hasSpeed();
    if (hasSpeed) {
      // Tell activity that GPS signal is back
      if (activityNotifiedNoGps) {
        MainActivity mainActivity = quaneNoApplication.getMainActivity();
        if (mainActivity != null) {
          mainActivity.postGpsRegained();
        }
        activityNotifiedNoGps = false;
      }
      // Reset lost GPS sound flag
      if (soundLostGpsPlayed) {
        soundLostGpsPlayed = false;
      }
      // Filter, then store new location
      Location filteredLocation = filterPlausibleLocation(location);
      // Always send unfiltered location too
      previousLocation = location;
      dataSet.onNewLocation(location, filteredLocation);
      // If filtered location was dispatched, pause if necessary (only if config allows it)
      if (filteredLocation != null) {
        previousGoodLocation = filteredLocation;
        // In burst mode the sensor sleeps after each accepted point and the watchdog wakes it
        // after pauseLength.
        if (pausingSensorEnabled) {
          pauseLocationUpdates();
          dataSet.triggerUpload();
        }
      }
    } else {
      // Count of sample without speed and log something periodically so as not to fill up logs with the same thing
      counterLocationsWithoutSpeed++;
      // Logs on the 10th, 310th, 610th … sample without speed. Such samples never reach the filter
      // or the data set.
      if (counterLocationsWithoutSpeed % 300 == 10) {
        UsageLogger.getInstance().logUsage("gps error", "Locations without speed from start: " + counterLocationsWithoutSpeed + " out of total: " + counterLocations);
      }
    }
  }

  /**
   * Returns the sample to store as the filtered track point, or null to drop it. It also updates
   * the fix counter, the speed ceiling and the averaging buffer, so it must run once per incoming
   * location and before previousLocation is replaced.
   */
  private Location filterPlausibleLocation(Location location) {
    long currentTime = System.currentTimeMillis();
    // Note when fix is re-established // if last fix was too long ago report that
    if (!fixReported || (currentTime - timeAtLastGpsReceivedOrStarted) > _CONFIG.GPS_LOG_NEW_FIX_AFTER) {
      UsageLogger.getInstance().logUsage("gps", "Fix after " + Utils.formatDurationDaysToSeconds(currentTime - timeAtLastGpsReceivedOrStarted));
      fixReported = true;
    }
    timeAtLastGpsReceivedOrStarted = currentTime;
    // Check if GPS time matches current time
    long gpsLocationTime = location.getTime();
    // diffFromServerTime is phone time minus server time. For example, with a GPS time of 1000000
    // and a diff of 120000 the adjusted time is 880000. The sample is rewritten only when the
    // adjusted time is more than 60000 ms from the phone clock.
    long locationTimeAdjustedToServerTime = gpsLocationTime - diffFromServerTime;
    long difference = currentTime - locationTimeAdjustedToServerTime;
    // If inconsistency in the timing
    if (difference > 60000L || difference < -60000L) {
      // Set to adjusted and report occasionally
      location.setTime(locationTimeAdjustedToServerTime);
      gpsCorrectionCounter++;
      // Warns on the 5th, 5005th, 10005th … correction, so the warning is not repeated on every
      // sample.
      if (gpsCorrectionCounter % 5000 == 5) {
        String message = quaneNoApplication.getString(R.string.ui_warning_please_set_correct_time);
        UsageLogger.getInstance().logUsage("gps error", "Bad GPS time: time from GPS: " + Utils.formatDateTimeWeekDayToSecond(gpsLocationTime) + " | time from phone: "
            + Utils.formatDateTimeWeekDayToSecond(timeAtLastGpsReceivedOrStarted) + " | difference with server: + " + Utils.formatDurationDaysToMillisWithSign(difference)
            + " | time from server: " + Utils.formatDateTimeWeekDayToSecond(locationTimeAdjustedToServerTime));
        // Make sure user receives this message
        Mc_Orchestrator.enqueue(new McUiWarning().setTitle(quaneNoApplication.getString(R.string.ui_warning_title_set_correct_time)).setMessage(message));
      }
    }
    // Keep track of number of samples, we discard early samples because they are often very inaccurate
    // Reset counter if signal lost (make the filtering more aggressive again)
    if (previousLocation != null && previousLocation.getTime() > gpsLocationTime - _CONFIG.GPS_CONSIDER_LOST_FIX_AFTER) {
      countAfterFix++;
    } else {
      countAfterFix = 1;
    }
    // Compare to previous (good) location
    accuracyReported = location.getAccuracy();
    speedReported = location.getSpeed();
    // Max plausible speed control
    if (speedReported + 2.5f > maxPlausibleSpeed) {
      // Only increase max plausible speed if this is the case repeating (to avoid spikes)
      if (maxPlausibleSpeedIncreaseRequests > 3) {
        maxPlausibleSpeedIncreaseRequests = 0;
        maxPlausibleSpeed += 2.5f;
      } else {
        maxPlausibleSpeedIncreaseRequests++;
      }
    }
    // Filter out big speed-up jumps
    float timeFromPreviousGoodLocation;
    if (previousGoodLocation != null) {
      timeFromPreviousGoodLocation = (location.getTime() - previousGoodLocation.getTime()) / 1000.0f;
      if (timeFromPreviousGoodLocation != 0) {
        accelerationReported = Math.abs(previousGoodLocation.getSpeed() - speedReported) / timeFromPreviousGoodLocation;
      }
    } else {
      // First sample after fix
      accelerationReported = 0;
      timeFromPreviousGoodLocation = 1;
    }
    // Avoid potential extreme spinning with 0 seconds between locations!
    if (timeFromPreviousGoodLocation > 0) {
      timeFromPreviousLocation = timeFromPreviousGoodLocation;
      // Apply improved acceptance criteria only after having a few samples since signal loss
      if (countAfterFix >= minCountAfterFix) {
        double maxAccuracy;
        if (countAfterFix > 10) {
          maxAccuracy = 35;
        } else if (countAfterFix > 6) {
          maxAccuracy = 30;
        } else {
          maxAccuracy = 25;
        }
        double requiredMaxSpeed = maxPlausibleSpeed;
        // Avoid dispatching strange speed and location values from early GPS samples
        double actualDistance = 0;
        if (previousGoodLocation != null) {
          actualDistance = Point.distanceMeters(previousGoodLocation, location);
        }
        double averageSpeed = actualDistance / timeFromPreviousLocation;
        // Note we cap maximum acceleration at 4 meters per second, which is fast accelerating
        if (accuracyReported <= maxAccuracy && speedReported <= requiredMaxSpeed && accelerationReported <= 4 && averageSpeed <= requiredMaxSpeed) {
          // Average out 4 points when accuracy is greater than 25 to reduce the effect of weird samples
          if (location.getAccuracy() <= 25) {
            sampleIndex = 0;
            return location;
          } else {
            sampleIndex++;
            if (sampleIndex == 1) {
              cumulativeLatitude = location.getLatitude();
              cumulativeLongitude = location.getLongitude();
              cumulativeSpeed = speedReported;
              cumulativeBearing = location.getBearing();
              cumulativeAccuracy = location.getAccuracy();
              cumulativeTime = location.getTime();
            } else {
              cumulativeLatitude += location.getLatitude();
              cumulativeLongitude += location.getLongitude();
              cumulativeSpeed += speedReported;
              cumulativeBearing += location.getBearing();
              cumulativeAccuracy += location.getAccuracy();
              cumulativeTime += location.getTime();
            }
            // Set values only at fourth sample
            if (sampleIndex == 4) {
              // The averaged point is a fresh Location that carries only these six fields. The
              // time is the integer mean of the four timestamps. The count starts again for the
              // next four.
              location = new Location(location.getProvider());
              location.setLatitude(cumulativeLatitude / 4.0);
              location.setLongitude(cumulativeLongitude / 4.0);
              location.setSpeed((float)(cumulativeSpeed / 4.0));
              location.setBearing(cumulativeBearing / 4.0f);
              location.setAccuracy(cumulativeAccuracy / 4.0f);
              location.setTime(cumulativeTime / 4);
              sampleIndex = 0;
              return location;
            }
          }
        }  // Only if accuracy OK and speed change or speed is OK
      } // Only if enough points have been logged since fix
    } // To avoid crash when 0 seconds between consecutive locations
    return null;
  }

  public void close() {
    // Cleared first so the next getInstance builds a fresh receiver instead of returning this
    // closed one.
    instance = null;
    UserSettings.getInstance().unsubscribe(this);
    if (locationListener != null) {
      stopLocationUpdates();
    }
    if (bgHandler != null) {
      // Drops every pending message, including delayed resumes and loss checks, so none of them
      // touch the nulled fields.
      bgHandler.removeCallbacksAndMessages(null);
      bgHandler = null;
    }
  }

  public static GpsReceiver getInstance() {
    if (instance == null) {
      instance = new GpsReceiver();
    }
    return instance;
  }

  private void initFilter() {
    previousGoodLocation = null;
    accuracyReported = 0;
    speedReported = 0;
  }

  // Length of the pause between GPS bursts
  private static long pauseLength(int interval) {
    // For interval 60 this gives 1000 * (60 - 10 - 3) = 47000. Results that would be negative are
    // clamped to 0.
    return Math.max(0, 1000 * (interval - 10 - (interval <= 120 ? 3 : 6)));
  }

  public void initialise() {
    // Order matters: the data set must exist before the first location arrives, and the
    // configuration must be loaded before the interval is passed to the provider.
    dataSet = DataSet.getInstance();
    Mc_Orchestrator.enqueue(new McGetServerTime().setServerTimeRequester(this));
    UserSettings.getInstance().subscribe(this);
    loadConfiguration();
    startOrResumeLocationUpdates();
  }

  private void loadConfiguration() {
    // Load settings
    int interval = UserSettings.getInstance().getGpsInterval();
    pausingSensorEnabled = pauseGPS(interval);
    pauseLength = pauseLength(interval);
    minCountAfterFix = minCountAfterFix(pausingSensorEnabled);
    gpsIntervalSensor = gpsIntervalSensor(interval);
  }

  @Override
  public void onUserSettingsChanged(int flagField) {
    switch (flagField) {
      case 3: {
        loadConfiguration();
        // Resume to apply new timing, and remove notifications, but only if needed and only if was paused before
        if (pausingSensorEnabled && pausedAt > startedAt) {
          // Remove GPS notifications
          WakefulnessWatchDog.getInstance().removeGpsNotifications();
          // To re-calculate the right time it needs resuming again
          resumeLocationUpdates();
        }
        break;
      }
    }
  }

  // Pause the sensor between samples for long intervals
  private static boolean pauseGPS(int interval) {
    return interval >= 30;
  }

  private void pauseLocationUpdates() {
    // No need to keep this running, notify the watchdog about time to resume after
    removeLocationUpdates();
    WakefulnessWatchDog.getInstance().notifyGpsToResumeAfter(pauseLength);
  }

  public void resumeLocationUpdates() {
    bgHandler.sendEmptyMessage(5);
  }

  private void resumeLocationUpdatesOnBackgroundThread() {
    if (pausedAt > 0) {
      UsageLogger.getInstance().logUsage("gps", "Resuming after " + Utils.formatDurationDaysToSeconds(System.currentTimeMillis() - pausedAt));
    }
    startOrResumeLocationUpdates();
  }

  private static int minCountAfterFix(boolean isBursty) {
    return isBursty ? 10 : 5;
  }

  private void removeLocationUpdates() {
    // pausedAt is only written here. startedAt is reset on every start, which lets settings
    // changes tell a pause from a running burst.
    pausedAt = System.currentTimeMillis();
    UsageLogger.getInstance().logUsage("gps", "Pausing after " + Utils.formatDurationDaysToSeconds(pausedAt - startedAt) + " and for " + Utils.formatDurationDaysToSeconds(pauseLength));
    locationManager.removeUpdates(locationListener);
    gpsActive = false;
    // Remove other scheduled tasks
    bgHandler.removeMessages(2);
    bgHandler.removeMessages(5);
  }

  private static long gpsIntervalSensor(int interval) {
    // When pausing, the sensor is asked for updates as fast as it can deliver them (minTime 0)
    // during each burst. Otherwise the configured interval (s) is passed through in ms.
    return pauseGPS(interval) ? 0 : interval * 1000L;
  }

  private void scheduleNextCheck() {
    // Check how much time remaining for signal and schedule check correctly
    scheduleNextCheck(remainingTimeOrFullPeriod(System.currentTimeMillis() - timeAtLastGpsReceivedOrStarted));
  }

  public void scheduleNextCheck(long delay) {
    bgHandler.removeMessages(2);
    bgHandler.sendEmptyMessageDelayed(2, delay);
  }

  private long remainingTimeOrFullPeriod(long howLong) {
    // If the delay were 30000 and 10000 had passed since the last fix, the next check runs in
    // 20000. Once the full delay has passed it waits a full period again.
    return howLong < _CONFIG.GPS_ALARM_LOST_SIGNAL_DELAY ? _CONFIG.GPS_ALARM_LOST_SIGNAL_DELAY - howLong : _CONFIG.GPS_ALARM_LOST_SIGNAL_DELAY;
  }

  @Override
  public void setServerTime(long serverTime) {
    long phoneTime = System.currentTimeMillis();
    diffFromServerTime = phoneTime - serverTime;
    UsageLogger.getInstance().logUsage("gps", "GpsReceiver will use server time difference = " + diffFromServerTime);
  }

  public void onNewTrack() {
    initFilter();
  }

  private void stopLocationUpdates() {
    if (locationManager != null) {
      locationManager.removeUpdates(locationListener);
    }
    gpsActive = false;
    // Nulled so the next start creates a new listener and manager. The wake lock taken in
    // startOrResumeLocationUpdates is released here.
    this.locationListener = null;
    this.locationManager = null;
    if (bgHandler != null) {
      // Just make sure this is not running if the app shuts down
      bgHandler.removeMessages(5);
      // Also make sure gps signal missing alarm task is removed
      bgHandler.removeMessages(2);
    }
    WakefulnessWatchDog.getInstance().releaseGpsWakeLock();
  }

  private void initialiseLocationListener() {
    locationManager = (LocationManager)quaneNoApplication.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) {
      Mc_Orchestrator.enqueue(new McUiWarning().setTitle(quaneNoApplication.getString(R.string.ui_warning_title_gps_initialisation_failed)).setMessage(quaneNoApplication.getString(R.string.ui_warning_gps_initialisation_failed)));
    } else {
      locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          // Hands the sample over to the data-set looper so all filter state is touched on one
          // thread.
          bgHandler.sendMessage(bgHandler.obtainMessage(0, location));
        }

        @Override
        public void onProviderDisabled(String provider) {
          // The gpsEnabled flag makes repeated disable callbacks produce a single warning and
          // keeps the first disable time.
          if (gpsEnabled) {
            gpsEnabled = false;
            gpsDisabledTime = System.currentTimeMillis();
            UsageLogger.getInstance().logUsage("gps", "GPS was disabled");
            gpsDisabledWarningTask = new McUiWarning().setTitle(quaneNoApplication.getString(R.string.ui_warning_title_gps_disabled)).setMessage(quaneNoApplication.getString(R.string.ui_warning_gps_disabled)).setOkText(quaneNoApplication.getString(R.string.ui_button_ok));
            gpsDisabledWarningTask.setCallback(() -> {
              // Nullify task so that further disabling or enabling will not trigger
              gpsDisabledWarningTask = null;
            });
            Mc_Orchestrator.enqueue(gpsDisabledWarningTask);
          }
        }

        @Override
        public void onProviderEnabled(String provider) {
          if (!gpsEnabled) {
            gpsEnabled = true;
            UsageLogger.getInstance().logUsage("gps", "GPS was enabled");
            if (gpsDisabledWarningTask != null) {
              // Cancel original warning task if still waiting for user to click OK
              gpsDisabledWarningTask.cancelDialogue();
            }
            String formattedDuration = Utils.formatDurationDaysToSeconds(System.currentTimeMillis() - gpsDisabledTime);
            Mc_Orchestrator.enqueue(new McUiWarning().setTitle(quaneNoApplication.getString(R.string.ui_warning_title_gps_disabled))
                .setMessage(quaneNoApplication.getString(R.string.ui_warning_gps_disabled_duration, formattedDuration)).setOkText(quaneNoApplication.getString(R.string.ui_button_ok)));
            // Try resuming updates from GPS
            resumeLocationUpdates();
          }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
          if (gpsStatus != status) {
            updateGpsStatus(status);
          }
        }
      };
    }
  }

  private void checkLastLocationUpdateTime() {
    // Only if GPS on
    if (gpsEnabled && gpsActive) {
      // Only if not notified yet
      if (!soundLostGpsPlayed || !activityNotifiedNoGps) {
        long currentTime = System.currentTimeMillis();
        long timeSinceLastLocationUpdate = currentTime - timeAtLastGpsReceivedOrStarted;
        // Only if passed enough time and if the watchdog correlates the signal loss with the screen going off
        if (timeSinceLastLocationUpdate >= _CONFIG.GPS_ALARM_LOST_SIGNAL_AFTER_SCREEN_OFF_DELAY && WakefulnessWatchDog.getInstance().correlateGpsOffScreenOff(timeAtLastGpsReceivedOrStarted)) {
          // Try firing the notification if not already fired
          tryFiringGpsLostNotification(1);
        } else if (timeSinceLastLocationUpdate >= _CONFIG.GPS_ALARM_LOST_SIGNAL_DELAY) {
          tryFiringGpsLostNotification(0);
          tryRestartingGps(timeSinceLastLocationUpdate);
        } else {
          // Timing reset
          counterGpsRestartBeforeFix = 0;
        }
        // Always schedule next check
        scheduleNextCheck();
      }
    }
  }

  private void tryFiringGpsLostNotification(int notificationLevel) {
    // Sound notification first
    if (!soundLostGpsPlayed) {
      playLostGps();
      // Reset flag when signal comes back
      soundLostGpsPlayed = true;
    }
    // Main screen notification
    if (!activityNotifiedNoGps) {
      MainActivity mainActivity = quaneNoApplication.getMainActivity();
      if (mainActivity != null) {
        mainActivity.postGpsLost(notificationLevel);
        // Set only when the activity exists, so a later check retries the on-screen alert. The
        // sound has already played once by then.
        activityNotifiedNoGps = true;
      }
    }
  }

  private void tryRestartingGps(long timeSinceLastLocationUpdate) {
    // Note pauseLength can be quite large for long GPS intervals
    long threshold = pauseLength + _CONFIG.GPS_RESTART_AFTER_BASE + 6;
    long restartNow = threshold + _CONFIG.GPS_RESTART_AFTER_INCREMENT * (counterGpsRestartBeforeFix + 1);
    if (timeSinceLastLocationUpdate > restartNow) {
      counterGpsRestartBeforeFix++;
      // Have to remove and restart GPS
      UsageLogger.getInstance().logUsage("gps", "GPS signal lost for " + (timeSinceLastLocationUpdate / 1000) + "s > restarting sensor, restarts count = " + counterGpsRestartBeforeFix);
      // Stop GPS, then resume it shortly after
      stopLocationUpdates();
      // stopLocationUpdates drops the listener and manager, so the delayed resume builds new ones.
      // The 2000 ms delay leaves the provider a gap between stop and start.
      bgHandler.sendEmptyMessageDelayed(5, 2000);
    }
  }

  private void onGpsAvailable() {
    // Remove pending reporting task because GPS signal is back
    bgHandler.removeMessages(1);
    // If GPS signal was lost
    if (timeAtGpsTempUnavailable > 0) {
      // Report only if enough time has passed since lost signal
      if (System.currentTimeMillis() - timeAtGpsTempUnavailable > _CONFIG.GPS_TEMP_UNAVAILABLE_REPORT_DELAY) {
        UsageLogger.getInstance().logUsage("gps", "GPS re-fix after signal lost for " + Utils.formatDurationDaysToSecondsWithSign(System.currentTimeMillis() - timeAtGpsTempUnavailable));
      }
      // Reset
      timeAtGpsTempUnavailable = 0;
    }
  }

  private void onGpsBroken() {
    UsageLogger.getInstance().logUsage("gps error", "GPS status changed to: OUT_OF_SERVICE");
  }

  private void onGpsTempUnavailable() {
    // Report timestamp for now, checked later to decide what to report
    timeAtGpsTempUnavailable = System.currentTimeMillis();
    // Report only if still unavailable in a few seconds time
    bgHandler.sendEmptyMessageDelayed(1, _CONFIG.GPS_TEMP_UNAVAILABLE_REPORT_DELAY);
  }

  private void reportGpsSignalLost() {
    UsageLogger.getInstance().logUsage("gps", "GPS signal lost now for " + Utils.formatDurationDaysToSecondsWithSign(System.currentTimeMillis() - timeAtGpsTempUnavailable));
  }

  private void updateGpsStatus(int gpsStatus) {
    this.gpsStatus = gpsStatus;
    if (gpsStatus == LocationProvider.AVAILABLE) {
      onGpsAvailable();
    } else if (gpsStatus == LocationProvider.TEMPORARILY_UNAVAILABLE) {
      onGpsTempUnavailable();
    } else if (gpsStatus == LocationProvider.OUT_OF_SERVICE) {
      onGpsBroken();
    } else {
      UsageLogger.getInstance().logError("GPS status changed to: UNKNOWN: " + gpsStatus);
    }
  }

  public void onMainActivityCreated() {
    if (!gpsPermissionGranted && waitingOnMainActivity) {
      waitingOnMainActivity = false;
      requestGpsPermission();
    }
  }

  public void onMainActivityPause() {
    // Free up resources if not needed
    if (!UserSettings.getInstance().isTrackingEnabled()) {
      suspendLocationUpdates();
    }
  }

  public void onMainActivityResume() {
    // Resume logging location if it was stopped
    if (!gpsActive) {
      resumeLocationUpdates();
    }
  }

  public void startOrResumeLocationUpdates() {
    // Start location updates with GPS provider (data from sensors)
    checkGpsPermission();
    if (gpsPermissionGranted) {
      if (locationListener == null) {
        initialiseLocationListener();
      }
      WakefulnessWatchDog.getInstance().acquireGpsWakeLock();
      startedAt = System.currentTimeMillis();
      fixReported = false;
      try {
        // Callbacks are delivered on the looper of the calling thread. Passing 0 as the distance
        // means updates are never suppressed for lack of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsIntervalSensor, 0, locationListener, Looper.myLooper());
        gpsActive = true;
        // Reset so a new burst goes through the early-sample filtering again.
        countAfterFix = 0;
        timeAtLastGpsReceivedOrStarted = System.currentTimeMillis();
        // Schedule signal loss check on the background thread
        bgHandler.sendEmptyMessageDelayed(2, _CONFIG.GPS_ALARM_LOST_SIGNAL_DELAY);
      } catch (SecurityException e) {
        UsageLogger.getInstance().logUsage("gps error", "Lost app-level permission to get GPS sensor data: " + Log.getStackTraceString(e));
        gpsPermissionGranted = false;
      } catch (IllegalArgumentException e) {
        UsageLogger.getInstance().logUsage("gps error", "Unable to initialise GPS: " + Log.getStackTraceString(e));
        String warningMessage = quaneNoApplication.getString(R.string.ui_warning_gps_unable_to_initialise) + Log.getStackTraceString(e);
        Mc_Orchestrator.enqueue(new McUiWarning().setTitle(quaneNoApplication.getString(R.string.ui_warning_title_gps_unable_to_initialise)).setMessage(warningMessage));
      }
    }
    if (!gpsPermissionGranted) {
      requestGpsPermission();
    }
  }

  private void requestGpsPermission() {
    MainActivity mainActivity = quaneNoApplication.getMainActivity();
    if (mainActivity != null) {
      mainActivity.checkGpsPermissions();
    } else {
      // onMainActivityCreated completes the request once the started activity exists.
      waitingOnMainActivity = true;
      quaneNoApplication.startMainActivity();
    }
  }

  private void suspendLocationUpdates() {
    if (locationManager != null) {
      // Guarded because removeLocationUpdates dereferences locationManager without checking it.
      removeLocationUpdates();
    }
  }

  private void checkGpsPermission() {
    gpsPermissionGranted = ContextCompat.checkSelfPermission(quaneNoApplication, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void playLostGps() {
    MediaPlayer mp = null;
    try {
      // MediaPlayer.create returns null when the resource cannot be prepared, which is handled
      // below along with exceptions.
      mp = MediaPlayer.create(quaneNoApplication, R.raw.lost_gps);
    } catch (Exception e) {
      UsageLogger.getInstance().logError("Failed to initialise media player: " + Log.getStackTraceString(e));
    }
    if (mp != null) {
      // The player releases itself after playing. If start fails it is released at once, because
      // no completion callback will run.
      mp.setOnCompletionListener(player -> player.release());
      try {
        mp.start();
      } catch (Exception e) {
        UsageLogger.getInstance().logError("Failed to play sound: " + Log.getStackTraceString(e));
        try {
          mp.release();
        } catch (Exception e2) {
          // Just ignore
        }
      }
    }
  }
}
