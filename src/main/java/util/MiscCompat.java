package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Calls of API 26 and later kept out of the callers, which check the version first.
 */
public final class MiscCompat {

    /**
     * The id must match the one QuaneNoService gives NotificationCompat.Builder.
     */
    private static final String CHANNEL_ID = "QuaneNo channel";

    private MiscCompat() {
    }

    /**
     * Low importance: the ongoing service notification is updated often and must not make a sound.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel() {
        return new NotificationChannel(CHANNEL_ID, "QuaneNo", NotificationManager.IMPORTANCE_LOW);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Shows whether recording is on while QuaneNo runs in the background");
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void launchForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * The receiver gets only system broadcasts (screen on and off) and the app's own alarm
     * broadcasts, so it is not exported.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static void registerWatchDogReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Instant plusOneUnit(Instant instant, ChronoUnit unit) {
        return instant.plus(1, unit);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Instant plusThirtyUnits(Instant instant, ChronoUnit unit) {
        return instant.plus(30, unit);
    }

    /**
     * Seconds and nanoseconds are 0.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ZonedDateTime zonedDateTimeOf(int year, int month, int dayOfMonth, int hour, int minute, ZoneId zone) {
        return ZonedDateTime.of(year, month, dayOfMonth, hour, minute, 0, 0, zone);
    }
}
