/*
 * Tests paying an order from OrderActivity: WeChat and Alipay online payments, and a transfer
 * proof with a screenshot, checked against the Backend's pay records. The static testResult fields
 * on WXAPIFactory and PayTask set the answers the two payment flows get. tearDown puts them back
 * so one test's setting does not reach the next. WeChat's answer arrives by building
 * WXPayEntryActivity from the intent the app started. Each test starts from a fresh ¥100 order.
 */
package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.synetec.app.wxapi.WXPayEntryActivity;
import com.synetec.stub.Backend;
import com.synetec.stub.Orders;
import com.synetec.stub.Pay;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Online pay (WeChat, Alipay) and a transfer proof, through OrderActivity and PaySheet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayTest {
    private Backend s;
    private Orders.Order o;

    @Before public void setUp() throws Exception {
        s = Ui.server();
        Ui.signIn("13800000008");
        // Priced 100, so the bill offers a ¥30 deposit or ¥100 in full.
        o = s.orders.create(s.accounts.byPhone("13800000008"), "教案", "", "语文教案", 10, "2030-01-01T18:00:00", false, 100);
    }

    @After public void tearDown() {
        s.stop();
        WXAPIFactory.testResult = -2;
        PayTask.testResult = "6001";
    }

    private OrderActivity open(String act) {
        // The act pay opens the pay sheet straight away; a null act opens the plain detail.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("id", o.id).putExtra("act", act);
        return Robolectric.buildActivity(OrderActivity.class, i).setup().get();
    }

    /** The screen shows the order unpaid; then ¥30 is paid elsewhere, so the screen's copy is stale. */
    private OrderActivity openPaidElsewhere() {
        OrderActivity a = open(null);
        Ui.until("pay card", () -> Ui.shows("去支付 ¥100"));
        synchronized (s) { o.put("paid", 30.0); }
        return a;
    }

    /** WeChat hands its answer to WXPayEntryActivity, as the WeChat app would. */
    private static void wechatAnswers() {
        Intent[] in = new Intent[1];
        // Polls until the app starts an activity. The one-slot array lets the lambda hand that
        // intent out.
        Ui.until("WeChat to start", () -> (in[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(WXPayEntryActivity.class.getName(), in[0].getComponent().getClassName());
        // Building the entry activity from the app's own intent is what delivers the payment
        // result back to the app.
        Robolectric.buildActivity(WXPayEntryActivity.class, in[0]).setup();
        Ui.settle(100);
    }

    @Test public void onlineUnpaidByWechatThenAlipay() {
        open("pay");
        Ui.until("bill", () -> Ui.shows("先付定金 ¥30") && Ui.shows("一次付清 ¥100"));
        Ui.tap("立即支付 ¥30");
        wechatAnswers();
        Ui.waitToast("已取消支付");
        Pay.Payment t = s.pay.lastTrade(o.id);
        // The cancelled attempt leaves a pending deposit trade of 30 over WeChat.
        assertEquals("deposit wechat 30.0 pending", t.kind + " " + t.channel + " " + t.amount + " " + t.status);

        // Cleared so that the next wait needs a new cancel toast.
        ShadowToast.reset();
        Ui.tap("支付宝");
        Ui.tap("重新支付");
        Ui.waitToast("已取消支付");
        // The Alipay retry makes a new trade instead of reusing the WeChat one. The retry button
        // is enabled again, and nothing counts as paid.
        assertNotSame(t, s.pay.lastTrade(o.id));
        assertEquals("alipay", s.pay.lastTrade(o.id).channel);
        assertTrue(Ui.find("重新支付").isEnabled());
        assertEquals(0, o.paid(), 0);
    }

    @Test public void balancePaidOnline() {
        // With this result the WeChat flow goes on to confirm the payment below.
        WXAPIFactory.testResult = 0;
        openPaidElsewhere();
        Ui.tap("去支付 ¥100");
        // With 30 already paid, the bill offers only the remaining 70 as a balance, with no
        // deposit.
        Ui.until("bill", () -> Ui.shows("付清尾款 ¥70"));
        assertFalse(Ui.shows("先付定金"));
        Ui.tap("立即支付 ¥70");
        wechatAnswers();
        // The app polls the trade until the server marks it paid. The total then reads 30 + 70 =
        // 100.
        Ui.until("polling", () -> Ui.shows("正在确认支付结果"));
        Pay.Payment t = s.pay.lastTrade(o.id);
        assertEquals("balance 70.0", t.kind + " " + t.amount);
        assertTrue(s.pay.tradePaid(t.no));
        Ui.waitToast("支付成功，已付 ¥100");
        assertEquals(100, o.paid(), 0);
        Ui.until("order repainted", () -> Ui.shows("已付清") && !Ui.shows("去支付"));
    }

    @Test public void transferProofWithScreenshotThenSecondRefused() throws Exception {
        OrderActivity a = openPaidElsewhere();
        Ui.tap("去支付 ¥100");
        Ui.tap("已经转过账了");                 // sheet A stays open below
        // Sheet A was read after the 30 was paid, so it shows a balance of 70 and no deposit.
        assertTrue(Ui.shows("尾款 ¥70") && !Ui.shows("定金 ¥30"));
        Ui.tap("去支付 ¥100");
        Ui.tap("已经转过账了");                 // sheet B

        Ui.tap("上传转账截图");
        ShadowActivity sa = shadowOf(a);
        // The picker result is a PNG file.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Ui.png("shot.png", Color.RED))));
        Ui.waitToast("凭证已加上");
        Ui.tap("我付好了");                    // reference left empty
        Ui.waitToast("已提交 ¥70");
        Pay.Payment p = s.pay.pending(o.id);
        // The reference was left empty, so the joined text ends with a space.
        assertEquals("balance 70.0 ", p.kind + " " + p.amount + " " + p.ref);
        byte[] jpg = Base64.getDecoder().decode(p.proof);
        // The stored proof is a base64 JPEG, as its FF D8 start marker shows, although a PNG was
        // picked.
        assertEquals(0xFFD8, (jpg[0] & 0xFF) << 8 | jpg[1] & 0xFF);

        Ui.tap("我付好了");                    // sheet A, read before the first proof
        Ui.waitToast("已经有一笔在等客服核对");
        // The second proof is refused, and the pending payment is still the same object.
        assertSame(p, s.pay.pending(o.id));
        Ui.tap("去支付 ¥70");
        // The pay button now leads to the pending notice instead of a new bill.
        Ui.until("pending shown", () -> Ui.shows("已提交 ¥70 的付款，等客服核对到账"));
    }
}
