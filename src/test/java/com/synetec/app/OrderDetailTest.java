/*
 * Exercises OrderActivity against orders prepared directly in the Backend: the detail cards and
 * timeline, the customer's answers to a sample and a delivery, the one-time review, attachments,
 * state conflicts and access between customers. The helpers push an order through the Backend's
 * steps in order (create, dispatch, grab, write, sample, progress, delivery). open() builds a
 * fresh OrderActivity for an id. The tests then read results from the order's status, its row
 * fields and the toasts.
 */
package com.synetec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.synetec.stub.Accounts;
import com.synetec.stub.Backend;
import com.synetec.stub.Orders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The order detail screen: cards and timeline, answers to a sample or a delivery, the review, the files. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
    /**
     * The signed-in customer. up() fetches its account so the helpers create orders in its name.
     */
    private static final String ME = "13800138000";
    private Backend s;
    private Accounts.Customer me;

    @Before public void up() throws Exception {
        s = Ui.server();
        Ui.signIn(ME);
        me = s.accounts.byPhone(ME);
    }

    @After public void down() { s.stop(); }

    private Orders.Order order(Accounts.Customer c) {
        // A 20-page order priced 120, which the cards show as ¥120.
        return s.orders.create(c, "教案", "物理教案", "物理教案第三章", 20, "2030-06-01T18:00:00", false, 120);
    }
    /**
     * The files are attachment ids from s.orders.file, listed on the sample.
     */
    private Orders.Order sampled(Accounts.Customer c, long... files) {
        Orders.Order o = s.orders.grab(s.orders.dispatch(order(c)), "王老师", "金牌");
        return s.orders.sample(s.orders.write(o), "第一页小样", files);
    }
    private Orders.Order delivered(long... files) {
        // Always builds on one of ME's orders, so the delivered order belongs to the signed-in
        // customer.
        return s.orders.delivery(s.orders.progress(sampled(me), "抄到第十页"), "已寄顺丰", files);
    }

    /** OrderActivity for the id (and act), read fresh from the server. */
    private OrderActivity open(long id, String act) {
        // Clearing the cache makes the screen load the server's current row instead of a copy kept
        // by an earlier screen. Resetting the toasts keeps an earlier toast from satisfying a
        // later check.
        Cache.ORDERS.clear();
        ShadowToast.reset();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("id", id);
        if (act != null) i.putExtra("act", act);
        OrderActivity a = Robolectric.buildActivity(OrderActivity.class, i).setup().get();
        // open() returns only after the loading text is gone, so the callers can search the
        // content straight away.
        Ui.until("the order", () -> !Ui.shows("正在读取…"));
        return a;
    }

    // The cards, the seven-step timeline, the writer's notes, and the action an `act` extra asks for.
    @Test public void detailCardsTimelineNotesAndAct() {
        Orders.Order o = delivered();
        // The act extra delivery_ok makes the screen open the acceptance sheet by itself, as the
        // wait on its text below checks.
        OrderActivity a = open(o.id, "delivery_ok");
        View root = a.getWindow().getDecorView();
        for (String t : new String[] {"物理教案第三章", "成品待您验收", "¥120", "写手 王老师", "待付款 ¥120",
                "成品已交付，等您验收", "写手留言", "第一页小样", "抄到第十页", "已寄顺丰", "单号 " + o.no()})
            assertTrue(t, Ui.find(root, t) != null);
        assertTrue(Ui.find(root, "20 页 · 金牌 写手") != null);
        // Each label in Ord.STEP_LABEL must appear at least once in the timeline.
        for (String step : Ord.STEP_LABEL) assertFalse(step, Ui.all(root, step).isEmpty());
        assertEquals(3, Ui.all(root, "未开始").size());   // 小样确认, 验收通过, 完成结算
        Ui.until("the act's sheet", () -> Ui.shows("验收通过后，款项会结算给写手。之后有问题仍可联系客服。"));

        // A short order (pending, no price) in a phone-sized window: the buttons below the timeline keep their height.
        RuntimeEnvironment.setQualifiers("w393dp-h851dp-xxhdpi");
        // A price of 0 leaves the order unpriced. The qualifiers set just before apply to this
        // activity, which is built after them, so it is laid out at phone size.
        root = open(s.orders.create(me, "教案", "物理教案", "短单", 20, "2030-06-01T18:00:00", false, 0).id, null).getWindow().getDecorView();
        // Layout has to finish before a view's height is read.
        Ui.settle(200);
        assertTrue(Ui.find(root, "问客服").getHeight() > 0);
    }

    // A sample sent back with a note, then accepted; a delivery refused with a note, then accepted.
    @Test public void answerSampleAndDelivery() {
        Orders.Order o = sampled(me);
        open(o.id, null);
        // The first tap opens the note sheet; the second, after typing, sends the note.
        Ui.tapLast("要改一下");
        Ui.type("字再大一点", "字再大一点");
        Ui.tapLast("要改一下");
        // The answer reaches the server asynchronously, so the status is polled. Sending a sample
        // back returns the order to writing and stores the note.
        Ui.until("sent back", () -> "writing".equals(o.status()));
        assertEquals("字再大一点", o.row.optString("sample_reject_note"));
        Ui.waitToast("已提交，客服会跟进");
        Ui.until("the note", () -> Ui.shows("小样退回原因"));

        // A new sample puts the order back up for confirmation. The screen is reopened so that it
        // reads this new state.
        s.orders.sample(o, "重写了");
        open(o.id, null);
        Ui.tapLast("小样可以，继续");
        Ui.tapLast("小样可以");
        Ui.waitToast("已确认，写手开始正式抄写");
        assertEquals("sample_ok", o.status());
        assertFalse(o.row.isNull("sample_ok_at"));

        // Recording progress and then a delivery moves the order to the acceptance step.
        s.orders.delivery(s.orders.progress(o, ""), "已寄出");
        open(o.id, null);
        Ui.tapLast("有问题");
        Ui.type("第 3 页", "第 3 页漏了一段");
        Ui.tapLast("有问题");
        // Refusing the delivery returns the order to progress and keeps the note in
        // delivery_reject_note.
        Ui.until("sent back", () -> "progress".equals(o.status()));
        assertEquals("第 3 页漏了一段", o.row.optString("delivery_reject_note"));

        s.orders.delivery(o, "补好了");
        // This screen's own window: an earlier screen's late reload may repaint it first.
        View root = open(o.id, null).getWindow().getDecorView();
        Ui.tapLast("验收通过");
        Ui.tapLast("验收通过");
        Ui.waitToast("验收通过，感谢信任");
        assertEquals("done", o.status());
        // One acceptance sets both delivery_ok_at and done_at, so the order goes straight to done.
        assertFalse(o.row.isNull("delivery_ok_at") || o.row.isNull("done_at"));
        Ui.until("the review card", () -> Ui.find(root, "这单还满意吗？") != null);
        // With the order done, no step is left marked 未开始.
        assertTrue(Ui.all(root, "未开始").isEmpty());
    }

    // A finished order reviewed (4 stars, a tag, a note, anonymous); the card then shows the stars. A second review is refused.
    @Test public void reviewOnce() {
        Orders.Order o = s.orders.done(delivered());
        open(o.id, null);
        Ui.tapLast("评价写手");
        // Stars are indexed from 0, so index 3 gives a 4-star rating.
        Ui.all("★").get(3).performClick();
        Ui.tapLast("字好看");
        Ui.type("写手的字怎么样", "字很工整");
        Ui.tapLast("☐ 匿名评价");
        Ui.tapLast("提交评价");
        Ui.waitToast("评价已提交，谢谢");
        assertEquals(4, o.row.optInt("review_stars"));
        assertEquals("[\"字好看\"]", o.row.optJSONArray("review_tags").toString());
        assertEquals("字很工整", o.row.optString("review_body"));
        assertTrue(o.row.optBoolean("review_anon"));
        // The card shows four filled stars and one empty one.
        Ui.until("the stars", () -> Ui.shows("★★★★☆") && Ui.shows("已评价"));

        // The act review opens the review sheet directly. Submitting again is refused, and the
        // stored rating stays at 4.
        open(o.id, "review");
        Ui.tapLast("提交评价");
        Ui.waitToast("这单已经评价过了");
        assertEquals(4, o.row.optInt("review_stars"));
    }

    // An image shown in its sheet; a pdf (two chunks) saved whole and opened.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void filesShownSavedOpened() throws Exception {
        // A 6×4 red PNG encoded in memory, so that the shown bitmap's width and one pixel can be
        // checked.
        Bitmap bm = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] pdf = new byte[40_000];
        // Seed 7 makes the 40,000 bytes the same on every run, and the next line overwrites the
        // first 8 bytes with a PDF header.
        new Random(7).nextBytes(pdf);
        System.arraycopy("%PDF-1.4".getBytes(), 0, pdf, 0, 8);
        Orders.Order o = order(me);
        s.orders.sample(o, "", s.orders.file(o, "image/png", png.toByteArray()));
        s.orders.delivery(o, "", s.orders.file(o, "application/pdf", pdf));
        open(o.id, null);

        Ui.tapLast("🖼 小样");
        Ui.until("the image", () -> Ui.shows("长按图片可以保存到相册"));
        List<View> iv = new ArrayList<>();
        // Walks up from the hint text until an ancestor's first child is an ImageView; that child
        // is the image being shown.
        for (View v = Ui.find("长按图片"); iv.isEmpty(); v = (View) v.getParent())
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof ImageView) iv.add(((ViewGroup) v).getChildAt(0));
        ImageView img = (ImageView) iv.get(0);
        // The attachment is decoded asynchronously, so the test waits for a drawable before
        // reading it.
        Ui.until("decoded", () -> img.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(2, 2));
        Ui.tapLast("保存到手机");
        // The toast names a .jpg file, while the next started activity carries the attachment's
        // own type, image/png.
        Ui.waitToast(".jpg");
        assertEquals("image/png", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getType());

        Ui.tapLast("🖼 成品");
        Ui.waitToast(".pdf");
        // The toast text after the 已保存到： prefix is the saved path. The file must match all 40,000
        // bytes, so the pieces were joined in order.
        String path = Ui.toast().substring("已保存到：".length());
        assertArrayEquals(pdf, Files.readAllBytes(Paths.get(path)));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The pdf reaches the viewer through a content: URI, not a file path.
        assertEquals("content", view.getData().getScheme());
    }

    // The state decides: an answer in the wrong state is not_allowed, a repeated one is already.
    @Test public void confirmNotAllowedThenAlready() {
        // After write() the order is in writing, where confirming a sample does not apply.
        Orders.Order o = s.orders.write(order(me));
        open(o.id, "sample_ok");
        Ui.tapLast("小样可以");
        Ui.waitToast("当前状态不能做这个操作");
        assertEquals("writing", o.status());

        // Once a sample exists, the first confirmation succeeds and a repeat gets the
        // already-handled toast, with the status left at sample_ok.
        s.orders.sample(o, "");
        open(o.id, "sample_ok");
        Ui.tapLast("小样可以");
        Ui.waitToast("已确认");
        open(o.id, "sample_ok");
        Ui.tapLast("小样可以");
        Ui.waitToast("已经处理过了");
        assertEquals("sample_ok", o.status());
    }

    // Another customer's order is not found, and a file of theirs is refused even when listed on my order.
    @Test public void strangersOrderAndFileRefused() {
        // Api.cid identifies the signed-in customer. signIn changes it asynchronously, so the test
        // waits for it to change and then to change back.
        String mine = Api.cid;
        Ui.signIn("13900139000");
        Ui.until("switched", () -> !Api.cid.equals(mine));
        Accounts.Customer other = s.accounts.byPhone("13900139000");
        Orders.Order theirs = order(other);
        // The file belongs to the other customer's order.
        long f = s.orders.file(theirs, "image/png", new byte[] {1, 2, 3});
        Ui.signIn(ME);
        Ui.until("back", () -> Api.cid.equals(mine));

        open(theirs.id, null);
        assertTrue(Ui.shows("没找到这张单"));
        // Listing that file on one of my own samples does not grant access: opening it gives the
        // no-permission toast.
        open(sampled(me, f).id, null);
        Ui.tapLast("🖼 小样");
        Ui.waitToast("没有权限看这个附件");
    }
}
