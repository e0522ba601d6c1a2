/*
 * Tests Popup.show directly for each style. Skinned and device popups close and run their button
 * action, and image popups download from the server and close after their countdown. Toast popups
 * drop buttons and close after their duration, and html popups put buttons inline or in a footer.
 * Time is moved with SdkCase.later, which advances the paused main looper.
 */
package lanlarel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PopupTest extends SdkCase {
    /**
     * One enabled button that opens a link, taking the positive role.
     */
    static final String GO = "buttons:[{enabled:true,text:'去看看',action:{type:url,url:'http://news/'}}]";

    void popup(String config) throws Exception { Popup.show(act, json(config)); }

    String opened() { return shadowOf(act).getNextStartedActivity().getDataString(); }

    @Test public void configuredPopupInSkinsAndDeviceStylesClosesAndRunsItsAction() throws Exception {
        popup("{style:ios,title:{text:'公告'},message:{text:'内容',color:'#ff0000'}," + GO + "}");
        Dialog d = latest();
        assertNotNull(find(TextView.class, "公告"));
        // The colour #ff0000 becomes an opaque red span, read back as 0xFFFF0000.
        assertEquals(0xFFFF0000, find(TextView.class, "内容").getCurrentTextColor());
        find(TextView.class, "去看看").performClick();
        assertFalse(d.isShowing());
        assertEquals("http://news/", opened());
        popup("{style:device_dark,title:{text:'公告'},message:{text:'内容'}," + GO + "}");
        AlertDialog a = (AlertDialog) latest();
        assertEquals(Gravity.CENTER, a.getWindow().getAttributes().gravity);
        assertNotNull(find(TextView.class, "内容"));
        a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal from an AlertDialog button goes through the main looper, so it is idled
        // before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(a.isShowing());
        assertEquals("http://news/", opened());
    }

    @Test public void imagePopupShowsPictureCountdownAndCloseThenClosesItself() throws Exception {
        popup("{style:image,image:'" + base + "/banner.png',countdown:3,showCountdown:true}");
        until(new Cond() { public boolean ok() { return latest() != null; } });
        Dialog d = latest();
        // The picture served for banner.png is expected to be 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) find(ImageView.class, null).getDrawable()).getBitmap().getWidth());
        // 3s is the countdown label; the close mark shows because hideClose defaults to false.
        assertNotNull(find(TextView.class, "3s"));
        assertNotNull(find(TextView.class, "\u2715"));
        // Four seconds covers the three-second countdown, after which the dialog closes itself.
        later(4);
        assertFalse(d.isShowing());
    }

    @Test public void imageThatCannotLoadShowsNothing() throws Exception {
        popup("{style:image,image:'" + base + "/missing.png'}");
        // missing.png is not served, so the download fails and only a log line appears.
        untilLog("图片无法加载");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(latest());
    }

    @Test public void toastPopupClosesAfterItsDuration() throws Exception {
        popup("{style:toast,message:{text:'已保存'},duration:2," + GO + "}");
        Dialog d = latest();
        assertNotNull(find(TextView.class, "已保存"));
        // Toast style creates no buttons even when the config has some.
        assertNull(find(TextView.class, "去看看"));
        assertEquals(Gravity.BOTTOM, d.getWindow().getAttributes().gravity);
        // Still showing after one second; after three seconds in total the two-second duration has
        // passed.
        later(1);
        assertTrue(d.isShowing());
        later(2);
        assertFalse(d.isShowing());
    }

    @Test public void htmlPopupButtonsGoInPlaceholdersOrFooter() throws Exception {
        popup("{style:html,message:{text:'<p>新版</p>{{button:positive}}{{button:neutral}}<a href=\"http://other/\">o</a>'}," + GO + "}");
        Dialog d = latest();
        assertTrue(page().contains("href=\"ainject://btn/positive\""));
        // A placeholder for a role with no button is removed from the page.
        assertFalse(page().contains("{{button:neutral}}"));
        // Inline buttons are not repeated in the native footer.
        assertNull(find(TextView.class, "去看看"));
        // A plain link is opened outside and leaves the popup up.
        assertTrue(open("http://other/"));
        assertEquals("http://other/", opened());
        assertTrue(d.isShowing());
        open("ainject://btn/positive");
        assertFalse(d.isShowing());
        assertEquals("http://news/", opened());

        popup("{style:html,message:{text:'<p>新版</p>'}," + GO + "}");
        d = latest();
        // Without placeholders no button links are added, and the button is native instead.
        assertFalse(page().contains("ainject://btn"));
        find(TextView.class, "去看看").performClick();
        assertFalse(d.isShowing());
    }
}
