/*
 * The start: Robolectric stands in for Android, the host. It starts the game's activity, pushes a
 * reminder as the game's native side does, hands the service intents to NotificationServiece,
 * fires the due alarm while the activity is paused and prints what came back.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import com.common.notifications.Notification;
import com.common.notifications.NotificationServiece;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /** Hands each intent that the code started to the running service, as Android does. */
    public static void runServices(ServiceController<NotificationServiece> service) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        ServiceController<NotificationServiece> service = Robolectric.buildService(NotificationServiece.class).create();

        Notification.getInstance().pushMessage("daily", "Your energy is full", "60");
        runServices(service);
        System.out.println("stored: " + app.getSharedPreferences("funm_push", Context.MODE_PRIVATE).getAll());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        System.out.println("alarm at: " + alarm.triggerAtTime + " (now " + ShadowSystem.currentTimeMillis() + ")");

        game.pause();
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        shadowOf(alarms).fireAlarm(alarm);
        runServices(service);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification posted = shadowOf(manager).getNotification(0);
        System.out.println("posted: " + posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        System.out.println("stored after: " + app.getSharedPreferences("funm_push", Context.MODE_PRIVATE).getAll());
        System.out.println("native calls: " + GameNative.calls);
    }
}
