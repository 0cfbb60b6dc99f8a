/*
 * Runs the app's foreground service, whose ongoing notification shows whether recording is on.
 * Each onStartCommand() makes sure UserSettings exist, tries to enter the foreground and
 * subscribes to settings changes. It then uses the intent's action to decide whether to build the
 * full Jungle and register with QuaneNoApplication. A start with nothing to do stops the service
 * shortly after. Once registered, the service runs until the activity is gone with tracking off,
 * or until the system destroys it, and onDestroy() unregisters it from the application.
 */
package eu.quaneno.core;

import util.MiscCompat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import eu.quaneno.R;
import eu.quaneno.ui.MainActivity;

public class QuaneNoService extends Service implements UserSettingsObserver {

    static QuaneNoService instance;
    public static final String ACTION_BOOT_COMPLETE = QuaneNoService.class.getName() + ".BOOT_COMPLETE";
    public static final String ACTION_START_FROM_APPLICATION = QuaneNoService.class.getName() + ".START_FROM_APPLICATION";
    public static final String ACTION_SCHEDULED_START = QuaneNoService.class.getName() + ".SCHEDULED_START";
    /**
     * True when the service stopped itself. onDestroy() then skips the system-kill log entry, and
     * settings changes no longer refresh the notification.
     */
    private boolean exitRequested;
    private QuaneNoApplication quaneNoApplication;
    private NotificationManager notificationManager;

    public static QuaneNoService getInstance() {
        return instance;
    }

    /**
     * Becomes true on the first start that builds the Jungle and then stays true, so later
     * scheduled starts neither promote again nor stop the service.
     */
    private boolean initialisedOnMain = false;

    /**
     * On O and later, the channel is registered on every build. A failure is only logged. The
     * builder uses the channel id "QuaneNo channel".
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = MiscCompat.createNotificationChannel();
            MiscCompat.setChannelDescription(channel);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception ex) {
                UsageLogger.getInstance().logError("Error while creating a service notification, the service is not started properly: " +
                        Log.getStackTraceString(ex));
            }
        }


        boolean isTrackingOn = UserSettings.getInstance().isTrackingEnabled();
        int icon_id;
        // The icon follows the tracking setting as read when the notification is built.
        if (isTrackingOn) {
            icon_id = R.drawable.ic_quaneno_symbol;
        } else {
            icon_id = R.drawable.ic_menu_quaneno_off;
        }

        PendingIntent pendingIntent;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity to the front instead of stacking
        // another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        String message = "Recording: " + (isTrackingOn ? "ON ... ↓" : "off");
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this,  "QuaneNo channel");
        builder.setSmallIcon(icon_id)
                .setContentTitle("Map Catch")
                .setContentText(message)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        // The extended text is added only while recording is on.
        if (isTrackingOn) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText("If you want to switch off the application completely first switch of Recording.");
            builder.setStyle(style);
        }
        return builder.build();

    }

    /**
     * True only after startForeground() has succeeded in promoteToForeground().
     * updateNotification() checks it.
     */
    private boolean foreground = false;

    private void demoteFromForeground() {
        // Passing true also removes the notification.
        stopForeground(true);
        foreground = false;
    }

    private void updateNotification() {
        if (foreground && notificationManager != null) {
            Notification notification = buildNotification();
            // Id 1 matches the one given to startForeground(), so this replaces the foreground
            // notification in place.
            notificationManager.notify(1, notification);
        }
    }

    public void onActivityDestroyed() {
        // With tracking on, the service outlives the activity. Otherwise it stops and marks the
        // stop as its own.
        if (!UserSettings.getInstance().isTrackingEnabled()) {
            exitRequested = true;
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        quaneNoApplication = (QuaneNoApplication)getApplicationContext();
    }

    @Override
    public void onDestroy() {
        UserSettings.getInstance().unsubscribe(this);
        if (!exitRequested)
            UsageLogger.getInstance().logUsage("system", "Service onDestroy() called by system");
        demoteFromForeground();
        quaneNoApplication.onQuaneNoServiceDestroyed();
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // These two calls come first because promoteToForeground() and subscribe() below read
        // UserSettings.getInstance().
        quaneNoApplication.onAnythingStarted();
        quaneNoApplication.insureUserSettings();
        promoteToForeground();

        UserSettings.getInstance().subscribe(this);

        // a sticky restart delivers no intent
        String action = intent != null ? intent.getAction() : null;
        boolean promoteFurther;
        // Example: BOOT_COMPLETE with tracking off, or SCHEDULED_START after registration, gives
        // false, while START_FROM_APPLICATION always gives true.
        if (action == null)
            promoteFurther = false;
        else if (action.equals(ACTION_BOOT_COMPLETE))
            promoteFurther = UserSettings.getInstance(this).isTrackingEnabled();
        else
            promoteFurther = action.equals(ACTION_START_FROM_APPLICATION) ||
                    (action.equals(ACTION_SCHEDULED_START) && !initialisedOnMain);
        if (promoteFurther) {
            quaneNoApplication.ensureFullJungle();
            if (!initialisedOnMain) {
                initialisedOnMain = true;
                quaneNoApplication.setQuaneNoService(this);
            }
            exitRequested = false;
            // Asks the system to restart the service with the same intent if it is killed.
            return START_REDELIVER_INTENT;
        }

        // An already registered service ignores this start and stays sticky, so a restart by the
        // system arrives with a null intent.
        if (initialisedOnMain)
            return START_STICKY;
        else {
            // nothing to do: stop the service shortly
            exitRequested = true;
            // The no-argument Handler binds to the current thread's looper, which is the main
            // thread for onStartCommand(), and stopSelf() runs 100 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 100);
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onUserSettingsChanged(int id) {
        // Only setting id 7 rebuilds the notification, and only while the service is not exiting.
        if (!exitRequested && id == 7)
            updateNotification();
    }


    public void promoteToForeground() {
        if (!foreground) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    UsageLogger.getInstance().logError("NotificationManager returned by getSystemService is null");
                }
            }
            boolean locationAllowed =
                    ContextCompat.checkSelfPermission(QuaneNoApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
            // Without fine location permission or a NotificationManager, the service stays in the
            // background and foreground stays false, so the next call tries again.
            if (notificationManager != null && locationAllowed) {
                Notification notification = buildNotification();
                startForeground(1, notification);
                foreground = true;
            }
        }
    }

}
