/*
 * Shows the detail screen for one order and runs the actions that can be taken on it. onCreate
 * builds a fixed header and a scrollable body. It then paints from the cached order JSON for the
 * intent's id, or first fetches the order list when the cache has no entry. paint clears and
 * rebuilds the body from raw and the Ord parsed from it, card by card, then adds the bottom
 * buttons and may run the single action named by the intent's "act" extra. Confirm, review and pay
 * actions post to Api and, on success, call reload, which refetches the orders and paints again,
 * while attachments are fetched in numbered parts, joined and then shown or saved.
 */
package com.synetec.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity {
    /**
     * Taken from the "id" extra, 0 when absent, and used as the Cache.ORDERS key both at start and
     * after every refetch.
     */
    private long id;
    /**
     * The order's JSON as found in Cache.ORDERS; null means not found yet. Some fields, such as
     * "level" and the note texts, are read straight from it rather than through Ord.
     */
    private JSONObject raw;
    /**
     * Parsed from raw at the start of each paint; the button and sheet callbacks read it, so they
     * act on the order as of the last paint.
     */
    private Ord order;
    private LinearLayout body;
    private ScrollView scroll;
    /**
     * Guard that lets the "act" action fire at most once; reload sets it as well, so a repaint
     * after an action never triggers it again.
     */
    private boolean autoOpened;
    /**
     * Empty when the intent carries no "act" extra, which autoAct treats as nothing to do.
     */
    private String pendingAct = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Api is set up here because the load path below may call Api.myOrders before this method
        // returns.
        Api.init(this);
        id = getIntent().getLongExtra("id", 0);
        // A missing extra becomes "", so later code only needs an isEmpty check, never a null
        // check.
        pendingAct = getIntent().getStringExtra("act") == null ? "" : getIntent().getStringExtra("act");
        // The cache lookup decides, at the end of onCreate, whether to paint at once or load
        // first.
        raw = Cache.ORDERS.get(id);

        LinearLayout root = W.col(this); root.setBackgroundColor(0xFFF4F7F6);
        LinearLayout head = W.row(this); head.setBackgroundColor(0xFFFFFFFF);
        head.setPadding(U.dp(this,8),0,U.dp(this,14),0);
        head.setMinimumHeight(U.dp(this, 50)); W.mw(head);
        root.addView(head);
        TextView bk = W.t(this,"‹",24f,0xFF111827,false); bk.setGravity(Gravity.CENTER);
        bk.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,32), U.dp(this,32)));
        U.tap(bk, v -> finish()); head.addView(bk);
        TextView ti = W.t(this,"订单详情",16f,0xFF111827,true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f); tlp.leftMargin=U.dp(this,2);
        ti.setLayoutParams(tlp); head.addView(ti);
        TextView kf = W.t(this,"客服",12.5f,0xFF4B5563,true);
        kf.setBackground(W.roundStroke(this, 0xE6FFFFFF, 20, 0xFFE6EBEA));
        kf.setPadding(U.dp(this,11),U.dp(this,5),U.dp(this,11),U.dp(this,5));
        U.tap(kf, v -> toChat()); head.addView(kf);
        View hl = new View(this); hl.setBackgroundColor(0xFFE6EBEA);
        // Math.max keeps the divider at least 1 pixel tall whatever the 0.7 dp conversion yields.
        root.addView(hl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this,0.7f))));

        scroll = new ScrollView(this);
        body = W.col(this); body.setPadding(U.dp(this,14),U.dp(this,12),U.dp(this,14),U.dp(this,28));
        // Height 0 with weight 1 lets the scroll view take all vertical space left under the
        // header and divider.
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root); U.insets(root);

        if (raw == null) { loadThenPaint(); } else { paint(); }
    }

    /**
     * Shows a loading line, then fetches the order list. On success it looks id up in Cache.ORDERS
     * again instead of reading r, so the response body itself is not inspected here.
     */
    private void loadThenPaint() {
        body.removeAllViews(); body.addView(W.sub(this,"正在读取…"));
        Api.myOrders(new Api.Cb() {
            // An id that is not among the customer's orders shows the not-found card, not another load.
            public void ok(JSONObject r) { raw = Cache.ORDERS.get(id); if (raw == null) err("您的订单里没有这一单"); else paint(); }
            // Replaces the body with a not-found card; m is either the fetch error or the
            // not-found text passed from ok, shown above a hint to retry from the list.
            public void err(String m) {
                body.removeAllViews();
                LinearLayout e = W.card(OrderActivity.this); W.mw(e);
                TextView t1 = W.t(OrderActivity.this,"🔍",28f,0xFF4B5563,false); t1.setGravity(Gravity.CENTER); e.addView(t1);
                TextView t2 = W.t(OrderActivity.this,"没找到这张单",15f,0xFF4B5563,true); t2.setGravity(Gravity.CENTER);
                W.margin(t2,0,U.dp(OrderActivity.this,8),0,0); e.addView(t2);
                TextView t3 = W.tiny(OrderActivity.this, m + "\n可能是网络慢了一拍，回列表再点一次");
                t3.setGravity(Gravity.CENTER); W.margin(t3,0,U.dp(OrderActivity.this,6),0,0); e.addView(t3);
                body.addView(e);
            }
        });
    }

    /**
     * Full rebuild on every call: the body is cleared, then cards are added in a fixed order, and
     * each card method returns early when it has nothing to show.
     */
    private void paint() {
        body.removeAllViews();
        // When raw is still null, paint hands off to the load path, which calls paint again once
        // data exists.
        if (raw == null) { loadThenPaint(); return; }
        order = Ord.of(raw);
        headCard(); nextCard(); stepsCard(); notesCard(); filesCard(); reviewCard();
        payCard();

        // 底部动作：需要选字迹时先选字迹，进行中且有群时可进群沟通
        boolean trail = order.doing() && Groups.has(order);
        // hasFont wins when both flags hold, since the group button sits in the else branch.
        // Example: a grabbed order gets the font button and 问客服 on one row, with 再抄一份 full width
        // below it.
        boolean hasFont = order.grabbed();
        // twoLine chooses the layout: when it is false, 问客服 and 再抄一份 share one row at half width
        // each.
        boolean twoLine = (trail || hasFont);

        LinearLayout acts = W.row(this);
        W.margin(acts,0,U.dp(this,14),0,0); W.mw(acts);
        if (hasFont) {
            TextView b1 = W.btn(this,"选字迹，安排开工");
            b1.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
            U.tap(b1, v -> openFont()); acts.addView(b1);
        } else if (trail) {
            TextView gb = W.btn(this,"进群沟通");
            gb.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
            U.tap(gb, v -> Groups.openOrder(this, order));
            acts.addView(gb);
        }
        TextView kb = W.btnGhost(this,"问客服");
        LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f);
        // The left gap is added only when a primary button already sits to the left.
        if (twoLine) klp.leftMargin = U.dp(this,8);
        kb.setLayoutParams(klp); U.tap(kb, v -> toChat()); acts.addView(kb);
        if (!twoLine) {
            TextView kb2 = W.btnGhost(this,"再抄一份");
            LinearLayout.LayoutParams k2 = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f);
            k2.leftMargin = U.dp(this,8); kb2.setLayoutParams(k2);
            U.tap(kb2, v -> reorder()); acts.addView(kb2);
        }
        body.addView(acts);
        if (twoLine) {
            TextView kb3 = W.btnGhost(this,"再抄一份");
            LinearLayout.LayoutParams k3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            k3.topMargin = U.dp(this,8); kb3.setLayoutParams(k3);
            U.tap(kb3, v -> reorder()); body.addView(kb3);
        }
        TextView foot = W.tiny(this,"单号 "+W.nz(order.no,"—")+" · 进度与写手端同步");
        foot.setGravity(Gravity.CENTER); W.margin(foot,0,U.dp(this,22),0,0);
        body.addView(foot);

        // Called at the end of every paint, but its guard lets the action run only once.
        autoAct();
    }

    /** 带 act 参数打开时，稍作延迟后自动执行对应动作（只执行一次） */
    private void autoAct() {
        // Returns at once after the first run, or when there is no action to perform.
        if (autoOpened || pendingAct == null || pendingAct.isEmpty()) return;
        autoOpened = true; final String act = pendingAct;
        // Runs 260 ms later on U.MAIN; the check inside covers the screen having finished, or
        // order not being set, in the meantime.
        U.MAIN.postDelayed(() -> {
            if (isFinishing() || order == null) return;
            // Unknown act values do nothing, and autoOpened is already set, so they are dropped
            // for good.
            if ("review".equals(act)) doReview();
            else if ("pay".equals(act)) PaySheet.open(this, order, this::reload);
            else if ("sample_ok".equals(act) || "sample_reject".equals(act)
                    || "delivery_ok".equals(act) || "delivery_reject".equals(act)) doConfirm(act);
        }, 260);
    }

    /**
     * Builds the top card: title with an optional urgent badge, a joined meta line, the status
     * pill on the right, then the amount and payment status.
     */
    private void headCard() {
        LinearLayout c = W.cardBare(this,16);
        c.setPadding(U.dp(this,15),U.dp(this,15),U.dp(this,15),U.dp(this,15));
        W.mw(c); body.addView(c);
        LinearLayout tr = W.row(this); tr.setGravity(Gravity.TOP); W.mw(tr); c.addView(tr);
        LinearLayout tl = W.col(this); tl.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        tr.addView(tl);
        // 标题 + 加急
        LinearLayout tt = W.row(this);
        TextView ti = W.t(this, W.nz(order.title,"抄写订单"), 16.5f, 0xFF111827, true);
        ti.setLetterSpacing(-0.02f); tt.addView(ti);
        if (order.urgent) {
            TextView u = W.t(this,"加急",10.5f,0xFFFFFFFF,true);
            u.setBackground(W.round(this, 0xFFF97316, 6));
            u.setPadding(U.dp(this,6),U.dp(this,1),U.dp(this,6),U.dp(this,1));
            W.margin(u, U.dp(this,6),0,0,0); tt.addView(u);
        }
        tl.addView(tt);
        // 元信息
        StringBuilder meta = new StringBuilder();
        // Each present part is appended, with " · " put in front only when something came before
        // it. Example: no "A12", empty cat, pages 3 gives "单号 A12 · 3 页".
        if (!order.no.isEmpty()) meta.append("单号 ").append(order.no);
        // sub is shown only together with a non-empty cat.
        if (!order.cat.isEmpty()) meta.append(meta.length()>0?" · ":"").append(order.cat).append(order.sub.isEmpty()?"":" · "+order.sub);
        if (order.pages > 0) meta.append(meta.length()>0?" · ":"").append(order.pages).append(" 页");
        if (!Ord.s(raw,"level").isEmpty()) meta.append(meta.length()>0?" · ":"").append(Ord.s(raw,"level")).append(" 写手");
        if (!order.dueAt.isEmpty()) meta.append(meta.length()>0?" · ":"").append("截止 ").append(Ord.dt(order.dueAt));
        if (!order.createdAt.isEmpty()) meta.append(meta.length()>0?" · ":"").append("下单 ").append(Ord.shortTime(order.createdAt));
        if (meta.length()>0) {
            TextView m = W.t(this, meta.toString(),12f,0xFF4B5563,false);
            m.setLineSpacing(U.dp(this,4),1f); W.margin(m,0,U.dp(this,8),0,0); tl.addView(m);
        }
        tr.addView(W.pill(this, order.statusLabel(), order.statusColor(), order.statusBg()));

        View ln = W.line2(this); W.margin(ln,0,U.dp(this,12),0,0); c.addView(ln);
        LinearLayout am = W.row(this); W.margin(am,0,U.dp(this,12),0,0); W.mw(am);
        c.addView(am);
        am.addView(W.sub(this,"订单金额 "));
        // A price of 0 or less shows "待报价" in grey instead of an amount.
        if (order.price > 0) {
            TextView p = W.t(this, Ord.money(order.price), 22f, 0xFF111827, true);
            W.margin(p,U.dp(this,5),0,0,0); am.addView(p);
        } else am.addView(W.t(this,"待报价",17f,0xFF9CA3AF,true));
        if (!order.writer.isEmpty()) {
            // A zero-width view with weight 1 takes up the spare space and pushes the writer name
            // to the right edge.
            TextView sp = new TextView(this); sp.setLayoutParams(new LinearLayout.LayoutParams(0,1,1f)); am.addView(sp);
            TextView w = W.t(this,"写手 "+order.writer,12f,0xFF9CA3AF,false); am.addView(w);
        }
        LinearLayout tg = W.row(this); W.margin(tg,0,U.dp(this,10),0,0); W.mw(tg);
        c.addView(tg);
        tg.addView(OrdCard.payTag(this, order));
        // The 0.01 threshold hides rounding leftovers: left() of 0.004 shows no text, 12.5 shows
        // "已付 …，还差 …".
        if (order.left() > 0.01) {
            TextView lf = W.t(this, "已付 "+Ord.money(order.paid)+"，还差 "+Ord.money(order.left()),12f,0xFF9CA3AF,false);
            W.margin(lf,U.dp(this,6),0,0,0); tg.addView(lf);
        }
    }

    /**
     * Shown only when one of three flags is set. The sample pair takes priority over the delivery
     * pair, and the review button shows only when neither applies.
     */
    private void nextCard() {
        if (!order.canSampleOk && !order.canDeliveryOk && !order.canReview) return;
        LinearLayout c = W.card(this);
        c.setBackground(W.roundStroke(this, 0xFFF4FCFB, 16, 0xFFC9E9E3));
        W.margin(c,0,U.dp(this,12),0,0); W.mw(c); body.addView(c);
        c.addView(W.t(this, W.nz(order.nextTitle(),"这单需要您看一下"),14f,0xFF115E59,true));
        TextView w = W.tiny(this, order.nextBody());
        W.margin(w,0,U.dp(this,4),0,0); c.addView(w);
        LinearLayout acts = W.row(this); W.margin(acts,0,U.dp(this,12),0,0); W.mw(acts);
        c.addView(acts);
        if (order.canSampleOk) {
            acts.addView(pairBtn("小样可以，继续", false, v -> doConfirm("sample_ok")), weight(0));
            acts.addView(pairBtn("要改一下", true, v -> doConfirm("sample_reject")), weight(U.dp(this,9)));
        } else if (order.canDeliveryOk) {
            acts.addView(pairBtn("验收通过", false, v -> doConfirm("delivery_ok")), weight(0));
            acts.addView(pairBtn("有问题", true, v -> doConfirm("delivery_reject")), weight(U.dp(this,9)));
        } else {
            TextView rv = W.btn(this,"评价写手");
            W.mw(rv); U.tap(rv, v -> doReview()); acts.addView(rv);
        }
    }
    /**
     * Gives each button an equal share of the row width; the second button of a pair passes a 9 dp
     * gap.
     */
    private static LinearLayout.LayoutParams weight(int left) { LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f); lp.leftMargin=left; return lp; }
    private TextView pairBtn(String s, boolean ghost, View.OnClickListener l) {
        TextView b = ghost ? W.btnGhost(this,s) : W.btn(this,s); U.tap(b, l); return b;
    }

    /**
     * Draws a vertical timeline: a grey spine in a FrameLayout, with a dot beside each step label
     * placed over the spine through negative margins.
     */
    private void stepsCard() {
        int M = U.dp(this,15);
        LinearLayout c = W.cardBare(this,16);
        W.margin(c,0,U.dp(this,12),0,0); W.mw(c); body.addView(c);
        TextView hd = W.t(this,"进度",14f,0xFF111827,true);
        hd.setPadding(M, U.dp(this,13), M, 0); c.addView(hd);
        // A step is highlighted as current only when it is both done and equal to cur; a cur that
        // is not done gets no highlight.
        int cur = order.curStep();

        LinearLayout box = W.col(this);
        box.setPadding(M, U.dp(this,12), M, U.dp(this,14));
        W.mw(box); c.addView(box);
        FrameLayout tlBox = new FrameLayout(this);
        W.margin(tlBox,0,U.dp(this,6),0,0); W.mw(tlBox);
        tlBox.setClipChildren(false); box.addView(tlBox);

        View spine = new View(this); spine.setBackgroundColor(0xFFF0F4F3);
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(Math.max(1, U.dp(this,2)), ViewGroup.LayoutParams.MATCH_PARENT);
        slp.leftMargin=U.dp(this,6); slp.topMargin=U.dp(this,6); slp.bottomMargin=U.dp(this,14);
        tlBox.addView(spine, slp);

        LinearLayout list = W.col(this);
        // The 22 dp left padding leaves room for the dots; clipping is turned off so dots pushed
        // into that padding are not cut.
        list.setPadding(U.dp(this,22),0,0,0); list.setClipToPadding(false); list.setClipChildren(false);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tlBox.addView(list, llp);

        for (int i=0;i<Ord.STEP_LABEL.length;i++) {
            boolean done = order.stepDone(i), isCur = done && i==cur;
            FrameLayout sr = new FrameLayout(this); W.mw(sr); sr.setClipChildren(false);
            View dot = new View(this);
            // Sizes and margins line the dots up with the spine, whose centre is 6+1 = 7 dp from
            // the left. A 10 dp dot at 22-20 = 2 dp has its centre at 7. A 16 dp current dot at
            // 22-23 = -1 dp also has its centre at 7, and both have vertical centres at 9 dp (4+5,
            // 1+8).
            int ds = isCur?16:10;
            if (isCur) {
                GradientDrawable halo = W.round(this, 0xFFE6F5F2, 8);
                GradientDrawable core = W.round(this, 0xFF0F766E, 5);
                LayerDrawable ld = new LayerDrawable(new Drawable[]{halo, core});
                // A 3 dp inset on each side of the 16 dp halo leaves a 10 dp core, the same size
                // as a plain done dot.
                int in = U.dp(this,3); ld.setLayerInset(1, in,in,in,in);
                dot.setBackground(ld);
            } else if (done) {
                dot.setBackground(W.round(this, 0xFF0F766E, 5));
            } else {
                GradientDrawable od = W.round(this, 0xFFFFFFFF, 5);
                od.setStroke(Math.max(1, U.dp(this,2)), 0xFFC7CDD2); dot.setBackground(od);
            }
            FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(U.dp(this,ds), U.dp(this,ds));
            dlp.leftMargin = U.dp(this, isCur? -23: -20); dlp.topMargin = U.dp(this, isCur? 1: 4);
            sr.addView(dot, dlp);

            LinearLayout txt = W.col(this);
            txt.setPadding(0,0,0,U.dp(this,15));
            FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            sr.addView(txt, tlp);
            txt.addView(W.t(this, Ord.STEP_LABEL[i], 13.5f, done?0xFF111827:0xFF4B5563, true));
            String when = order.stepTime(i);
            // Done steps show the step's time, with "已完成" as the fallback argument; steps not done
            // show "未开始".
            TextView d = W.t(this, done ? W.nz(Ord.shortTime(when),"已完成") : "未开始", 11.5f, 0xFF9CA3AF, false);
            W.margin(d,0,U.dp(this,1),0,0); txt.addView(d);
            list.addView(sr);
        }
    }

    private String stepNote(int i) {
        switch (i) {
            case 1: return Ord.s(raw,"sample_reject_note");
            case 2: return Ord.s(raw,"sample_note");
            case 3: return Ord.s(raw,"progress_note");
            case 4: return Ord.s(raw,"delivery_note");
            case 5: return Ord.s(raw,"delivery_reject_note");
            default: return "";
        }
    }

    /**
     * Each row holds the raw key, the label and a flag; "bad" marks rejection notes, which are
     * drawn in red. Only non-empty notes are shown, in this fixed order, and the card is skipped
     * if there are none.
     */
    private void notesCard() {
        String[][] list = {{"sample_note","小样说明",""},{"sample_reject_note","小样退回原因","bad"},
                {"progress_note","进度说明",""},{"delivery_note","交付说明",""},{"delivery_reject_note","退回原因","bad"}};
        List<String[]> hit = new ArrayList<>();
        for (String[] n : list) { String v = Ord.s(raw, n[0]); if (!v.isEmpty()) hit.add(new String[]{n[1], v, n[2]}); }
        if (hit.isEmpty()) return;
        LinearLayout c = W.card(this); W.margin(c,0,U.dp(this,12),0,0);
        W.mw(c); body.addView(c);
        c.addView(W.t(this,"写手留言",14f,0xFF111827,true));
        for (String[] n : hit) {
            TextView l = W.tiny(this, n[0]); W.margin(l,0,U.dp(this,9),0,0); c.addView(l);
            TextView v = W.t(this, n[1], 13.5f, "bad".equals(n[2])?0xFFDC2626:0xFF111827, false);
            v.setLineSpacing(U.dp(this,4),1f); W.margin(v,0,U.dp(this,3),0,0); c.addView(v);
        }
    }

    /**
     * Collects attachment ids tagged by kind, in sample, progress, delivery order, and shows one
     * button per id in a single row.
     */
    private void filesCard() {
        List<String[]> fl = new ArrayList<>();
        for (String f : order.sampleFiles) fl.add(new String[]{"sample", f});
        for (String f : order.progressFiles) fl.add(new String[]{"progress", f});
        for (String f : order.deliveryFiles) fl.add(new String[]{"delivery", f});
        // The card is skipped only when all three lists are empty.
        if (fl.isEmpty()) return;
        LinearLayout c = W.card(this); W.margin(c,0,U.dp(this,12),0,0);
        W.mw(c); body.addView(c);
        LinearLayout head = W.row(this); W.mw(head);
        head.addView(W.t(this,"照片/附件",14f,0xFF111827,true));
        TextView sp = new TextView(this); sp.setLayoutParams(new LinearLayout.LayoutParams(0,1,1f)); head.addView(sp);
        head.addView(W.t(this,"点击查看",12f,0xFF0F766E,true));
        c.addView(head);
        LinearLayout row = W.row(this); W.margin(row,0,U.dp(this,9),0,0); W.mw(row);
        c.addView(row);
        for (String[] f : fl) {
            // An id that does not parse as a long is skipped, so the card can show a header with
            // fewer buttons than ids, or none.
            String kind = f[0]; long fid; try{fid=Long.parseLong(f[1].trim());}catch(Exception e){continue;}
            String label = "sample".equals(kind) ? "🖼 小样" : ("progress".equals(kind) ? "🖼 过程" : "🖼 成品");
            TextView b = W.btnGhostSm(this, label);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.rightMargin=U.dp(this,8); p.bottomMargin=U.dp(this,8);
            b.setLayoutParams(p); U.tap(b, v -> viewFile(fid, kind, b)); row.addView(b);
        }
    }

    /**
     * Disables the button and shows a loading label while the file's metadata loads, then hands
     * off to collect. Every failure path restores the original label and enables the button.
     */
    private void viewFile(long fid, String kind, TextView btn) {
        String old = btn.getText().toString(); btn.setEnabled(false); btn.setText("载入中…");
        Api.fileMeta(fid, new Api.Cb() {
            public void ok(JSONObject r) {
                // A null response or a missing or false "ok" counts as no access.
                if (r == null || !r.optBoolean("ok", false)) { btn.setEnabled(true); btn.setText(old); U.toast(OrderActivity.this,"没有权限看这个附件"); return; }
                JSONObject m = r.optJSONObject("meta");
                // A missing or non-positive chunk_total becomes 1, so at least part 0 is always
                // requested. Example: chunk_total 0 gives total 1.
                int total = Math.max(1, m == null ? 1 : m.optInt("chunk_total", 1));
                // image/jpeg is assumed only when the response has no meta object.
                String mime = m == null ? "image/jpeg" : Ord.s(m, "mime");
                collect(fid, total, mime, btn, old);
            }
            public void err(String m) { btn.setEnabled(true); btn.setText(old); U.toast(OrderActivity.this,"附件载入失败："+m); }
        });
    }
    /**
     * Fetches parts 0 to total-1 one at a time, reusing one callback. The one-element idx array
     * and sb are captured so the callback can advance them. Example with total 3: part 0 arrives,
     * idx becomes 1 and part 1 is requested; then 2; then idx reaches 3 and the joined text goes
     * to showFile.
     */
    private void collect(final long fid, final int total, final String mime, final TextView btn, final String old) {
        final StringBuilder sb = new StringBuilder(); final int[] idx = {0};
        Api.Cb step = new Api.Cb() {
            public void ok(JSONObject r) {
                // A part that comes back without "ok" ends the chain like a transport error.
                if (r == null || !r.optBoolean("ok", false)) { err("第 " + (idx[0] + 1) + " 段没读到"); return; }
                // An empty part adds nothing but still counts towards total.
                String d = Ord.s(r, "data"); if (!d.isEmpty()) sb.append(d);
                idx[0]++;
                // this is the same callback object, so the next part comes back into this method.
                if (idx[0] < total) Api.filePart(fid, idx[0], this);
                else { btn.setEnabled(true); btn.setText(old); showFile(sb.toString(), mime, fid); }
            }
            public void err(String m) { btn.setEnabled(true); btn.setText(old); U.toast(OrderActivity.this,"附件载入失败："+m); }
        };
        Api.filePart(fid, 0, step);
    }
    /**
     * Images are previewed in a sheet with a save button; any other type is saved and opened
     * straight away.
     */
    private void showFile(String b64, String mime, final long fid) {
        if (b64.isEmpty()) { U.toast(this,"附件是空的"); return; }
        if (mime.startsWith("image/")) {
            Sheet sh = new Sheet(this,"查看附件",null); ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(this, 360));
            iv.setLayoutParams(p); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            U.loadImage(iv, "data:" + mime + ";base64," + b64); sh.add(iv);
            sh.text("长按图片可以保存到相册");
            sh.button("保存到手机", false, v -> {
                // The saved image is named .jpg whatever the image subtype is.
                String path = U.saveFile(OrderActivity.this, "小梨附件-" + fid + ".jpg", mime, b64);
                // A result starting with "err:" has that prefix cut off and the rest shown as the
                // message.
                if (path.startsWith("err:")) U.toast(OrderActivity.this, path.substring(4));
                else { U.toast(OrderActivity.this, "已保存到：" + path); U.openFile(OrderActivity.this, path, mime); }
                sh.dismiss();
            });
            sh.show(); return;
        }
        String name = "小梨附件-" + fid + guessExt(mime);
        String path = U.saveFile(OrderActivity.this, name, mime, b64);
        if (path.startsWith("err:")) U.toast(OrderActivity.this, path.substring(4));
        else { U.toast(OrderActivity.this, "已保存到：" + path); U.openFile(OrderActivity.this, path, mime); }
    }
    /**
     * Substring checks run in order and the first match wins. Example: a mime containing
     * "wordprocessingml" matches "word" and gives ".docx"; anything unmatched gets ".bin".
     */
    private static String guessExt(String mime) {
        if (mime.contains("pdf")) return ".pdf";
        if (mime.contains("word")) return ".docx";
        if (mime.contains("sheet") || mime.contains("excel")) return ".xlsx";
        if (mime.contains("presentation") || mime.contains("powerpoint")) return ".pptx";
        if (mime.contains("zip")) return ".zip";
        if (mime.contains("text")) return ".txt";
        return ".bin";
    }

    /**
     * Shown only for status "done". If reviewAt is set it shows the stars given, otherwise a
     * prompt and a review button.
     */
    private void reviewCard() {
        if (!"done".equals(order.status)) return;
        LinearLayout c = W.card(this); W.margin(c,0,U.dp(this,12),0,0);
        W.mw(c); body.addView(c);
        if (!order.reviewAt.isEmpty()) {
            c.addView(W.tiny(this,"已评价"));
            // Five symbols, filled up to reviewStars: 3 gives ★★★☆☆.
            StringBuilder s = new StringBuilder(); for (int i=0;i<5;i++) s.append(i<order.reviewStars?"★":"☆");
            TextView st = W.t(this, s.toString(),20f,0xFFD97706,false); W.margin(st,0,U.dp(this,4),0,0); c.addView(st);
            return;
        }
        c.addView(W.t(this,"这单还满意吗？",13.5f,0xFF111827,true));
        TextView s = W.tiny(this,"给写手一个评价，会记进他的服务分");
        W.margin(s,0,U.dp(this,3),0,0); c.addView(s);
        TextView b = W.btn(this,"评价写手"); W.margin(b,0,U.dp(this,11),0,0);
        W.mw(b); U.tap(b, v -> doReview()); c.addView(b);
    }

    /**
     * Shown only when canPay() holds. The headline depends on whether anything is paid yet, and
     * both the amount and the button show left().
     */
    private void payCard() {
        if (!order.canPay()) return;
        LinearLayout c = W.cardBare(this,16);
        c.setBackground(W.roundStroke(this, 0xFFFFFBF4, 16, 0xFFFDE2C8));
        c.setPadding(U.dp(this,15), U.dp(this,13), U.dp(this,15), U.dp(this,13));
        W.margin(c,0,U.dp(this,12),0,0); W.mw(c); body.addView(c);
        LinearLayout head = W.row(this); W.mw(head);
        head.addView(W.t(this, order.paid > 0 ? "还有尾款没付" : "还没付款", 13.5f, 0xFF111827, true));
        TextView sp = new TextView(this); sp.setLayoutParams(new LinearLayout.LayoutParams(0,1,1f)); head.addView(sp);
        head.addView(W.t(this, Ord.money(order.left()), 19f, 0xFFB45309, true));
        c.addView(head);
        TextView note = W.t(this, "付完提交凭证，客服核对到账后状态自动更新", 12f, 0xFF9CA3AF, false);
        W.margin(note,0,U.dp(this,3),0,0);
        c.addView(note);
        TextView b = W.btn(this, "去支付 " + Ord.money(order.left()));
        W.margin(b,0,U.dp(this,11),0,0); W.mw(b);
        U.tap(b, v -> PaySheet.open(this, order, this::reload)); c.addView(b);
    }

    /**
     * act picks the title and subtitle; any value other than the first three falls to the "有问题"
     * texts. A placeholder example is given only for the two reject actions.
     */
    private void doConfirm(String act) {
        String title, sub;
        switch (act) {
            case "sample_ok": title="小样可以"; sub="确认后写手会开始正式抄写。"; break;
            case "sample_reject": title="要改一下"; sub="说一下哪里不对（字体/格式/间距），写手会重写再发。"; break;
            case "delivery_ok": title="验收通过"; sub="验收通过后，款项会结算给写手。之后有问题仍可联系客服。"; break;
            default: title="有问题"; sub="说明一下问题（错字/漏页/格式），我们会安排返工。"; break;
        }
        Sheet sh = new Sheet(this, title, sub);
        final EditText note = sh.field("备注（可不填）", "sample_reject".equals(act)?"例如：字再大一点、行距松一点":"delivery_reject".equals(act)?"例如：第 3 页漏抄了一段":"",3,"",InputType.TYPE_CLASS_TEXT);
        sh.button(title, true, v -> {
            // The sheet closes before the request is sent, so the note is read from the field
            // after dismiss.
            sh.dismiss(); U.toast(OrderActivity.this,"提交中…");
            Api.orderConfirm(order.id, act, note.getText().toString().trim(), new Api.Cb() {
                public void ok(JSONObject r) {
                    // Only an explicit "ok": false counts as failure; a null response or one
                    // without "ok" is treated as success and triggers reload.
                    if (r != null && r.has("ok") && !r.optBoolean("ok", false)) { U.toast(OrderActivity.this, errText(Ord.s(r,"error"))); return; }
                    U.toast(OrderActivity.this, "sample_ok".equals(act)?"已确认，写手开始正式抄写":
                            ("delivery_ok".equals(act)?"验收通过，感谢信任":"已提交，客服会跟进"));
                    reload();
                }
                public void err(String m) { U.toast(OrderActivity.this,"没提交成功："+m); }
            });
        });
        // cancel() is called before show(), with the submit button already added above it.
        sh.cancel(); sh.show();
    }

    /**
     * Builds a review sheet. Stars, tags and the anonymous flag live in a one-element array, a
     * list and a boolean array so the tap lambdas can change them. The defaults are 5 stars, no
     * tags and not anonymous.
     */
    private void doReview() {
        final int[] stars = {5}; final List<String> tags = new ArrayList<>();
        final String[] TAG = {"写得快","字好看","很细心","沟通顺畅","按时交付"};
        Sheet sh = new Sheet(this,"评价这单", W.nz(order.title,"抄写订单")+" · "+W.nz(order.no,""));
        // 星星
        LinearLayout sr = W.row(this); W.margin(sr,0,U.dp(this,10),0,0);
        final TextView[] sv = new TextView[5];
        for (int i=0;i<5;i++) {
            final int idx = i;
            TextView s = W.t(this,"★",26f,0xFFD97706,false);
            s.setPadding(0, 0, U.dp(this,10), 0);
            // Tapping star i sets the score to i+1 and recolours the row: tapping the third star
            // gives 3 and leaves the first three amber.
            U.tap(s, v -> { stars[0] = idx + 1;
                for (int k=0;k<5;k++) sv[k].setTextColor(k<stars[0]?0xFFD97706:0xFFE6EBEA); });
            sv[i] = s; sr.addView(s);
        }
        sh.add(sr);
        // 标签
        LinearLayout tgRow = W.row(this); W.margin(tgRow,0,U.dp(this,10),0,0);
        sh.add(tgRow);
        for (int i=0;i<TAG.length;i++) {
            final String t = TAG[i];
            TextView c = W.chip(this, t, false);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.rightMargin = U.dp(this,6);
            // Tags from the fourth onward get a top margin.
            if (i>=3) p.topMargin = U.dp(this,6);
            c.setLayoutParams(p);
            U.tap(c, v -> {
                // Each tap toggles the tag in the list, so tags keep the order in which they were
                // selected.
                if (tags.contains(t)) { tags.remove(t); c.setBackground(W.round(this, 0xFFFFFFFF,18)); c.setTextColor(0xFF4B5563); }
                else { tags.add(t); c.setBackground(W.round(this, 0xFF0F766E,18)); c.setTextColor(0xFFFFFFFF); }
            });
            tgRow.addView(c);
        }
        // This local body shadows the layout field of the same name for the rest of the method.
        final EditText body = sh.field("说点什么（可不填）", "写手的字怎么样、有没有按时…", 3, "", InputType.TYPE_CLASS_TEXT);
        final boolean[] anon = {false};
        TextView anonBtn = W.t(this,"☐ 匿名评价",12.5f,0xFF4B5563,false);
        W.margin(anonBtn,0,U.dp(this,10),0,0);
        U.tap(anonBtn, v -> { anon[0]=!anon[0]; anonBtn.setText((anon[0]?"☑ ":"☐ ")+"匿名评价");
            anonBtn.setTextColor(anon[0]?0xFF0F766E:0xFF4B5563); });
        sh.add(anonBtn);
        sh.button("提交评价", true, v -> {
            final String bodyText = body.getText().toString().trim();
            sh.dismiss();
            Api.review(order.id, stars[0], tags.toArray(new String[0]), bodyText, anon[0], new Api.Cb() {
                public void ok(JSONObject r) {
                    // Same rule as in doConfirm: only an explicit "ok": false fails, and
                    // "already_reviewed" gets its own message.
                    if (r != null && r.has("ok") && !r.optBoolean("ok", false)) {
                        U.toast(OrderActivity.this, "already_reviewed".equals(Ord.s(r,"error"))?"这单已经评价过了":"提交失败"); return; }
                    U.toast(OrderActivity.this,"评价已提交，谢谢");
                    reload();
                }
                public void err(String m) { U.toast(OrderActivity.this,"提交失败："+m); }
            });
        });
        sh.cancel(); sh.show();
    }
    /**
     * Known error codes get fixed texts; any other non-empty code is shown as it is, and null or
     * empty becomes "操作失败".
     */
    private static String errText(String e) {
        e = e==null?"":e;
        switch (e) {
            case "not_allowed": return "当前状态不能做这个操作";
            case "need_key": return "身份还没就绪，刷新一下再试";
            case "already": return "已经处理过了";
        }
        return e.isEmpty()?"操作失败":e;
    }

    /**
     * Passes the order number only when it is non-empty; the result comes back through
     * onActivityResult under the same request code.
     */
    private void openFont() {
        Intent in = new Intent(this, FontActivity.class);
        if (order != null && order.no != null && !order.no.isEmpty()) in.putExtra("no", order.no);
        // RC_FONT_ORDER must match the check in onActivityResult.
        startActivityForResult(in, MainActivity.RC_FONT_ORDER);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Every result goes through Picker.handle first, whatever the request code.
        Picker.handle(this, req, res, data);
        if (req == MainActivity.RC_FONT_ORDER) {
            // 选定字迹后刷新群索引，然后重新读取订单
            if (res == RESULT_OK) { Groups.invalidate(); Groups.load(true, null); }
            reload();
        }
    }
    /**
     * Refetches the order list and repaints from the cache. Errors are ignored, so the screen
     * stays as it was. If the order has vanished, paint falls back to the load path.
     */
    private void reload() {
        Api.myOrders(new Api.Cb() {
            // autoOpened is set before painting so a repaint never runs the "act" action again.
            public void ok(JSONObject r) { raw = Cache.ORDERS.get(id); autoOpened = true; paint(); }
            public void err(String m) { }
        });
    }
    /**
     * Brings MainActivity to the front on tab 3, clearing activities above it, and closes this
     * screen.
     */
    private void toChat() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("go_tab", 3); startActivity(i); finish();
    }
    /**
     * Same as toChat, plus a draft message. Example: title "X" with 3 pages gives "我想再抄一份「X」，3
     * 页，和上次一样"; with 0 pages the page part is left out.
     */
    private void reorder() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("go_tab", 3);
        i.putExtra("draft", "我想再抄一份「"+W.nz(order.title,"上次那个")+"」，"+
                (order.pages>0?order.pages+" 页，":"")+"和上次一样");
        startActivity(i); finish();
    }

    /**
     * The bar colour matches the root background set in onCreate.
     */
    @Override protected void onResume() { super.onResume(); U.lightBars(this, 0xFFF4F7F6); }
}
