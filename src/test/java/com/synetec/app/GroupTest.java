/*
 * Exercises an order's group chat under Robolectric against a stub Backend. Setup signs in a
 * customer, adds a writer, and puts an order in writing state with that writer. It then opens the
 * group and posts one writer message, so every test starts with that history. The tests drive
 * GroupActivity by typing, tapping and feeding activity results. They finish by comparing the
 * screen, and the stub's record of what the writer saw, with the messages sent.
 */
package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity;

/** The order's group chat, listed in 消息 and opened from the order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupTest {
    /**
     * Used for permissions, the package manager, the clipboard and the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend s;
    private Orders.Order o;
    /**
     * The group id from openGroup, used to post, set the checklist and read back what the writer
     * saw.
     */
    private long gid;

    @Before public void up() throws Exception {
        s = Ui.server();
        Ui.signIn("13800002222");
        Accounts.Customer c = s.accounts.byKey(Api.cid);
        s.writers.addWriter("小林", "gold", 96, 30, "楷书");
        o = s.orders.create(c, "教案", "教案抄写", "语文教案", 12, null, false, 72).put("status", "writing").put("writer_name", "小林");
        gid = s.writers.openGroup(o);
        s.writers.post(gid, "writer", "", "老师在，随时问");
    }
    @After public void down() { s.stop(); }

    /** Listed with its unread message; opened from the order; a text, a phone number (blocked), an image and a voice clip sent. */
    @Test public void talkInGroup() throws Exception {
        Ui.main();
        Ui.tapLast("消息");
        // The customer's list shows this group with the writer's message counted as unread.
        Ui.until("group row", () -> Ui.shows(o.no()) && Ui.shows("2 个会话 · 1 条未读") && Ui.shows("小林：老师在，随时问"));
        OrderActivity oa = Robolectric.buildActivity(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("id", o.id)).setup().get();
        Ui.tap("进群沟通");
        GroupActivity ga = Robolectric.buildActivity(GroupActivity.class, shadowOf(oa).getNextStartedActivity()).setup().get();
        Ui.until("history", () -> Ui.shows("老师在，随时问") && Ui.shows(o.no() + "(3)"));
        // Reloads the group list after the group was opened, which must have cleared the unread
        // count.
        Groups.load(true, null);
        Ui.until("read", () -> Groups.loaded && Groups.unread == 0);

        // Two checklist items, one ticked, are what the 1/2 progress line reflects.
        s.writers.checklist(gid, "字迹", "楷书", true);
        s.writers.checklist(gid, "页数", "12 页", false);
        Ui.type("说点什么", "老师好，周五能交吗");
        Ui.tap("发送");
        Ui.until("sent, checklist", () -> Ui.shows("老师好，周五能交吗") && Ui.shows("开工前确认清单   1/2"));
        Ui.type("说点什么", "急的话打我 138-1234-5678");
        Ui.tap("发送");
        // A message with a phone number is refused, with a toast and a blocked-line notice in
        // place of the text.
        Ui.waitToast("消息里有手机号，已被拦截");
        Ui.until("blocked line", () -> Ui.shows("⛔ 已被系统拦截：手机号"));

        Ui.tap("＋");
        Ui.tap("图片");
        // Feeds the image picker a red PNG as if chosen from the gallery.
        shadowOf(ga).receiveResult(shadowOf(ga).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Ui.png("page.png", Color.RED))));
        Ui.until("image shown", () -> photo(ga.getWindow().getDecorView()));

        // The permission and the microphone feature must both be present, or the hold-to-talk path
        // is not taken.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Ui.tap("🎤");
        View hold = Ui.find("按住 说话");
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // recFile is private, so reflection reaches it to write audio data that the recorder here
        // does not produce.
        java.lang.reflect.Field f = GroupActivity.class.getDeclaredField("recFile");
        f.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((File) f.get(ga))) {   // the recorder writes no sound here: a short m4a
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0, 'M', '4', 'A', ' ', 'i', 's', 'o', 'm', 0, 0, 4, 8, 'm', 'd', 'a', 't'});
            out.write(new byte[1024]);
        }
        // Holding for 900 ms before release is what the 1″ duration label reflects.
        Thread.sleep(900);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Ui.until("voice shown", () -> Ui.shows("1″"));

        List<String> writerSees = s.writers.seen(gid, "writer");
        // The first seen entry is skipped, and the blocked phone-number message never reached the
        // writer.
        assertEquals(List.of("老师在，随时问", "老师好，周五能交吗", "[图片]", "[语音] 1″"), writerSees.subList(1, writerSees.size()));
    }

    /** A send that fails keeps its text; a group whose order is done refuses a message, freezes, and is refused from the list. */
    @Test public void frozenGroupRefused() throws Exception {
        Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("gid", gid).putExtra("no", o.no())).setup();
        Ui.until("history", () -> Ui.shows("老师在，随时问"));
        Ui.type("说点什么", "还能改一页吗");
        // A Backend started and at once stopped leaves a URL that no server answers, so the send
        // fails.
        Backend gone = new Backend(0);
        Api.base = gone.url();
        gone.stop();
        // performClick is used directly here, so the tap goes to the send button without looking
        // up the label again.
        Ui.find("发送").performClick();
        Ui.waitToast("没连上服务器");
        assertEquals("a failed send keeps the text", "还能改一页吗", Ui.find("说点什么").getText().toString());
        // Points back at the live stub, then marks the order done there so the next send meets a
        // frozen group.
        Api.base = s.url();
        o.put("status", "done");
        Ui.find("发送").performClick();
        Ui.waitToast("本单已完成，群聊已冻结");
        assertTrue(Ui.shows("只能翻看历史"));
        // After freezing, the typed text is no longer shown.
        assertFalse(Ui.shows("还能改一页吗"));
        Ui.main();
        Ui.tapLast("消息");
        // The list row for a finished order carries a completed suffix, and tapping it is refused.
        Ui.tap(o.no() + " · 已完结");
        Ui.waitToast("本单已完结，群聊已冻结，不能再进入");
    }

    /** Speech to text, a copied and saved phrase sent from ＋ 收藏, a document, a library pick, and the members sheet. */
    @Test public void moreWaysToSend() throws Exception {
        GroupActivity ga = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("gid", gid).putExtra("no", o.no())).setup().get();
        Ui.until("history", () -> Ui.shows("老师在，随时问"));
        String q = "周五前交稿可以吗";
        // Registers an activity for the speech intent so the app finds a recognizer and starts it
        // for a result.
        Intent stt = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "voice.rec"; ri.activityInfo.name = "voice.rec.Listen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(stt, ri);
        Ui.tap("🎤");
        Ui.tap("转文字");
        ShadowActivity.IntentForResult r = shadowOf(ga).getNextStartedActivityForResult();   // rc 93
        // The first recognised phrase lands in the input box.
        shadowOf(ga).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(q))));
        assertEquals(q, Ui.find("说点什么").getText().toString());
        Ui.tap("发送");
        Ui.until("the input cleared once sent", () -> Ui.find("说点什么").getText().length() == 0);
        // A long press opens the message menu: first to copy the text, then to save it as a
        // phrase.
        Ui.longTap(q);
        Ui.tap("📋 复制");
        assertEquals(q, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        Ui.longTap(q);
        Ui.tap("⭐ 存为常用语");
        Ui.tap("＋");
        Ui.tap("收藏");
        Ui.tap(q);
        Ui.tap("发送");
        // The phrase appears twice: once sent from speech and once from the saved phrases.
        Ui.until("phrase sent", () -> Ui.all(ga.getWindow().getDecorView(), q).size() == 2);

        File doc = new File(app.getCacheDir(), "提纲.txt");
        java.nio.file.Files.writeString(doc.toPath(), "第一课 春");
        Ui.tap("＋");
        Ui.tap("文档");
        shadowOf(ga).receiveResult(shadowOf(ga).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // The file's size is shown in bytes: three 3-byte characters, a space and one more 3-byte
        // character make 13 in UTF-8.
        Ui.until("doc card", () -> Ui.shows("提纲.txt") && Ui.shows("13 B"));

        Ui.tap("＋");
        Ui.tap("逛文库");
        r = shadowOf(ga).getNextStartedActivityForResult();   // rc 92
        WenkuActivity w = Robolectric.buildActivity(WenkuActivity.class, r.intent).setup().get();
        Ui.tap("初中物理教案 · 人教版详案");
        Ui.tap("发到会话");
        // Passes the library screen's result on to the chat, which sends it as a library-request
        // line.
        shadowOf(ga).receiveResult(r.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        Ui.until("library pick", () -> Ui.shows("📚 文库需求｜初中物理教案"));

        Ui.tap("👥");
        Ui.until("members", () -> Ui.shows("群成员") && Ui.shows("平台客服") && Ui.shows("下单人（你）") && Ui.shows("本单写手"));
        // Entries 1 to 5 of what the writer saw, in sending order, skipping the first entry.
        assertEquals(List.of("老师在，随时问", q, q, "[文件] 提纲.txt", "📚 文库需求｜初中物理教案 · 人教版详案｜约 18 页｜教案"),
                s.writers.seen(gid, "writer").subList(1, 6));
    }

    /**
     * Searches the view tree depth-first and returns true at the first ImageView that has a
     * drawable.
     */
    private static boolean photo(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (photo(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }
}
