/*
 * Handles a reminder alarm. It tells native code the flag is unlocked when native setup has run,
 * posts a notification unless the tracked activity is resumed, and then asks the service to drop
 * the stored slot. The Notification singleton is read in the receiving process. After a process
 * restart that instance has no activity and no native setup, so a notification is posted.
 */
package com.common.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver {

    private NotificationManager manager;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("and_log", "noticelog:收到推送：onReceive: 0" );
        NotficationMessage meesage = new NotficationMessage();
        meesage.initWithdIntent(intent);
        // Intents without a flag are ignored entirely, including the removal step.
        if (meesage.getFlag()!=null) {

            if(Notification.getInstance().isInitNative){
                Notification.getInstance().onWillUnlock(meesage.getFlag());
            }

            if (Notification.getInstance().isTopActivity()) {
                Log.v("and_log", "noticelog:收到推送：isTopActivity: " + meesage.getMessage());
            } else if (meesage.getActivityClass()!=null) {
                manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent playIntent = new Intent(context, meesage.getActivityClass());
                meesage.saveInIntent(playIntent);
                // The "clickLog" extra tells Notification.onActivityResumed that the activity was
                // opened by a tap. CLEAR_TOP closes any activities above an existing instance of
                // it.
                playIntent.putExtra("clickLog", true);
                playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The slot id as request code gives each reminder its own PendingIntent, so each
                // notification opens the activity with its own extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, meesage.getId(), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentText(meesage.getMessage())
                        .setSmallIcon(meesage.getIconId())
                        .setDefaults(android.app.Notification.DEFAULT_SOUND)
                        .setVibrate(new long[]{0})//设置震动
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
                // Using the slot id as the notification id keeps separate reminders as separate
                // notifications.
                manager.notify(meesage.getId(), builder.build());
            }
            //  通知Service从SharedPreferences中移除该提醒
            Intent removeIntent = new Intent(context, NotificationServiece.class);
            removeIntent.putExtra("remove", true);
            // saveInIntent copies the id, which the service's remove branch uses to pick the keys
            // to clear.
            meesage.saveInIntent(removeIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(removeIntent);
            } else {
                context.startService(removeIntent);
            }
            Log.v("and_log", "noticelog:收到推送：onReceive: " + meesage.getMessage());
        }
    }
}
