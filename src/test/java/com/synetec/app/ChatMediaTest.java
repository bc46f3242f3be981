package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.synetec.stub.Accounts;
import com.synetec.stub.Backend;
import com.synetec.stub.Chat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/** The support chat's media jobs through the 消息 tab, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {
    private Backend server;
    private Accounts.Customer me;
    private MainActivity a;

    @Before public void open() throws Exception {
        server = Ui.server();
        Ui.signIn("13800138000");
        me = server.accounts.byKey(Api.cid);
    }

    /** Starts the app and opens the support chat from the 消息 tab. */
    private void chat() {
        a = Ui.main();
        Ui.tap("消息");
        Ui.until("the chat", () -> Ui.shows("说清要抄什么"));
    }

    @After public void stop() { server.stop(); }

    /** The customer's last message at the stand-in, once it holds s. */
    private Chat.Msg sent(String s) {
        Ui.until("a message with " + s, () -> { List<Chat.Msg> l = server.chat.messages(me); return !l.isEmpty() && l.get(l.size() - 1).body.contains(s); });
        List<Chat.Msg> l = server.chat.messages(me);
        return l.get(l.size() - 1);
    }

    /** Taps ＋ and the panel cell (by its icon), then answers the picker it started with the file. */
    private void pick(String icon, File f) {
        Ui.tap("＋");
        Ui.tap(icon);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private static byte[] png(String text) throws Exception {
        Bitmap b = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(48);
        c.drawText(text, 400 - text.length() * 24, 216, p);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(a.getFilesDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** The microphone is a device: this recorder leaves a short clip where it was told to write. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        @Implementation @Override protected void stop() {
            try { Files.write(new File(getOutputPath()).toPath(), new byte[1200]); } catch (Exception e) { throw new RuntimeException(e); }
            super.stop();
        }
    }

    @Config(shadows = Mic.class)
    @Test public void voiceRecordedSentPlayedAndPreviewed() throws Exception {
        // With an order group, 消息 opens on the conversation list.
        server.writers.openGroup(server.orders.create(me, "作业", "", "寒假作业", 40, null, false, 200));
        a = Ui.main();
        Ui.until("the groups", () -> !Groups.items.isEmpty());
        Ui.tap("消息");
        Ui.tap("青禾客服");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        Ui.tap("🔊");
        View hold = Ui.find("按住 说话");
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(Ui.shows("松开发送"));
        long t0 = System.currentTimeMillis();   // ChatScreen times the clip by the wall clock
        Ui.until("2 s held", () -> System.currentTimeMillis() - t0 >= 2000);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Chat.Msg m = sent("[语音]");
        assertTrue(m.body, m.body.matches("\\[语音\\] [2-9]″"));
        assertEquals("audio", m.kind);
        assertTrue(m.name, m.name.matches("voice-[2-9]s-\\d+\\.m4a"));
        assertEquals(1200, Base64.decode(m.data, Base64.DEFAULT).length);
        Ui.until("sent", () -> !Ui.shows("发送中…"));

        // The staff answers by voice: pulled, fetched when tapped, played.
        long id = server.chat.post(me, "[语音] 12″", "audio", "voice-12s-1.m4a", new byte[900]);
        Ui.until("the staff's voice bar", () -> Ui.shows("12″") && !Ui.shows("[语音] 12″"));
        String clip = new File(new File(a.getCacheDir(), "voice"), "p_" + id + ".m4a").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Ui.tap("12″");
        Ui.until("playing", () -> Ui.shows("❚❚"));
        a.onBackPressed();
        assertTrue(Ui.texts(), Ui.shows("[语音] 12″"));
    }

    @Test public void photoFromGalleryAndCameraCarriesOcrCount() throws Exception {
        chat();
        pick("🖼", file("抄写.png", png("手写抄录服务")));
        Chat.Msg m = sent("[图片] 抄写.png");
        assertEquals("[图片] 抄写.png\n🔤 图里约 6 字", m.body);
        assertEquals("image", m.kind);
        assertTrue(Ui.shows("🔤 图里约 6 字"));

        Ui.tap("＋");
        Ui.tap("📷");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) { o.write(png("抄写服务")); }
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        m = sent("[图片] IMG_");
        assertTrue(m.body, m.body.endsWith("\n🔤 图里约 4 字"));
    }

    @Test public void documentAndFileCarryPagesAndWords() throws Exception {
        chat();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("word/document.xml"));
            z.write(("<w:document><w:body><w:p><w:r><w:t>" + "抄".repeat(1000) + "</w:t></w:r></w:p></w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        }
        pick("📄", file("教案.docx", bo.toByteArray()));
        assertEquals("[文件] 教案.docx\n📐 Word · 2 页 · 约 1000 字（按文档正文统计）", sent("教案.docx").body);
        Ui.until("the card", () -> Ui.shows("Word · 2 页 · 约 1.0 千字"));

        byte[] pdf = "%PDF-1.4\n1 0 obj << /Type /Pages /Count 2 >>\n2 0 obj << /Type /Page >>\n3 0 obj << /Type /Page >>\n%%EOF".getBytes(StandardCharsets.ISO_8859_1);
        pick("📄", file("样张.pdf", pdf));
        assertEquals("[文件] 样张.pdf\n📐 PDF · 2 页", sent("样张.pdf").body);

        pick("📎", file("要求.txt", "请抄写三遍".getBytes(StandardCharsets.UTF_8)));
        Chat.Msg m = sent("要求.txt");
        assertEquals("[文件] 要求.txt\n📐 文本 · 1 页 · 约 5 字（按 1000 字/页估）", m.body);
        assertEquals("file", m.kind);
    }

    @Test public void attachmentsSavedAndOpened() throws Exception {
        byte[] pdf = "%PDF-1.4 /Type /Page".getBytes(StandardCharsets.ISO_8859_1), img = png("样字");
        server.chat.post(me, "[文件] 样稿.pdf", "file", "样稿.pdf", pdf);
        server.chat.post(me, "[图片] 字帖.png", "image", "字帖.png", img);
        chat();
        Ui.until("the file card", () -> Ui.shows("PDF · "));
        Ui.tap("样稿.pdf");
        Ui.waitToast("已保存到：");
        File f = new File(Ui.toast().substring("已保存到：".length()));
        assertArrayEquals(pdf, Files.readAllBytes(f.toPath()));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());

        Ui.until("the image", () -> image(Ui.roots().get(0)) != null);
        image(Ui.roots().get(0)).performClick();
        assertTrue(Ui.shows("查看图片"));
        Ui.tap("保存到手机");
        Ui.waitToast("青禾图片-");
        assertArrayEquals(img, Files.readAllBytes(new File(Ui.toast().substring("已保存到：".length())).toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // Two staff files a second apart: the second becomes a card too once the 5 s throttle has passed.
        server.chat.post(me, "[文件] 第一份.txt", "file", "第一份.txt", "一".getBytes(StandardCharsets.UTF_8));
        Ui.until("the first card", () -> Ui.shows("第一份.txt") && !Ui.shows("[文件] 第一份.txt"));
        Ui.settle(1000);
        byte[] two = "第二份".getBytes(StandardCharsets.UTF_8);
        server.chat.post(me, "[文件] 第二份.txt", "file", "第二份.txt", two);
        Ui.until("the second card", () -> Ui.shows("第二份.txt") && !Ui.shows("[文件] 第二份.txt"));
        Ui.tap("第二份.txt");
        Ui.waitToast("第二份.txt");
        assertArrayEquals(two, Files.readAllBytes(new File(Ui.toast().substring("已保存到：".length())).toPath()));
    }

    /** The first image in the view tree that a tap opens. */
    private static ImageView image(View v) {
        if (v instanceof ImageView && v.hasOnClickListeners() && ((ImageView) v).getDrawable() != null) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView r = image(((ViewGroup) v).getChildAt(i));
            if (r != null) return r;
        }
        return null;
    }

    @Test public void libraryPickSentAsCard() {
        chat();
        Ui.tap("＋");
        Ui.tap("📚");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChatScreen.RC_WENKU, r.requestCode);
        ActivityController<WenkuActivity> w = Robolectric.buildActivity(WenkuActivity.class, r.intent).setup();
        Ui.tap("初中物理教案 · 人教版详案");
        Ui.tap("发到会话");
        assertTrue(w.get().isFinishing());
        Intent res = shadowOf(w.get()).getResultIntent();
        w.pause().stop().destroy();
        shadowOf(a).receiveResult(r.intent, shadowOf(w.get()).getResultCode(), res);
        assertEquals("📚 文库需求｜初中物理教案 · 人教版详案｜约 18 页｜教案", sent("文库需求").body);
        Ui.until("the card", () -> Ui.shows("📚 文库需求") && Ui.shows("初中物理教案 · 人教版详案"));
    }
}
