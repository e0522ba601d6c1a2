/*
 * Shows a lock dialog that asks for a card code and unlocks the host activity only after a server
 * accepts the code or grants a trial. `show` picks one of three renderings: a default
 * `AlertDialog`, a custom skin drawn by `Skin`, or an HTML skin whose template can carry its own
 * form. Every rendering submits through `verify`, `verifyHtml` or `askTrial`. Each of these posts
 * JSON to `/v/<key>` on a background thread and handles the reply on the main looper. On success
 * the returned expiry is stored in default `SharedPreferences`, and `locallyUnlocked` reads it
 * back so later launches can skip the dialog. The static `current` field tracks the dialog most
 * recently shown so `dismissCurrent` can close it from outside.
 */
package lanlarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 卡密锁屏：弹输入框，把卡密交给服务器校验，通过才执行 onUnlocked（解锁内容）。
 * 验证通过后在 SharedPreferences 里记一个"软锁到期时间"。
 */
final class Lock {
    /**
     * Log tag shared by the dialog-shown messages and the request-failure warnings below.
     */
    private static final String TAG = "lanlarel";

    /**
     * Holds only static helpers, so instances are never created.
     */
    private Lock() {}

    /** 记住当前弹出的锁屏框。 */
    private static volatile Dialog current = null;
    /**
     * Overload of the expiry-storing `remember(Activity, String, String)`; this one only records
     * the dialog so `dismissCurrent` can reach it.
     */
    private static void remember(Dialog d) { current = d; }
    /** 关闭当前锁屏框。 */
    static void dismissCurrent() {
        // Reads the field into a local and clears it before dismissing, so a second call finds
        // null and does nothing. Any exception from `dismiss` is swallowed.
        Dialog d = current; current = null;
        if (d != null) { try { d.dismiss(); } catch (Throwable ignore) {} }
    }

    /**
     * Entry point. `lock` configures text, colours, style and up to two secondary buttons. `base`
     * and `key` address the verify endpoint, `did` is sent as the device id, and `trial` describes
     * the optional free trial. `onUnlocked` runs on the main thread once the server accepts.
     */
    public static void show(final Activity act, final JSONObject lock, final String base,
                     final String key, final String did, final JSONObject trial,
                     final Runnable onUnlocked) {
        // Nothing is built when the host is not usable; the call is deferred to `Entry.retryLater`
        // instead.
        if (!Entry.hostAlive(act)) { Entry.retryLater(); return; }   // 宿主不可用：稍后重试

        float d = act.getResources().getDisplayMetrics().density;
        // One-slot array so the click listeners created below can reach the dialog, which only
        // exists after the builder or `Skin.show` returns. Each path fills slot 0 right after
        // creating its dialog.
        final Dialog[] dlgRef = new Dialog[1];   // 验证时关闭锁屏框用

        String styleName = lock.optString("style", "device_dark");
        // A configured style of "toast" is treated as "device_dark", so it takes the default
        // `AlertDialog` path below.
        if ("toast".equals(styleName)) styleName = "device_dark";    // toast 回落默认深色
        final String style = styleName;
        int padH = (int) (18 * d);
        JSONObject titleObj = lock.optJSONObject("title");
        JSONObject msgObj = lock.optJSONObject("message");
        final String okToast = lock.optString("okToast", "解锁成功");
        String confirmText = lock.optString("confirmText", "确认");
        String confirmColor = lock.optString("confirmColor", "#2e7d32");

        final EditText input = new EditText(act);
        input.setHint(lock.optString("hint", "请输入卡密"));
        input.setSingleLine(true);
        // Single-line text with capitals forced by the keyboard. Only the trim in `verify` touches
        // the code before it is sent.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHintTextColor(0xFF9E9E9E);
        final TextView note = new TextView(act);
        note.setTextSize(13);
        note.setTextColor(0xFFFF5252);
        note.setPadding(0, (int) (6 * d), 0, 0);
        // The note is the red error line. It stays hidden until `fail` shows it, and `verify`
        // hides it again on each new attempt.
        note.setVisibility(View.GONE);
        final LinearLayout content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padH, (int) (8 * d), padH, 0);
        content.addView(input);
        content.addView(note);

        // 免费试用入口（仅当开启 且 尚未试用过 才显示）
        final boolean hasTrial = trial != null && trial.optBoolean("enabled", false) && !trial.optBoolean("used", false);
        // The trial link appears only when `trial` exists, `enabled` is true and `used` is not
        // true. A missing `trial` object hides it.
        if (hasTrial) {
            final TextView trialLink = new TextView(act);
            String ttext = trial.optString("text", "");
            // An empty `text` falls back to a generated label; for example, `minutes` 30 gives
            // "免费试用 30 分钟".
            if (ttext.length() == 0) ttext = "免费试用 " + trial.optInt("minutes", 0) + " 分钟";
            trialLink.setText(ttext);
            Skin.styleLink(act, trialLink, style);
            trialLink.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // `dlgRef[0]` is read when the link is clicked, not when the listener is built, so
                // it already holds the dialog created later in this method.
                askTrial(act, dlgRef[0], trialLink, base, key, did, onUnlocked);
            } });
            content.addView(trialLink);
        }

        // 网页皮肤（html）
        if ("html".equals(style)) {
            // The HTML and custom-skin branches return early, so everything after them builds the
            // default `AlertDialog`.
            showHtml(act, lock, content, input, note, dlgRef, base, key, did, onUnlocked,
                    msgObj, confirmText, confirmColor, okToast, lock.optJSONArray("buttons"), trial);
            return;
        }

        // 自定义皮肤：走 Skin 渲染
        if (Skin.isCustom(style)) {
            showCustom(act, lock, style, content, input, note, dlgRef, base, key, did, onUnlocked,
                    titleObj, msgObj, confirmText, confirmColor, okToast, lock.optJSONArray("buttons"));
            return;
        }

        // The dialog theme comes from `Popup.theme` for the chosen style name.
        AlertDialog.Builder b = new AlertDialog.Builder(act, Popup.theme(style));
        if (titleObj != null) b.setTitle(Popup.colored(titleObj.optString("text", ""), titleObj.optString("color", "")));
        // 正文（若有）放到输入框上方
        if (msgObj != null && msgObj.optString("text", "").length() > 0) {
            TextView msg = new TextView(act);
            msg.setText(Popup.colored(msgObj.optString("text", ""), msgObj.optString("color", "")));
            msg.setTextSize(14);
            msg.setPadding(padH, 0, padH, (int) (16 * d));
            content.addView(msg, 0);
        }
        // 输入框换成适配宽度的一行
        content.removeView(input);
        // Index 1 places the row after whatever now sits at index 0. With a message, the children
        // become message, input row, note, trial link.
        content.addView(Skin.fitInputRow(act, input, padH), 1);
        content.setPadding(padH, 0, padH, (int) (16 * d));
        b.setView(content);

        // A null listener here, replaced after `show()` by `setOnClickListener`, keeps a click
        // from closing the dialog. A failed check can then leave the dialog open with its error.
        b.setPositiveButton(confirmText, null);   // null：先不自动关，校验通过再关、失败留着
        JSONArray buttons = lock.optJSONArray("buttons");   // 两个次要按钮（负向 / 中性）
        final JSONObject[] leftAct = new JSONObject[2];
        // Indexed the same way as leftAct and the first two entries of buttons.
        int[] buttonIds = new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // Only the first two entries of `buttons` count. Entry 0 becomes the negative button and
        // entry 1 the neutral one. Entries that are disabled or have empty text are skipped, and
        // so is a missing array.
        for (int i = 0; i < 2 && buttons != null && i < buttons.length(); i++) {
            JSONObject bo = buttons.optJSONObject(i);
            if (bo == null || !bo.optBoolean("enabled", false) || bo.optString("text", "").length() == 0) continue;
            leftAct[i] = bo.optJSONObject("action");
            if (i == 0) b.setNegativeButton(bo.optString("text"), null);
            else b.setNeutralButton(bo.optString("text"), null);
        }
        // The dialog is stored in `dlgRef` and `current` before it is shown. It cannot be
        // cancelled by back or outside taps, so only a successful unlock or an action closes it.
        final AlertDialog dlg = b.create();
        dlgRef[0] = dlg;
        remember(dlg);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Log.i(TAG, "lock dialog shown");
        try { Window w = dlg.getWindow(); if (w != null) w.setGravity(Gravity.CENTER); } catch (Throwable ignore) {}
        // `getButton` returns the button views only after `show()`, which is why the listeners are
        // attached here rather than on the builder.
        final Button okBtn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okBtn != null) {
            try { okBtn.setTextColor(Color.parseColor(confirmColor)); } catch (Throwable ignore) {}
            okBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                verify(act, dlg, input, note, okBtn, base, key, did, okToast, onUnlocked);
            } });
        }
        // 软键盘"完成/前往"键也提交
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                // Returning true for Done or Go consumes the key so the keyboard does not run its
                // default action. Other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    verify(act, dlg, input, note, okBtn, base, key, did, okToast, onUnlocked);
                    return true;
                }
                return false;
            }
        });
        // 次要按钮：点击执行各自配置的动作
        for (int i = 0; i < 2 && buttons != null && i < buttons.length(); i++) {
            JSONObject bo = buttons.optJSONObject(i);
            // Buttons whose entry had no `action` object keep the listener set by the builder and
            // get no custom handler here.
            if (bo == null || leftAct[i] == null) continue;
            final JSONObject action = leftAct[i];
            // `buttonIds[i]` matches the slot chosen in the first loop: 0 is negative and 1 is
            // neutral.
            final Button lb = dlg.getButton(buttonIds[i]);
            if (lb == null) continue;
            if (bo.optString("color", "").length() > 0) {
                try { lb.setTextColor(Color.parseColor(bo.optString("color"))); } catch (Throwable ignore) {}
            }
            lb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Popup.runAction(act, action); } });
        }
    }

    /**
     * 自定义皮肤：统一用 Skin 渲染锁屏框。
     * 输入框放进内容区，确认按钮 + 次要按钮全交给 Skin。
     * 校验通过才关窗，失败留着显示错误。
     */
    private static void showCustom(final Activity act, JSONObject lock, String style,
                                   LinearLayout content, final EditText input, final TextView note,
                                   Dialog[] dlgRef, String base, String key, String did, Runnable onUnlocked,
                                   JSONObject titleObj, JSONObject msgObj,
                                   String confirmText, String confirmColor, String okToast, JSONArray buttons) {
        // 内容区：正文 + 卡密输入（同一页面）
        LinearLayout cv = new LinearLayout(act);
        // Builds a vertical container holding the optional message body and then `content`, the
        // input plus note (plus any trial link).
        cv.setOrientation(LinearLayout.VERTICAL);
        if (msgObj != null && msgObj.optString("text", "").length() > 0) {
            cv.addView(Skin.textBody(act, Popup.colored(msgObj.optString("text", ""), msgObj.optString("color", "")),
                    msgObj.optString("color", ""), 14, style, 16));
        }
        // `content` moves into this container whole, so the trial link added in `show` comes along
        // under the input.
        cv.addView(content);                                                // input + note
        int padH = Skin.contentPadH(act, style);
        content.setPadding(padH, 0, padH, 0);
        Skin.styleInput(act, input, style, confirmColor);
        Skin.fitInputWidth(act, input, style);
        List<Skin.Btn> btns = new ArrayList<Skin.Btn>();
        View.OnClickListener vc = new View.OnClickListener() { @Override public void onClick(View v) {
            // The clicked confirm view is passed on as `okBtn`, so `verify` can disable it and
            // show "验证中…" while the request runs.
            verify(act, dlgRef[0], input, note, (TextView) v, base, key, did, okToast, onUnlocked);
        } };
        btns.add(new Skin.Btn(confirmText, confirmColor, vc));          // 确认
        // Unlike the default path, an enabled button without an `action` object is left out
        // entirely. At most two secondary buttons follow the confirm button.
        for (int i = 0; buttons != null && i < buttons.length() && i < 2; i++) {
            JSONObject bo = buttons.optJSONObject(i);
            if (bo == null || !bo.optBoolean("enabled", false) || bo.optString("text", "").length() == 0) continue;
            final JSONObject action = bo.optJSONObject("action");
            if (action == null) continue;
            btns.add(new Skin.Btn(bo.optString("text"), bo.optString("color", ""),
                    new View.OnClickListener() { @Override public void onClick(View v) { Popup.runAction(act, action); } }));
        }
        CharSequence t = titleObj == null ? "" : Popup.colored(titleObj.optString("text", ""), titleObj.optString("color", ""));
        // The dialog comes from `Skin.show` with the optional `bg` value and the confirm button
        // first in the array. It is recorded in `dlgRef` and `current` right after creation.
        Dialog d = Skin.show(act, style, lock.optString("bg", ""), t, cv,
                btns.toArray(new Skin.Btn[btns.size()]), false, true, 0);
        dlgRef[0] = d;
        remember(d);
        Log.i(TAG, "lock dialog shown (skin " + style + ")");
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    // The keyboard path passes null for the button, so only the note reflects the
                    // request state.
                    verify(act, dlgRef[0], input, note, null, base, key, did, okToast, onUnlocked);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 网页皮肤：若 HTML 模板里写了占位，就在模板里插入"卡密输入框 + 解锁按钮"，
     * 提交走 ainject://unlock 钩子 → 校验服务端。
     * 占位：{{unlock-form}} / {{card-input}} / {{unlock-button}} / {{button:positive}} / {{trial}}（免费试用入口）
     * 如果模板里都没写，就显示正文，并在其下方放原生输入框和按钮。
     */
    private static void showHtml(final Activity act, JSONObject lock, LinearLayout content,
                                 final EditText input, final TextView note, Dialog[] dlgRef,
                                 String base, String key, String did, Runnable onUnlocked,
                                 JSONObject msgObj, String confirmText, String confirmColor,
                                 String okToast, JSONArray buttons, JSONObject trial) {
        // `message.text` is treated as the HTML template and `message.color` as its text colour. A
        // missing message gives an empty template.
        String bg = lock.optString("bg", "");
        String html = msgObj == null ? "" : msgObj.optString("text", "");
        String color = msgObj == null ? "" : msgObj.optString("color", "");
        // Any of these four placeholders switches to the inline form. `{{trial}}` alone does not.
        boolean hasCard = html.contains("{{unlock-form}}") || html.contains("{{card-input}}")
                || html.contains("{{unlock-button}}") || html.contains("{{button:positive}}");
        if (hasCard) {
            // 输入框+解锁做成一行连体
            String btn = "<button type=\"submit\" class=\"aj-btn aj-btn-primary\">" + Skin.escapeHtml(confirmText) + "</button>";
            String inp = "<input class=\"aj-input\" name=\"card\" type=\"text\" autocomplete=\"off\" autocapitalize=\"characters\" spellcheck=\"false\" placeholder=\""
                    + Skin.escapeHtml(lock.optString("hint", "请输入卡密")) + "\">";
            html = html.replace("{{unlock-form}}",
                    "<form action=\"ainject://unlock\" method=\"get\" style=\"margin:12px 0 0\">" + inp + btn + "</form>")
                       .replace("{{card-input}}", inp)
                       .replace("{{unlock-button}}", btn)
                       .replace("{{button:positive}}", btn);
            // 试用入口 = 可点文字（样式在模板里），不是按钮，也不受 buttons 配置影响
            boolean hasTrial = trial != null && trial.optBoolean("enabled", false) && !trial.optBoolean("used", false);
            // The trial link is inserted only when a trial is offered and the template asks for
            // it. Otherwise the placeholder is removed so it never shows as literal text.
            if (hasTrial && html.contains("{{trial}}")) {
                String tt = trial.optString("text", "");
                html = html.replace("{{trial}}",
                        "<a class=\"aj-btn\" href=\"ainject://trial\" style=\"display:inline-block;margin-top:8px;padding:4px 0;background:transparent;border:0;text-decoration:underline;color:inherit\">"
                        + Skin.escapeHtml(tt.length() == 0 ? "免费试用 " + trial.optInt("minutes", 0) + " 分钟" : tt) + "</a>");
            } else {
                // Both the no-trial case and a template without `{{trial}}` end here; the replace
                // is harmless when the placeholder is absent.
                html = html.replace("{{trial}}", "");
            }

            Skin.UrlHandler handler = new Skin.UrlHandler() { @Override public boolean handle(String url) {
                if (url == null) return false;
                if (url.startsWith("ainject://unlock")) {
                    // `getQueryParameter` decodes the submitted value. A missing `card` parameter
                    // gives null, which `verifyHtml` treats as empty.
                    String card = Uri.parse(url).getQueryParameter("card");
                    verifyHtml(act, dlgRef[0], card, base, key, did, okToast, onUnlocked, false);
                    return true;
                }
                if (url.startsWith("ainject://trial")) {             // 试用文字
                    // A fresh, unattached `TextView` is passed because `askTrial` needs a link
                    // view to disable and relabel. In the HTML page that view is never displayed.
                    askTrial(act, dlgRef[0], new TextView(act), base, key, did, onUnlocked);
                    return true;
                }
                return false;
            } };
            List<Skin.Btn> btnList = new ArrayList<Skin.Btn>();
            // Secondary buttons are tagged "negative" and "neutral" by position and handed to
            // `Skin.htmlBody`. `Skin.show` gets an empty array, so no native buttons are added to
            // the dialog.
            for (int i = 0; buttons != null && i < buttons.length() && i < 2; i++) {
                JSONObject bo = buttons.optJSONObject(i);
                if (bo == null || !bo.optBoolean("enabled", false) || bo.optString("text", "").length() == 0) continue;
                final JSONObject action = bo.optJSONObject("action");   // 最多 2 个次要按钮
                if (action == null) continue;
                btnList.add(new Skin.Btn(i == 0 ? "negative" : "neutral", bo.optString("text"), bo.optString("color", ""),
                        new View.OnClickListener() { @Override public void onClick(View v) { Popup.runAction(act, action); } }));
            }
            LinearLayout root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(Skin.htmlBody(act, html, color, bg, btnList.toArray(new Skin.Btn[btnList.size()]), handler));
            Dialog d = Skin.show(act, "html", bg, "", root, new Skin.Btn[0], false, true, 0);
            dlgRef[0] = d;
            remember(d);
            Log.i(TAG, "lock dialog shown (html, inline form)");
            return;
        }

        // 模板没有占位：正文在上，原生输入区在下
        float density = act.getResources().getDisplayMetrics().density;
        // Fallback without placeholders: the HTML body, if any, sits on top and the native
        // `content` box goes below it.
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        if (html.length() > 0) {
            root.addView(Skin.htmlBody(act, html, color, bg, null, null));
        }
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.WHITE);
        box.setCornerRadius(14 * density);
        // The stroke width is the density in pixels but never under 1. On a density of 0.75 it
        // still draws 1 pixel.
        box.setStroke((int) Math.max(1f, density), 0x1F000000);
        content.setBackground(box);
        int pad = (int) (12 * density);
        content.setPadding(pad, pad, pad, pad);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Skin.stylePlainInput(act, input);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (density * 8);
        root.addView(content, lp);
        List<Skin.Btn> btns = new ArrayList<Skin.Btn>();
        View.OnClickListener vc = new View.OnClickListener() { @Override public void onClick(View v) {
            verify(act, dlgRef[0], input, note, (TextView) v, base, key, did, okToast, onUnlocked);
        } };
        // Here the native confirm button is tagged "positive" and listed first, followed by up to
        // two secondary buttons with actions.
        btns.add(new Skin.Btn("positive", confirmText, confirmColor, vc));
        for (int i = 0; buttons != null && i < buttons.length() && i < 2; i++) {
            JSONObject bo = buttons.optJSONObject(i);
            if (bo == null || !bo.optBoolean("enabled", false) || bo.optString("text", "").length() == 0) continue;
            final JSONObject action = bo.optJSONObject("action");
            if (action == null) continue;
            btns.add(new Skin.Btn(i == 0 ? "negative" : "neutral", bo.optString("text"), bo.optString("color", ""),
                    new View.OnClickListener() { @Override public void onClick(View v) { Popup.runAction(act, action); } }));
        }
        Dialog dlg = Skin.show(act, "html", bg, "", root,
                btns.toArray(new Skin.Btn[btns.size()]), false, true, 0);
        dlgRef[0] = dlg;
        remember(dlg);
        Log.i(TAG, "lock dialog shown (html)");
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    verify(act, dlgRef[0], input, note, null, base, key, did, okToast, onUnlocked);
                    return true;
                }
                return false;
            }
        });
    }

    /** 网页皮肤：由 ainject://unlock?card=… 触发校验（takeover=解绑旧设备后重试）。 */
    private static void verifyHtml(final Activity act, final Dialog dlg, String card, final String base, final String key,
                                   final String did, final String okToast, final Runnable onUnlocked, final boolean takeover) {
        // The HTML path has no note view, so validation errors and progress are shown as toasts.
        final String code = (card == null ? "" : card.trim());
        if (code.length() == 0) { Popup.toast(act, "请输入卡密"); return; }
        Popup.toast(act, "验证中…");
        // The network call runs on a named background thread. The result is posted back to the
        // main looper because toasts, dialogs and `onUnlocked` must run there.
        new Thread(new Runnable() { @Override public void run() {
            JSONObject resp = null; String err = null;
            try {
                JSONObject b = new JSONObject();
                b.put("did", did); b.put("card", code);
                b.put("pkg", Popup.pkgName(act)); b.put("vn", Popup.versionName(act)); b.put("vc", Popup.versionCode(act));
                if (takeover) b.put("action", "takeover");
                // The request body carries `did`, the trimmed `card`, the package name and both
                // version fields. A takeover retry adds `action=takeover`. A null reply or `ok`
                // not true becomes an error, using the server's `reason` when present.
                resp = Popup.postJson(act, base, "/v/" + key, b.toString());
                if (resp == null || !resp.optBoolean("ok", false)) err = resp == null ? "无法连接服务器" : resp.optString("reason", "卡密校验失败");
            } catch (Throwable t) { Log.w(TAG, "卡密校验请求失败", t); err = "网络错误：" + t.getMessage(); }
            final JSONObject r = resp; final String why = err;
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                if (why != null) {
                    Popup.toast(act, why);
                    // A reason that mentions another device or the device limit triggers a confirm
                    // prompt on the first attempt only. Accepting it reruns the check with
                    // `takeover=true`, and that rerun never prompts again.
                    if (!takeover && (why.contains("其他设备") || why.contains("设备上限"))) {   // 换设备提示→点确认=解绑旧设备并在本机使用
                        new AlertDialog.Builder(act)
                                .setMessage(why + "\n\n是否解绑旧设备并在本机使用？")
                                .setPositiveButton("解绑并使用", new DialogInterface.OnClickListener() { public void onClick(DialogInterface x, int w) { verifyHtml(act, dlg, code, base, key, did, okToast, onUnlocked, true); } })
                                .setNegativeButton("取消", null).show();
                    }
                    return;
                }
                String exp = r == null ? "" : r.optString("expires_at", "");
                // The server's `expires_at` is stored for `locallyUnlocked`. An empty or
                // unparseable value stores nothing.
                remember(act, key, exp);
                Popup.toast(act, okToast + (exp.length() > 0 ? "（有效期至 " + exp + "）" : ""));
                // `dlg` is null-checked because the handler may run before `dlgRef[0]` was filled.
                if (dlg != null) dlg.dismiss();
                if (onUnlocked != null) onUnlocked.run();
            }});
        }}, "lanlarel-verify-html").start();
    }

    /** 点了免费试用 → 以 action=trial 请求 /v/<key> 开通试用 → 成功后关锁屏并执行 onUnlocked。 */
    private static void askTrial(final Activity act, final Dialog dlg, final TextView link, final String base,
                                 final String key, final String did, final Runnable onUnlocked) {
        // The link is disabled at once, which blocks repeat taps while the request is in flight.
        link.setEnabled(false); link.setText("正在开通试用…");
        new Thread(new Runnable() { @Override public void run() {
            JSONObject resp = null; String err = null;
            try {
                // A trial request sends `action=trial` with no card field.
                JSONObject b = new JSONObject(); b.put("did", did); b.put("action", "trial");
                b.put("pkg", Popup.pkgName(act)); b.put("vn", Popup.versionName(act)); b.put("vc", Popup.versionCode(act));
                resp = Popup.postJson(act, base, "/v/" + key, b.toString());
                if (resp == null || !resp.optBoolean("ok", false)) err = resp == null ? "无法连接服务器" : resp.optString("reason", "试用开通失败");
            } catch (Throwable t) { Log.w(TAG, "试用请求失败", t); err = "网络错误：" + t.getMessage(); }
            final String why = err;
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                // Success closes the dialog and runs `onUnlocked` but stores no expiry, so
                // `locallyUnlocked` is not updated by a trial. Failure re-enables the link with a
                // fixed label and shows the reason as a toast.
                if (why == null) { Popup.toast(act, "试用已开通"); if (dlg != null) dlg.dismiss(); if (onUnlocked != null) onUnlocked.run(); }
                else { link.setEnabled(true); link.setText("免费试用"); Popup.toast(act, why); }
            } });
        } }, "lanlarel-trial").start();
    }

    /** 提交校验：请求 /v/<key>。通过→记本地软锁→提示 okToast→执行 onUnlocked；失败→红字。 */
    private static void verify(final Activity act, final Dialog dlg, final EditText input, final TextView note,
                               TextView okBtn, final String base, final String key, final String did,
                               final String okToast, final Runnable onUnlocked) {
        // Entry for normal submits; always starts as a non-takeover attempt.
        verify(act, dlg, input, note, okBtn, base, key, did, okToast, onUnlocked, false);
    }

    /** takeover=true：用户点了"解绑并使用"，按解绑旧设备重试。 */
    private static void verify(final Activity act, final Dialog dlg, final EditText input, final TextView note,
                               final TextView okBtn, final String base, final String key, final String did,
                               final String okToast, final Runnable onUnlocked, final boolean takeover) {
        // Surrounding whitespace is trimmed before the empty check and before sending. Input of
        // only spaces counts as empty and never reaches the server.
        final String code = input.getText().toString().trim();
        if (code.length() == 0) { fail(note, "请输入卡密"); return; }
        // `okBtn` is null when the keyboard triggered the submit in the custom or HTML paths, so
        // the button state is left alone then.
        if (okBtn != null) { okBtn.setEnabled(false); okBtn.setText("验证中…"); }
        note.setVisibility(View.GONE);
        new Thread(new Runnable() { @Override public void run() {
            JSONObject resp = null; String err = null;
            try {
                JSONObject body = new JSONObject();
                body.put("did", did); body.put("card", code);
                body.put("pkg", Popup.pkgName(act)); body.put("vn", Popup.versionName(act)); body.put("vc", Popup.versionCode(act));
                if (takeover) body.put("action", "takeover");
                resp = Popup.postJson(act, base, "/v/" + key, body.toString());
                // A null reply means the request produced no response. A reply with `ok` missing
                // or false is a refusal, reported with its `reason` text or a default message.
                if (resp == null || !resp.optBoolean("ok", false)) {
                    err = resp == null ? "无法连接服务器" : resp.optString("reason", "卡密校验失败");
                }
            } catch (Throwable t) {
                Log.w(TAG, "卡密校验请求失败", t);
                err = "网络错误：" + t.getMessage();
            }
            final JSONObject r = resp; final String why = err;
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                // The button is re-enabled before the result is checked, so it works again after
                // both failure and success. Its label is reset to the fixed "确认".
                if (okBtn != null) { okBtn.setEnabled(true); okBtn.setText("确认"); }
                if (why != null) {
                    fail(note, why);
                    // 换设备被拒 → 提示"点这里解绑并使用"（点了以 takeover 重试）
                    if (!takeover && (why.contains("其他设备") || why.contains("设备上限"))) {
                        // The note becomes a tap target offering takeover, but only on the first,
                        // non-takeover attempt.
                        note.setText(why + "\n点这里解绑旧设备并在这台手机上使用");
                        note.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                            // The listener removes itself and hides the note before retrying, so
                            // one tap starts exactly one takeover request.
                            note.setOnClickListener(null); note.setVisibility(View.GONE);
                            verify(act, dlg, input, note, okBtn, base, key, did, okToast, onUnlocked, true);
                        }});
                    }
                    return;
                }
                // On success the expiry is stored first, then the toast is shown, then the dialog
                // closes and `onUnlocked` runs. An empty expiry leaves the toast without the
                // "有效期至" suffix.
                String exp = r == null ? "" : r.optString("expires_at", "");
                remember(act, key, exp);                       // 本地软锁
                Popup.toast(act, okToast + (exp.length() > 0 ? "（有效期至 " + exp + "）" : ""));
                // `dlg` is not null-checked here, unlike `verifyHtml`.
                dlg.dismiss();                                 // 关锁屏，回到 Activity
                if (onUnlocked != null) onUnlocked.run();      // 展示解锁后内容
            }});
        }}, "lanlarel-verify").start();
    }

    /**
     * Shows a message in the red note line and makes the line visible.
     */
    private static void fail(TextView note, String msg) {
        note.setText(msg); note.setVisibility(View.VISIBLE);
    }

    // ---- 本地软锁（只记到期时间）----
    static SharedPreferences sp(Activity a) { return PreferenceManager.getDefaultSharedPreferences(a); }
    /**
     * The expiry string becomes epoch seconds through `parse`. Only a positive result is written,
     * so a failed parse keeps any earlier stored value.
     */
    static void remember(Activity a, String key, String expiresAt) {
        long until = parse(expiresAt);
        if (until > 0) sp(a).edit().putLong("lanlarel_lock_" + key, until).apply();
    }
    /** 是否本地记着"该 key 已在有效期内验证过"（到期后另有 300 秒宽限）。 */
    static boolean locallyUnlocked(Activity a, String key) {
        // The key is "lanlarel_lock_" plus the card key, so each card key keeps its own expiry. A
        // missing entry reads as 0 and means locked.
        long until = sp(a).getLong("lanlarel_lock_" + key, 0L);
        if (until <= 0) return false;
        // Unlock lasts until 300 seconds past the stored expiry. For example, with `until` = 1000,
        // a current time of 1299 seconds is still unlocked and 1300 is not.
        if (System.currentTimeMillis() / 1000L >= until + 300L) return false;   // 过期，下次重新验证
        return true;
    }
    private static long parse(String s) {
        if (s == null || s.length() == 0) return 0;
        try {
            // The string must match "yyyy-MM-dd HH:mm:ss". `Locale.US` fixes the digit parsing,
            // and it is read in the device's default time zone. Any parse error returns 0, which
            // callers treat as no expiry.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
            return d == null ? 0 : d.getTime() / 1000L;
        } catch (Throwable t) { return 0; }
    }
}
