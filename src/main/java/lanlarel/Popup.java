/*
 * Shows the popup a config describes and holds helpers shared with the lock: package and version,
 * a JSON POST to the server, link opening, button actions and coloured text. show picks a path by
 * style. Image downloads on its own thread and goes to Skin.showImage, toast and custom skins go
 * to Skin.show with a text body, html goes there with a web body, and anything else becomes a
 * themed AlertDialog. Buttons are built once as Skin.Btn objects and reused by every path.
 */
package lanlarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 弹窗与公共工具：服务器下发的弹窗（各皮肤 / 系统样式 / 图片 / toast / 网页），
 * 按钮动作，请求服务器，以及锁屏共用的小工具。
 */
final class Popup {
    private static final String TAG = "lanlarel";

    private Popup() {}

    /** 系统样式的 AlertDialog 主题：device_light 为浅色，其余为深色。 */
    static int theme(String style) {
        return "device_light".equals(style) ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

    /** 给文字上色；颜色为空或解析不了就原样返回。 */
    static CharSequence colored(String text, String color) {
        String t = text == null ? "" : text;
        // With a default of 0, a result of 0 is read as no usable colour and the plain text comes
        // back unchanged.
        int c = Skin.parse(color, 0);
        if (c == 0) return t;
        SpannableString s = new SpannableString(t);
        // The span covers the whole text, from 0 to its length.
        s.setSpan(new ForegroundColorSpan(c), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** 按钮动作：url 打开链接，exit 退出宿主，其他不做事。 */
    static void runAction(Activity act, JSONObject action) {
        if (action == null) return;
        // A missing or unknown type falls through both checks and does nothing.
        String type = action.optString("type", "");
        if ("url".equals(type)) openUrl(act, action.optString("url", ""));
        else if ("exit".equals(type)) act.finishAffinity();
    }

    static void toast(Activity act, String msg) {
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
    }

    static String pkgName(Activity act) { return act.getPackageName(); }

    static String versionName(Activity act) {
        // Any failure yields an empty name instead of an exception, so the config request still
        // goes out.
        try {
            String vn = info(act).versionName;
            return vn == null ? "" : vn;
        } catch (Throwable t) { return ""; }
    }

    static long versionCode(Activity act) {
        try {
            PackageInfo pi = info(act);
            // getLongVersionCode exists from API 28 (P); older devices read the int field, which
            // widens to long.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    private static PackageInfo info(Activity act) throws Exception {
        return act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
    }

    /** POST 一段 JSON 到 base + path；回复不是 JSON 对象（空、HTTP 错误）给 null，连不上抛异常。 */
    static JSONObject postJson(Activity act, String base, String path, String body) throws Exception {
        HttpURLConnection c = open(base + path);
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
            // Integer division keeps only 2xx codes: 200/100 is 2 but 404/100 is 4, so a 404
            // returns null without reading the body.
            if (c.getResponseCode() / 100 != 2) return null;
            String s = new String(readAll(c.getInputStream()), "UTF-8").trim();
            // Only a body starting with '{' is parsed; an empty or array body gives null, while a
            // malformed object still throws from the JSONObject constructor.
            return s.startsWith("{") ? new JSONObject(s) : null;
        } finally {
            // Runs on every exit, including the early null return and any exception.
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A server that never answers fails within 10 s to connect or 15 s per read, instead of
        // holding the worker thread.
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        return c;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns -1 at end of stream; the finally closes the stream even
            // when a read throws.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** 外部打开链接；没有链接或没有应用能打开时返回 false（WebView 自己加载）。 */
    static boolean openUrl(Context ctx, String url) {
        if (url == null || url.length() == 0) return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Throwable t) {
            // Any failure, such as no app able to handle the Intent, is logged and reported as
            // false so the caller can handle the link itself.
            Log.w(TAG, "无法打开链接 " + url, t);
            return false;
        }
    }

    /** 显示服务器配置的弹窗。 */
    static void show(final Activity act, final JSONObject popup) {
        // Nothing shows without a popup object or when the host is finishing or destroyed, since a
        // dialog needs a live window.
        if (popup == null || !Entry.hostAlive(act)) return;
        String style = popup.optString("style", "");
        if ("image".equals(style)) { showImage(act, popup); return; }
        JSONObject titleObj = popup.optJSONObject("title");
        JSONObject msgObj = popup.optJSONObject("message");
        CharSequence title = titleObj == null ? "" : colored(titleObj.optString("text", ""), titleObj.optString("color", ""));
        String msg = msgObj == null ? "" : msgObj.optString("text", "");
        String color = msgObj == null ? "" : msgObj.optString("color", "");
        String bg = popup.optString("bg", "");
        boolean cancelable = popup.optBoolean("cancelable", true);
        if ("toast".equals(style)) {
            // Toast style drops title and buttons and passes the configured duration on, e.g.
            // duration 2 keeps it up for about two seconds, as PopupTest checks.
            Skin.show(act, "toast", bg, "", Skin.textBody(act, colored(msg, color), color, 0, "toast"),
                    null, false, false, popup.optInt("duration", 0));
            Log.i(TAG, "popup shown (toast)");
            return;
        }
        // 点按钮：先关弹窗，再执行动作
        final Dialog[] dlgRef = new Dialog[1];
        String[] roles = {"positive", "negative", "neutral"};
        List<Skin.Btn> btns = new ArrayList<Skin.Btn>();
        JSONArray buttons = popup.optJSONArray("buttons");
        // Buttons map by position to positive, negative, neutral, and entries past the third are
        // ignored. A skipped entry still uses up its role, so if the first is disabled the second
        // is still negative.
        for (int i = 0; buttons != null && i < buttons.length() && i < roles.length; i++) {
            JSONObject bo = buttons.optJSONObject(i);
            // A button appears only when enabled is true and its text is non-empty; a missing
            // action is allowed and then the click only closes the dialog.
            if (bo == null || !bo.optBoolean("enabled", false) || bo.optString("text", "").length() == 0) continue;
            final JSONObject action = bo.optJSONObject("action");
            btns.add(new Skin.Btn(roles[i], bo.optString("text"), bo.optString("color", ""),
                    new View.OnClickListener() { @Override public void onClick(View v) {
                        if (dlgRef[0] != null) dlgRef[0].dismiss();
                        runAction(act, action);
                    } }));
        }
        Skin.Btn[] arr = btns.toArray(new Skin.Btn[btns.size()]);
        if ("html".equals(style)) {
            // 模板里有按钮占位就放进网页，否则放在底部
            boolean inline = msg.contains("{{button");
            // Inline buttons go into the page and the native footer gets an empty array, so each
            // button appears once; otherwise the page gets null and the footer gets them all.
            dlgRef[0] = Skin.show(act, "html", bg, "", Skin.htmlBody(act, msg, color, bg, inline ? arr : null, null),
                    inline ? new Skin.Btn[0] : arr, cancelable, true, 0);
        } else if (Skin.isCustom(style)) {
            dlgRef[0] = Skin.show(act, style, bg, title, Skin.textBody(act, colored(msg, color), color, 0, style),
                    arr, cancelable, true, 0);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(act, theme(style));
            b.setTitle(title);
            b.setMessage(colored(msg, color));
            b.setCancelable(cancelable);
            // Each AlertDialog button calls the same Skin.Btn listener with a null View, so
            // dismissal and action match the skinned paths.
            for (final Skin.Btn sb : arr) {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) { sb.click.onClick(null); }
                };
                // Roles come only from the fixed array, so neutral here is the third role.
                if ("positive".equals(sb.role)) b.setPositiveButton(sb.text, l);
                else if ("negative".equals(sb.role)) b.setNegativeButton(sb.text, l);
                else b.setNeutralButton(sb.text, l);
            }
            AlertDialog dlg = b.create();
            dlgRef[0] = dlg;
            dlg.show();
            // Called after show, once the window exists; PopupTest expects centre gravity
            // afterwards.
            Skin.centerOnScreen(dlg);
        }
        Log.i(TAG, "popup shown (" + style + ")");
    }

    /** 图片弹窗：后台下载图片，回主线程显示。 */
    private static void showImage(final Activity act, final JSONObject popup) {
        // A missing image url becomes an empty string, which fails in open and ends in the
        // cannot-load log line.
        final String url = popup.optString("image", "");
        new Thread(new Runnable() { @Override public void run() {
            Bitmap bmp = null;
            try {
                HttpURLConnection c = open(url);
                try {
                    byte[] data = readAll(c.getInputStream());
                    // decodeByteArray gives null for bytes that are not an image, which joins the
                    // same cannot-load path.
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                } finally {
                    c.disconnect();
                }
            } catch (Throwable t) { Log.w(TAG, "图片下载失败 " + url, t); }
            final Bitmap img = bmp;
            // Returning from the worker thread posts nothing, so an image that fails shows no
            // dialog at all.
            if (img == null) { Log.w(TAG, "图片无法加载 " + url); return; }
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                // Checked again after the download, because the host may have finished in the
                // meantime.
                if (!Entry.hostAlive(act)) return;
                // countdown, hideClose, showCountdown and allowDismiss default to 0 or false; dim
                // defaults to true.
                Skin.showImage(act, img, popup.optInt("countdown", 0), popup.optBoolean("hideClose", false),
                        popup.optBoolean("showCountdown", false), popup.optBoolean("allowDismiss", false),
                        popup.optBoolean("dim", true));
                Log.i(TAG, "popup shown (image)");
            } });
        } }, "lanlarel-image").start();
    }
}
