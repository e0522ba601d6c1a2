/*
 * Starts the SDK from a host Activity. It stores the server base and app key, and hooks the
 * Application's activity lifecycle once. It then fetches the config on a worker thread. Back on
 * the main thread it shows the lock when the config has one and no local unlock holds, then the
 * popup. The static retry flag and lockHost link the lifecycle callbacks to load: a failed fetch
 * or a destroyed lock host sets retry, and the next resumed Activity runs load again.
 */
package lanlarel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

/**
 * 入口：宿主 App 在启动 Activity 的 onCreate 里调用 Entry.start(activity, base, key)。
 * 拉取该应用的配置，弹锁屏（或弹窗）；宿主 Activity 没了就在下一个 Activity 上重来。
 */
public final class Entry {
    private static final String TAG = "lanlarel";

    private Entry() {}

    /**
     * Shared by every later load, including retries fired from lifecycle callbacks, so a retry
     * always uses the values of the most recent start call.
     */
    private static volatile String base, key;
    /** 下一个回到前台的 Activity 是否要重新加载。 */
    private static volatile boolean retry = false;
    private static Application registered = null;
    /** 正弹着未解锁锁屏的 Activity。 */
    private static Activity lockHost = null;

    public static void start(Activity act, String base, String key) {
        Entry.base = base;
        Entry.key = key;
        Application app = act.getApplication();
        // Registers the callbacks once per Application, so repeated start calls with the same
        // Application only reload and never stack callbacks.
        if (registered != app) {
            registered = app;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {
                    // Clearing the flag before loading makes one resume use up one retry; load
                    // sets it again if that fetch also fails.
                    if (retry) { retry = false; load(a); }
                }
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override public void onActivityDestroyed(Activity a) {
                    // 锁屏所在的 Activity 没了（旋转、finish）：关掉旧框，下一个 Activity 再弹
                    if (a == lockHost) { lockHost = null; Lock.dismissCurrent(); retryLater(); }
                }
            });
        }
        retry = false;   // 这里就加载，回到前台时不必再来一次
        load(act);
    }

    /** 宿主能否弹框：不为空、没在结束、没被销毁。 */
    static boolean hostAlive(Activity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    /** 下一个回到前台的 Activity 重新加载。 */
    static void retryLater() { retry = true; }

    private static void load(final Activity act) {
        // Snapshots base and key before the thread starts, so a later start call cannot change
        // them mid-request; the lock gets this same k.
        final String b = base, k = key;
        final String did = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new Runnable() { @Override public void run() {
            JSONObject cfg = null;
            try {
                JSONObject body = new JSONObject();
                body.put("did", did);
                body.put("pkg", Popup.pkgName(act)); body.put("vn", Popup.versionName(act)); body.put("vc", Popup.versionCode(act));
                // Any throw here, such as no connection or a malformed reply, leaves cfg null,
                // which the main-thread step treats as retry on the next resume.
                cfg = Popup.postJson(act, b, "/c/" + k, body.toString());
            } catch (Throwable t) { Log.w(TAG, "配置请求失败", t); }
            final JSONObject c = cfg;
            // The dialogs must be built on the main thread, so the result is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                if (c == null) { Log.w(TAG, "没有拿到配置，稍后重试"); retryLater(); return; }
                final JSONObject popup = c.optJSONObject("popup");
                JSONObject lock = c.optJSONObject("lock");
                if (lock != null && !Lock.locallyUnlocked(act, k)) {
                    // Recorded so onActivityDestroyed can tell that this Activity took the lock
                    // with it; the unlock callback clears it before showing the popup.
                    lockHost = act;
                    Lock.show(act, lock, b, k, did, c.optJSONObject("trial"), new Runnable() { @Override public void run() {
                        lockHost = null;
                        Popup.show(act, popup);
                    } });
                } else {
                    Popup.show(act, popup);
                }
            } });
        } }, "lanlarel-config").start();
    }
}
