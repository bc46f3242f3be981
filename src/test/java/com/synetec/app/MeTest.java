/*
 * Tests the 我的 tab of MainActivity against a fresh stub Backend per test. The tests seed the
 * customer and orders in the stub, open the tab, and check the profile header, counts, tier
 * progress and shortcuts. They also cover the avatar flows (gallery, camera, default) and the name
 * and phone edits, reading the saved state back from the stub's customer record.
 */
package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetec.stub.Accounts;
import com.synetec.stub.Backend;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The 我的 tab. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    private static final String PHONE = "13800138000";
    private Backend server;

    @Before public void up() throws Exception { server = Ui.server(); }
    @After public void down() { server.stop(); }

    /** Signs in by phone and opens 我的; the customer is me(). */
    private MainActivity open() {
        Ui.signIn(PHONE);
        MainActivity a = Ui.main();
        Ui.tapLast("我的");
        return a;
    }
    /**
     * Looked up afresh each call, so it always reflects the stub's current record for the
     * signed-in key.
     */
    private Accounts.Customer me() { return server.accounts.byKey(Api.cid); }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the badge is checked by its pixels
    @Test public void headerStatsTierAndShortcuts() {
        Ui.signIn(PHONE);
        me().name = "王老师";
        for (int i = 0; i < 3; i++)
            server.orders.create(me(), "教案", "小学教案", "小学教案", 20, "2030-01-01T18:00:00", false, 40).put("status", "done").put("paid", 40.0);
        server.orders.create(me(), "作业", "日常作业", "日常作业", 10, "2030-01-01T18:00:00", false, 30).put("status", "writing");
        server.orders.create(me(), "笔记", "课堂笔记", "课堂笔记", 10, "2030-01-01T18:00:00", false, 30).put("status", "sample");
        // This order is left with its default status, and it is the one the 待派单 shortcut lists
        // later.
        server.orders.create(me(), "罚抄", "罚抄 N 遍", "罚抄", 5, "2030-01-01T18:00:00", false, 0);
        MainActivity a = Ui.main();
        Ui.tapLast("我的");
        Ui.until("the profile", () -> Ui.shows("王老师") && Ui.shows("铜牌梨友"));
        assertTrue(Ui.shows("客户编号 " + me().code));
        assertTrue(Ui.texts().contains("2\n进行中\n4\n待我确认\n3\n已完成\n¥120\n累计消费"));
        // three orders done, the spend not yet met (MeScreen:376 once said 「再 0 单升」)
        assertTrue(Ui.shows("再 ¥180 升 银牌梨友"));
        assertTrue(Ui.shows("小样加急"));
        assertEquals(40, Api.mProgress);
        // The 待派单 count badge draws whole, past the icon's corner: red at its right end and its top.
        List<TextView> l = Ui.all("待派单");
        // From the last 待派单 label: its parent's first child is the icon box, and that box's second
        // child is the badge.
        View badge = ((ViewGroup) ((ViewGroup) l.get(l.size() - 1).getParent()).getChildAt(0)).getChildAt(1);
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        badge.getLocationInWindow(at);
        // Red three pixels in from the badge's right edge at mid-height shows the badge was drawn
        // to its full width, not clipped.
        assertEquals(0xFFDC2626, shot.getPixel(at[0] + badge.getWidth() - 3, at[1] + badge.getHeight() / 2));
        assertEquals(0xFFDC2626, shot.getPixel(at[0] + badge.getWidth() / 2, at[1] + 2));   // and round at its top

        Ui.tapLast("待派单");
        // The shortcut switches to tab 1 filtered to pending orders, while 查看全部 shows them all.
        assertEquals(1, a.tabIndex());
        assertTrue(Ui.shows("罚抄") && !Ui.shows("日常作业"));
        Ui.tapLast("我的");
        Ui.tap("查看全部");
        assertEquals(1, a.tabIndex());
        assertTrue(Ui.shows("日常作业"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picked pictures need real pixels
    @Test public void avatarFromGalleryCameraAndBack() throws Exception {
        MainActivity a = open();
        ShadowActivity sa = shadowOf(a);
        Ui.tap("设置");
        Ui.tap("换头像");
        Ui.tap("从相册选");
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Ui.png("red.png", 0xFFFF0000))));
        // The picked image is saved as a base64 JPEG data URL on the stub customer.
        Ui.until("the gallery avatar saved", () -> me().avatar.startsWith("data:image/jpeg;base64,"));
        Ui.waitToast("已保存");
        String first = me().avatar;
        assertEquals(first, Api.avatar);

        Ui.tap("设置");
        Ui.tap("已设置");
        Ui.tap("拍一张");
        Intent shot = sa.getNextStartedActivityForResult().intent;
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a blue PNG under the file name from EXTRA_OUTPUT, standing in for what a camera
        // app would write.
        Ui.png(out.getLastPathSegment(), 0xFF0000FF);   // what the camera app writes
        // The camera returns no data intent, so the app must read the file it named.
        sa.receiveResult(shot, Activity.RESULT_OK, null);
        Ui.until("the photo avatar saved", () -> me().avatar.startsWith("data:image/jpeg") && !me().avatar.equals(first));

        Ui.tap("设置");
        Ui.tap("换头像");
        Ui.tap("用回默认头像");
        // The default avatar is stored as an empty string.
        Ui.until("the default avatar", () -> me().avatar.isEmpty());
        Ui.waitToast("已保存");
        assertEquals("", Api.avatar);
    }

    @Test public void editNameAndPhone() {
        open();
        Ui.tap("设置");
        Ui.tap("称呼与手机号");
        Ui.type("例如：王老师", "王老师");
        // The typed spaces are dropped before saving, giving 11 digits.
        Ui.type("11 位手机号", "139 0013 9000");
        Ui.tap("保存");
        Ui.until("both saved", () -> "13900139000".equals(me().phone));
        Ui.waitToast("已保存");
        assertEquals("王老师", me().name);
        assertTrue(Ui.shows("王老师"));
    }

    /** MeScreen:613-633 once called bindPhone("") here and showed 保存失败 though the name was saved. */
    @Test public void nameAloneWithNoPhoneBound() {
        Api.init(RuntimeEnvironment.getApplication());
        // Creates an anonymous customer with no phone bound.
        Api.ensureId(new Api.Cb() {
            public void ok(JSONObject r) { }
            public void err(String m) { throw new AssertionError(m); }
        });
        Ui.until("an anonymous customer", Api::logged);
        Ui.main();
        Ui.tapLast("我的");
        Ui.tap("设置");
        Ui.tap("称呼与手机号");
        Ui.type("例如：王老师", "小王");
        Ui.tap("保存");
        Ui.until("the name saved", () -> "小王".equals(me().name));
        // Waits for a toast whose text is not the string null.
        Ui.until("the answer", () -> !Ui.toast().equals("null"));
        assertEquals("已保存", Ui.toast());
        // Saving the name alone leaves the phone empty.
        assertEquals("", me().phone);
    }

    @Test public void entries() {
        MainActivity a = open();
        Ui.tap("❓ 常见问题");
        Ui.tap("现在就说需求");
        // Tab 3 is where the demand and customer-service entries lead.
        assertEquals(3, a.tabIndex());
        Ui.tapLast("我的");
        Ui.tap("🔒 保密与售后");
        assertTrue(Ui.shows("免费返工"));
        Ui.tap("取消");
        Ui.tap("企业批量");
        Ui.tap("找企业对接人");
        assertEquals(3, a.tabIndex());
        Ui.tapLast("我的");
        Ui.tap("成为写手");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Becoming a writer opens the writer web page in a browser.
        assertEquals("https://writer.example/writer.html", web.getDataString());
        Ui.tap("设置");
        Ui.tap("消息提醒");
        Ui.waitToast("通知");
        Ui.tap("联系客服");
        assertEquals(3, a.tabIndex());
    }
}
