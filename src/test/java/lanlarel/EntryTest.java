/*
 * Drives Entry end to end against the server from SdkCase. It checks that the lock appears after
 * start, a remembered expiry skips it, and the lock moves to a new Activity when the host is
 * destroyed. It also checks that a failed fetch is retried on the next resume. softLockRules pins
 * how Lock.remember and Lock.locallyUnlocked treat stored dates.
 */
package lanlarel;

import android.app.Activity;
import android.app.Dialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EntryTest extends SdkCase {
    /**
     * Formats now plus the offset as 'yyyy-MM-dd HH:mm:ss' in local time, so at(-200) is 200
     * seconds ago.
     */
    static String at(long secondsFromNow) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + secondsFromNow * 1000));
    }

    void untilShown(final String text) throws Exception {
        // Waits for a showing dialog that holds a TextView with exactly this text.
        until(new Cond() { public boolean ok() { return latest() != null && latest().isShowing() && find(android.widget.TextView.class, text) != null; } });
    }

    @Test public void startFetchesConfigAndShowsTheLock() throws Exception {
        Entry.start(act, base, "demo");
        untilShown("本应用需要卡密才能使用");
        assertNotNull(find(android.widget.EditText.class, null));
        assertNotNull(find(android.widget.TextView.class, "购买卡密"));
    }

    @Test public void storedExpiryWithinGraceSkipsTheLockAndShowsThePopup() throws Exception {
        Lock.remember(act, "demo", at(-200));
        Entry.start(act, base, "demo");
        untilShown("欢迎使用");
        assertNull(find(android.widget.EditText.class, null));
    }

    @Test public void softLockRules() {
        assertFalse(Lock.locallyUnlocked(act, "k"));
        // An expiry 200 s in the past still counts as unlocked, being inside the grace period.
        Lock.remember(act, "k", at(-200));
        assertTrue(Lock.locallyUnlocked(act, "k"));
        Lock.remember(act, "k", "not a date");   // unparseable: the stored expiry stays
        Lock.remember(act, "k", "");
        assertTrue(Lock.locallyUnlocked(act, "k"));
        Lock.remember(act, "k", at(-400));      // past the 300 s grace
        assertFalse(Lock.locallyUnlocked(act, "k"));
        assertFalse(Lock.locallyUnlocked(act, "other"));
    }

    @Test public void lockComesBackOnTheNextActivity() throws Exception {
        Entry.start(act, base, "demo");
        untilShown("本应用需要卡密才能使用");
        Dialog first = latest();
        // Destroying the host fires onActivityDestroyed, which dismisses the lock and arms a retry
        // for the next resumed Activity.
        host.pause().stop().destroy();
        assertFalse(first.isShowing());
        final Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        untilShown("本应用需要卡密才能使用");
        assertTrue(latest() != first);
        // The dialog's context wraps the Activity it was shown on, so unwrapping it shows the new
        // lock sits on next.
        assertEquals(next, ((android.content.ContextWrapper) latest().getContext()).getBaseContext());
    }

    @Test public void noConfigIsTriedAgainWhenAnActivityResumes() throws Exception {
        // Keeps the port so the server can come back at the same base URL the SDK stored.
        int port = server.getAddress().getPort();
        server.stop(0);
        Entry.start(act, base, "demo");
        untilLog("没有拿到配置");
        assertNull(latest());
        server = StubServer.start(port, new File("stubs/config.json"));
        // Pause then resume fires onActivityResumed, which uses up the retry flag set by the
        // failed fetch.
        host.pause().resume();
        untilShown("本应用需要卡密才能使用");
    }
}
