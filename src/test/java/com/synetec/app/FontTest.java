/*
 * Drives the handwriting picker under Robolectric against a fresh stub Backend per test. Each test
 * seeds writers and orders in the stub, then opens FontActivity from the intent that the order
 * screen or the chat started. It taps through the cards and confirm dialogs, then checks both the
 * screen text and the stub's order row. Robolectric does not route results back on its own, so
 * each test hands FontActivity's result to its launcher with receiveResult.
 */
package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import com.synetec.stub.Accounts;
import com.synetec.stub.Backend;
import com.synetec.stub.Orders;
import com.synetec.stub.Writers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Choose and lock a writer's handwriting, from an order and from the chat; refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontTest {
    /**
     * The stub server, started in up and stopped in down for every test.
     */
    private Backend s;
    /**
     * The signed-in customer, looked up by Api.cid, so signIn must run before the lookup.
     */
    private Accounts.Customer c;

    @Before public void up() throws Exception { s = Ui.server(); Ui.signIn("13800001111"); c = s.accounts.byKey(Api.cid); }
    @After public void down() { s.stop(); }

    /** From a grabbed order: its writer's own samples (read in chunks); one asked and dropped, another card tapped, then 选它 locks that one. */
    @Test public void lockFromOrder() {
        // Only this writer gets samples. The second writer makes sure the order view shows the
        // grabbed writer's samples alone.
        Writers.Writer w = s.writers.addWriter("小林", "gold", 96, 30, "楷书", "行楷");
        s.writers.addSample(w, "楷书", "image/jpeg", photo());
        s.writers.addSample(w, "行楷", "image/jpeg", photo());
        s.writers.addWriter("阿楷", "new", 99, 1, "楷书");
        Orders.Order o = s.orders.create(c, "教案", "教案抄写", "语文教案", 12, null, false, 72);
        // A grabbed status with a writer name is what makes the order screen offer the font-choice
        // button.
        o.put("status", "grabbed").put("writer_name", "小林");
        OrderActivity oa = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("id", o.id)).setup().get();
        Ui.tap("选字迹，安排开工");
        // FontActivity is built from the very intent the order screen started, so it gets the same
        // extras.
        IntentForResult f = shadowOf(oa).getNextStartedActivityForResult();
        assertEquals(94, f.requestCode);
        FontActivity fa = Robolectric.buildActivity(FontActivity.class, f.intent).setup().get();
        Ui.until("his samples", () -> Ui.shows("本单已由 小林 接单 · 只显示他自己上传的 2 张字迹"));
        // The label sits three levels below its card, and the card's first child is the thumbnail,
        // so this depends on the card layout.
        ImageView thumb = (ImageView) ((ViewGroup) Ui.find("行楷").getParent().getParent().getParent()).getChildAt(0);
        Ui.until("sample photo", () -> thumb.getDrawable() instanceof BitmapDrawable);
        // 120 is the width photo() produces, so the chunked download arrived whole and decoded.
        assertEquals(120, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        Ui.tap("选它");                      // the 楷书 card's button: asks
        Ui.tap("再看看");
        Ui.tap("行楷");                      // the other card
        Ui.tapLast("选它");                     // the bottom bar
        Ui.tap("确定");
        Ui.until("locked", () -> Ui.shows("小林 老师将为您服务"));
        Ui.tap("知道了");
        // The stub row shows the lock: the chosen font, writing status, and a level label derived
        // from the writer's gold tier.
        assertEquals("行楷", o.row.optString("font"));
        assertEquals("writing", o.status());
        assertEquals("金牌", o.row.optString("level"));
        Intent r = shadowOf(fa).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(fa).getResultCode());
        assertTrue(r.getLongExtra(FontActivity.EX_GID, 0) > 0);
        assertTrue(r.getStringExtra(FontActivity.EX_MSG).endsWith("🔒 已锁定 · 订单 " + o.no() + " · 小林 老师"));
        // Hands the picker's result back so the order screen can refresh out of its choose-font
        // state.
        shadowOf(oa).receiveResult(f.intent, Activity.RESULT_OK, r);
        Ui.until("order moved on", () -> !Ui.shows("选字迹，安排开工") && Ui.shows("金牌 写手"));
    }

    /** From the chat (＋ 选字迹): the catalogue photos, a template locked to an online writer who writes it, sent back as a font card. */
    @Test public void lockFromChat() {
        s.writers.addWriter("阿楷", "silver", 90, 8, "楷书");
        s.writers.addWriter("阿行", "new", 80, 2, "行楷");
        MainActivity m = Ui.main();
        Ui.tapLast("消息");
        Ui.tap("＋");
        Ui.tap("选字迹");
        IntentForResult f = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(93, f.requestCode);
        FontActivity fa = Robolectric.buildActivity(FontActivity.class, f.intent).setup().get();
        // Both seeded writers are online, hence the count of 2.
        Ui.until("live styles", () -> Ui.shows("2 位写手在接单"));
        TextView name = Ui.find("流畅行楷");
        ImageView photo = (ImageView) ((ViewGroup) name.getParent().getParent().getParent()).getChildAt(0);
        Ui.until("real-04.jpg", () -> photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        Ui.tap("流畅行楷");
        Ui.tapLast("选它");
        Ui.tap("确定");
        Ui.until("locked", () -> Ui.shows("阿行 老师将为您服务"));
        Ui.tap("知道了");
        // A lock from the chat creates a new order, the customer's only one.
        Orders.Order o = s.orders.mine(c).get(0);
        assertEquals("流畅行楷", o.row.optString("font"));
        assertEquals("阿行", o.row.optString("writer_name"));
        // Passes the picker's result code and intent on to the chat, which posts them as a font
        // card.
        shadowOf(m).receiveResult(f.intent, shadowOf(fa).getResultCode(), shadowOf(fa).getResultIntent());
        Ui.until("font card", () -> Ui.shows("✍️ 字迹要求"));
        assertFalse(Ui.shows("字迹选择｜"));
    }

    /** A closed order answers order_closed; with no writer online the lock answers no_writer and makes no order. */
    @Test public void lockRefused() {
        Writers.Writer w = s.writers.addWriter("阿楷", "gold", 90, 8, "楷书");
        // With the only writer offline, a chat-side lock has nobody to assign.
        s.writers.setOnline(w, false);
        Orders.Order done = s.orders.create(c, "作业", "作业抄写", "作文", 3, null, false, 15).put("status", "done");
        // Opened by order number for an order already done, so the lock is refused.
        Robolectric.buildActivity(FontActivity.class, new Intent().putExtra("no", done.no())).setup();
        lock("工整楷书");
        Ui.waitToast("这张单已经结束或字迹已锁定");
        // With no extras the picker runs in chat mode, which creates a new order.
        Robolectric.buildActivity(FontActivity.class).setup();
        Ui.until("no writer", () -> Ui.shows("暂时没有写手在线"));
        lock("工整楷书");
        Ui.waitToast("这种字迹现在正好没有写手能接");
        // Only the done order exists, so the refused lock created none.
        assertEquals(1, s.orders.mine(c).size());
    }

    /**
     * Selects a card, presses the bottom-bar button and confirms.
     */
    private static void lock(String font) { Ui.tap(font); Ui.tapLast("选它"); Ui.tap("确定"); }

    /** A 120×90 photo of noise: some 30 KB of JPEG, several chunks of sample_get. */
    private static byte[] photo() {
        int[] px = new int[120 * 90];
        Random r = new Random(7);
        // The fixed seed makes the noise, and so the JPEG size, the same on every run. The alpha
        // bits are set so every pixel is opaque.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | r.nextInt(0x1000000);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, 120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, o);
        return o.toByteArray();
    }
}
