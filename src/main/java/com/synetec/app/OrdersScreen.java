/*
 * Renders the orders screen: a summary header, horizontally scrolling filter chips, and a
 * pull-to-refresh list of OrdCard views. The header, chip counts and list all read act.orders live
 * at paint time. The tab field holds the current filter key, which the chips, match and paint
 * share. A pull calls act.refreshOrders and repaints everything once it calls back. Card taps
 * start OrderActivity with the order id and an optional act extra, while font selection starts
 * FontActivity for a result.
 */
package com.synetec.app;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 订单页：顶部信息条 + 吸顶 tab chips。 */
public class OrdersScreen implements MainActivity.Screen {
    private final MainActivity act;
    private final LinearLayout root, header, chips;
    private final android.widget.ScrollView scroll;
    private final LinearLayout list;
    private final androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh;
    /**
     * Filter key. Any key that match doesn't know, including "all", falls to its default and shows
     * every order.
     */
    private String tab = "all";

    public OrdersScreen(MainActivity act) {
        this.act = act;
        root = W.col(act); root.setBackgroundColor(0xFFF4F7F6);
        // 信息条
        header = W.col(act); header.setBackgroundColor(0xFFFFFFFF);
        header.setPadding(U.dp(act,14),U.dp(act,9),U.dp(act,14),U.dp(act,9));
        W.mw(header); root.addView(header);
        View hline=new View(act); hline.setBackgroundColor(0xFFE6EBEA); root.addView(hline,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.max(1,U.dp(act,0.7f))));
        // chips 吸顶
        chips = W.row(act); chips.setPadding(0,0,0,0);
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false); hs.setBackgroundColor(0xFFFFFFFF);
        hs.setPadding(U.dp(act,14),U.dp(act,11),U.dp(act,14),U.dp(act,3));
        hs.addView(chips, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(hs);
        // 列表 + 下拉刷新
        refresh = new androidx.swiperefreshlayout.widget.SwipeRefreshLayout(act);
        // The spinner stops and the header, chips and list repaint only inside the completion
        // callback, so they reflect the reloaded orders.
        refresh.setOnRefreshListener(() -> act.refreshOrders(() -> { refresh.setRefreshing(false); paintHeader(); paintChips(); paint(); }));
        scroll = new android.widget.ScrollView(act); scroll.setFillViewport(true);
        list = W.col(act); list.setPadding(U.dp(act,14),0,U.dp(act,14),U.dp(act,24));
        scroll.addView(list); refresh.addView(scroll);
        // Zero height with weight 1 makes the refreshable list fill the space left below the
        // header and chips.
        root.addView(refresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The constructor paints the header and chips but not the list; the list is first filled
        // when refresh() is called.
        paintHeader(); paintChips();
    }

    @Override public View view() { return root; }
    @Override public void refresh() { paintHeader(); paintChips(); paint(); }

    /** 切换筛选选项 */
    public void setTab(String key) { if (key!=null && !key.isEmpty()) { tab = key; paintChips(); paint(); scroll.scrollTo(0,0); } }

    private void paintHeader() {
        header.removeAllViews();
        int total = act.orders.size();
        int doing = 0, wait = 0;
        // An order can count toward both doing and wait, so these two figures can add up to more
        // than the total.
        for (Ord o : act.orders) { if (o.writing()) doing++; if (o.waitingMe()) wait++; }
        TextView t = W.t(act,"共 "+total+" 单 · 进行中 "+doing+" · 待您确认 "+wait,12,0xFF9CA3AF,false);
        header.addView(t);
    }
    // key, name
    private static final String[][] TABS = {
            {"all","全部"},{"undispatch","待派单"},{"doing","进行中"},{"wait","待确认"},{"review","待评价"},{"done","已完成"}
    };
    /**
     * Every chip is rebuilt on each call, so the highlight and counts follow the current tab and
     * orders. A count of zero is hidden.
     */
    private void paintChips() {
        chips.removeAllViews();
        for (int i=0;i<TABS.length;i++) {
            final String k = TABS[i][0]; int cnt = count(k); boolean on = k.equals(tab);
            // 行排：文字 + 数量
            LinearLayout chip = W.row(act);
            chip.setBackground(on ? W.round(act, 0xFF0F766E, 20) : W.roundStroke(act, 0xFFFFFFFF, 20, 0xFFE6EBEA));
            chip.setPadding(U.dp(act,12),U.dp(act,6),U.dp(act,12),U.dp(act,6));
            chip.setClickable(true);
            TextView name = W.t(act, TABS[i][1], 12.5f, on ? 0xFFFFFFFF : 0xFF4B5563, true);
            chip.addView(name);
            if (cnt > 0) { TextView c2 = W.t(act, String.valueOf(cnt), 11, on? 0xB3FFFFFF : 0xFF9CA3AF, false);
                W.margin(c2, U.dp(act,3),0,0,0); chip.addView(c2); }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = U.dp(act,7);
            chip.setLayoutParams(lp);
            // A tap does the same as setTab but skips its null and empty check, since k always
            // comes from TABS.
            U.tap(chip, v -> { tab = k; paintChips(); paint(); scroll.scrollTo(0,0); });
            chips.addView(chip);
        }
    }
    private int count(String k) { int n=0; for(Ord o:act.orders) if(match(o,k)) n++; return n; }
    /**
     * "review" is a subset of "done", and "undispatch" matches two statuses. The same predicate
     * drives both the chip counts and the list filter, so the two always agree.
     */
    private boolean match(Ord o,String k){
        switch(k){
            case "undispatch": return "pending".equals(o.status)||"dispatched".equals(o.status);
            case "doing": return o.writing();
            case "wait": return o.waitingMe();
            case "review": return "done".equals(o.status) && o.canReview;
            case "done": return "done".equals(o.status);
            default: return true;
        }
    }

    /**
     * The filter is built before the loaded check, so while loading only the loading text appears,
     * and the empty-state guide shows only once loading has finished.
     */
    private void paint() {
        list.removeAllViews();
        java.util.List<Ord> fs = new java.util.ArrayList<>();
        for (Ord o : act.orders) if (match(o, tab)) fs.add(o);
        if (!act.loaded) { list.addView(W.sub(act,"正在读取订单…")); return; }
        if (fs.isEmpty()) {
            // 空态引导
            LinearLayout ec = W.card(act); W.mw(ec);
            TextView ico = W.t(act,"📋",30,0xFF4B5563,false);
            ico.setGravity(Gravity.CENTER);
            ec.addView(ico);
            TextView tt = W.t(act,"这里还没有订单",15,0xFF4B5563,true);
            tt.setGravity(Gravity.CENTER); W.margin(tt,0,U.dp(act,8),0,0); ec.addView(tt);
            TextView st = W.tiny(act,"有要抄的东西，先跟客服说一声\n说清页数和交期，我们马上安排");
            st.setGravity(Gravity.CENTER); W.margin(st,0,U.dp(act,6),0,0);
            ec.addView(st);
            TextView nb = W.btn(act,"发起一个需求");
            W.margin(nb,0,U.dp(act,14),0,0); W.mw(nb); ec.addView(nb);
            U.tap(nb, v -> act.go(2));
            list.addView(ec); return;
        }
        for (Ord o : fs) {
            // Each card gets its own callback, and all of them route to openOrder: open passes no
            // action, act passes its action string, and pay passes "pay". font is overridden to
            // open the font picker.
            View card = OrdCard.build(act, o, new OrdCard.OnAct() {
                @Override public void open(Ord x) { openOrder(x.id, null); }
                @Override public void act(Ord x, String a) { openOrder(x.id, a); }
                @Override public void pay(Ord x) { openOrder(x.id, "pay"); }
                @Override public void font(Ord x) { openFont(x); }
            });
            W.margin(card, 0, U.dp(act, 12), 0, 0); W.mw(card); list.addView(card);
        }
        TextView foot = W.tiny(act,"下拉可刷新 · 进度与写手端实时同步");
        foot.setGravity(Gravity.CENTER);
        W.margin(foot, 0, U.dp(act, 18), 0, 0); list.addView(foot);
    }

    /**
     * The act extra is added only for a non-empty action, so a plain open carries only the id.
     */
    private void openOrder(long id, String a){ Intent i=new Intent(act,OrderActivity.class); i.putExtra("id",id); if(a!=null&&!a.isEmpty())i.putExtra("act",a); act.startActivity(i);}
    /**
     * The order number is passed only when present. RC_FONT_ORDER brings the result back to
     * MainActivity.
     */
    private void openFont(Ord order){ Intent i=new Intent(act,FontActivity.class); if(order!=null&&order.no!=null&&!order.no.isEmpty())i.putExtra("no",order.no); act.startActivityForResult(i,MainActivity.RC_FONT_ORDER); }
}
