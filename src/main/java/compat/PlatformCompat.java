package compat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * AlarmManager calls that exist only from API 23. Times are wall-clock milliseconds
 * (System.currentTimeMillis()), so the alarms are RTC_WAKEUP.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public final class PlatformCompat {

    private PlatformCompat() {
    }

    /**
     * From API 31 the platform throws a SecurityException without the exact alarm permission;
     * the callers catch it or check canScheduleExactAlarms() first.
     */
    public static void scheduleExactWhileIdle(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }

    /**
     * Inexact: the system may deliver it late. Needs no permission.
     */
    public static void scheduleWhileIdle(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }
}
