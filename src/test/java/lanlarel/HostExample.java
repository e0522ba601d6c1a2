/*
 * Runs the SDK as a host app would, against whatever server the system properties name, and
 * asserts nothing.
 */
package lanlarel;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, run in Robolectric: builds an Activity and starts the SDK against the
 * server at -Dlanlarel.base with the app key -Dlanlarel.key. Not a test (surefire's default names
 * leave it out); the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // Sends the SDK's log lines to standard output so its progress can be followed.
        ShadowLog.stream = System.out;
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Entry.start(act, System.getProperty("lanlarel.base", "http://127.0.0.1:8765"), System.getProperty("lanlarel.key", "demo"));
        // 50 rounds of looper idling plus a 100 ms sleep give the worker threads about five
        // seconds.
        for (int i = 0; i < 50; i++) {   // let the server's replies arrive and the dialogs show
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
