/*
 * Tests the reminder library under Robolectric. GameActivity's onCreate inits the Notification
 * singleton, and pushMessage keeps each reminder in the "funm_push" preferences and sets an exact
 * alarm aimed at PushReceiver. GameStart.runServices passes every started intent to
 * NotificationServiece, so a test sees the results of its work only after calling it. When an
 * alarm fires, the native side is told through onWillUnlock and the stored entry is removed; a
 * notification is posted only while the activity is paused. GameNative.calls records the native
 * calls in order, and the tests compare it with the expected sequence.
 */
package com.common.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import game.GameActivity;
import game.GameNative;
import game.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Context app;
    private ActivityController<GameActivity> game;
    /**
     * Feeds on the intents passed by runServices. Tests that model a restart of the game process
     * replace it with a newly created service.
     */
    private ServiceController<NotificationServiece> service;

    @Before
    public void setUp() {
        // Each test is a new process of the game.
        ReflectionHelpers.setStaticField(Notification.class, "instance", null);
        // calls is static and outlives each test, so it is cleared before the new activity's
        // onCreate records its nativeInit.
        GameNative.calls.clear();
        app = RuntimeEnvironment.getApplication();
        // setup() runs onCreate, which calls init, so each test begins with exactly one nativeInit
        // in calls.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        service = Robolectric.buildService(NotificationServiece.class).create();
    }

    private void push(String flag, String text, String seconds) {
        // pushMessage only queues service work, so runServices must follow before the store or the
        // alarms can be checked.
        Notification.getInstance().pushMessage(flag, text, seconds);
        GameStart.runServices(service);
    }

    private SharedPreferences stored() {
        // The tests read each reminder under the keys flag<i>, message<i> and pushTime<i>, where i
        // counts the pushes from 0.
        return app.getSharedPreferences("funm_push", Context.MODE_PRIVATE);
    }

    private List<ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the alarm of the reminder with this flag, as Android does at its time. */
    private void fire(String flag) {
        for (ScheduledAlarm alarm : alarms()) {
            if (flag.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("flag"))) {
                alarmManager().fireAlarm(alarm);
            }
        }
        // Whatever the fired receiver starts reaches the service only as a started intent, so it
        // must be run here.
        GameStart.runServices(service);
    }

    @Test
    public void initReportsPassedRemindersAndClearsNotifications() {
        assertEquals("com.common.notifications", app.getPackageName());
        // The notification small icon is the drawable whose entry name is icon; the paused-fire
        // test checks that posted notifications use it.
        assertEquals("icon", app.getResources().getResourceEntryName(Notification.getInstance().iconId));
        assertEquals(Arrays.asList("nativeInit"), GameNative.calls);
        push("a", "Alpha", "60");
        push("b", "Beta", "600");
        game.pause();
        fire("b");
        // Moves the clock 61 s ahead, past a's 60 s due time, without firing a's alarm, so a's
        // reminder is overdue at the next start.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 61000);

        // A second activity stands for a fresh start of the game. Its init reports the overdue a
        // right after its own nativeInit; b was already reported when it fired.
        Robolectric.buildActivity(GameActivity.class).setup();
        GameStart.runServices(service);
        assertEquals(Arrays.asList("nativeInit", "onWillUnlock b", "nativeInit", "onWillUnlock a"), GameNative.calls);
        // After that init, no stored reminder, pending alarm or shown notification remains.
        assertNull(stored().getString("flag0", null));
        assertTrue(alarms().isEmpty());
        assertEquals(0, shadowOf(notifications()).getActiveNotifications().length);
    }

    @Test
    public void pushMessageStoresTheReminderAndSetsAnExactAlarm() {
        long now = ShadowSystem.currentTimeMillis();
        push("a", "Alpha", "60");
        assertEquals("a", stored().getString("flag0", null));
        assertEquals("Alpha", stored().getString("message0", null));
        // pushTime is now plus seconds in milliseconds: "60" gives now + 60000, the same time the
        // alarm is set for.
        assertEquals(now + 60000, stored().getLong("pushTime0", 0));
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 60000, alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertEquals(PushReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A seconds value that is not a number adds neither an alarm nor a stored entry under
        // index 1.
        push("b", "Beta", "soon");
        assertEquals(1, alarms().size());
        assertNull(stored().getString("flag1", null));
    }

    @Test
    public void cancleMessageCancelsOnlyItsReminder() {
        push("a", "Alpha", "60");
        push("b", "Beta", "60");
        Notification.getInstance().cancleMessage("a");
        GameStart.runServices(service);
        // Cancelling a removes index 0 and its alarm, while b stays under index 1.
        assertEquals(1, alarms().size());
        assertEquals("b", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("flag"));
        assertNull(stored().getString("flag0", null));
        assertEquals("b", stored().getString("flag1", null));
    }

    @Test
    public void firedAlarmPostsANotificationOnlyWhileTheGameIsPaused() {
        push("a", "Alpha", "60");
        push("b", "Beta", "60");
        fire("a");
        // While the activity is resumed, a fired alarm only reports onWillUnlock to the native
        // side. No notification is posted, but the entry is still removed.
        assertEquals(Arrays.asList("nativeInit", "onWillUnlock a"), GameNative.calls);
        assertNull(shadowOf(notifications()).getNotification(0));
        assertNull(stored().getString("flag0", null));

        game.pause();
        fire("b");
        // The notification id is the reminder's index, so b, stored under index 1, is posted as
        // notification 1.
        android.app.Notification posted = shadowOf(notifications()).getNotification(1);
        assertEquals("Beta", posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.getInstance().iconId, posted.getSmallIcon().getResId());
        assertNull(stored().getString("flag1", null));
    }

    @Test
    public void tapReportsItsOwnReminderOnce() {
        push("a", "Alpha", "60");
        push("c", "Gamma", "60");
        game.pause();
        fire("a");
        fire("c");
        // Each notification's content intent carries its own flag, so a tap can report only that
        // reminder.
        Intent alpha = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();
        Intent gamma = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();

        GameNative.calls.clear();
        // A tap on a opens the game with alpha's intent. The pause and resume that follow must not
        // report the click again, so a is reported once.
        Robolectric.buildActivity(GameActivity.class, alpha).setup().pause().resume();
        assertEquals(Arrays.asList("nativeInit", "onWillUnlock a", "onClickNotifaction a"), GameNative.calls);
        GameNative.calls.clear();
        // Opening with gamma's intent reports only c, not a.
        Robolectric.buildActivity(GameActivity.class, gamma).setup();
        assertEquals(Arrays.asList("nativeInit", "onWillUnlock c", "onClickNotifaction c"), GameNative.calls);
    }

    @Test
    public void bootRestoresEveryStoredAlarm() {
        push("a", "Alpha", "60");
        push("b", "Beta", "120");
        for (ScheduledAlarm alarm : alarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation); // lost in the reboot
        }

        // The boot broadcast must lead to a service start that has reboot set to true.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, so the runServices call below still passes it to the new
        // service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(started.getBooleanExtra("reboot", false));
        service = Robolectric.buildService(NotificationServiece.class).create();
        GameStart.runServices(service);
        // Once the reboot intent is handled, there is one alarm for each stored entry, set for
        // that entry's stored pushTime.
        assertEquals(2, alarms().size());
        assertEquals(stored().getLong("pushTime0", 0), alarms().get(0).triggerAtTime);
        assertEquals(stored().getLong("pushTime1", 0), alarms().get(1).triggerAtTime);
    }

    @Test
    public void newServiceKeepsStoredRemindersAndCancelsThem() {
        push("a", "Alpha", "60");
        push("b", "Beta", "60");
        // A new service, as after a process restart, must still find a's stored reminder and
        // cancel it.
        service = Robolectric.buildService(NotificationServiece.class).create();
        Notification.getInstance().cancleMessage("a");
        GameStart.runServices(service);
        assertEquals(1, alarms().size());
        assertNull(stored().getString("flag0", null));

        // The next push gets index 2: indexes keep counting past the cancelled entry rather than
        // reusing index 0.
        push("c", "Gamma", "60");
        assertEquals("b", stored().getString("flag1", null));
        assertEquals("c", stored().getString("flag2", null));
        assertEquals(2, alarms().size());
    }
}
