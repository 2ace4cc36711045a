/*
 * Stand-in for the game's main activity, which hosts this library: it inits Notification from
 * onCreate, as the game does.
 */
package game;

import android.app.Activity;
import android.os.Bundle;

import com.common.notifications.Notification;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Notification.getInstance().init(this);
    }
}
