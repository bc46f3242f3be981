package com.synetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.synetec.stub.Accounts;
import com.synetec.stub.Backend;
import com.synetec.stub.Chat;
import com.synetec.stub.Orders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The support chat on the 消息 tab (and the draft a service page leaves there), the backend stand-in behind Api. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Backend s;
    private Accounts.Customer me;
    private MainActivity shell;

    @Before public void up() throws Exception {
        s = Ui.server();
        Ui.signIn("13800000001");
        me = s.accounts.byPhone("13800000001");
    }

    @After public void down() { s.stop(); }

    @Test public void sendsTextQuickQuestionsAndEmojiAndRetriesAFailedSend() throws Exception {
        chat(Ui.main());
        say("你好，想抄一份教案");
        Ui.tap("多久能写好？");
        Ui.until("the quick question", () -> sent().contains("多久能写好？"));
        assertEquals("加急下单", s.chat.topic(me));
        Ui.type("说清要抄什么", "好的");
        Ui.tap("😊");
        Ui.tap("👍");
        say(null);
        assertTrue(sent().get(2).contains("👍") && sent().get(2).contains("好的"));
        assertEquals("a text without keywords keeps the topic", "加急下单", s.chat.topic(me));

        Backend gone = new Backend(0);
        Api.base = gone.url();
        gone.stop();
        Ui.type("说清要抄什么", "在吗");
        Ui.tap("发送");
        Ui.until("the failed send", () -> Ui.shows("没发出去 · 点这里重发"));
        assertTrue(Ui.toast().startsWith("没发出去："));
        Api.base = s.url();
        Ui.tap("没发出去 · 点这里重发");
        Ui.until("the resent message", () -> sent().contains("在吗") && !Ui.shows("没发出去") && !Ui.shows("发送中"));
        assertEquals(4, sent().size());
    }

    @Test public void longPressQuotesCopiesForwardsTranslatesSelectsAndSavesFavourites() {
        MainActivity a = Ui.main();
        chat(a);
        s.chat.post(me, "请问要抄几页？");
        Ui.longTap("请问要抄几页？");
        Ui.tap("❝ 引用");
        assertTrue(Ui.shows("引用：请问要抄几页？"));
        Ui.type("说清要抄什么", "20 页");
        say(null);
        assertEquals("【引用】请问要抄几页？\n——— 回复 ———\n20 页", sent().get(0));

        Ui.longTap("请问要抄几页？");
        Ui.tap("📋 复制");
        assertEquals("请问要抄几页？", clip(a));
        Ui.longTap("请问要抄几页？");
        Ui.tap("↗ 转发");
        Intent fw = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, fw.getAction());
        assertEquals("请问要抄几页？", fw.getStringExtra(Intent.EXTRA_TEXT));
        Ui.longTap("请问要抄几页？");
        Ui.tap("🔤 翻译");
        assertEquals("请问要抄几页？", started().getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        Ui.longTap("请问要抄几页？");
        Ui.tap("☑ 多选");
        Ui.tap("20 页");
        assertTrue(Ui.shows("已选 2 条"));
        Ui.tap("复制");
        assertEquals("请问要抄几页？\n20 页", clip(a));
        Ui.tap("取消");
        assertFalse(Ui.shows("已选"));

        Ui.longTap("请问要抄几页？");
        Ui.tap("⭐ 收藏");
        Ui.waitToast("已收藏");
        Ui.tap("＋");
        Ui.tap("收藏");
        Ui.tap("请问要抄几页？");   // the row of 我的收藏, the topmost window
        Ui.until("the favourite sent", () -> sent().contains("请问要抄几页？"));
    }

    @Test public void confirmsAStaffInvitationIntoAnOrderAndOpensItFromItsCard() throws Exception {
        MainActivity a = Ui.main();
        chat(a);
        // The invitation's answer waits until the chat has repainted (multi-select) under its loading card.
        CountDownLatch gate = new CountDownLatch(1);
        Field fns = Backend.class.getDeclaredField("fns");
        fns.setAccessible(true);
        Backend.Fn get = (Backend.Fn) ((Map<?, ?>) fns.get(s)).get("invite_get");
        s.fn("invite_get", x -> { gate.await(); return get.call(x); });
        s.chat.post(me, "报价马上发您");
        s.chat.invite(me, Backend.obj("cat", "教案抄写", "title", "语文教案", "pages", 30, "urgent", false,
                "price", 150.0, "remark", "", "address", ""), "");
        Ui.until("the loading card", () -> Ui.shows("正在读取报价…"));
        Ui.longTap("报价马上发您");
        Ui.tap("☑ 多选");
        gate.countDown();
        Ui.until("the quote in the shown card", () -> Ui.shows("核对并下单"));
        Ui.tap("取消");
        Ui.tap("核对并下单");
        Ui.type("方便客服联系您", "123");
        Ui.tap("确认下单");
        Ui.waitToast("填一下能联系到您的手机或微信");
        assertTrue(s.orders.mine(me).isEmpty());
        Ui.type("方便客服联系您", "wx_lihua");
        Ui.type("自取可留空", "北京市海淀区");
        Ui.type("例如：用黑色中性笔", "字迹工整");
        Ui.tap("确认下单");
        Ui.waitToast("下单成功");
        Orders.Order o = s.orders.mine(me).get(0);
        assertEquals("语文教案", o.row.optString("title"));
        assertEquals("wx_lihua|北京市海淀区|字迹工整", o.row.optString("contact") + "|" + o.row.optString("address") + "|" + o.row.optString("note"));
        Ui.until("the card with its order no", () -> Ui.shows("✅ 已下单 " + o.no()) && a.orderById(o.id) != null);
        Ui.settle(400);
        assertEquals("the order opens by itself", o.id, started().getLongExtra("id", 0));
        Ui.tap("查看订单");
        Intent i = started();
        assertEquals(o.id, i.getLongExtra("id", 0));
        OrderActivity oa = Robolectric.buildActivity(OrderActivity.class, i).setup().get();
        Ui.until("the order page", () -> Ui.find(oa.getWindow().getDecorView(), o.no()) != null);

        s.chat.cancel(s.chat.invite(me, Backend.obj("cat", "作业抄写"), ""));
        Ui.until("the withdrawn invitation", () -> Ui.find(a.getWindow().getDecorView(), "已被客服撤回") != null);
    }

    @Test public void linksAnActiveOrderIntoTheChatAndOpensItFromTheBar() {
        Orders.Order o = s.orders.create(me, "教案", "语文教案", "语文教案", 20, null, false, 100).put("status", "writing");
        chat(Ui.main());
        Ui.until("the link bar", () -> Ui.shows("本会话关联 " + o.no()));
        Ui.tap("＋");
        Ui.tap("发订单");
        Ui.tap(o.no() + " · 语文教案");
        Ui.until("the link card", () -> sent().contains("🔗 关联订单｜" + o.no()) && Ui.shows("🔗 关联订单"));
        Ui.tap("查看 ›");
        Intent i = started();
        assertEquals(OrderActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(o.id, i.getLongExtra("id", 0));
    }

    @Test public void aServicePageHandsItsDraftToTheChatNotTheListOfGroups() {
        s.writers.openGroup(s.orders.create(me, "作业", "", "寒假作业", 40, null, false, 200));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.settle(500);
        Robolectric.buildActivity(BizActivity.class, new Intent().putExtra("cat", "教案").putExtra("sub", "语文教案")).setup();
        Ui.tap("联系客服");
        main.newIntent(started());
        Ui.settle(1500);   // the tab's first loads, groups included, are back
        assertEquals(3, main.get().tabIndex());
        assertNotNull("the chat, not the conversation list, shows the draft",
                Ui.find(main.get().getWindow().getDecorView(), "我想咨询「语文教案」，麻烦报个价和交期。"));
    }

    /* ===== helpers ===== */

    /** Taps the bottom bar's 消息 tab and waits for the chat. */
    private void chat(MainActivity a) {
        shell = a;
        Ui.tapLast("消息");
        Ui.until("the chat", () -> Ui.shows("说清要抄什么"));
    }

    /** Types the text (null: keeps the input), taps 发送 and waits until it has gone out. */
    private void say(String text) {
        if (text != null) Ui.type("说清要抄什么", text);
        int n = sent().size();
        Ui.tap("发送");
        Ui.until("the message sent", () -> sent().size() > n && !Ui.shows("发送中") && !sending());
    }

    /** Whether the chat still waits for a send's answer: a pull may clear 发送中 first, and a send meanwhile is refused. */
    private boolean sending() {
        try {
            Field screens = MainActivity.class.getDeclaredField("screens"), busy = ChatScreen.class.getDeclaredField("busy");
            screens.setAccessible(true); busy.setAccessible(true);
            return busy.getBoolean(((Object[]) screens.get(shell))[3]);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** The customer's messages in the stand-in's conversation, oldest first. */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Chat.Msg m : s.chat.messages(me)) if (m.sender.equals("customer")) out.add(m.body);
        return out;
    }

    /** The latest activity started, the queue drained. */
    private static Intent started() {
        Intent i, last = null;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) last = i;
        return last;
    }

    private static String clip(Context c) {
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }
}
