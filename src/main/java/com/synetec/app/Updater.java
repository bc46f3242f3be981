package com.synetec.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * 版本更新：问服务器 app_version，比 BuildConfig.VERSION_CODE 新就弹出更新说明和下载按钮（交给浏览器下载）。
 * manual=false 是启动时的静默检查，只在有新版时出声；manual=true 是设置里点的，每种结果都提示。
 */
public final class Updater {
    private Updater() {}

    public static void check(final Activity a, final boolean manual) {
        if (a.isFinishing()) return;
        if (manual) U.toast(a, "正在检查…");
        Api.rpc("app_version", new JSONObject(), new Api.Cb() {
            public void ok(JSONObject r) {
                if (a.isFinishing()) return;
                if (r.has("ok") && !r.optBoolean("ok", false)) { err(r.optString("message", "")); return; }
                if (r.optInt("version_code", 0) <= BuildConfig.VERSION_CODE) {
                    if (manual) U.toast(a, "已是最新版本 v" + BuildConfig.VERSION_NAME);
                    return;
                }
                final String url = r.optString("url", "");
                Sheet sh = new Sheet(a, "发现新版本 v" + r.optString("version_name", ""), "当前 v" + BuildConfig.VERSION_NAME);
                String notes = r.optString("notes", "");
                if (!notes.isEmpty()) sh.text(notes);
                sh.button("立即更新", true, v -> {
                    sh.dismiss();
                    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception e) { U.toast(a, "打不开浏览器，地址是：" + url); }
                });
                sh.button("以后再说", false, v -> sh.dismiss());
                sh.show();
            }
            public void err(String m) {
                if (manual && !a.isFinishing()) U.toast(a, m.isEmpty() ? "检查更新失败" : "检查更新失败：" + m);
            }
        });
    }
}
