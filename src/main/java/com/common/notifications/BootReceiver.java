/*
 * Restarts NotificationServiece after the device boots, passing the "reboot" extra so the service
 * re-arms each stored reminder alarm, since alarms do not survive a reboot.
 */
package com.common.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * 通过Boot_Complete 来复原定时备忘录消息
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("and_log","noticelog:ACTION_BOOT_COMPLETED0");
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.v("and_log","noticelog:ACTION_BOOT_COMPLETED");
            Intent servaceIntent = new Intent(context, NotificationServiece.class);
            servaceIntent.putExtra("reboot", true);
            // From Android O a receiver must start the service as a foreground service, and the
            // service calls startForeground in onCreate to match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(servaceIntent);
            } else {
                context.startService(servaceIntent);
            }
        }
    }
}
