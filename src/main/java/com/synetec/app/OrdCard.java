/*
 * Builds one order card view from an Ord: a top row with title, urgent badge, order number and
 * status pill, then a metadata line, a four-step progress bar, an amount row with payment tag,
 * optional font and group buttons, and a bottom action row. Taps go to the OnAct callbacks, and
 * when act is null the card and its action buttons do nothing. The bottom row renders exactly one
 * branch, checked in priority order: sample confirmation, delivery confirmation, review, payment,
 * and otherwise details only.
 */
package com.synetec.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 自绘订单卡片。 */
public final class OrdCard {
    /**
     * font defaults to open, so a callback that doesn't handle font selection opens the order
     * instead.
     */
    public interface OnAct { void act(Ord o, String action); void open(Ord o); void pay(Ord o); default void font(Ord o) { open(o); } }
    private OrdCard() {}

    public static View build(Context c, Ord o, OnAct act) {
        LinearLayout card = W.cardBare(c, 16);
        card.setPadding(U.dp(c, 14), U.dp(c, 13), U.dp(c, 14), U.dp(c, 12));
        // The card stays clickable even when act is null, but it gets a click listener only when
        // act is non-null.
        card.setClickable(true); if (act != null) card.setOnClickListener(v -> act.open(o));

        // 顶部：标题+标签 + 状态标签
        LinearLayout top = W.row(c);
        top.setGravity(Gravity.TOP); W.mw(top);
        card.addView(top);
        LinearLayout left = W.col(c);
        // Zero width with weight 1 lets the left column take all leftover width, which keeps the
        // status pill pinned to the right edge.
        left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(left);
        LinearLayout titleRow = W.row(c); titleRow.setGravity(Gravity.CENTER_VERTICAL); W.mw(titleRow);
        TextView t = W.t(c, W.nz(o.title, "抄写订单"), 14.5f, 0xFF111827, true);
        t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        // Weighting the title lets it ellipsize before the urgent badge is squeezed out.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(t);
        if (o.urgent) {
            TextView u = W.t(c, "加急", 10.5f, 0xFFFFFFFF, true);
            u.setBackground(W.round(c, 0xFFF97316, 6)); u.setPadding(U.dp(c,6),U.dp(c,1),U.dp(c,6),U.dp(c,1));
            u.setSingleLine(true);
            W.margin(u, U.dp(c, 6), 0, 0, 0); titleRow.addView(u);
        }
        left.addView(titleRow);
        if (!o.no.isEmpty()) { TextView no = W.t(c, o.no, 11.5f, 0xFF9CA3AF, false); W.margin(no, 0, U.dp(c, 2), 0, 0); left.addView(no); }
        TextView pill = W.pill(c, o.statusLabel(), o.statusColor(), o.statusBg());
        W.margin(pill, U.dp(c, 8), U.dp(c, 1), 0, 0);
        top.addView(pill);

        // 元数据
        StringBuilder meta = new StringBuilder();
        // Each later segment is prefixed with " · " only if something is already in the builder.
        // The sub-category appears only after a non-empty category. For example, with category
        // empty, 12 pages and writer A, the line reads "12 页 · 写手 A".
        if (!o.cat.isEmpty()) { meta.append(o.cat).append(o.sub.isEmpty() ? "" : " · " + o.sub); }
        if (o.pages > 0) meta.append(meta.length()>0?" · ":"").append(o.pages).append(" 页");
        if (!o.dueAt.isEmpty()) meta.append(meta.length()>0?" · ":"").append("截止 ").append(Ord.dday(o.dueAt));
        if (!o.createdAt.isEmpty()) meta.append(meta.length()>0?" · ":"").append(Ord.ago(o.createdAt));
        if (!o.writer.isEmpty()) meta.append(meta.length()>0?" · ":"").append("写手 ").append(o.writer);
        if (meta.length() > 0) {
            TextView mt = W.t(c, meta.toString(), 12, 0xFF4B5563, false);
            W.margin(mt, 0, U.dp(c, 8), 0, 0); W.mw(mt); card.addView(mt);
        }

        // 进度条 4段
        View prog = flowBar(c, o);
        W.margin(prog, 0, U.dp(c, 11), 0, 0); W.mw(prog); card.addView(prog);

        // 金额
        LinearLayout amt = W.row(c); amt.setGravity(Gravity.BOTTOM);
        W.margin(amt, 0, U.dp(c, 10), 0, 0); W.mw(amt);
        card.addView(amt);
        TextView l = W.t(c, "订单金额 ", 12, 0xFF9CA3AF, false); amt.addView(l);
        // When there is no price, only the pending-quote text is shown and the payment tag is
        // skipped.
        if (o.price <= 0) { amt.addView(W.t(c, "待报价", 15, 0xFF9CA3AF, true)); }
        else {
            TextView money = W.t(c, Ord.money(o.price), 17, 0xFF111827, true);
            W.margin(money, U.dp(c, 2), 0, 0, 0); amt.addView(money);
            TextView pay = payTag(c, o);
            W.margin(pay, U.dp(c, 6), 0, 0, 0); amt.addView(pay);
        }

        if (o.grabbed()) {
            LinearLayout frow = W.row(c); W.margin(frow, 0, U.dp(c, 10), 0, 0); W.mw(frow);
            TextView fb = W.btnSm(c, "选字迹，安排开工"); fb.setSingleLine(true); fb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            U.tap(fb, v->{ if(act!=null) act.font(o); }); frow.addView(fb); card.addView(frow);
        }

        // The group button calls Groups.openOrder directly rather than going through act, so it
        // works even with a null callback.
        if (o.doing() && Groups.has(o)) {
            LinearLayout grow = W.row(c); W.margin(grow, 0, U.dp(c, 10), 0, 0); W.mw(grow);
            TextView gb = W.btnGhostSm(c, "进群沟通"); gb.setTextColor(0xFF0F766E); gb.setBackground(W.roundStroke(c, 0xFFFFFFFF, 9, 0xFF9FD8D0)); gb.setSingleLine(true); gb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            U.tap(gb, v -> Groups.openOrder(c, o)); grow.addView(gb); card.addView(grow);
        }

        LinearLayout btns = W.row(c);
        W.margin(btns, 0, U.dp(c, 11), 0, 0); W.mw(btns);
        card.addView(btns);
        // The branch order sets the priority: if sample and delivery confirmation are both
        // allowed, only the sample buttons appear. In two-button rows the first button gets the
        // right-hand gap.
        if (o.canSampleOk) {
            btns.addView(actionBtn(c,"小样可以",false,v->{ if(act!=null) act.act(o,"sample_ok"); },true));
            btns.addView(actionBtn(c,"要改",true,v->{ if(act!=null) act.act(o,"sample_reject"); },false));
        } else if (o.canDeliveryOk) {
            btns.addView(actionBtn(c,"验收通过",false,v->{ if(act!=null) act.act(o,"delivery_ok"); },true));
            btns.addView(actionBtn(c,"有问题",true,v->{ if(act!=null) act.act(o,"delivery_reject"); },false));
        } else if (o.canReview) btns.addView(actionBtn(c,"去评价",false,v->{ if(act!=null) act.act(o,"review"); },false));
        else if (o.canPay()) {
            btns.addView(actionBtn(c, "去支付 " + Ord.money(o.left()), false, v->{ if(act!=null) act.pay(o); }, true));
            btns.addView(actionBtn(c, "看详情", true, v->{ if(act!=null) act.open(o); }, false));
        } else {
            btns.addView(actionBtn(c, "看详情", true, v->{ if(act!=null) act.open(o); }, false));
        }
        return card;
    }
    /**
     * Zero width with weight 1 splits the row equally between buttons, and right adds an 8dp gap
     * after this button.
     */
    private static View actionBtn(Context c,String s,boolean ghost,View.OnClickListener click,boolean right) {
        TextView b=ghost?W.btnGhostSm(c,s):W.btnSm(c,s); b.setSingleLine(true);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        if(right)lp.rightMargin=U.dp(c,8); b.setLayoutParams(lp); U.tap(b,click); return b;
    }
    /** 支付状态标签 */
    public static TextView payTag(Context c, Ord o) {
        // The checks run in order: no price, then fully paid, then partly paid, then unpaid. A
        // remaining amount at or below 0.01 counts as paid off.
        if (o.price <= 0) return W.pill(c, "待报价", 0xFF9CA3AF, 0xFFF3F4F6);
        if (o.left() <= 0.01) return W.pill(c, "已付清", 0xFF16A34A, 0xFFECFDF5);
        if (o.paid > 0) return W.pill(c, "已付 " + Ord.money(o.paid) + " · 还差 " + Ord.money(o.left()), 0xFFD97706, 0xFFFFF7ED);
        return W.pill(c, "待付款 " + Ord.money(o.price), 0xFFD97706, 0xFFFFF7ED);
    }
    /** 四段进度条 */
    public static View flowBar(Context c, Ord o) {
        // idx maps the four labels to steps 0, 2, 3 and 4, skipping 1, so a curStep of 1 lights
        // only the first label. Each connector takes its color from the label after it: with
        // cur=3, the line before 小样确认 is colored (3>2), but the line before 抄写中 stays grey (3>3 is
        // false).
        String[] names={"已接单","小样确认","抄写中","已交付"}; int[] idx={0,2,3,4}; int cur=o.curStep();
        LinearLayout row=W.row(c);
        for(int i=0;i<names.length;i++){
            boolean done=cur>=idx[i]; boolean passed=cur>idx[i];
            if(i>0){ View line=new View(c); line.setBackgroundColor(passed?0xFFE6F5F2:0xFFE6EBEA);
                // The connector height is kept at 1px or more even when the dp conversion rounds
                // down to 0.
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Math.max(1,U.dp(c,2)),1); lp.leftMargin=U.dp(c,2); lp.rightMargin=U.dp(c,2);
                line.setLayoutParams(lp); row.addView(line); }
            TextView s=W.t(c,names[i],10,passed||done?0xFF0F766E:0xFFC7CDD2,passed||done); s.setSingleLine(true); row.addView(s);
        }
        return row;
    }
}
