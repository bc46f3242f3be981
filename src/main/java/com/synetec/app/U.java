package com.synetec.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 小工具：主线程 / 后台、尺寸、点按、状态栏与边距、图片、文件。 */
public final class U {
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    // 后台线程池：Alipay payV2 会一直占着一条线程，所以不用单线程
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "io"); t.setDaemon(true); return t; });
    // 解码后的图片按 key 缓存，按字节计，最多约 24MB
    private static final LruCache<String, Bitmap> IMG = new LruCache<String, Bitmap>(24 << 20) {
        @Override protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    private U() {}

    public static int dp(Context c, int v) { return dp(c, (float) v); }
    public static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    public static void toast(Context c, String s) { ui(() -> Toast.makeText(c, s == null ? "" : s, Toast.LENGTH_SHORT).show()); }

    public static void tap(View v, View.OnClickListener l) { v.setOnClickListener(l); }
    public static void longTap(View v, View.OnClickListener l) { v.setOnLongClickListener(x -> { l.onClick(x); return true; }); }
    /** 按住说话：按下 down，松开或被打断 up。 */
    public static void touch(View v, Runnable down, Runnable up) {
        v.setOnTouchListener((x, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) down.run();
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) up.run();
            return true;
        });
    }

    /** 在主线程上跑：已在主线程就地执行。 */
    public static void ui(Runnable r) { if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else MAIN.post(r); }
    public static void io(Runnable r) { IO.execute(r); }

    /** 状态栏颜色跟页面底色一致，深色图标。 */
    public static void lightBars(Activity a, int color) {
        Window w = a.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = w.getInsetsController();
            if (c != null) c.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            View d = w.getDecorView();
            d.setSystemUiVisibility(d.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    /** 状态栏高度 px：先看窗口实际的边距，还没有就用系统尺寸。 */
    public static int statusBar(Activity a) {
        WindowInsets in = a.getWindow().getDecorView().getRootWindowInsets();
        int top = in == null ? 0 : in.getSystemWindowInsetTop();
        if (top > 0) return top;
        int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? a.getResources().getDimensionPixelSize(id) : 0;
    }
    public static void insets(View v) { pad(v, 0, 0, false); }
    /** 同 insets，另在上下多留 topDp / bottomDp。 */
    public static void insets(View v, int topDp, int bottomDp) { pad(v, topDp, bottomDp, false); }
    /** 底部取导航栏和键盘中较高的，输入栏不被键盘挡住。 */
    public static void insetsIme(View v) { pad(v, 0, 0, true); }
    private static void pad(View v, int topDp, int bottomDp, boolean ime) {
        // 以调用时的内边距为底，每次边距变化都从它重新算，不会越加越多
        final int l = v.getPaddingLeft(), t = v.getPaddingTop() + dp(v.getContext(), topDp);
        final int r = v.getPaddingRight(), b = v.getPaddingBottom() + dp(v.getContext(), bottomDp);
        v.setPadding(l, t, r, b);
        v.setOnApplyWindowInsetsListener((x, in) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets s = in.getInsets(WindowInsets.Type.systemBars());
                int bot = ime ? Math.max(s.bottom, in.getInsets(WindowInsets.Type.ime()).bottom) : s.bottom;
                x.setPadding(l + s.left, t + s.top, r + s.right, b + bot);
            } else {
                x.setPadding(l + in.getSystemWindowInsetLeft(), t + in.getSystemWindowInsetTop(),
                        r + in.getSystemWindowInsetRight(), b + in.getSystemWindowInsetBottom());
            }
            return in;
        });
        v.requestApplyInsets();
    }

    /** data URL 或网络图。 */
    public static void loadImage(ImageView iv, String s) {
        if (s == null || s.isEmpty()) return;
        if (s.startsWith("data:")) loadData(iv, null, s, 1080); else loadUrl(iv, s, 1080);
    }
    /** data URL（逗号后是 base64）后台解码，压到 maxPx，按 key 缓存。 */
    public static void loadData(ImageView iv, String key, String dataUrl, int maxPx) {
        if (dataUrl == null || dataUrl.isEmpty()) return;
        Bitmap hit = key == null ? null : IMG.get(key);
        if (hit != null) { iv.setImageBitmap(hit); return; }
        io(() -> {
            Bitmap b = null;
            try { b = decode(Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT), maxPx); }
            catch (Throwable ignored) { }
            show(iv, key, b);
        });
    }
    /** 网络图：相对路径（如 image/real-02.jpg）接在 Api.base 后面。 */
    public static void loadUrl(ImageView iv, String url, int maxPx) {
        if (url == null || url.isEmpty()) return;
        String full = url.contains("://") ? url : Api.base.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
        String key = maxPx + ":" + full;
        Bitmap hit = IMG.get(key);
        if (hit != null) { iv.setImageBitmap(hit); return; }
        io(() -> {
            Bitmap b = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(full).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(20000);
                try (InputStream in = c.getInputStream()) { b = decode(readAll(in), maxPx); }
                finally { c.disconnect(); }
            } catch (Throwable ignored) { }
            show(iv, key, b);
        });
    }
    private static void show(ImageView iv, String key, Bitmap b) {
        if (b == null) return;
        if (key != null) IMG.put(key, b);
        ui(() -> iv.setImageBitmap(b));
    }
    /** 按 inSampleSize 解码，再把长边缩到 maxPx 以内；解不出返回 null。 */
    static Bitmap decode(byte[] raw, int maxPx) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        o.inSampleSize = 1;
        while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= maxPx) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        if (b == null) return null;
        int m = Math.max(b.getWidth(), b.getHeight());
        if (m <= maxPx) return b;
        return Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * maxPx / m), Math.max(1, b.getHeight() * maxPx / m), true);
    }
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** 纯 base64 存进 App 的「Download」目录，返回路径；失败返回 "err:" + 原因。 */
    public static String saveFile(Context c, String name, String mime, String b64) {
        try {
            File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = c.getFilesDir();
            if (!dir.isDirectory() && !dir.mkdirs()) return "err:存储空间不可用";
            String nm = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            File f = new File(dir, nm.isEmpty() ? "file" : nm);
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(Base64.decode(b64, Base64.DEFAULT)); }
            return f.getAbsolutePath();
        } catch (Throwable e) {
            return "err:保存失败：" + W.nz(e.getMessage(), e.getClass().getSimpleName());
        }
    }
    /** 用别的应用打开 saveFile 存下的文件。 */
    public static void openFile(Context c, String path, String mime) {
        try {
            Uri u = FileProvider.getUriForFile(c, "com.synetec.app.fileprovider", new File(path));
            Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(u, W.nz(mime, "*/*"));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (ActivityNotFoundException e) {
            toast(c, "没有能打开这个文件的应用");
        } catch (Throwable e) {
            toast(c, "打不开这个文件");
        }
    }
    /** 把文字交给翻译类应用：先 PROCESS_TEXT，没有就分享。 */
    public static void translate(Context c, String s) {
        if (s == null || s.trim().isEmpty()) { toast(c, "没有可翻译的文字"); return; }
        Intent p = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, s).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, s);
        if (!(c instanceof Activity)) { p.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }
        try { c.startActivity(p); }
        catch (ActivityNotFoundException e) {
            try { c.startActivity(send); } catch (ActivityNotFoundException e2) { toast(c, "这台手机没有可翻译的应用"); }
        }
    }
}
