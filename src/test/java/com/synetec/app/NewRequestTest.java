/*
 * Drives the new-request tab from start to finish against the Backend that Ui.server() returns. It
 * first checks the validation toasts for a missing category and a zero page count. It then fills
 * the form, adds two photos through an ACTION_GET_CONTENT result and checks the chat messages the
 * server stored for the signed-in customer. Each test gets its own server, stopped in down().
 */
package com.synetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import java.util.List;

import com.synetec.stub.Backend;
import com.synetec.stub.Chat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The 下单 tab: a copy request with two photos goes to support as chat messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewRequestTest {
    private Backend s;

    /**
     * The account signed in here is the one whose chat messages are read back at the end.
     */
    @Before public void up() throws Exception { s = Ui.server(); Ui.signIn("13800000002"); }

    @After public void down() { s.stop(); }

    @Test public void aRequestWithTwoPhotosReachesSupportAndOpensTheChat() throws Exception {
        MainActivity a = Ui.main();
        Ui.tapLast("下单");
        Ui.tap("提交需求，等客服报价");
        Ui.waitToast("先选一下要抄什么");
        Ui.tap("教案抄写");
        // The page field is found by its "20" hint, and typing 0 there triggers the page-count
        // toast, since a category is now chosen.
        Ui.type("20", "0");
        Ui.tap("提交需求，等客服报价");
        Ui.waitToast("页数填一下");

        Ui.tap("30 页");
        Ui.tap("明天");
        Ui.tap("加急，能多快就多快");
        Ui.type("比如：黑色中性笔", "用黑色中性笔");
        Ui.tap("从相册选");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A picker returns several photos as ClipData items, and each Ui.png file name reappears
        // in its image message's body.
        ClipData two = ClipData.newRawUri("", Uri.fromFile(Ui.png("a.png", Color.RED)));
        two.addItem(new ClipData.Item(Uri.fromFile(Ui.png("b.png", Color.BLUE))));
        Intent back = new Intent();
        back.setClipData(two);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, back);
        // Each thumbnail carries one ✕. Splitting with limit -1 keeps empty ends, so two marks
        // give 3 pieces.
        Ui.until("two thumbnails", () -> Ui.texts().split("✕", -1).length == 3);
        Ui.tap("提交需求，等客服报价");

        Ui.waitToast("需求已发给客服");
        // A sent request moves the shell to tab 3, the fourth of its five tabs, where the chat is
        // shown.
        assertEquals(3, a.tabIndex());
        Ui.until("the request in the chat", () -> Ui.shows("📝 抄写需求"));
        List<Chat.Msg> m = s.chat.messages(s.accounts.byPhone("13800000002"));
        // Three messages: the text summary first, then one image message per photo, in the order
        // they were picked.
        assertEquals(3, m.size());
        // The 明天 chip turns into a due time of 20:00, and the summary counts the photos that
        // follow it.
        assertEquals("📝 抄写需求\n业务：教案抄写\n页数：30 页\n交期：明天 20:00 前\n加急：是\n补充：用黑色中性笔\n参考图：2 张（随后发）", m.get(0).body);
        assertEquals("[图片] a.png|image", m.get(1).body + "|" + m.get(1).kind);
        assertEquals("[图片] b.png|image", m.get(2).body + "|" + m.get(2).kind);
        // The image message carries the picture's data as well as its name.
        assertFalse(m.get(2).data.isEmpty());
    }
}
