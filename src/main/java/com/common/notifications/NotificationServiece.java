/*
 * Background service that owns the reminder alarms and their stored copies in the "funm_push"
 * preferences. Each start request takes one of four branches, chosen by extras checked in order:
 * reboot re-arms every stored slot, cancle drops the first slot with a matching flag, remove
 * clears the slot named by the intent's id, and otherwise a new reminder is stored in the next
 * slot and its alarm set. Alarms deliver to PushReceiver with the slot id as request code, and
 * noticeCount is the shared slot counter persisted as "noticeCount".
 */
package com.common.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class NotificationServiece extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.Notification _notification = new android.app.Notification();
            // A service started through startForegroundService on Android O and later must call
            // startForeground soon after, so it does so here with a bare notification.
            startForeground(Integer.MAX_VALUE, _notification);
        }
        Log.v("=========", "***** DaemonService *****: onCreate");
        noticeCount = getSharedPreferences("funm_push", Context.MODE_PRIVATE).getInt("noticeCount", 0);
    }

    /**
     * Next storage slot and alarm request code for added reminders, stored as "noticeCount" and
     * loaded when the service is created.
     */
    private int noticeCount = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            boolean remove = intent.getBooleanExtra("remove", false);
            boolean reboot = intent.getBooleanExtra("reboot", false);
            boolean cancle = intent.getBooleanExtra("cancle", false);
            if (reboot) {
                //开机后根据SharedPreferences中保存的提醒重新设置闹铃
                SharedPreferences sharedPreferences = getSharedPreferences("funm_push", Context.MODE_PRIVATE);
                // Reloaded from preferences because this branch may run in a fresh process right
                // after boot.
                noticeCount = sharedPreferences.getInt("noticeCount", 0);
                for (int i = 0; i < noticeCount; i++) {
                    NotficationMessage _message = new NotficationMessage();
                    _message.setId(i);
                    _message.initWithSharedPreferences(sharedPreferences);
                    if (_message.getFlag()!=null) {
                        Intent alarmIntent = new Intent(this, PushReceiver.class);
                        _message.saveInIntent(alarmIntent);
                        // FLAG_UPDATE_CURRENT replaces any pending intent with the same request
                        // code, so re-arming a slot leaves one alarm. Past push times are still
                        // set, and AlarmManager fires those at once.
                        PendingIntent pi = PendingIntent.getBroadcast(this, _message.getId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            am.setExact(AlarmManager.RTC_WAKEUP, _message.getPushTime(), pi);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, _message.getPushTime(), pi);
                        }
                    }
                }
            } else if (cancle) {
                NotficationMessage removemessage = new NotficationMessage();
                removemessage.initWithdIntent(intent);
                SharedPreferences sharedPreferences = getSharedPreferences("funm_push", Context.MODE_PRIVATE);
                // Scans slots 0 to noticeCount - 1 using the count loaded in onCreate, comparing
                // flags only.
                for (int i = 0; i < noticeCount; i++) {
                    NotficationMessage _message = new NotficationMessage();
                    _message.setId(i);
                    _message.initWithSharedPreferences(sharedPreferences);
                    if (_message.getFlag()!=null && _message.getFlag().equals(removemessage.getFlag())) {
                        Intent alarmIntent = new Intent(this, PushReceiver.class);
                        _message.saveInIntent(alarmIntent);
                        // Pending intents match on component and request code, not extras, so
                        // FLAG_NO_CREATE returns the slot's existing alarm intent, or null when
                        // none is registered.
                        PendingIntent pi = PendingIntent.getBroadcast(this, _message.getId(), alarmIntent, PendingIntent.FLAG_NO_CREATE);
                        Log.v("and_log", "noticelog cancle find : " + _message.getFlag());
                        if (pi != null) {
                            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            am.cancel(pi);
                            _message.removeSharedPreferences(sharedPreferences);
                            Log.v("and_log", "noticelog cancle: " + removemessage.getFlag());
                        }
                        // Stops at the first matching flag even when no pending intent was found;
                        // in that case the slot stays stored.
                        break;
                    }
                }
            } else if (remove) {
            //在SharedPreferences中删除操作
                NotficationMessage _message = new NotficationMessage();
                // The intent comes from PushReceiver and carries the fired slot's id, which
                // selects the keys to remove.
                _message.initWithdIntent(intent);
                if(_message.getFlag()!=null){
                    SharedPreferences sharedPreferences = getSharedPreferences("funm_push", Context.MODE_PRIVATE);
                    _message.removeSharedPreferences(sharedPreferences);
                }
            } else {
                /**
                 * PushMessage -> addnotifcation
                 * 在SharedPreferences中添加操作，并且设置闹铃
                 */
                NotficationMessage _message = new NotficationMessage();
                _message.initWithdIntent(intent);
                // Null flags and push times that are not in the future are ignored, so nothing is
                // stored for them.
                if (_message.getFlag()!=null && _message.getPushTime() > System.currentTimeMillis()) {
                    Intent alarmIntent = new Intent(this, PushReceiver.class);
                    // The id is set before saveInIntent so the alarm intent, and later the remove
                    // request, carries the slot number. For example, with noticeCount 3 the
                    // reminder uses request code 3 and keys such as "message3", and the stored
                    // count becomes 4.
                    _message.setId(noticeCount);
                    _message.saveInIntent(alarmIntent);
                    PendingIntent pi = PendingIntent.getBroadcast(this, noticeCount, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.setExact(AlarmManager.RTC_WAKEUP, _message.getPushTime(), pi);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, _message.getPushTime(), pi);
                    }
                    //提醒保存在sharedPreferences中，用于程序重启后重置闹钟
                    SharedPreferences sharedPreferences = getSharedPreferences("funm_push", Context.MODE_PRIVATE);
                    _message.saveInSharedPreferences(sharedPreferences);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The incremented count is written before the field is bumped, so a restarted
                    // service loads a slot range that includes this one.
                    editor.putInt("noticeCount", noticeCount + 1);
                    editor.commit();
                    Log.v("and_log", "noticelog put noticeCount: " + noticeCount);
                    noticeCount += 1;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
