/*
 * Process-wide singleton that ties the app's main activity to the reminder service and to native
 * code. init records the activity, sets up the native side and cancels reminders whose time has
 * passed. pushMessage and cancleMessage turn requests into service intents. The lifecycle
 * callbacks track whether that activity is resumed and forward notification taps to native code.
 * PushReceiver reads isInitNative and isTopActivity from the same instance to decide whether to
 * call native code and whether to show a notification.
 */
package com.common.notifications;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class Notification implements Application.ActivityLifecycleCallbacks {

    private Activity context;
    private boolean isResume;

    private static Notification instance;

    public static Notification getInstance() {
        if (instance == null) {
            instance = new Notification();
        }
        return instance;
    }

    /**
     * Must be called before pushMessage or cancleMessage, which do nothing while no activity is
     * stored.
     */
    public void init(Activity activity) {
        context = activity;
        context.getApplication().registerActivityLifecycleCallbacks(this);
        packageName = context.getClass().getPackage().getName();
        // Looks up the app's "icon" mipmap resource; getIdentifier yields 0 when it does not
        // exist.
        iconId = context.getResources().getIdentifier("icon", "mipmap", context.getPackageName());
        // nativeInit runs before isInitNative is set, so the native callbacks below are used only
        // after native setup.
        nativeInit();
        isInitNative=true;
        //删除原来的通知
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("funm_push", Context.MODE_PRIVATE);
        noticeCount = sharedPreferences.getInt("noticeCount", 0);
        for (int i = 0; i < noticeCount; i++) {
            NotficationMessage _message = new NotficationMessage();
            _message.setId(i);
            _message.initWithSharedPreferences(sharedPreferences);
            // Only overdue slots are handled: native code is told the flag is unlocked and the
            // service is asked to cancel it. Slots with a null flag are empty and skipped.
            if (_message.getFlag()!=null && _message.getPushTime() < System.currentTimeMillis()) {
                onWillUnlock(_message.getFlag());
                cancleMessage(_message.getFlag());
            }
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any notifications still shown are cleared because the activity is now in front.
        mNotificationManager.cancelAll();

        isResume = true;
    }

    /**
     * timeStr is a delay in seconds, not a timestamp. For example, "60" gives a push time of now
     * plus 60000 ms, and a non-numeric value drops the request without notice.
     */
    public void pushMessage(final String flag, final String noticeStr, final String timeStr) {
        if (context != null) {
            Log.v("and_log", "noticelog put timestamp: " + timeStr);
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long delaySeconds = 0;
                    try {
                        delaySeconds = Long.parseLong(timeStr);
                    } catch (Exception e) {
                        return;
                    }
                    Intent servaceIntent = new Intent(context, NotificationServiece.class);
                    NotficationMessage _message = new NotficationMessage();
                    _message.setFlag(flag);
                    // The current activity's class name is stored so a tapped notification can
                    // reopen it.
                    _message.setActivityName(context.getClass().getName());
                    _message.setMessage(noticeStr);
                    _message.setIconId(iconId);
                    _message.setPushTime(System.currentTimeMillis() + delaySeconds * 1000);
                    _message.saveInIntent(servaceIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(servaceIntent);
                    } else {
                        context.startService(servaceIntent);
                    }
                }
            });
        }
    }

    public void cancleMessage(final String flag) {
        if (context != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent servaceIntent = new Intent(context, NotificationServiece.class);
                    // The "cancle" extra selects the service's cancel branch, which matches stored
                    // slots by flag only.
                    servaceIntent.putExtra("cancle", true);
                    NotficationMessage _message = new NotficationMessage();
                    _message.setFlag(flag);
                    _message.saveInIntent(servaceIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(servaceIntent);
                    } else {
                        context.startService(servaceIntent);
                    }
                }
            });
        }
    }

    private native void nativeInit();

    native void onWillUnlock(String flag);

    native void onClickNotifaction(String flag);

    private int noticeCount = 0;

    int iconId;

    String packageName;

    boolean isInitNative;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the activity passed to init is tracked; other activities do not change isResume.
        if (activity == context) {
            isResume = true;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
            Intent intent = context.getIntent();
            if (intent != null) {
                boolean clickLog = intent.getBooleanExtra("clickLog", false);
                if (clickLog) {
                    // The extra is removed so a later resume with the same intent does not report
                    // the tap again.
                    intent.removeExtra("clickLog");
                    if (isInitNative) {
                        NotficationMessage message = new NotficationMessage();
                        message.initWithdIntent(intent);
                        if (message.getFlag()!=null) {
                            // onWillUnlock is called before onClickNotifaction for the tapped
                            // reminder's flag.
                            onWillUnlock(message.getFlag());
                            onClickNotifaction(message.getFlag());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == context) {
            isResume = false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Returns false before init. PushReceiver uses this to skip posting a notification while the
     * tracked activity is in the foreground.
     */
    public boolean isTopActivity() {
        if (context == null)
            return false;
        else {
            Log.v("and_log", "noticelog  isResume: " + isResume);
            return isResume;
        }
    }
}
