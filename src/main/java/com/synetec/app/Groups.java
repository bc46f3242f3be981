/*
 * Keeps a process-wide cache of the customer's order groups and opens the group chat screen for an
 * order. `load` fetches every group in one cust_groups RPC, after making sure a customer id
 * exists. It skips the network while a request is in flight or within 6 seconds of the last load,
 * and `invalidate` resets that cooldown. Lookups by order id or order number search the cached
 * list, and `open` builds the GroupActivity intent but refuses a frozen group. The static fields
 * are shared state that other screens read directly.
 */
package com.synetec.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下单群全局缓存：一次网络调用拉全部订单群，各页只读本地。
 * load 带冷却：缓存未过期（不到 6s）就直接回调，不走网络。
 */
public final class Groups {
    private Groups() { }

    /**
     * Cleared and refilled in place on each usable reply, so every reader sees the same list
     * object.
     */
    public static final List<JSONObject> items = new ArrayList<>();
    public static int unread = 0;
    public static boolean loaded = false;
    /**
     * Set for the length of one cust_groups request, so calls don't overlap.
     */
    private static boolean busy = false;
    /**
     * A value of 0 makes the next non-forced load fetch again.
     */
    private static long loadedAt = 0;

    public interface OnLoad { void done(boolean ok); }

    public static void load(OnLoad cb) { load(false, cb); }

    /** force 跳过缓存冷却 */
    public static void load(final boolean force, final OnLoad cb) {
        if (Api.cid == null || Api.cid.isEmpty()) {
            Api.ensureId(new Api.Cb() {
                // Starts this same load again once `ensureId` reports success.
                @Override public void ok(JSONObject r) { load(force, cb); }
                @Override public void err(String m) { if (cb != null) cb.done(false); }
            });
            return;
        }
        // While a request is in flight, a second caller gets the current loaded flag at once and
        // is not called again when that request finishes. A forced load is dropped here too.
        if (busy) { if (cb != null) cb.done(loaded); return; }
        // Example: a load 4 s ago is answered from the cache, while one 7 s ago fetches again.
        if (!force && loaded && System.currentTimeMillis() - loadedAt < 6000) {
            if (cb != null) cb.done(true);
            return;
        }
        busy = true;
        JSONObject b = new JSONObject();
        try { b.put("p_key", Api.cid); } catch (Exception ignored) { }
        Api.rpc("cust_groups", b, new Api.Cb() {
            @Override public void ok(JSONObject r) {
                busy = false;
                // loadedAt is also stamped on an "ok": false reply. That keeps an earlier success inside
                // the cooldown.
                loadedAt = System.currentTimeMillis();
                // A missing reply or "ok": false fails without touching items. A reply with no
                // "ok" key is treated as success.
                if (r == null || (r.has("ok") && !r.optBoolean("ok"))) {
                    if (cb != null) cb.done(false);
                    return;
                }
                JSONArray arr = r.optJSONArray("items");
                // A reply without an items array leaves the cache empty but still marks it loaded.
                items.clear();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o != null) items.add(o);
                }
                unread = r.optInt("unread", 0);
                loaded = true;
                if (cb != null) cb.done(true);
            }
            // A network error leaves items, loaded and loadedAt unchanged.
            @Override public void err(String m) {
                busy = false;
                if (cb != null) cb.done(false);
            }
        });
    }

    /** 清掉缓存状态，下次 load 直接重拉 */
    public static void invalidate() { loadedAt = 0; loaded = false; }

    public static JSONObject byOrderNo(String no) {
        if (no == null || no.isEmpty()) return null;
        // Compares the order_no string read through `Ord.s`; a null or empty number returns null
        // before the loop.
        for (JSONObject g : items) if (no.equals(Ord.s(g, "order_no"))) return g;
        return null;
    }

    public static JSONObject byOrderId(long id) {
        // `optLong` gives 0 when order_id is missing.
        for (JSONObject g : items) if (g.optLong("order_id", 0) == id) return g;
        return null;
    }

    /** 该订单有没有下单群（读本地缓存） */
    public static boolean has(Ord o) {
        return o != null && (byOrderId(o.id) != null || byOrderNo(o.no) != null);
    }

    /** 按订单从本地缓存找群并进群 */
    public static void openOrder(Context c, Ord o) {
        if (c == null || o == null) return;
        // The order id is tried first, and the order number only if the id finds nothing.
        JSONObject g = byOrderId(o.id);
        if (g == null) g = byOrderNo(o.no);
        // `g` may be null, in which case the group screen still opens with gid 0 and the order's
        // number and writer.
        open(c, g, o.no, o.writer);
    }

    /** 用缓存里的群 JSON 直接进群 */
    public static void open(Context c, JSONObject g) {
        if (g == null) return;
        open(c, g, Ord.s(g, "order_no"), Ord.s(g, "writer"));
    }

    private static void open(Context c, JSONObject g, String no, String writer) {
        // A frozen group only shows a toast, and no screen opens.
        if (g != null && g.optBoolean("frozen", false)) {
            U.toast(c, "本单已完结，群聊已冻结，不能再进入");
            return;
        }
        Intent it = new Intent(c, GroupActivity.class);
        it.putExtra("gid", g == null ? 0L : g.optLong("id", 0));
        it.putExtra("no", no == null ? "" : no);
        it.putExtra("nick", writer == null ? "" : writer);
        // Starting an activity from a context that isn't an Activity needs the NEW_TASK flag.
        if (!(c instanceof Activity)) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(it);
    }
}
