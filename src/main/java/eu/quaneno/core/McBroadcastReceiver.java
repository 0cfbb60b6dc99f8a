package eu.quaneno.core;

import util.MiscCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts QuaneNoService after boot and logs changes of the exact alarm permission.
 */
public class McBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // On O and later, the boot start goes through MiscCompat.launchForegroundService.
            // onStartCommand then starts fully only if tracking is enabled.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Intent serviceIntent = new Intent(context, QuaneNoService.class);
                serviceIntent.setAction(QuaneNoService.ACTION_BOOT_COMPLETE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    MiscCompat.launchForegroundService(context, serviceIntent);
                else
                    context.startService(serviceIntent);
            } else if (action.equals("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) {
                // A logger made in a cold process reads the settings for its startup record.
                UserSettings.getInstance(context);
                UsageLogger.getInstance().logUsage("permissions", "User has granted ALARM permission right now");
            }
        }
    }

}
