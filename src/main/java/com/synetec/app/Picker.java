package com.synetec.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 选图 / 拍照 / 选文件：走系统的选择器，结果回到 Activity.onActivityResult → handle。
 * 后台读取（图片压缩成 JPEG），主线程回调。
 */
public final class Picker {
    private Picker() {}

    public static final class Pic {
        public String name = "", mime = "", b64 = "", dataUrl = "";
        public long size;
    }
    public interface Batch { void done(List<Pic> pics); void err(String msg); }

    /** 请求码：7301 相册、7302 拍照、7303 文档、7304 任意文件（91-94 已被 App 占用）。 */
    private static final int RC = 7301;
    /** 单个文件读入上限，防止撑爆内存；调用方自己还有更小的上限。 */
    private static final int MAX_READ = 20 * 1024 * 1024;

    /** 等待中的请求，按请求码各存一份。 */
    private static final class Job { Batch cb; int max, px, q; File shot; }
    private static final Job[] JOBS = new Job[4];

    public static void pickImages(Activity a, int max, int maxPx, int quality, Batch cb) {
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        in.setType("image/*");
        in.addCategory(Intent.CATEGORY_OPENABLE);
        if (max > 1) in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        start(a, 0, in, job(cb, max, maxPx, quality), "没找到相册");
    }

    public static void takePhoto(Activity a, int maxPx, int quality, Batch cb) {
        Job j = job(cb, 1, maxPx, quality);
        j.shot = new File(a.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            in.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(a, "com.synetec.app.fileprovider", j.shot));
        } catch (Exception e) { cb.err("相机打不开"); return; }
        in.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(a, 1, in, j, "没找到相机");
    }

    public static void pickDoc(Activity a, Batch cb) {
        String[] ext = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt"};
        String[] ms = new String[ext.length];
        for (int i = 0; i < ext.length; i++) ms[i] = mimeOf("." + ext[i]);
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        in.setType("*/*");
        in.putExtra(Intent.EXTRA_MIME_TYPES, ms);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        start(a, 2, in, job(cb, 1, 0, 0), "没找到文件管理器");
    }

    public static void pickAny(Activity a, Batch cb) {
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        in.setType("*/*");
        in.addCategory(Intent.CATEGORY_OPENABLE);
        start(a, 3, in, job(cb, 1, 0, 0), "没找到文件管理器");
    }

    private static Job job(Batch cb, int max, int px, int q) {
        Job j = new Job(); j.cb = cb; j.max = Math.max(1, max); j.px = px; j.q = q; return j;
    }

    private static void start(Activity a, int k, Intent in, Job j, String none) {
        JOBS[k] = j;
        try { a.startActivityForResult(in, RC + k); }
        catch (ActivityNotFoundException e) { JOBS[k] = null; j.cb.err(none); }
    }

    /** 是 Picker 的请求就处理并返回 true。取消或失败回调空列表。 */
    public static boolean handle(Activity a, int req, int res, Intent data) {
        int k = req - RC;
        if (k < 0 || k >= JOBS.length) return false;
        Job j = JOBS[k];
        JOBS[k] = null;
        if (j == null) return true;
        List<Uri> uris = new ArrayList<>();
        if (res == Activity.RESULT_OK) {
            if (k == 1) uris.add(Uri.fromFile(j.shot));
            else if (data != null) {
                ClipData cd = data.getClipData();
                if (cd != null) for (int i = 0; i < cd.getItemCount() && uris.size() < j.max; i++) {
                    Uri u = cd.getItemAt(i).getUri();
                    if (u != null) uris.add(u);
                }
                if (uris.isEmpty() && data.getData() != null) uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            if (j.shot != null) j.shot.delete();
            j.cb.done(new ArrayList<>());
            return true;
        }
        boolean img = k <= 1;
        U.io(() -> {
            List<Pic> out = new ArrayList<>();
            try {
                for (Uri u : uris) out.add(read(a, u, img ? j : null));
            } catch (Throwable e) {
                String m = e instanceof IllegalStateException ? e.getMessage() : "读不了这个文件，换一个试试";
                U.ui(() -> j.cb.err(m));
                return;
            } finally {
                if (j.shot != null) j.shot.delete();
            }
            U.ui(() -> j.cb.done(out));
        });
        return true;
    }

    /** 读一个文件；j 不为空时按图片压缩（视频原样）。 */
    private static Pic read(Activity a, Uri u, Job j) throws Exception {
        Pic p = new Pic();
        String name = null, mime = null;
        try (Cursor c = a.getContentResolver().query(u, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) { }
        if (name == null || name.isEmpty()) name = u.getLastPathSegment();
        if (name == null || name.isEmpty()) name = "文件";
        try { mime = a.getContentResolver().getType(u); } catch (Exception ignored) { }
        // 解析不出的类型按扩展名猜
        if (mime == null || mime.isEmpty() || mime.equals("application/octet-stream")) mime = mimeOf(name);
        byte[] raw;
        try (InputStream in = a.getContentResolver().openInputStream(u)) {
            if (in == null) throw new IllegalStateException("读不了这个文件，换一个试试");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
                bo.write(buf, 0, n);
                if (bo.size() > MAX_READ) throw new IllegalStateException("文件太大了（超过 20MB）");
            }
            raw = bo.toByteArray();
        }
        if (j != null && !mime.startsWith("video/")) {
            raw = shrink(raw, j.px, j.q);
            if (raw == null) throw new IllegalStateException("这张图片打不开，换一张试试");
            mime = "image/jpeg";
        }
        p.name = name; p.mime = mime; p.size = raw.length;
        p.b64 = Base64.encodeToString(raw, Base64.NO_WRAP);
        p.dataUrl = mime.startsWith("image/") ? "data:" + mime + ";base64," + p.b64 : "";
        return p;
    }

    /** 解码并把长边缩到 maxPx 以内（与 U 的图片加载同一套），再按 quality 压成 JPEG；解不出返回 null。 */
    private static byte[] shrink(byte[] raw, int maxPx, int quality) {
        Bitmap b = U.decode(raw, maxPx);
        if (b == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        b.recycle();
        return out.toByteArray();
    }

    /** 按扩展名给 MIME，认不出是 application/octet-stream，从不返回 null。 */
    public static String mimeOf(String name) {
        String n = name == null ? "" : name.toLowerCase();
        String e = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        switch (e) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "heic": return "image/heic";
            case "pdf": return "application/pdf";
            case "doc": return "application/msword";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls": return "application/vnd.ms-excel";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt": return "application/vnd.ms-powerpoint";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "txt": return "text/plain";
            case "md": return "text/markdown";
            case "csv": return "text/csv";
            case "zip": return "application/zip";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "amr": return "audio/amr";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "mov": return "video/quicktime";
            default: return "application/octet-stream";
        }
    }
}
