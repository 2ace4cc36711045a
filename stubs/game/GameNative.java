/*
 * Stand-in for the game's native (C++) side, which implements Notification's native methods
 * through JNI. Robolectric puts it in their place (robolectric.properties): each call is printed
 * with its flag and kept in calls.
 */
package game;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.common.notifications.Notification;

@Implements(Notification.class)
public class GameNative {

    public static final List<String> calls = new ArrayList<>();

    private static void called(String call) {
        System.out.println("native: " + call);
        calls.add(call);
    }

    @Implementation
    protected void nativeInit() {
        called("nativeInit");
    }

    @Implementation
    protected void onWillUnlock(String flag) {
        called("onWillUnlock " + flag);
    }

    @Implementation
    protected void onClickNotifaction(String flag) {
        called("onClickNotifaction " + flag);
    }
}
