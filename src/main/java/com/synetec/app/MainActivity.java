/*
 * Hosts the app's five bottom tabs and the order list that the screens share. `onCreate` sends a
 * user who is not logged in to LoginActivity and finishes. Otherwise it builds a content frame, a
 * divider and a tab bar, creates the five Screen objects once, selects tab 0, fetches orders,
 * preloads the group cache and acts on the launch intent's extras. Switching tabs swaps that
 * screen's view into the host frame and refreshes it. Activity results, permission results and the
 * back key are passed on to the chat screen or the tab logic. Resuming fetches orders again and
 * forces a group reload.
 */
package com.synetec.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主壳：底部五个 Tab。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for FontActivity picking an order's font; onActivityResult checks for it.
     */
    public static final int RC_FONT_ORDER = 94;

    /**
     * `ICONS` and `NAMES` are parallel arrays indexed by tab, and index 2 is the raised order
     * button.
     */
    private static final int[] ICONS = {
        R.drawable.ic_home, R.drawable.ic_orders, R.drawable.ic_new,
        R.drawable.ic_chat, R.drawable.ic_me
    };
    private static final String[] NAMES = {
        "首页", "订单", "下单", "消息", "我的"
    };

    /**
     * Static, so it is shared across instances; `onResume` sets it and `onPause` clears it.
     */
    public static boolean foreground = true;   // 是否在前台

    private FrameLayout host;
    private LinearLayout bar;
    /**
     * One cell per tab in bar order; `select` expects child 0 to be the icon and child 1 the
     * label.
     */
    private final List<LinearLayout> items = new ArrayList<>();
    /**
     * The index matches the tab position: 1, 2 and 3 are cast to OrdersScreen, NewScreen and
     * ChatScreen elsewhere.
     */
    private Screen[] screens;
    private int tab = 0;

    // 订单缓存：拉一次，多处读
    public final List<Ord> orders = new ArrayList<>();
    /**
     * Becomes true after the first reply, whether success or error; `err` then holds the error
     * text, or "" after a success.
     */
    public boolean loaded = false;
    public String err = "";

    /** 页面统一接口：提供 view + 可刷新 */
    public interface Screen {
        View view();
        void refresh();
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Api.init(this);
        // Returns before anything is built, so `screens` stays null on this path.
        if (!Api.logged()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish(); return;
        }

        // 从上到下：内容区 / 分隔线 / 底栏
        LinearLayout root = W.col(this);
        root.setBackgroundColor(0xFFF4F7F6);
        // Clipping is off here and on the bar and its cells, so the order icon's negative top
        // margin can draw above the bar and the divider.
        root.setClipChildren(false);
        host = new FrameLayout(this);
        // With height 0 and weight 1, the host fills all the space above the divider and the bar.
        root.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        bar = W.row(this);
        bar.setBackgroundColor(0xF7FFFFFF);
        bar.setClipChildren(false);
        bar.setClipToPadding(false);
        // 细的中性分隔线
        View topLine = new View(this);
        topLine.setBackgroundColor(0xFFE6EBEA);
        // Kept at least 1 px tall even when 0.7 dp rounds down to 0.
        root.addView(topLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this, 0.7f))));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must exist before `select(0)` below, which adds `screens[0]`'s view to the host.
        screens = new Screen[]{
            new HomeScreen(this), new OrdersScreen(this), new NewScreen(this),
            new ChatScreen(this), new MeScreen(this)
        };
        for (int i = 0; i < NAMES.length; i++) addTab(i);

        setContentView(root);
        U.insets(root);
        select(0);
        refreshOrders(null);
        Groups.load(null); // 预热下单群缓存
        // Runs after `select(0)`, so a tab requested in the intent replaces the home tab.
        handleIntent(getIntent());

        // 启动后延迟检查更新
        U.MAIN.postDelayed(() -> {
            try { Updater.check(this, false); } catch (Throwable ignored) { }
        }, 1500);
    }

    /** pick_cat/pick_sub：切到「下单」tab 并预选类目。
     *  onCreate 和 onNewIntent 都会调用。 */
    private void handleIntent(Intent it) {
        if (it == null) return;
        String cat = it.getStringExtra("pick_cat");
        String sub = it.getStringExtra("pick_sub");
        if (cat != null && !cat.isEmpty()) {
            presetNew(cat, sub == null ? "" : sub);
            select(2);
            // The extra is removed so the same intent, kept through `setIntent`, doesn't preset
            // the category again.
            it.removeExtra("pick_cat");
        }
        // draft：跳消息 Tab，并带入问话草稿
        String draft = it.getStringExtra("draft");
        if (draft != null && !draft.isEmpty()) {
            select(3);
            if (screens[3] instanceof ChatScreen) ((ChatScreen) screens[3]).draft(draft);
            it.removeExtra("draft");
        }
        // go_tab：从别的页面要求切到指定 tab
        int go = it.getIntExtra("go_tab", -1);
        // go_tab is handled last, so it wins over the tabs chosen by pick_cat or draft.
        // A tab that draft or pick_cat already chose is not selected twice.
        if (go >= 0 && go < screens.length && go != tab) select(go);
        // Removed even when it was absent or out of range.
        it.removeExtra("go_tab");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so `getIntent` returns it rather than the launch intent.
        setIntent(intent);
        handleIntent(intent);
        refreshOrders(null);
    }

    private void addTab(int i) {
        LinearLayout it = W.col(this);
        it.setGravity(Gravity.CENTER_HORIZONTAL);
        it.setPadding(0, U.dp(this, 7), 0, U.dp(this, 6));
        it.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        it.setClipChildren(false);
        it.setClipToPadding(false);
        it.setClickable(true);
        ImageView ic = new AppCompatImageView(this);
        ic.setImageResource(ICONS[i]);
        ic.setColorFilter(0xFF9CA3AF);
        // 中间「下单」按钮：图标更大并上移
        if (i == 2) {
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(U.dp(this, 46), U.dp(this, 46));
            // A negative margin raises the 46 dp icon 17 dp above the cell's top edge.
            ip.topMargin = -U.dp(this, 17);   // 越过底栏上沿
            ic.setLayoutParams(ip);
            ic.setPadding(U.dp(this, 12), U.dp(this, 12), U.dp(this, 12), U.dp(this, 12));
        } else {
            int sz = U.dp(this, 22);
            ic.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        }
        it.addView(ic);
        TextView nm = W.t(this, NAMES[i], 10.5f,
            i == 2 ? 0xFF0F766E : 0xFF9CA3AF, i == 2);
        nm.setGravity(Gravity.CENTER);
        W.margin(nm, 0, U.dp(this, i == 2 ? 1 : 2), 0, 0);
        it.addView(nm);
        it.setOnClickListener(v -> select(i));
        bar.addView(it);
        items.add(it);
    }

    private void select(int i) {
        if (i < 0 || i >= screens.length) return;
        tab = i;
        host.removeAllViews();
        // Screen views are reused, so the previous view is detached before this one is added.
        host.addView(screens[i].view());
        // The chat screen hears about entry before its `refresh` call.
        if (screens[i] instanceof ChatScreen) ((ChatScreen) screens[i]).onTabEnter();
        screens[i].refresh();
        for (int k = 0; k < items.size(); k++) {
            LinearLayout it = items.get(k);
            boolean on = (k == i);
            ImageView ic = (ImageView) it.getChildAt(0);
            TextView nm = (TextView) it.getChildAt(1);
            // The order tab's label is always teal and bold; the other labels are teal and bold
            // only when selected.
            nm.setTextColor(k == 2 || on ? 0xFF0F766E : 0xFF9CA3AF);
            nm.setTypeface(on || k == 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (k == 2) {
                // A new drawable is built on every call, and the order icon is tinted white over
                // it.
                ic.setBackground(gradButton());
                ic.setColorFilter(0xFFFFFFFF);
            } else {
                ic.setColorFilter(on ? 0xFF0F766E : 0xFF9CA3AF);
            }
        }
    }
    /** 中间按钮底板：白色圆角外环 + 青色渐变内圈 */
    private Drawable gradButton() {
        GradientDrawable outer =
            W.round(this, 0xFFFFFFFF, 16);
        GradientDrawable inner =
            W.tealGrad(this, 13, 13, 13, 13);
        LayerDrawable ld =
            new LayerDrawable(new Drawable[]{outer, inner});
        int d = U.dp(this, 3);
        // Insets the teal layer by 3 dp on each side, leaving a white ring around it.
        ld.setLayerInset(1, d, d, d, d);  // 内圈四周留3dp描边框
        return ld;
    }

    /* ==== 各页面调用的交互入口 ==== */

    /** 切 tab */
    public void go(int i) { select(i); }

    /** 切到订单页的指定状态 tab */
    public void goOrders(String tabKey) {
        select(1);
        if (screens[1] instanceof OrdersScreen) ((OrdersScreen) screens[1]).setTab(tabKey);
    }

    /** 下单页入口：预选类目 */
    public void presetNew(String cat, String sub) {
        if (screens[2] instanceof NewScreen) ((NewScreen) screens[2]).preset(cat, sub);
    }

    /** 当前 tab 下标 */
    public int tabIndex() { return tab; }

    /** 拉我的订单，完成后刷新当前页 */
    public void refreshOrders(Runnable done) {
        Api.myOrders(new Api.Cb() {
            @Override public void ok(JSONObject r) {
                JSONArray arr = r == null ? null : r.optJSONArray("items");
                // 先写进局部列表，再整体替换
                List<Ord> tmp = new ArrayList<>();
                Cache.ORDERS.clear();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    // `Cache.ORDERS` is keyed by id, with 0 when the id is missing, so a later
                    // duplicate id replaces an earlier one.
                    if (o != null) { tmp.add(Ord.of(o)); Cache.ORDERS.put(o.optLong("id", 0), o); }
                }
                orders.clear();
                orders.addAll(tmp);
                loaded = true; err = "";
                // Only the visible screen is refreshed; other tabs refresh when they are next
                // selected.
                if (screens != null && screens[tab] != null) screens[tab].refresh();
                if (done != null) done.run();
            }
            @Override public void err(String m) {
                loaded = true; err = m;   // 已有订单列表不动
                if (screens != null && screens[tab] != null) screens[tab].refresh();
                if (done != null) done.run();
            }
        });
    }

    /** 按 id 取本地订单 */
    public Ord orderById(long id) {
        for (Ord o : orders) if (o.id == id) return o;
        return null;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // `Picker.handle` sees every result before the checks below.
        Picker.handle(this, req, res, data);
        if (req == RC_FONT_ORDER) {
            if (res == RESULT_OK) {
                // The order's group may have changed, so the cooldown is cleared and a fresh load
                // is forced.
                Groups.invalidate(); Groups.load(true, null);  // 强刷群缓存
            }
            // Orders are refetched whatever the result code, and the return keeps the chat screen
            // from seeing this result.
            refreshOrders(null);
            return;
        }
        if (res != RESULT_OK || data == null) return;
        if (screens != null && screens.length > 3) {        // 选择结果转给消息页
            // Any other result with RESULT_OK and data goes to the chat screen; a failed cast or a
            // throw inside `onPick` is swallowed.
            try { ((ChatScreen) screens[3]).onPick(req, data.getStringExtra("msg")); }
            catch (Throwable ignored) { }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true; U.lightBars(this, 0xFFF4F7F6);
        // On the first start this repeats the fetches made in `onCreate`; `Groups.load` returns
        // early if that load is still busy.
        if (screens != null) refreshOrders(null);       // 回前台自动重拉订单
        if (screens != null) Groups.load(true, null);   // 回前台强刷群缓存
    }
    /**
     * Audio playback is released whenever the activity leaves the foreground.
     */
    @Override protected void onPause() { super.onPause(); foreground = false; ChatScreen.releaseAudio(); }

    /** 权限回调转给消息页 */
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grant) {
        super.onRequestPermissionsResult(code, perms, grant);
        if (screens != null && screens.length > 3) {
            try { ((ChatScreen) screens[3]).onPermResult(code, grant); }
            catch (Throwable ignored) { }
        }
    }

    @Override public void onBackPressed() {
        // 群聊打开时：先回清单页，再按才切 tab
        if (tab == 3 && screens != null && screens[3] instanceof ChatScreen) {
            ChatScreen cs = (ChatScreen) screens[3];
            // In an open group chat, back first returns to the chat list; this applies only while
            // the chat screen reports it has groups.
            if (!cs.inList() && cs.hasGroups()) { cs.showList(); return; }
        }
        // On any other tab, back goes to home; on home it moves the task to the background instead
        // of finishing.
        if (tab != 0) select(0);
        else moveTaskToBack(true);   // 退到后台，不 finish
    }

}
