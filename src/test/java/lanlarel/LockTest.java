package lanlarel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockTest extends SdkCase {
    /**
     * Lenient JSON as org.json reads it, with unquoted keys and single-quoted strings.
     */
    static final String TRIAL = "{enabled:true,minutes:30}";
    /**
     * Two buttons, one opening a link and one exiting the host; in the lock they take the negative
     * and neutral slots, as secondaryButtonsRunTheirActions shows.
     */
    static final String BUTTONS = "buttons:[{enabled:true,text:'购买',action:{type:url,url:'http://shop/'}},{enabled:true,text:'退出',action:{type:exit}}]";

    TextView note(String text) { return find(TextView.class, text); }

    void untilNote(final String text) throws Exception {
        until(new Cond() { public boolean ok() { TextView n = note(text); return n != null && n.isShown(); } });
    }

    void submit(String card) {
        // Types into the first EditText of the latest dialog and taps the TextView labelled 确认,
        // the confirm label when none is configured.
        find(EditText.class, null).setText(card);
        find(TextView.class, "确认").performClick();
    }

    @Test public void deviceStylesShowAThemedAlertAndToastFallsBackToDark() throws Exception {
        String[] styles = {"device_light", "device_dark", "toast"};
        // Expected trial-link colours: dark blue for the light theme, light blue for dark, which
        // toast also gets.
        int[] linkColors = {0xFF1565C0, 0xFF8AB4F8, 0xFF8AB4F8};
        for (int i = 0; i < styles.length; i++) {
            lock("{style:" + styles[i] + ",title:{text:'锁定'},message:{text:'说明'}}", json(TRIAL));
            assertTrue(latest() instanceof AlertDialog);
            assertNotNull(find(TextView.class, "锁定"));
            assertNotNull(find(TextView.class, "说明"));
            assertNotNull(find(EditText.class, null));
            assertEquals(styles[i], linkColors[i], find(TextView.class, "免费试用 30 分钟").getCurrentTextColor());
            android.util.TypedValue light = new android.util.TypedValue();
            latest().getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
            // isLightTheme resolves non-zero only for device_light, so toast is checked to fall
            // back to the dark theme.
            assertEquals(styles[i], i == 0, light.data != 0);
        }
    }

    @Test public void skinsShowTitleMessageInputAndButtons() throws Exception {
        for (String s : new String[]{"md3", "material", "ios", "shadcn", "antd", "glass", "minimal", "update"}) {
            lock("{style:" + s + ",title:{text:'锁定'},message:{text:'说明'}," + BUTTONS + "}", null);
            assertNotNull(s, find(TextView.class, "锁定"));
            assertNotNull(s, find(TextView.class, "说明"));
            assertNotNull(s, find(EditText.class, null));
            assertNotNull(s, find(TextView.class, "确认"));
            assertNotNull(s, find(TextView.class, "退出"));
        }
        // update is last in the loop, so its app label and icon are in the latest dialog.
        String label = act.getApplicationInfo().loadLabel(act.getPackageManager()).toString();
        assertNotNull(find(TextView.class, label));   // the update skin's app header
        assertNotNull(find(android.widget.ImageView.class, null));
        lock("{style:md3,bg:'不是颜色',title:{text:'锁定'}}", null);   // a bad colour keeps the skin's surface
        View card = (View) find(TextView.class, "锁定").getParent();
        // The md3 card keeps this surface colour when bg cannot be parsed.
        assertEquals(0xFFFBF8FD, ((GradientDrawable) card.getBackground()).getColor().getDefaultColor());
    }

    @Test public void htmlPlaceholdersCarryTheFormTrialAndButtons() throws Exception {
        lock("{style:html,message:{text:'<p>付费</p>{{unlock-form}}{{trial}}{{button:negative}}'}," + BUTTONS + "}", json(TRIAL));
        String page = page();
        assertTrue(page.contains("<form action=\"ainject://unlock\""));
        assertTrue(page.contains("href=\"ainject://trial\""));
        assertTrue(page.contains("href=\"ainject://btn/negative\""));
        // No placeholder braces are left after substitution.
        assertFalse(page.contains("{{"));
        // With the form inside the page, no native EditText is added.
        assertNull(find(EditText.class, null));
        // The client returns true for ainject links, meaning the lock handles them instead of
        // loading them.
        assertTrue(open("ainject://unlock?card=AB12"));
        untilToast("卡密无效");
        assertTrue(open("ainject://trial"));
        untilToast("试用名额已满");
        assertTrue(open("ainject://btn/negative"));
        assertEquals("http://shop/", shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test public void htmlPlaceholderRules() throws Exception {
        // A trial marked used removes the trial placeholder and adds no trial link.
        lock("{style:html,message:{text:'{{card-input}}{{unlock-button}}{{trial}}'}}", json("{enabled:true,used:true}"));
        assertFalse(page().contains("{{trial}}"));
        assertFalse(page().contains("ainject://trial"));
        // %20%20 decodes to two spaces, which count as an empty code.
        assertTrue(open("ainject://unlock?card=%20%20"));   // blank code: asked for, never sent
        assertEquals("请输入卡密", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A missing card parameter is treated the same as a blank one.
        assertTrue(open("ainject://unlock"));
        assertEquals("请输入卡密", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test public void htmlWithoutPlaceholdersPutsNativeInputBelow() throws Exception {
        // Without placeholders the page keeps its markup, and the native input and buttons go
        // outside the WebView.
        lock("{style:html,message:{text:'<b>请付费</b>'}," + BUTTONS + "}", null);
        assertTrue(page().contains("<b>请付费</b>"));
        assertNotNull(find(TextView.class, "退出"));
        submit("AB12");
        untilNote("卡密无效");
    }

    @Test public void cardCheckAsksForACodeShowsTheRefusalAndGivesTheButtonBack() throws Exception {
        lock("{style:md3,confirmText:'解锁'}", null);
        TextView ok = find(TextView.class, "解锁");
        ok.performClick();
        // An empty code only shows the note; the button stays enabled because no request was sent.
        assertTrue(note("请输入卡密").isShown());
        assertTrue(ok.isEnabled());
        find(EditText.class, null).setText("   ");
        ok.performClick();
        assertTrue(ok.isEnabled());
        // Surrounding spaces are trimmed, so AB12 is sent and the button is disabled with a
        // progress label until the reply.
        find(EditText.class, null).setText(" AB12 ");
        ok.performClick();
        assertFalse(ok.isEnabled());
        assertEquals("验证中…", ok.getText().toString());
        // The server refuses AB12, after which the button's enabled state and label come back.
        untilNote("卡密无效");
        assertTrue(ok.isEnabled());
        assertFalse("验证中…".equals(ok.getText().toString()));
    }

    @Test public void networkFailureIsShown() throws Exception {
        lock("{style:md3}", null);
        server.stop(0);
        submit("AB12");
        // Takes the view right after the EditText in its parent as the note, following the md3
        // layout order.
        final TextView note = (TextView) ((android.view.ViewGroup) find(EditText.class, null).getParent()).getChildAt(1);
        // A refused connection shows a note that starts with the network-error prefix.
        until(new Cond() { public boolean ok() { return note.getText().toString().startsWith("网络错误："); } });
        assertTrue(note.isShown());
    }

    @Test public void takeoverIsOfferedOnceForACardBoundElsewhere() throws Exception {
        // Binds AB12 to another device id first, so this device is told the card is bound
        // elsewhere.
        Popup.postJson(act, base, "/v/demo", "{did:'dev-2',card:'AB12'}");
        lock("{style:md3}", null);
        submit("AB12");
        untilNote("该卡密已绑定其他设备\n点这里解绑旧设备并在这台手机上使用");
        TextView note = note("该卡密已绑定其他设备\n点这里解绑旧设备并在这台手机上使用");
        // Tapping the note asks the server to move the card; its listener is then removed, so the
        // offer is made once.
        note.performClick();
        untilNote("卡密无效");   // the stand-in moved the card to this device, then refused it
        assertFalse(note.hasOnClickListeners());
    }

    @Test public void htmlTakeoverAsksThenRetries() throws Exception {
        Popup.postJson(act, base, "/v/demo", "{did:'dev-2',card:'AB12'}");
        lock("{style:html,message:{text:'{{unlock-form}}'}}", null);
        // In html style the takeover question comes as a separate AlertDialog, and the positive
        // button confirms it.
        open("ainject://unlock?card=AB12");
        until(new Cond() { public boolean ok() { return ShadowAlertDialog.getLatestAlertDialog() != null; } });
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该卡密已绑定其他设备\n\n是否解绑旧设备并在本机使用？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        untilToast("卡密无效");
    }

    @Test public void trialRefusalRestoresTheLink() throws Exception {
        lock("{style:device_dark}", json("{enabled:true,text:'试用一下'}"));
        final TextView link = find(TextView.class, "试用一下");
        link.performClick();
        // While the trial request runs, the link is disabled and shows a progress label.
        assertFalse(link.isEnabled());
        assertEquals("正在开通试用…", link.getText().toString());
        untilToast("试用名额已满");
        assertTrue(link.isEnabled());
        // After a refusal the link shows the default label, not the configured one.
        assertEquals("免费试用", link.getText().toString());
    }

    @Test public void secondaryButtonsRunTheirActions() throws Exception {
        lock("{style:device_dark," + BUTTONS + "}", null);
        AlertDialog d = (AlertDialog) latest();
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://shop/", i.getDataString());
        // The url action leaves the lock open, while the exit action finishes the host.
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(act.isFinishing());
    }

    @Test public void unusableSecondaryButtonsAreLeftOut() throws Exception {
        lock("{style:md3,buttons:[{enabled:false,text:'关',action:{type:exit}},{enabled:true,text:'无动作'}]}", null);
        // Skinned locks leave out both a disabled button and an enabled one with no action.
        assertNull(find(TextView.class, "关"));
        assertNull(find(TextView.class, "无动作"));
        lock("{style:device_light,buttons:[{enabled:false,text:'关',action:{type:exit}},{enabled:true,text:''}]}", null);
        AlertDialog d = (AlertDialog) latest();
        // In AlertDialog styles, buttons left out leave the negative and neutral slots hidden.
        assertEquals(android.view.View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(android.view.View.GONE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }
}
