/*
 * Builds Android popup dialogs whose look is picked by a style string. spec() maps that string to
 * a Spec of colors, dp paddings, sp text sizes and layout flags, and every builder reads its
 * tokens from it. Callers make a body view with textBody or htmlBody and pass it with an array of
 * Btn to show(), which stacks an optional identity header, a title, the body and a footer built by
 * footer() and button(). showImage is a separate path for image-only cards, and the input and link
 * helpers style widgets to match a style. Sizes are converted with dp() and colors read with
 * parse(), which falls back to a given default.
 */
package lanlarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Skin system: per-style visual tokens (surface/radius/typography/alignment/elevation/border/footer layout). */
final class Skin {

    /** Max width (dp) of text input boxes. */
    static final int INPUT_MAX_W_DP = 300;

    static final class Btn {
        final String role;     // button role, e.g. "positive"; used by HTML placeholders
        final String text;
        final String color;    // "#RRGGBB" or null (skin default)
        /**
         * May be null: button() then attaches no listener, and a matching HTML link is still
         * consumed without doing anything.
         */
        final View.OnClickListener click;

        Btn(String text, String color, View.OnClickListener click) {
            this("", text, color, click);
        }

        Btn(String role, String text, String color, View.OnClickListener click) {
            // A null role becomes "" so that role.length() in injectHtmlButtons and role.equals()
            // in the link handler never see null.
            this.role = role == null ? "" : role;
            this.text = text;
            this.color = color;
            this.click = click;
        }
    }

    /**
     * Hook that htmlBody's link handler consults before its own button and external-URL handling.
     */
    interface UrlHandler {
        /** @return true if consumed */
        boolean handle(String url);
    }

    /**
     * Mutable token set filled by spec(). Ints ending in Dp, plus radius, cardPadH and btnRadius,
     * are dp values; color fields are ARGB ints; titleSp and bodySp are sp. footer() checks the
     * flags in the order stackFilled, filledButtons, m3Actions, then falls back to text buttons.
     * dark switches inputs, links, secondary buttons and borders to light-on-dark colors.
     */
    private static final class Spec {
        int radius, surface, titleColor, bodyColor, bodyGravity, titleGravity, cardPadH, footerGravity;
        int accentDefault, elevationDp;
        int titleTopPadDp, titleBottomPadDp, bodyTopPadDp, bodyBottomPadDp;
        int btnRadius;                 // per-button corner radius
        int buttonGapDp;               // spacing between action buttons
        float titleSp, bodySp;
        boolean filledButtons, centerTitleRow, border, hairlineButtons, dark;
        boolean headerBand, stackFilled, identityHeader, m3Actions;
    }

    private Skin() {}

    /**
     * True only for the eleven exact, case-sensitive names listed; null gives false. spec() has no
     * branch of its own for "html" or "image", so those get the default tokens unless a caller
     * maps them first.
     */
    static boolean isCustom(String s) {
        return "md3".equals(s) || "ios".equals(s) || "shadcn".equals(s) || "antd".equals(s)
                || "glass".equals(s) || "minimal".equals(s) || "update".equals(s)
                || "material".equals(s) || "toast".equals(s) || "html".equals(s)
                || "image".equals(s);
    }

    /**
     * A new Spec is built on every call, so no state is shared between dialogs. The defaults are
     * set first and each named style overrides only the fields it lists; any field it leaves out
     * keeps its default. Unknown names, null, "html" and "image" return the defaults unchanged.
     */
    private static Spec spec(String s) {
        Spec c = new Spec();
        c.radius = 12; c.surface = 0xFFFFFFFF; c.titleColor = 0xFF1A1A1A; c.bodyColor = 0xFF5F6368;
        c.titleSp = 17f; c.bodySp = 15f; c.titleGravity = Gravity.START; c.bodyGravity = Gravity.START;
        c.cardPadH = 22; c.elevationDp = 10; c.border = true; c.centerTitleRow = false;
        c.filledButtons = false; c.btnRadius = 8; c.buttonGapDp = 0; c.hairlineButtons = false;
        c.footerGravity = Gravity.END; c.dark = false;
        c.headerBand = false; c.stackFilled = false; c.accentDefault = 0xFF1A73E8;
        c.bodyTopPadDp = 2; c.identityHeader = false;
        c.titleTopPadDp = 20; c.titleBottomPadDp = 6; c.bodyBottomPadDp = 20; c.m3Actions = false;

        // Centered title and body with a large 28dp radius; footer gravity, buttons and border
        // stay at their defaults.
        if ("md3".equals(s)) {
            c.radius = 28; c.surface = 0xFFFBF8FD; c.titleColor = 0xFF1C1B1F; c.bodyColor = 0xFF49454F;
            c.titleSp = 20f; c.bodySp = 14f; c.titleGravity = Gravity.CENTER; c.bodyGravity = Gravity.CENTER;
            c.cardPadH = 24; c.centerTitleRow = true; c.elevationDp = 12;
        } else if ("material".equals(s)) {
            // Material dialog: start-aligned title, trailing text actions.
            c.radius = 28; c.surface = 0xFFECE6F0; c.titleColor = 0xFF1D1B20; c.bodyColor = 0xFF49454F;
            // m3Actions sends footer() to its trailing text-button row and button() to the
            // medium-weight text style; zero body padding leaves spacing to the 24dp footer
            // padding.
            c.titleSp = 24f; c.bodySp = 14f; c.titleGravity = Gravity.START; c.bodyGravity = Gravity.START;
            c.cardPadH = 24; c.centerTitleRow = false; c.elevationDp = 6;
            c.titleTopPadDp = 24; c.titleBottomPadDp = 16; c.bodyTopPadDp = 0; c.bodyBottomPadDp = 0;
            c.m3Actions = true; c.buttonGapDp = 8;
            c.accentDefault = 0xFF6750A4; c.footerGravity = Gravity.END;
        } else if ("ios".equals(s)) {
            // The surface has alpha 0xF7, so the card is slightly see-through. hairlineButtons
            // adds separators in footer() and footerGravity CENTER centers its text buttons.
            c.radius = 14; c.surface = 0xF7FFFFFF; c.titleSp = 17f; c.bodySp = 13f;
            c.titleGravity = Gravity.CENTER; c.bodyGravity = Gravity.CENTER; c.cardPadH = 20;
            c.centerTitleRow = true; c.buttonGapDp = 0; c.hairlineButtons = true;
            c.footerGravity = Gravity.CENTER;
        } else if ("shadcn".equals(s)) {
            c.radius = 12; c.surface = 0xFFFFFFFF; c.titleSp = 18f; c.bodySp = 14f; c.cardPadH = 22;
            // filledButtons gives a right-aligned row of boxed buttons, the first one filled with
            // its accent.
            c.filledButtons = true; c.buttonGapDp = 10; c.elevationDp = 14;
        } else if ("antd".equals(s)) {
            c.radius = 8; c.surface = 0xFFFFFFFF; c.titleSp = 16f; c.bodySp = 14f; c.cardPadH = 24;
            // Same boxed-button layout as shadcn but with tighter 6dp button corners and an 8dp
            // gap.
            c.filledButtons = true; c.btnRadius = 6; c.buttonGapDp = 8; c.elevationDp = 8;
        } else if ("glass".equals(s)) {
            c.radius = 20; c.surface = 0xE61E1E22; c.titleColor = 0xFFFFFFFF; c.bodyColor = 0xFFD9D9E0;
            c.titleSp = 17f; c.bodySp = 15f; c.titleGravity = Gravity.CENTER; c.bodyGravity = Gravity.CENTER; c.cardPadH = 22;
            // dark is set so the input, link, border and secondary-button colors switch to their
            // light-on-dark variants against this translucent dark surface.
            c.centerTitleRow = true; c.filledButtons = true; c.buttonGapDp = 10; c.elevationDp = 18; c.dark = true;
        } else if ("update".equals(s)) {
            // Update style: identity header strip, title centered, body start-aligned, stacked filled buttons
            c.radius = 18; c.surface = 0xFFFFFFFF; c.titleColor = 0xFF1B1B1F; c.bodyColor = 0xFF44474E;
            c.titleSp = 17f; c.bodySp = 14.5f; c.titleGravity = Gravity.CENTER; c.bodyGravity = Gravity.START;
            c.cardPadH = 20; c.centerTitleRow = true; c.elevationDp = 16;
            // headerBand stays false, so show() uses the plain title branch; identityHeader adds
            // the app strip above it and stackFilled makes footer() stack full-width accent
            // buttons.
            c.headerBand = false; c.stackFilled = true; c.btnRadius = 8; c.buttonGapDp = 10; c.accentDefault = 0xFF17786F;
            c.bodyTopPadDp = 14; c.identityHeader = true;
        } else if ("minimal".equals(s)) {
            c.radius = 4; c.surface = 0xFFFFFFFF; c.titleSp = 15f; c.bodySp = 14f; c.cardPadH = 20;
            // Smallest radius and elevation of the styles; border repeats the default.
            c.elevationDp = 4; c.border = true;
        } else if ("toast".equals(s)) {
            c.radius = 22; c.surface = 0xE6323232; c.titleColor = 0xFFFFFFFF; c.bodyColor = 0xFFF0F0F0;
            c.titleGravity = Gravity.CENTER; c.bodyGravity = Gravity.CENTER; c.cardPadH = 18;
            // Dark translucent pill without a stroke; show() skips the title and buttons for
            // "toast" and closes it on a timer.
            c.elevationDp = 16; c.border = false; c.dark = true;
        }
        return c;
    }

    /**
     * Text/Html body view (plain label). Uses default style padding.
     */
    static View textBody(Activity a, CharSequence text, String color, float sp, String style) {
        // Uses the style's own bottom padding: 0dp for "material", 20dp for styles that keep the
        // default.
        return textBody(a, text, color, sp, style, spec(style).bodyBottomPadDp);
    }

    /**
     * Text body view with an explicit bottom padding in dp.
     */
    static View textBody(Activity a, CharSequence text, String color, float sp, String style, int padBottomDp) {
        Spec c = spec(style);
        TextView tv = new TextView(a);
        // Null text becomes an empty label instead of being passed on.
        tv.setText(text == null ? "" : text);
        // A non-positive sp means "use the style's body size", e.g. sp 0 with "md3" gives 14sp.
        tv.setTextSize(sp > 0 ? sp : c.bodySp);
        // A null, empty or unparseable color falls back to the style's bodyColor.
        tv.setTextColor(parse(color, c.bodyColor));
        // Adds a fixed 4dp of extra spacing between lines on top of the normal line height.
        tv.setLineSpacing(dp(a, 4), 1.0f);
        tv.setGravity(c.bodyGravity);
        // Side padding equals cardPadH so body text lines up with the title, which show() pads the
        // same way.
        tv.setPadding(dp(a, c.cardPadH), dp(a, c.bodyTopPadDp), dp(a, c.cardPadH), dp(a, padBottomDp));
        return tv;
    }

    /**
     * Replaces each {{button:role}} with that button's link, then {{buttons}} with every
     * role-bearing button's link joined by single spaces, and finally strips whatever placeholders
     * remain. With buttons "positive" and "negative", "Go {{button:positive}} {{button:other}}"
     * keeps the positive link and loses the unmatched placeholder. With no buttons at all only the
     * stripping runs.
     */
    private static String injectHtmlButtons(String text, Skin.Btn[] buttons) {
        if (buttons == null || buttons.length == 0) return stripButtonPlaceholders(text);
        for (Skin.Btn b : buttons) {
            if (b.role.length() == 0) continue;
            // replace() swaps every occurrence, so a second button with the same role finds
            // nothing left here, though it is still listed again under {{buttons}}.
            text = text.replace("{{button:" + b.role + "}}", buttonLink(b));
        }
        if (text.contains("{{buttons}}")) {
            StringBuilder all = new StringBuilder();
            for (Skin.Btn b : buttons) {
                if (b.role.length() == 0) continue;
                if (all.length() > 0) all.append(' ');
                all.append(buttonLink(b));
            }
            text = text.replace("{{buttons}}", all.toString());
        }
        return stripButtonPlaceholders(text);
    }

    private static String stripButtonPlaceholders(String text) {
        // The regex only matches roles made of ASCII letters, so a placeholder such as
        // {{button:ok_2}} that no button consumed stays in the text.
        return text.replaceAll("\\{\\{button:[A-Za-z]+\\}\\}", "").replace("{{buttons}}", "");
    }

    private static String buttonLink(Skin.Btn b) {
        // Only the "positive" role gets the primary class, which the CSS in htmlBody fills with
        // the accent color.
        String cls = "positive".equals(b.role) ? "aj-btn aj-btn-primary" : "aj-btn";
        // The href carries the role so the link handler in htmlBody can map a click back to the
        // Btn with that role.
        return "<a class=\"" + cls + "\" href=\"ainject://btn/" + b.role + "\">"
                + escapeHtml(b.text) + "</a>";
    }

    /**
     * Unlike escape(), this also replaces double quotes. The ampersand is replaced first so the
     * entities created by the later replacements are not escaped a second time.
     */
    static String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Renders the HTML string through a WebView (rich text inside the card). The WebView height
     * adapts to the content within [60dp, 0.55*screen height]. Buttons are rendered as links in
     * place of the {{button:role}} and {{buttons}} placeholders. JS is off; links go to urlHandler
     * first, otherwise Popup.openUrl handles them.
     */
    static View htmlBody(Activity a, String html, String textColor, String bgColor,
                          Skin.Btn[] buttons, Skin.UrlHandler urlHandler) {
        // The whole WebView setup sits in this try; any Throwable, including a WebView that cannot
        // be created, drops to the plain-text fallback in the catch.
        try {
            final android.webkit.WebView webView = new android.webkit.WebView(a);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            android.webkit.WebSettings ws = webView.getSettings();
            ws.setDefaultTextEncodingName("utf-8");
            // With scripts off the page is static HTML and CSS, so button links work only through
            // shouldOverrideUrlLoading below.
            ws.setJavaScriptEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            // Null or empty colors become "#333333" text and a transparent page background.
            String tc = (textColor == null || textColor.length() == 0) ? "#333333" : textColor;
            String bg = (bgColor == null || bgColor.length() == 0) ? "transparent" : bgColor;
            // The accent comes from the first button whose role is "positive" and whose color
            // parses; without one the fixed blue stays.
            int accentInt = 0xFF4F86F0;
            if (buttons != null) for (Skin.Btn b : buttons) if ("positive".equals(b.role)) {
                accentInt = parse(b.color, accentInt); break;
            }
            // Keeps only the low 24 bits because a CSS #rrggbb color has no alpha, e.g. 0xFF6750A4
            // becomes "#6750a4".
            String accent = String.format("#%06x", accentInt & 0xFFFFFF);
            String bodyHtml = html == null ? "" : html;
            bodyHtml = injectHtmlButtons(bodyHtml, buttons);
            // The aj-btn classes match the markup written by buttonLink(); aj-input styles input
            // elements the caller's HTML may contain, with the focused border in the accent color.
            String buttonCss =
                    ".aj-btn{display:inline-block;padding:9px 14px;border-radius:10px;"
                    + "font-size:13px;font-weight:700;line-height:1.2;text-align:center;"
                    + "text-decoration:none;background:rgba(255,255,255,.92);color:#374151;"
                    + "border:1px solid rgba(0,0,0,.12)}"
                    + ".aj-btn+.aj-btn{margin-left:8px}"
                    + ".aj-btn-primary{background:" + accent + ";color:#fff;border-color:" + accent + "}"
                    + ".aj-input{display:block;width:100%;box-sizing:border-box;margin:0;"
                    + "padding:12px 14px;border-radius:10px;border:1px solid rgba(0,0,0,.12);"
                    + "background:#fff;color:#111827;font-size:15px;outline:none}"
                    + ".aj-input:focus{border-color:" + accent + "}";

            String page =
                    "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                    + "<style>html,body{margin:0;padding:0;background:" + bg + ";}"
                    + "body{font-size:15px;line-height:1.5;color:" + tc
                    + ";padding:4px 0 4px 0;word-wrap:break-word;}"
                    + "img{max-width:100%;height:auto;}a{color:#2f6fd0;}"
                    + buttonCss
                    + "</style></head><body>" + bodyHtml + "</body></html>";
            // The page is loaded as data with no base URL, so relative links and images have
            // nothing to resolve against.
            webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);

            // Height bounds for fitHtmlHeight, e.g. on a 2000px-tall screen maxH is 1100px, and
            // minH is 60dp in pixels.
            final int maxH = (int)(a.getResources().getDisplayMetrics().heightPixels * 0.55);
            final int minH = dp(a, 60);
            webView.setWebViewClient(new android.webkit.WebViewClient() {
                @Override public void onPageFinished(final android.webkit.WebView v, String url) {
                    // Sample the content height a few times while the layout settles, then fit once.
                    final int[] best = {0};
                    // The resize runs only from the 650 ms callback, so the d == 650 check must
                    // match the last delay in this array, or the height is never fitted.
                    int[] delays = {100, 300, 650};
                    for (final int d : delays) {
                        v.postDelayed(new Runnable() {
                            @Override public void run() {
                                try {
                                    // Keeps the largest height seen across the three samples, so a
                                    // reading taken before the layout settles can't shrink the
                                    // final size.
                                    int h = v.getContentHeight();
                                    if (h > best[0]) best[0] = h;
                                } catch (Throwable ignored) {}
                                if (d == 650) fitHtmlHeight(v, best[0], minH, maxH);
                            }
                        }, d);
                    }
                }
                // Order matters: the caller's handler wins, then ainject button links, then
                // Popup.openUrl, whose result becomes the override decision.
                @Override public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String url) {
                    if (urlHandler != null && urlHandler.handle(url)) return true;
                    if (url != null && url.startsWith("ainject://btn/")) {
                        String role = url.substring("ainject://btn/".length());
                        if (buttons != null) for (Skin.Btn b : buttons) {
                            if (role.equals(b.role) && b.click != null) {
                                b.click.onClick(v);
                                return true;
                            }
                        }
                        return true;
                    }
                    return Popup.openUrl(v.getContext(), url);
                }
            });

            LinearLayout wrap = new LinearLayout(a);
            wrap.setOrientation(LinearLayout.VERTICAL);
            // Starts at 120dp; fitHtmlHeight later rewrites this LinearLayout.LayoutParams height
            // once content is measured.
            wrap.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 120)));
            return wrap;
        } catch (Throwable t) {
            Log.w("lanlarel", "WebView 初始化失败，退回纯文本", t);
            // The fallback renders the raw HTML as styled text with "minimal" tokens at 15sp; the
            // buttons and urlHandler play no part here.
            return textBody(a, Html.fromHtml(html == null ? "" : html), textColor, 15, "minimal");
        }
    }

    /** Adapt WebView height to content, clamped to [minHeight, maxHeight]. */
    private static void fitHtmlHeight(android.webkit.WebView v, int contentHeightRaw, int minHeight, int maxHeight) {
        // A content height of 0 or less means nothing was measured, so the current height is kept.
        if (contentHeightRaw <= 0) return;
        try {
            // getContentHeight is in CSS pixels and the scale converts it to view pixels, e.g. 400
            // at scale 2.0 becomes 800.
            int contentH = (int)(contentHeightRaw * v.getScale());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null) return;
            // Clamps into [minHeight, maxHeight]: with a 180px minimum and 1100px maximum, 800
            // stays 800, 50 becomes 180 and 1500 becomes 1100.
            int target = Math.min(Math.max(contentH, minHeight), maxHeight);
            // Skips setLayoutParams when the height is already right, avoiding a needless
            // relayout.
            if (lp.height != target) {
                lp.height = target;
                v.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Input box styling: rounded corners + accent-colored focus ring. */
    static void styleInput(Activity a, EditText et, String style, String accent) {
        Spec c = spec(style);
        // The default focus color is lighter for dark styles so the ring stays visible on the dark
        // card.
        int ac = parse(accent, c.dark ? 0xFF8AB4F8 : 0xFF1A73E8);
        // Half the card radius, at least 8dp: "md3" (28) gives 14dp, while "antd" (8) and
        // "minimal" (4) both give 8dp.
        int radius = dp(a, Math.max(8, c.radius / 2));

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        GradientDrawable focus = new GradientDrawable();
        focus.setCornerRadius(radius);

        // Dark styles use translucent white fills and strokes over the card, light styles a gray
        // plate that turns white when focused.
        if (c.dark) {
            normal.setColor(0x1FFFFFFF);
            normal.setStroke(dp(a, 1), 0x2EFFFFFF);
            focus.setColor(0x33FFFFFF);
            et.setTextColor(0xFFFFFFFF);
            et.setHintTextColor(0x8AFFFFFF);
        } else {
            normal.setColor(0xFFF3F4F6);
            normal.setStroke(dp(a, 1), 0x14000000);
            focus.setColor(0xFFFFFFFF);
            et.setTextColor(0xFF1F2328);
            et.setHintTextColor(0xFF9CA3AF);
        }
        // Both branches share a 2dp accent stroke while focused.
        focus.setStroke(dp(a, 2), ac);

        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the focused entry must come
        // before the empty catch-all; reversed, the focus look would never appear.
        sld.addState(new int[]{ android.R.attr.state_focused }, focus);
        sld.addState(new int[]{}, normal);
        et.setBackground(sld);

        et.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        et.setMinHeight(dp(a, 48));
        et.setGravity(Gravity.CENTER_VERTICAL);
        // One sp above the body size, e.g. 15sp for "md3".
        et.setTextSize(c.bodySp + 1f);
        et.setTypeface(android.graphics.Typeface.MONOSPACE);              // monospace input
        // Any failure of the letter-spacing call is ignored so the rest of the styling still
        // applies.
        try { et.setLetterSpacing(0.06f); } catch (Throwable ignored) {}  // slightly wider letter spacing
    }

    /** Max input width in px (INPUT_MAX_W_DP). */
    static int inputMaxW(Activity a) {
        // 300dp in pixels, e.g. 900px at density 3.
        return dp(a, INPUT_MAX_W_DP);
    }

    /** Whether the style uses a center-aligned title row (HTML uses the ios spec). */
    static boolean centeredTitle(String style) {
        // "html" is mapped to "ios" because show() lays HTML popups out with ios tokens; unknown
        // styles return false.
        Spec c = spec("html".equals(style) ? "ios" : style);
        return c.centerTitleRow;
    }

    /** Wraps the input in a horizontal row whose side padding centers it at the max input width. */
    static LinearLayout fitInputRow(Activity a, EditText et, int padExtra) {
        int maxW = inputMaxW(a);
        int screenW = a.getResources().getDisplayMetrics().widthPixels;
        // Half the spare width minus padExtra, never negative: a 1080px screen, 900px max width
        // and padExtra 30 give (180 / 2) - 30 = 60px per side.
        int sidePad = Math.max(0, (screenW - maxW) / 2 - padExtra);
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(sidePad, 0, sidePad, 0);
        row.addView(et, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Caps the input width and aligns it: centered for centered-title and "device_" styles,
     * start-aligned otherwise. */
    static void fitInputWidth(Activity a, EditText et, String style) {
        et.setMaxWidth(inputMaxW(a));
        ViewGroup.LayoutParams lp = et.getLayoutParams();
        // style must not be null, because startsWith is called on it directly.
        boolean center = centeredTitle(style) || style.startsWith("device_");
        // Existing LinearLayout params keep their size and margins and only get the new gravity;
        // any other params are replaced by MATCH_PARENT by WRAP_CONTENT params, which drops their
        // previous size and margins.
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity =
                    center ? Gravity.CENTER_HORIZONTAL : Gravity.START;
            et.setLayoutParams(lp);
        } else {
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            np.gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.START;
            et.setLayoutParams(np);
        }
    }

    /** Horizontal padding inside the popup for the given style (HTML uses the ios spec). */
    static int contentPadH(Activity a, String style) {
        // E.g. "antd" has 24dp, which is 48px at density 2; "html" uses the ios value of 20dp.
        return dp(a, spec("html".equals(style) ? "ios" : style).cardPadH);
    }

    /** Plain input styling independent of the skin: gray rounded box, accent stroke when focused. */
    static void stylePlainInput(Activity a, EditText et) {
        // Matches the light branch of styleInput, but with a fixed 10dp radius, fixed blue focus
        // stroke, 15sp text and the default typeface.
        int radius = dp(a, 10);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(radius);
        normal.setColor(0xFFF3F4F6);                          // light gray plate
        normal.setStroke(dp(a, 1), 0x14000000);
        GradientDrawable focus = new GradientDrawable();      // focused: white with blue stroke
        focus.setCornerRadius(radius);
        focus.setColor(0xFFFFFFFF);
        focus.setStroke(dp(a, 2), 0xFF1A73E8);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_focused}, focus);
        sld.addState(new int[]{}, normal);
        et.setBackground(sld);
        et.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        et.setMinHeight(dp(a, 48));
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setTextSize(15f);
        et.setTextColor(0xFF1F2328);
        et.setHintTextColor(0xFF9CA3AF);
    }

    /** Centers the dialog window on screen. */
    static void centerOnScreen(Dialog dlg) {
        // No-op when the dialog has no window; any failure is swallowed.
        try {
            Window w = dlg.getWindow();
            if (w != null) w.setGravity(Gravity.CENTER);
        } catch (Throwable ignored) {}
    }

    /** Hyperlink style: low-key colored text link. */
    static void styleLink(Activity a, TextView tv, String style) {
        Spec c = spec(style);
        // "device_dark" counts as dark even though spec() gives it light default tokens.
        boolean dark = c.dark || "device_dark".equals(style);
        tv.setTextColor(dark ? 0xFF8AB4F8 : 0xFF1565C0);
        // One sp under the body size, e.g. 14sp with the default 15sp.
        tv.setTextSize(c.bodySp - 1f);
        tv.setPadding(0, dp(a, 14), 0, dp(a, 6));
        tv.setMinHeight(dp(a, 36));
        tv.setGravity(c.bodyGravity);
    }

    /** Image popup (image-only card): the card follows the image aspect ratio with rounded corners.
     * hideClose hides the close button, showCountdown shows the remaining seconds, allowDismiss
     * lets back/outside taps close it (only when the close button is shown), dim darkens behind.
     * A positive countdown auto-closes the popup. */
    static Dialog showImage(Activity a, android.graphics.Bitmap bmp, int countdown,
                              boolean hideClose, boolean showCountdown, boolean allowDismiss, boolean dim) {
        // The translucent theme and transparent window background let only the rounded card show.
        // bmp must not be null, since its size is read directly.
        Dialog dlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (dim) w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(dim ? 0.55f : 0f);
            w.setGravity(Gravity.CENTER);
        }

        int sw = a.getResources().getDisplayMetrics().widthPixels;
        int sh = a.getResources().getDisplayMetrics().heightPixels;
        // Fit within 88% x 72% of the screen; never upscale
        float scale = Math.min(1f, Math.min(sw * 0.88f / bmp.getWidth(), sh * 0.72f / bmp.getHeight()));
        // At least 1px per side, so a tiny scaled size never collapses to zero.
        int cardW = Math.max(1, (int)(bmp.getWidth() * scale));
        int cardH = Math.max(1, (int)(bmp.getHeight() * scale));
        int radius = dp(a, 16);

        FrameLayout root = new FrameLayout(a);
        // Round the card corners by clipping to a rounded outline
        root.setClipToOutline(true);
        root.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });

        ImageView iv = new ImageView(a);
        // FIT_XY can't distort here because cardW and cardH keep the bitmap's aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);   // card already matches the image aspect ratio
        iv.setImageBitmap(bmp);
        root.addView(iv, new FrameLayout.LayoutParams(cardW, cardH));

        // Countdown badge in the top-start corner
        final TextView counter;
        // The badge needs both the flag and a positive countdown; otherwise counter stays null and
        // the timer skips its text updates.
        if (showCountdown && countdown > 0) {
            counter = new TextView(a);
            counter.setTextSize(13f);
            counter.setTypeface(null, android.graphics.Typeface.BOLD);
            counter.setTextColor(0xFFFFFFFF);
            counter.setGravity(Gravity.CENTER);
            int padH = dp(a, 9);
            counter.setPadding(padH, dp(a, 2), padH, dp(a, 2));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x99000000);                       // semi-transparent dark
            bg.setCornerRadius(dp(a, 20));
            counter.setBackground(bg);
            counter.setText(countdown + "s");
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.gravity = Gravity.TOP | Gravity.START;
            clp.setMargins(dp(a, 10), dp(a, 10), 0, 0);
            root.addView(counter, clp);
        } else {
            counter = null;
        }

        // Close button in the top-end corner
        if (!hideClose) {
            TextView close = new TextView(a);
            close.setText("\u2715");
            close.setTextSize(16f);
            close.setTextColor(0xFFFFFFFF);
            close.setGravity(Gravity.CENTER);
            GradientDrawable cb = new GradientDrawable();
            cb.setShape(GradientDrawable.OVAL);
            cb.setColor(0x99000000);
            close.setBackground(cb);
            int s = dp(a, 30);
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(s, s);
            clp.gravity = Gravity.TOP | Gravity.END;
            clp.setMargins(0, dp(a, 8), dp(a, 8), 0);
            close.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { dlg.dismiss(); } catch (Throwable ignored) {}
                }
            });
            root.addView(close, clp);
        }

        dlg.setContentView(root);
        // Back and outside taps close the popup only when allowed and the close button is visible;
        // with hideClose and no countdown, only the returned Dialog can dismiss it.
        boolean cancelable = allowDismiss && !hideClose;
        dlg.setCancelable(cancelable);
        dlg.setCanceledOnTouchOutside(cancelable);
        dlg.show();
        // Sizes the window to exactly the card's pixel size.
        if (w != null) w.setLayout(cardW, cardH);

        // Auto-close when the countdown runs out
        if (countdown > 0) {
            // Ticks every 200 ms so the shown seconds change close to the real boundary.
            CountDownTimer timer = new CountDownTimer(countdown * 1000L, 200) {
                @Override public void onTick(long millisUntilFinished) {
                    // Rounds the remaining time up to whole seconds with a floor of 1: 4300 ms
                    // shows "5s" and 200 ms shows "1s"; "0s" appears only in onFinish.
                    if (counter != null) counter.setText(Math.max(1, (millisUntilFinished + 999) / 1000) + "s");
                }
                @Override public void onFinish() {
                    if (counter != null) counter.setText("0s");
                    // Errors from dismiss are swallowed so a timer that finishes after the popup
                    // is already gone does not throw.
                    try { dlg.dismiss(); } catch (Throwable ignored) {}
                }
            };
            timer.start();
        }
        return dlg;
    }

    /** Build and show a styled dialog (toast auto-closes after duration seconds). */
    static Dialog show(Activity a, String style, String bgColor, CharSequence title, View bodyView,
                        Btn[] buttons, boolean cancelable, boolean dim, int duration) {
        final boolean toast = "toast".equals(style);
        final boolean html = "html".equals(style);
        // HTML reuses the ios spec for its layout tokens
        Spec c = html ? spec("ios") : spec(style);

        Dialog dlg = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Toasts never dim; other dialogs dim only when asked, HTML popups at 0.60 and the
            // rest at 0.5.
            if (!toast && dim) w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(toast || !dim ? 0f : (html ? 0.60f : 0.5f));
            w.setGravity(toast ? Gravity.BOTTOM : Gravity.CENTER);   // toast at the bottom, dialogs centered
        }

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        // The HTML card gets no background, border or elevation, leaving its look to the WebView
        // content.
        if (html) {
            // HTML popup: transparent card, the content draws its own look
            card.setBackgroundColor(Color.TRANSPARENT);
        } else {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(bgFor(c, bgColor));
            bg.setCornerRadius(dp(a, c.radius));
            // The stroke is translucent white on dark styles and translucent black on light ones.
            if (c.border) bg.setStroke(dp(a, 1), c.dark ? 0x33FFFFFF : 0x1F000000);
            card.setBackground(bg);
            if (c.elevationDp > 0) card.setElevation(dp(a, c.elevationDp));
        }

        // Only "update" sets identityHeader; a null header (failed package lookup or view build)
        // is skipped.
        if (!toast && c.identityHeader) {
            View id = identityHeader(a, c, accentOf(c, buttons));
            if (id != null) {
                card.addView(id, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        if (!TextUtils.isEmpty(title) && !toast && !html && c.headerBand) {
            int accent = accentOf(c, buttons);
            TextView tv = new TextView(a);
            tv.setText(stripColorSpans(title)); // colored spans would clash with the accent band
            tv.setTextSize(c.titleSp);
            tv.setTypeface(null, android.graphics.Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(c.titleColor);
            tv.setPadding(dp(a, c.cardPadH), dp(a, 16), dp(a, c.cardPadH), dp(a, 16));
            GradientDrawable tb = new GradientDrawable();
            tb.setColor(accent);
            float r = dp(a, c.radius);
            // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the top corners are rounded to fit the card edge.
            tb.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});   // Top left and right
            tv.setBackground(tb);
            card.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (!TextUtils.isEmpty(title) && !toast && !html) {
            TextView tv = new TextView(a);
            tv.setText(title);
            tv.setTextSize(c.titleSp);
            tv.setTypeface(null, android.graphics.Typeface.BOLD);
            tv.setGravity(c.titleGravity);
            tv.setTextColor(c.titleColor);
            int pad = dp(a, c.cardPadH);
            tv.setPadding(pad, dp(a, c.titleTopPadDp), pad, dp(a, c.titleBottomPadDp));
            card.addView(tv);
        }
        if (bodyView != null) card.addView(bodyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Toasts get an even 10dp inset because they have no title or footer padding.
        if (toast) { int toastPad = dp(a, 10); card.setPadding(toastPad, toastPad, toastPad, toastPad); }

        // A toast never shows buttons even when some are passed.
        if (!toast && buttons != null && buttons.length > 0) {
            card.addView(footer(a, c, buttons, html));
        }

        dlg.setContentView(card);
        dlg.setCancelable(cancelable);
        dlg.setCanceledOnTouchOutside(cancelable);
        dlg.show();
        if (w != null) {
            // The transparent background is applied again after show() for HTML popups.
            if (html) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int sw = a.getResources().getDisplayMetrics().widthPixels;
            int dlgW;
            // Width examples for a 1080px screen at density 3: ios and html min(900, 928) = 900px;
            // material min(960, 950) = 950px; md3 and glass min(1020, 950) = 950px; a toast 928px;
            // other styles 950px.
            if (toast) dlgW = (int)(sw * 0.86);
            else if ("ios".equals(style) || html) dlgW = Math.min(dp(a, 300), (int)(sw * 0.86));
            else if ("material".equals(style)) dlgW = Math.min(dp(a, 320), (int)(sw * 0.88));
            else if ("md3".equals(style) || "glass".equals(style)) dlgW = Math.min(dp(a, 340), (int)(sw * 0.88));
            else dlgW = (int)(sw * 0.88);
            w.setLayout(dlgW, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (toast) {
                WindowManager.LayoutParams wlp = w.getAttributes();
                // With BOTTOM gravity, y is an offset up from the bottom edge.
                wlp.y = dp(a, 72);   // lift above the bottom edge
                w.setAttributes(wlp);
            }
        }
        if (toast) { // Toast auto-closes after duration seconds
            // A duration below 1 counts as 1 second, so duration 0 closes the toast after 1000 ms.
            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            h.postDelayed(new Runnable() { @Override public void run() { try { dlg.dismiss(); } catch (Throwable ignored) {} } },
                    Math.max(1, duration) * 1000L);
        }
        return dlg;
    }

    /** Application identity strip: icon, app name and version (versionName + version code)
     * on a gradient derived from the accent color. */
    static View identityHeader(Activity a, Spec c, int accent) {
        // Returns null when the app label can't be read; a failed version lookup only leaves ver
        // empty, or partly filled.
        String ver = "";
        PackageManager pm;
        ApplicationInfo ai;
        String nm;
        try {
            pm = a.getPackageManager();
            ai = a.getApplicationInfo();
            nm = pm.getApplicationLabel(ai).toString();
        } catch (Throwable ignored) {
            return null;
        }
        try {
            PackageInfo pi = pm.getPackageInfo(a.getPackageName(), 0);
            if (pi.versionName != null) ver = pi.versionName;
            // Append the version code
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ver += " (" + pi.getLongVersionCode() + ")";
            else ver += " (" + pi.versionCode + ")";
        } catch (Throwable ignored) {
        }
        try {
            LinearLayout head = new LinearLayout(a);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            int hp = dp(a, 18);
            head.setPadding(hp, dp(a, 16), hp, dp(a, 14));
            // The strip fades from the accent mixed 22% toward white down to pure white, e.g.
            // accent 0xFF17786F gives 0xFF4A968F at the top.
            GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ blend(accent, 0xFFFFFFFF, 0.22f), 0xFFFFFFFF });
            float hr = dp(a, c.radius);
            // Only the top corners are rounded so the strip fits the card's top edge.
            hb.setCornerRadii(new float[]{hr, hr, hr, hr, 0, 0, 0, 0});
            head.setBackground(hb);
            // The icon is 46dp square with a 12dp gap before the name column.
            Drawable icon = ai.loadIcon(pm);
            if (icon != null) {
                ImageView iv = new ImageView(a);
                iv.setImageDrawable(icon);
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(a, 46), dp(a, 46));
                ilp.rightMargin = dp(a, 12);
                head.addView(iv, ilp);
            }
            LinearLayout tc = new LinearLayout(a);
            tc.setOrientation(LinearLayout.VERTICAL);
            if (!TextUtils.isEmpty(nm)) {
                TextView tname = new TextView(a);
                tname.setText(nm);
                tname.setTextSize(16f);
                tname.setTypeface(null, android.graphics.Typeface.BOLD);
                tname.setTextColor(0xFF1B1B1F);
                tc.addView(tname);
            }
            if (!TextUtils.isEmpty(ver)) {
                TextView tver = new TextView(a);
                tver.setText(ver);
                tver.setTextSize(12.5f);
                tver.setTextColor(0xFF6B7076);
                tc.addView(tver);
            }
            head.addView(tc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return head;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Mixes each ARGB channel linearly: t = 0 returns a and t = 1 returns b. With a = 0xFF17786F,
     * b = white and t = 0.22, red is 23 * 0.78 + 255 * 0.22 = 74, green 150 and blue 143, so the
     * result is 0xFF4A968F.
     */
    static int blend(int a, int b, float t) {
        float ia = 1f - t;
        int aA = Math.round(((a >>> 24) & 0xFF) * ia + ((b >>> 24) & 0xFF) * t);
        int aR = Math.round(((a >> 16) & 0xFF) * ia + ((b >> 16) & 0xFF) * t);
        int aG = Math.round(((a >> 8) & 0xFF) * ia + ((b >> 8) & 0xFF) * t);
        int aB = Math.round((a & 0xFF) * ia + (b & 0xFF) * t);
        return (aA << 24) | (aR << 16) | (aG << 8) | aB;
    }

    /** Removes foreground color spans from a styled text, keeping the other spans. */
    static CharSequence stripColorSpans(CharSequence cs) {
        // A plain String has no spans and is returned unchanged; otherwise a copy is edited, so
        // the caller's text keeps its colors.
        if (!(cs instanceof Spanned)) return cs;
        SpannableString ss = new SpannableString(cs);
        for (ForegroundColorSpan s : ss.getSpans(0, ss.length(), ForegroundColorSpan.class)) {
            ss.removeSpan(s);
        }
        return ss;
    }

    /** Accent color = first button color that parses; otherwise the style default. */
    static int accentOf(Spec c, Btn[] buttons) {
        // parse() returns 0 as its failure value here, so a color that parses to 0x00000000 is
        // skipped as well. With colors [null, "#E53935"] the second wins.
        if (buttons != null) for (Btn b : buttons) {
                int col = parse(b.color, 0);
                if (col != 0) return col;
            }
        return c.accentDefault;
    }

    /**
     * Layout choice: HTML rows first, then stacked filled, boxed row, M3 text actions, and finally
     * plain text buttons. The first button is the primary one in every layout except the stacked
     * one, where all are filled.
     */
    private static View footer(Activity a, Spec c, Btn[] buttons, boolean htmlStyle) {
        LinearLayout foot = new LinearLayout(a);
        foot.setOrientation(LinearLayout.VERTICAL);
        // HTML popup: compact centered row of boxed buttons
        if (htmlStyle) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            row.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 2));
            for (int i = 0; i < buttons.length; i++) {
                // In the HTML footer the first button is filled with its own color or the default
                // blue, not the CSS accent.
                boolean primary = (i == 0);
                TextView o = button(a, c, buttons[i], primary, true);
                o.setTextSize(13f);
                o.setPadding(dp(a, 18), 0, dp(a, 18), 0);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 38));
                if (i > 0) blp.leftMargin = dp(a, 8);
                row.addView(o, blp);
            }
            foot.addView(row);
            return foot;
        }
        // The hairline goes above whichever layout follows; among the styles in spec() only "ios"
        // sets it.
        if (c.hairlineButtons) {   // hairline separating the body from the buttons
            foot.addView(line(a, c.dark ? 0x33FFFFFF : 0x1F000000),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 1)));
        }
        if (c.stackFilled) {   // full-width filled buttons stacked vertically
            int p = dp(a, c.cardPadH);
            foot.setPadding(p, dp(a, 6), p, dp(a, 18));
            int accent = accentOf(c, buttons);
            for (int i = 0; i < buttons.length; i++) {
                // Each button is built as boxed primary, then its background is replaced with one
                // shared accent from accentOf, so every stacked button takes the first parseable
                // button color rather than its own.
                TextView o = button(a, c, buttons[i], true, true);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 46));
                if (i > 0) blp.topMargin = dp(a, c.buttonGapDp);
                GradientDrawable pb = new GradientDrawable();
                pb.setColor(accent);
                pb.setCornerRadius(dp(a, c.btnRadius));
                o.setBackground(pb);
                o.setTextColor(0xFFFFFFFF);
                foot.addView(o, blp);
            }
            return foot;
        }
        if (c.filledButtons) {   // end-aligned row of boxed buttons
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.END);
            int p = dp(a, c.cardPadH);
            row.setPadding(p, dp(a, 16), p, dp(a, 18));
            for (int i = 0; i < buttons.length; i++) {
                boolean primary = (i == 0);
                TextView o = button(a, c, buttons[i], primary, true);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every button, including the first, gets the left gap, which shifts the
                // right-aligned row by one gap.
                blp.leftMargin = dp(a, c.buttonGapDp);
                row.addView(o, blp);
            }
            foot.addView(row);
            return foot;
        }
        if (c.m3Actions) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.END);
            int p = dp(a, c.cardPadH);
            row.setPadding(p, dp(a, 24), p, dp(a, 24));
            for (int i = 0; i < buttons.length; i++) {
                // The primary flag is passed, but button()'s M3 branch styles every button the
                // same.
                TextView o = button(a, c, buttons[i], i == 0, false);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) blp.leftMargin = dp(a, c.buttonGapDp);
                blp.gravity = Gravity.CENTER_VERTICAL;
                row.addView(o, blp);
            }
            foot.addView(row);
            return foot;
        }
        // Text buttons: side by side for up to two, stacked for more
        boolean vertical = buttons.length > 2;
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int p = dp(a, c.cardPadH);
        // Centered footers get 10dp of bottom padding, the others 12dp.
        row.setPadding(p, dp(a, 16), p, dp(a, c.footerGravity == Gravity.CENTER ? 10 : 12));
        row.setGravity(c.footerGravity);
        for (int i = 0; i < buttons.length; i++) {
            boolean primary = (i == 0);
            TextView o = button(a, c, buttons[i], primary, false);
            if (vertical) {
                row.addView(o, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Separators go between buttons only, none after the last one.
                if (c.hairlineButtons && i < buttons.length - 1)   // horizontal separator line
                    row.addView(line(a, c.dark ? 0x33FFFFFF : 0x1F000000),
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 1)));
            } else {
                row.addView(o, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                if (c.hairlineButtons && i < buttons.length - 1)   // vertical separator line
                    row.addView(line(a, c.dark ? 0x33FFFFFF : 0x1F000000),
                            new LinearLayout.LayoutParams(dp(a, 1), ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        foot.addView(row);
        return foot;
    }

    private static TextView button(Activity a, Spec c, Btn b, boolean primary, boolean boxed) {
        TextView t = new TextView(a);
        t.setText(b.text);
        t.setTextSize(15f);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        if (b.click != null) t.setOnClickListener(b.click);
        int acc = parse(b.color, 0);
        // A missing or unparseable color falls back to a lighter blue on dark styles.
        if (acc == 0) acc = c.dark ? 0xFF8AB4F8 : 0xFF1A73E8;

        // boxed is checked before m3Actions, so M3 styles get boxed buttons when the caller asks
        // for them.
        if (boxed) {
            // Boxed button with its own rounded background
            GradientDrawable bd = new GradientDrawable();
            bd.setCornerRadius(dp(a, c.btnRadius));
            if (primary) {   // Fill: background accent color + white text
                bd.setColor(acc);
                t.setTextColor(0xFFFFFFFF);
            } else {         // Secondary: neutral background with a light stroke
                // Secondary boxed buttons ignore the button color and use neutral fills and
                // strokes.
                if (c.dark) {
                    bd.setColor(0x22FFFFFF);
                    bd.setStroke(dp(a, 1), 0x40FFFFFF);
                    t.setTextColor(0xFFEDEDED);
                } else {
                    bd.setColor(0xFFFFFFFF);
                    bd.setStroke(dp(a, 1), 0x33000000);
                    t.setTextColor(0xFF3C4043);
                }
            }
            t.setBackground(bd);
            int pv = dp(a, 9), ph = dp(a, 18);
            t.setPadding(ph, pv, ph, pv);
        } else if (c.m3Actions) {
            t.setTextColor(acc);
            t.setTextSize(14f);
            t.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
            t.setMinHeight(dp(a, 40));
            int ph = dp(a, 12);
            t.setPadding(ph, 0, ph, 0);
            t.setGravity(Gravity.CENTER);
        } else {
            t.setTextColor(acc);
            // In plain text buttons only the primary is bold; all of them use the accent as text
            // color.
            if (primary) t.setTypeface(null, android.graphics.Typeface.BOLD);
            int pv = dp(a, 13), ph = dp(a, 10);
            t.setPadding(ph, pv, ph, pv);
        }
        return t;
    }

    /**
     * A solid separator whose thickness comes from the caller's layout params: 1dp tall in rows,
     * 1dp wide between side-by-side buttons.
     */
    private static View line(Activity a, int color) {
        View v = new View(a);
        v.setBackgroundColor(color);
        return v;
    }

    // Custom background color; a color with zero alpha is made fully opaque, keeping its RGB.
    // One that fails to parse keeps the skin's surface.
    private static int bgFor(Spec c, String bgColor) {
        // E.g. "#00336699" parses with zero alpha and becomes 0xFF336699, "#80FF0000" stays half
        // transparent, and an unparseable string keeps the skin's surface.
        if (bgColor != null && bgColor.length() > 0) {
            int col = parse(bgColor, c.surface);
            if ((col >>> 24) == 0) return col | 0xFF000000;
            return col;
        }
        return c.surface;
    }

    static int parse(String color, int def) {
        // Null or empty input returns def without calling Color.parseColor.
        if (color == null || color.length() == 0) return def;
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and some color names; anything it rejects
        // returns def.
        try { return Color.parseColor(color); }
        catch (Throwable ignored) { return def; }
    }

    private static int dp(Activity a, int v) {
        // Rounds to the nearest pixel: 10dp at density 2.625 is 26.25 + 0.5 = 26.75, which
        // truncates to 26.
        return (int)(v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Escapes &, < and > for plain-text display inside HTML. */
    static String escape(String s) {
        // Leaves quotes as they are, unlike escapeHtml, so it is meant for text content rather
        // than attribute values.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Spanned spanned(String s) {
        // Null becomes an empty Spanned instead of being passed to Html.fromHtml.
        return Html.fromHtml(s == null ? "" : s);
    }
}
