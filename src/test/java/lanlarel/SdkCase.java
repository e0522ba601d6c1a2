/*
 * Gives each test a server started from stubs/config.json on a free port, its base URL and a
 * freshly set-up host Activity, and stops the server afterwards. The SDK answers from worker
 * threads, so until polls a condition while idling the paused main looper. find, page and open
 * reach into the latest dialog's views and WebView, and lock calls Lock.show with a fixed key and
 * device id.
 */
package lanlarel;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the stand-in server of stubs/ on a free port and a host Activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkCase {
    HttpServer server;
    String base;
    ActivityController<Activity> host;
    Activity act;

    @Before public void up() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = StubServer.start(0, new File("stubs/config.json"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup runs create, start and resume, so the Activity is alive and can host dialogs.
        host = Robolectric.buildActivity(Activity.class).setup();
        act = host.get();
    }

    @After public void down() { server.stop(0); }

    interface Cond { boolean ok() throws Exception; }

    /** Runs the main looper until c holds, for ten seconds at most. */
    static void until(Cond c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.ok()) {
            // Fails the test once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs posted main-thread work such as the SDK's result handlers; the sleep
            // gives worker threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void untilToast(final String text) throws Exception {
        until(new Cond() { public boolean ok() { return text.equals(ShadowToast.getTextOfLatestToast()); } });
    }

    /** Waits for a line of the SDK's log that contains text. */
    static void untilLog(final String text) throws Exception {
        // Matches against the whole list of entries under the SDK's tag turned into one string.
        until(new Cond() { public boolean ok() { return ShadowLog.getLogsForTag("lanlarel").toString().contains(text); } });
    }

    /**
     * Advances the looper clock and fires delayed tasks such as countdown and toast timers,
     * without waiting in real time.
     */
    static void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static JSONObject json(String s) throws Exception { return new JSONObject(s); }

    static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    /** The first view of that type under the latest dialog, with that text when text is not null. */
    static <T extends View> T find(Class<T> type, String text) { return find(latest().getWindow().getDecorView(), type, text); }

    static <T extends View> T find(View v, Class<T> type, String text) {
        // When text is given the view is read as a TextView, so text matching suits TextView and
        // its subclasses such as EditText.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        // Depth-first with children in order, so the first match in layout order wins.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    /** The page loaded into the latest dialog's WebView. */
    static String page() { return shadowOf(find(WebView.class, null)).getLastLoadDataWithBaseURL().data; }

    /** Hands url to the latest dialog's WebView client, as a tapped link does. */
    static boolean open(String url) {
        WebView wv = find(WebView.class, null);
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // Returns what the client returns, true when the SDK handled the link itself.
        return c.shouldOverrideUrlLoading(wv, url);
    }

    void lock(String config, JSONObject trial) throws Exception {
        // Uses key demo and device id dev-1; the null callback means nothing runs after unlock.
        Lock.show(act, json(config), base, "demo", "dev-1", trial, null);
    }
}
