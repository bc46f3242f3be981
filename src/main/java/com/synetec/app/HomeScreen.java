/*
 * Builds the home tab as one scrolling column: a gradient header with account chip, search box and
 * tags, a five-column service grid pulled up into the header, the first in-progress order, an
 * optional load-error notice, a rotating slide card, a contact card, paired recommendation cells
 * and a three-step explainer. paint() clears the column and rebuilds all of it from the host
 * activity's orders and error text, the Dict tables and the Api login fields. The slide card's
 * views sit in fields, so the timer and the dot taps can swap slide content through paintSlide()
 * without a full repaint. Taps either call the host's go() or start BizActivity, CatsActivity or
 * OrderActivity with Intent extras.
 */
package com.synetec.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 首页:hero、服务宫格、进行中订单、轮播、推荐与流程说明 */
public class HomeScreen implements MainActivity.Screen {
    /**
     * Host activity. It supplies orders, err, tabIndex() and go(), and every delayed callback
     * checks its isFinishing() before doing any work.
     */
    private final MainActivity act;
    /**
     * Returned by view(). Its only child is body, which paint() empties and refills on every
     * repaint.
     */
    private final ScrollView root;
    private final LinearLayout body;
    /**
     * Index of the slide on show. tick() advances it modulo Dict.SLIDES.length and a dot tap sets
     * it directly. It is a field, so it survives repaints.
     */
    private int slide = 0;
    /**
     * Read by both delayed callbacks. When false they return without rescheduling, which ends the
     * carousel timer.
     */
    private boolean alive = true;
    /**
     * Status bar height used by the last paint(). It starts at -1, so before any paint it differs
     * from any real height.
     */
    private int sbUsed = -1;

    /**
     * Slide card views, replaced on every paint() by slideCard() and rewritten in place by
     * paintSlide(). They are null until the first paint, and tick() and paintSlide() test for
     * that.
     */
    private FrameLayout slideBox;
    private View slideBg;
    private LinearLayout slideDots;
    private TextView slideTag;
    private TextView slideTitle;
    private TextView slideSub;
    private TextView slideBtn;

    /**
     * The constructor only sets up the empty scroll container and starts the slide timer. Content
     * appears once paint() runs, through refresh() or through the delayed status bar check below.
     */
    public HomeScreen(MainActivity a) {
        act = a;
        root = new ScrollView(a);
        root.setBackgroundColor(0xFFF4F7F6);
        // Lets the column stretch to the viewport height when its content is shorter than the
        // screen.
        root.setFillViewport(true);
        root.setClipToPadding(false);
        body = W.col(a);
        body.setPadding(0, 0, 0, U.dp(a, 8));
        root.addView(body);
        tick();
        // 约 600ms 后再取一次状态栏高度:若与绘制时所用的不同,重绘以让 hero 的负 margin 跟上
        U.MAIN.postDelayed(() -> {
            // Same guard as the timer, so no repaint happens after the activity starts finishing.
            if (!alive || act.isFinishing()) return;
            // sbUsed is -1 until a paint has happened. If none has happened after 600ms, this
            // comparison differs and performs the first paint, unless statusBarPx() itself returns
            // -1.
            if (statusBarPx() != sbUsed) paint();
        }, 600);
    }

    @Override public View view() { return root; }
    @Override public void refresh() { paint(); }

    /**
     * Self-rescheduling runnable, every 4200ms. It advances only while tab 0 is current and the
     * slide card exists; otherwise it just re-posts, so the carousel resumes from the same slide.
     * With 3 slides, slide 2 becomes (2+1)%3 = 0.
     */
    private void tick() {
        U.MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                if (!alive || act.isFinishing()) return;
                if (act.tabIndex() == 0 && slideBox != null) {
                    slide = (slide + 1) % Dict.SLIDES.length;
                    paintSlide();
                }
                // Re-posted after the check whether or not a slide advanced; only the
                // alive/finishing guard stops the chain.
                U.MAIN.postDelayed(this, 4200L);
            }
        }, 4200L);
    }

    /**
     * Rebuilds the whole screen. The order of the body.addView calls is the top-to-bottom order on
     * screen.
     */
    private void paint() {
        body.removeAllViews();
        // Read once and stored, so the header's padding and margin use the same value and the
        // constructor's later check compares against it.
        final int sb = statusBarPx();
        sbUsed = sb;

        // 顶部 hero(渐变底,向上延伸到状态栏下)
        final LinearLayout hero = W.col(act);
        hero.setBackground(W.tealGrad(act, 0, 0, 24, 24));
        // The top padding adds sb and the next line's margin subtracts it. The background
        // therefore starts sb pixels higher, behind the status bar, while the content stays where
        // it would be without either. For sb = 72px: margin -72px, top padding 10dp + 72px.
        hero.setPadding(U.dp(act, 14), U.dp(act, 10) + sb, U.dp(act, 14), U.dp(act, 48));
        W.margin(hero, 0, -sb, 0, 0);
        W.mw(hero);
        hero.addView(brandHead());
        hero.addView(searchRow());
        hero.addView(trustTags());
        body.addView(hero);

        // 服务宫格白卡
        body.addView(gridCard());

        // 进行中订单卡
        final View ord = myOrderCard();
        W.margin(ord, U.dp(act, 12), U.dp(act, 14), U.dp(act, 12), 0);
        W.mw(ord);
        body.addView(ord);

        // The notice shows only for a non-null, non-empty err. It sits between the order card and
        // the slide card and quotes err inside the message.
        if (act.err != null && !act.err.isEmpty()) {
            final LinearLayout e = W.col(act);
            e.setBackground(W.roundStroke(act, 0xFFFFF7ED, 16, 0xFFFDE2C8));
            e.setPadding(U.dp(act, 13), U.dp(act, 12), U.dp(act, 13), U.dp(act, 12));
            W.margin(e, U.dp(act, 12), U.dp(act, 12), U.dp(act, 12), 0);
            W.mw(e);
            e.addView(W.t(act, "订单暂时读不出来（" + act.err + "）。网络恢复后会自动刷新；急的话直接点底部「消息」找客服。",
                    12.5f, 0xFF8A5A0B, false));
            body.addView(e);
        }

        // Reassigning the slide fields here points tick() and paintSlide() at the new views; the
        // old ones were dropped by removeAllViews().
        slideBox = slideCard();
        W.margin(slideBox, U.dp(act, 12), U.dp(act, 14), U.dp(act, 12), 0);
        W.mw(slideBox);
        // Fixed height, so the card keeps the same size whichever slide's text is showing.
        slideBox.getLayoutParams().height = U.dp(act, 106);
        slideBox.requestLayout();
        body.addView(slideBox);
        // Fills in the current slide at once instead of leaving blank text until the next timer
        // tick.
        paintSlide();

        final LinearLayout agent = W.row(act);
        agent.setBackground(W.roundStroke(act, 0xFFFFFFFF, 16, 0xFFE6EBEA));
        agent.setElevation(U.dp(act, 2));
        agent.setPadding(U.dp(act, 12), U.dp(act, 11), U.dp(act, 12), U.dp(act, 11));
        W.margin(agent, U.dp(act, 12), U.dp(act, 14), U.dp(act, 12), 0);
        W.mw(agent);
        final TextView av = W.t(act, "🍐", 18, 0xFF111827, false);
        av.setGravity(Gravity.CENTER);
        av.setBackground(W.round(act, 0xFFE6F5F2, 12));
        av.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 36), U.dp(act, 36)));
        agent.addView(av);
        final LinearLayout at = W.col(act);
        final LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ap.leftMargin = U.dp(act, 10);
        at.setLayoutParams(ap);
        at.addView(W.t(act, "没找到想要的服务？", 13.5f, 0xFF111827, true));
        final TextView as = W.t(act, "1 对 1 专属管家，说清需求就有人接", 11.5f, 0xFF9CA3AF, false);
        as.setSingleLine(true);
        as.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(as, 0, U.dp(act, 1), 0, 0);
        at.addView(as);
        agent.addView(at);
        TextView go = W.t(act, "立即联系", 11.5f, 0xFFFFFFFF, true);
        go.setBackground(W.round(act, 0xFF0F766E, 20));
        go.setPadding(U.dp(act, 11), U.dp(act, 6), U.dp(act, 11), U.dp(act, 6));
        agent.addView(go);
        // The listener sits on the whole card, so a tap anywhere, including the "立即联系" label,
        // calls act.go(3).
        U.tap(agent, v -> act.go(3));
        body.addView(agent);

        // The section link opens the catalogue with an empty query.
        body.addView(secHead("大家都在抄", "全部服务 ›", v -> openCats()));
        // Two cells per row. For 5 entries, rows start at i = 0, 2 and 4, and the last row holds
        // only entry 4.
        for (int i = 0; i < Dict.RECO.length; i += 2) {
            final LinearLayout rr = W.row(act);
            // The first row gets no top margin because the section header above already supplies
            // bottom spacing.
            W.margin(rr, U.dp(act, 14), U.dp(act, i == 0 ? 0 : 9), U.dp(act, 14), 0);
            W.mw(rr);
            for (int k = i; k < i + 2 && k < Dict.RECO.length; k++) {
                final View cell = recoCell(Dict.RECO[k]);
                final LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Only the left cell of a pair gets the 9dp gap. A row with a single cell gives it
                // the full width less that 9dp margin.
                if (k == i) p.rightMargin = U.dp(act, 9);
                cell.setLayoutParams(p);
                rr.addView(cell);
            }
            body.addView(rr);
        }

        body.addView(secHead("整个过程就三步", null, null));
        final LinearLayout steps = W.row(act);
        W.margin(steps, U.dp(act, 14), 0, U.dp(act, 14), 0);
        W.mw(steps);
        // Each row holds a circled digit, a title and a body. Digit and title are joined on one
        // line above the body.
        final String[][] s3 = {
            {"\u2460", "说需求", "要抄什么、几页、什么时候要，拍照或发文件都行"},
            {"\u2461", "看小样", "写手先写一小段给您看，满意了才正式抄"},
            {"\u2462", "验收", "过程有照片，成品寄出前先给您过目"},
        };
        for (int i = 0; i < s3.length; i++) {
            final LinearLayout s = W.col(act);
            s.setBackground(W.roundStroke(act, 0xFFFFFFFF, 13, 0xFFE6EBEA));
            s.setPadding(U.dp(act, 10), U.dp(act, 11), U.dp(act, 10), U.dp(act, 11));
            final LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // The 8dp gap goes before every column except the first, so the three columns share
            // the width equally between the edges.
            if (i > 0) p.leftMargin = U.dp(act, 8);
            s.setLayoutParams(p);
            s.addView(W.t(act, s3[i][0] + " " + s3[i][1], 12.5f, 0xFF0F766E, true));
            TextView b = W.t(act, s3[i][2], 11.5f, 0xFF4B5563, false);
            W.margin(b, 0, U.dp(act, 3), 0, 0);
            s.addView(b);
            steps.addView(s);
        }
        body.addView(steps);

        final TextView ft = W.t(act,
                "小梨抄写 · 客户端 v1.3.21\n真人手写 · 全程保密 · 进度随时可查", 11f, 0xFFC7CDD2, false);
        ft.setGravity(Gravity.CENTER);
        ft.setLineSpacing(U.dp(act, 4), 1f);
        W.margin(ft, U.dp(act, 14), U.dp(act, 22), U.dp(act, 14), U.dp(act, 8));
        W.mw(ft);
        body.addView(ft);
    }

    /** 区块标题(可选更多链) */
    private View secHead(String title, String more, View.OnClickListener l) {
        final LinearLayout r = W.row(act);
        W.margin(r, U.dp(act, 16), U.dp(act, 18), U.dp(act, 16), U.dp(act, 9));
        W.mw(r);
        final TextView t = W.t(act, title, 13.5f, 0xFF111827, true);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(t);
        if (more != null) {
            final TextView m = W.t(act, more, 12f, 0xFF0F766E, false);
            if (l != null) U.tap(m, l);
            r.addView(m);
        }
        return r;
    }

    /** 顶部品牌头 */
    private View brandHead() {
        final LinearLayout brand = W.row(act);
        W.mw(brand);
        final TextView lg = W.t(act, "🍐", 19, 0xFFFFFFFF, false);
        lg.setGravity(Gravity.CENTER);
        lg.setBackground(W.roundStroke(act, 0x2EFFFFFF, 11, 0x42FFFFFF));
        lg.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 34), U.dp(act, 34)));
        brand.addView(lg);
        final LinearLayout bt = W.col(act);
        final LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.leftMargin = U.dp(act, 9);
        bt.setLayoutParams(p);
        brand.addView(bt);
        final TextView b1 = W.t(act, "小梨抄写", 16.5f, 0xFFFFFFFF, true);
        b1.setLetterSpacing(-0.01f);
        bt.addView(b1);
        final TextView b2 = W.t(act, "真人手写 · 不是打印", 10.5f, 0xD1FFFFFF, false);
        W.margin(b2, 0, U.dp(act, 2), 0, 0);
        bt.addView(b2);
        // 右上角账号胶囊:显示昵称或打码手机号
        final String who = shortName();
        final TextView acc = W.t(act, who, 12f, 0xFFFFFFFF, true);
        acc.setBackground(W.roundStroke(act, 0x29FFFFFF, 20, 0x4DFFFFFF));
        acc.setPadding(U.dp(act, 11), U.dp(act, 6), U.dp(act, 11), U.dp(act, 6));
        acc.setSingleLine(true);
        acc.setMaxWidth(U.dp(act, 92));
        acc.setEllipsize(TextUtils.TruncateAt.END);
        U.tap(acc, v -> act.go(4));
        brand.addView(acc);
        return brand;
    }

    /** 搜索条:左「全国寄送」城市胶囊 + 右白底带搜索钮 */
    private View searchRow() {
        final LinearLayout r = W.row(act);
        W.margin(r, 0, U.dp(act, 13), 0, 0);
        W.mw(r);
        final TextView city = W.t(act, "📍 全国寄送", 11.5f, 0xFFFFFFFF, false);
        city.setBackground(W.roundStroke(act, 0x26FFFFFF, 11, 0x38FFFFFF));
        city.setPadding(U.dp(act, 9), U.dp(act, 8), U.dp(act, 9), U.dp(act, 8));
        city.setSingleLine(true);
        r.addView(city);
        final LinearLayout searchBox = W.row(act);
        searchBox.setBackground(W.round(act, 0xFFFFFFFF, 11));
        searchBox.setElevation(U.dp(act, 2));
        searchBox.setPadding(U.dp(act, 11), U.dp(act, 3), U.dp(act, 3), U.dp(act, 3));
        final LinearLayout.LayoutParams sp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sp.leftMargin = U.dp(act, 8);
        searchBox.setLayoutParams(sp);
        final EditText q = new EditText(act);
        q.setHint("搜业务，如：教案代抄");
        q.setHintTextColor(0xFFC7CDD2);
        q.setTextColor(0xFF111827);
        q.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        q.setSingleLine(true);
        // Removing the EditText's default background leaves the white rounded box as the field's
        // only frame.
        q.setBackground(null);
        q.setInputType(InputType.TYPE_CLASS_TEXT);
        q.setPadding(0, U.dp(act, 6), 0, U.dp(act, 6));
        q.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        searchBox.addView(q);
        final TextView go = W.t(act, "搜索", 12.5f, 0xFFFFFFFF, true);
        go.setBackground(W.round(act, 0xFF0F766E, 9));
        go.setPadding(U.dp(act, 12), U.dp(act, 7), U.dp(act, 12), U.dp(act, 7));
        U.tap(go, v -> openCatsWith(q.getText().toString().trim()));
        searchBox.addView(go);
        r.addView(searchBox);
        return r;
    }

    /** 信任标签 */
    private View trustTags() {
        final LinearLayout r = W.row(act);
        W.margin(r, 0, U.dp(act, 11), 0, 0);
        W.mw(r);
        final String[] tags = {"不满意免费重写", "全程保密", "进度随时可查"};
        for (String s : tags) {
            final TextView t = W.t(act, s, 10.5f, 0xFFFFFFFF, false);
            t.setBackground(W.roundStroke(act, 0x24FFFFFF, 20, 0x33FFFFFF));
            t.setPadding(U.dp(act, 8), U.dp(act, 3), U.dp(act, 8), U.dp(act, 3));
            final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = U.dp(act, 6);
            t.setLayoutParams(p);
            r.addView(t);
        }
        return r;
    }

    /** 服务宫格白卡(负margin -36 上抬进 hero) */
    private View gridCard() {
        final LinearLayout card = W.col(act);
        card.setBackground(W.round(act, 0xFFFFFFFF, 18));
        card.setElevation(U.dp(act, 8));
        card.setPadding(U.dp(act, 6), U.dp(act, 12), U.dp(act, 6), U.dp(act, 10));
        W.margin(card, U.dp(act, 12), -U.dp(act, 36), U.dp(act, 12), 0);
        W.mw(card);
        final int cols = 5;
        for (int i = 0; i < Dict.HOT.length; i += cols) {
            final LinearLayout row = W.row(act);
            row.setGravity(Gravity.TOP);
            W.mw(row);
            for (int k = i; k < i + cols; k++) {
                if (k < Dict.HOT.length) row.addView(gridCell(Dict.HOT[k]));
                else row.addView(new View(act),
                        new LinearLayout.LayoutParams(0, 1, 1));
            }
            card.addView(row);
        }
        return card;
    }

    /**
     * Reads a HOT entry as name (or the "__all__" sentinel), emoji, category and badge. The
     * sentinel cell is styled differently, is labelled "全部服务", and opens the catalogue instead of
     * a service page.
     */
    private View gridCell(final String[] it) {
        final boolean all = "__all__".equals(it[0]);
        final String em = it[1];
        final String name = all ? "全部服务" : it[0];
        final String badge = it[3];
        final String cat = it[2];
        LinearLayout c = W.col(act);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(U.dp(act, 1), U.dp(act, 6), U.dp(act, 1), U.dp(act, 6));
        c.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final FrameLayout wrap = new FrameLayout(act);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 42), U.dp(act, 42)));
        final TextView e = W.t(act, em, all ? 19f : 23f, all ? 0xFF115E59 : 0xFF111827, false);
        e.setGravity(Gravity.CENTER);
        if (all) {
            e.setBackground(W.round(act, 0xFFE6F5F2, 14));
        } else {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0xFFF1FBF9, 0xFFE4F4F1});
            g.setCornerRadius(U.dp(act, 14));
            e.setBackground(g);
        }
        wrap.addView(e, new FrameLayout.LayoutParams(U.dp(act, 42), U.dp(act, 42)));
        // The badge shows only when non-empty: red for "热", orange for any other text. Negative
        // margins push it 4dp above and 6dp right of the icon's top-end corner.
        if (badge != null && !badge.isEmpty()) {
            final TextView b = W.t(act, badge, 8.5f, 0xFFFFFFFF, true);
            b.setBackground(W.round(act,
                    "热".equals(badge) ? 0xFFDC2626 : 0xFFF97316, 7));
            b.setPadding(U.dp(act, 4), 0, U.dp(act, 4), 0);
            b.setIncludeFontPadding(false);
            final FrameLayout.LayoutParams bp =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.gravity = Gravity.TOP | Gravity.END;
            bp.topMargin = -U.dp(act, 4);
            bp.rightMargin = -U.dp(act, 6);
            wrap.addView(b, bp);
        }
        c.addView(wrap);
        TextView n = W.t(act, name, 10.5f, all ? 0xFF115E59 : 0xFF4B5563, true);
        n.setGravity(Gravity.CENTER);
        // Names wrap to at most two lines and are ellipsized after that.
        n.setMaxLines(2);
        n.setLineSpacing(0f, 1.25f);
        n.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(n, 0, U.dp(act, 4), 0, 0);
        W.mw(n);
        c.addView(n);
        U.tap(c, v -> {
            if (all) openCats();
            else openBiz(cat, name, em);
        });
        return c;
    }

    /** 全宽我的订单卡 */
    private View myOrderCard() {
        Ord top = null;
        for (Ord o : act.orders) if (o.doing()) { top = o; break; }
        if (top == null) {
            LinearLayout card = W.cardBare(act, 16);
            card.setPadding(U.dp(act, 15), U.dp(act, 16), U.dp(act, 15), U.dp(act, 15));
            card.addView(W.t(act, "还没下过单？", 14.5f, 0xFF111827, true));
            TextView s = W.t(act, "说清「抄什么 · 几页 · 什么时候要」，客服 5 分钟内报价，确认后才开始。",
                    12.5f, 0xFF9CA3AF, false);
            s.setLineSpacing(U.dp(act, 5), 1f);
            W.margin(s, 0, U.dp(act, 5), 0, U.dp(act, 13));
            W.mw(s);
            card.addView(s);
            TextView b = W.btn(act, "发起一个需求");
            W.mw(b);
            U.tap(b, v -> act.go(2));
            card.addView(b);
            return card;
        }
        final Ord o = top;
        LinearLayout card = W.cardBare(act, 16);
        card.setPadding(U.dp(act, 14), U.dp(act, 13), U.dp(act, 14), U.dp(act, 12));
        final LinearLayout row = W.row(act);
        row.setGravity(Gravity.TOP);
        W.mw(row);
        card.addView(row);
        LinearLayout left = W.col(act);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(left);
        left.addView(W.t(act, W.nz(o.nextTitle(), "这笔单在进行中"), 14.5f, 0xFF111827, true));
        TextView s = W.t(act,
                (o.no.isEmpty() ? "" : o.no + " · ") + W.nz(o.title, "抄写订单"), 11.5f, 0xFF9CA3AF, false);
        W.margin(s, 0, U.dp(act, 2), 0, 0);
        left.addView(s);
        row.addView(W.pill(act, o.statusLabel(), o.statusColor(), o.statusBg()));
        final View flow = OrdCard.flowBar(act, o);
        W.margin(flow, 0, U.dp(act, 11), 0, 0);
        W.mw(flow);
        card.addView(flow);
        // The explanatory line is added only when nextBody() is non-empty.
        if (!o.nextBody().isEmpty()) {
            TextView nn = W.t(act, o.nextBody(), 12.5f, 0xFF4B5563, false);
            W.margin(nn, 0, U.dp(act, 8), 0, 0);
            W.mw(nn);
            card.addView(nn);
        }
        LinearLayout acts = W.row(act);
        W.margin(acts, 0, U.dp(act, 11), 0, 0);
        W.mw(acts);
        card.addView(acts);
        TextView see = W.btnGhostSm(act, "看详情");
        see.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // "看详情" sends no action, so OrderActivity gets no "act" extra from this button.
        U.tap(see, v -> openOrder(o.id, null));
        acts.addView(see);
        // The second button appears only when waitingMe() or canPay() is true.
        if (o.waitingMe() || o.canPay()) {
            // Precedence is sample, then delivery, then review. If canSampleOk and canReview are
            // both true, key is "sample_ok" and the label is "确认小样". If none is set, key stays
            // null and the button offers payment of left().
            final String key = o.canSampleOk ? "sample_ok" : (o.canDeliveryOk ? "delivery_ok" : (o.canReview ? "review" : null));
            final String label = key == null ? "去支付 " + Ord.money(o.left())
                    : (key.equals("sample_ok") ? "确认小样" : (key.equals("delivery_ok") ? "验收通过" : "去评价"));
            TextView b = W.btnSm(act, label);
            final LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            p.leftMargin = U.dp(act, 8);
            b.setLayoutParams(p);
            // A null key is sent as the "pay" action; otherwise the key itself becomes the "act"
            // extra.
            U.tap(b, v -> openOrder(o.id, key == null ? "pay" : key));
            acts.addView(b);
        }
        return card;
    }

    /** 轮播卡 */
    private FrameLayout slideCard() {
        final FrameLayout box = new FrameLayout(act);
        box.setClipToOutline(true);
        slideBg = new View(act);
        // Starts on the first palette; paintSlide() sets the real one straight after paint() adds
        // the card.
        slideBg.setBackground(slideGrad(0));
        box.addView(slideBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout tx = W.col(act);
        tx.setPadding(U.dp(act, 15), U.dp(act, 14), U.dp(act, 15), 0);
        box.addView(tx, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        slideTag = W.t(act, "", 9.5f, 0xFFFFFFFF, true);
        slideTag.setBackground(W.round(act,
                0x3DFFFFFF, 6));
        slideTag.setPadding(U.dp(act, 7), U.dp(act, 2), U.dp(act, 7), U.dp(act, 2));
        final LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slideTag.setLayoutParams(tp);
        tx.addView(slideTag);
        slideTitle = W.t(act, "", 15f, 0xFFFFFFFF, true);
        W.margin(slideTitle, 0, U.dp(act, 7), 0, 0);
        W.mw(slideTitle);
        tx.addView(slideTitle);
        slideSub = W.t(act, "", 11f, 0xE0FFFFFF, false);
        slideSub.setSingleLine(true);
        slideSub.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(slideSub, 0, U.dp(act, 3), 0, 0);
        W.mw(slideSub);
        tx.addView(slideSub);
        slideBtn = W.t(act, "", 11f, 0xFF334155, true);
        slideBtn.setBackground(W.round(act, 0xFFFFFFFF, 20));
        slideBtn.setPadding(U.dp(act, 10), U.dp(act, 5), U.dp(act, 10), U.dp(act, 5));
        slideBtn.setSingleLine(true);
        final FrameLayout.LayoutParams bp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.TOP | Gravity.END;
        bp.topMargin = U.dp(act, 15);
        bp.rightMargin = U.dp(act, 14);
        box.addView(slideBtn, bp);
        slideDots = W.row(act);
        final FrameLayout.LayoutParams dp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dp.gravity = Gravity.BOTTOM | Gravity.START;
        dp.bottomMargin = U.dp(act, 10);
        dp.leftMargin = U.dp(act, 15);
        box.addView(slideDots, dp);
        box.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, U.dp(act, 106)));
        // Reads slide when tapped. Field 4 equal to "new" calls act.go(2) and any other value
        // calls act.go(3). The button label comes from fields 3 and 2 instead, so label and
        // destination are set independently.
        U.tap(box, v -> {
            final String target = Dict.SLIDES[slide][4];
            if ("new".equals(target)) act.go(2);
            else act.go(3);
        });
        return box;
    }

    /**
     * Picks one of three gradient pairs by idx % 3, so with more than three slides the palettes
     * repeat: idx 4 gives case 1, the same as idx 1.
     */
    private GradientDrawable slideGrad(int idx) {
        int c1, c2;
        switch (idx % 3) {
            case 1: c1 = 0xFFB45309; c2 = 0xFFF59E0B; break;
            case 2: c1 = 0xFF1E3A8A; c2 = 0xFF3B82F6; break;
            default: c1 = 0xFF0F766E; c2 = 0xFF14B8A6; break;
        }
        final GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {c1, c2});
        g.setCornerRadius(U.dp(act, 16));
        return g;
    }

    /**
     * Maps a SLIDES entry as title, subtitle, tag, button kind and tap target. The modulo keeps
     * idx in range even though slide is normally already below the length.
     */
    private void paintSlide() {
        if (slideBox == null || slideTitle == null) return;
        final int idx = slide % Dict.SLIDES.length;
        final String[] s = Dict.SLIDES[idx];
        slideBg.setBackground(slideGrad(idx));
        slideTag.setText(s[2]);
        slideTitle.setText(s[0]);
        slideSub.setText(s[1]);
        // Field 3 equal to "a" gives the order label. Otherwise a tag of "加急" gives the
        // urgent-price label, and any other tag gives the contact label.
        slideBtn.setText(s[3].equals("a") ? "立即下单 ›"
                : ("加急".equals(s[2]) ? "问加急价 ›" : "联系对接 ›"));
        // Dots are rebuilt on every call. The current one is 15dp wide and the rest 5dp, each
        // after the first with a 4dp gap.
        slideDots.removeAllViews();
        for (int i = 0; i < Dict.SLIDES.length; i++) {
            final boolean on = i == idx;
            final View d = new View(act);
            d.setBackground(W.round(act, on ? 0xFFFFFFFF : 0x8CFFFFFF, 3));
            final LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(on ? U.dp(act, 15) : U.dp(act, 5), U.dp(act, 5));
            if (i > 0) p.leftMargin = U.dp(act, 4);
            d.setLayoutParams(p);
            final int k = i;
            // A dot tap jumps straight to that slide. The timer keeps running and continues from
            // the chosen index.
            U.tap(d, v -> { slide = k; paintSlide(); });
            slideDots.addView(d);
        }
    }

    /**
     * Reads a RECO entry as name, emoji, category, service name, price text and two hex colours
     * for the icon gradient. The tap sends entry 3, not the displayed name, as the service name.
     */
    private View recoCell(final String[] r) {
        LinearLayout cell = W.row(act);
        cell.setBackground(W.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE6EBEA));
        cell.setElevation(U.dp(act, 2));
        cell.setPadding(U.dp(act, 9), U.dp(act, 9), U.dp(act, 9), U.dp(act, 9));
        TextView e = W.t(act, r[1], 20f, 0xFFFFFFFF, false);
        e.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {col(r[5]), col(r[6])});
        g.setCornerRadius(U.dp(act, 13));
        e.setBackground(g);
        e.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 42), U.dp(act, 42)));
        cell.addView(e);
        // 右侧三行:业务名 / 价格 / 立即预约
        LinearLayout b = W.col(act);
        final LinearLayout.LayoutParams bp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bp.leftMargin = U.dp(act, 9);
        b.setLayoutParams(bp);
        cell.addView(b);
        TextView n = W.t(act, r[0], 12.5f, 0xFF111827, true);
        n.setSingleLine(true);
        n.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(n);
        TextView p = W.t(act, r[4], 10.5f, 0xFFF97316, true);
        W.margin(p, 0, U.dp(act, 1), 0, 0);
        b.addView(p);
        TextView go = W.t(act, "立即预约", 10f, 0xFF0F766E, true);
        W.margin(go, 0, U.dp(act, 2), 0, 0);
        b.addView(go);
        U.tap(cell, v -> openBiz(r[2], r[3], r[1]));
        return cell;
    }

    /** "#RRGGBB" 转不透明颜色,解析失败时用品牌色 */
    private static int col(String hex) {
        try {
            return 0xFF000000 | (int) Long.parseLong(hex.replace("#", ""), 16);
        } catch (Throwable e) {
            return 0xFF0F766E;
        }
    }

    /**
     * The only source of the status bar height, so paint() and the constructor's recheck compare
     * the same measurement.
     */
    private int statusBarPx() {
        return U.statusBar(act);
    }

    /** 昵称;没有昵称时用中间打码的 11 位手机号 */
    private String shortName() {
        final String n = Api.name == null ? "" : Api.name.trim();
        if (!n.isEmpty()) return n;
        final String p = Api.phone == null ? "" : Api.phone;
        return p.length() == 11 ? p.substring(0, 3) + "****" + p.substring(7) : "我的";
    }

    /**
     * Starts BizActivity with three string extras: "cat", "sub" and "emoji".
     */
    private void openBiz(String cat, String sub, String emoji) {
        Intent i = new Intent(act, BizActivity.class);
        i.putExtra("cat", cat); i.putExtra("sub", sub); i.putExtra("emoji", emoji);
        act.startActivity(i);
    }

    /**
     * Opening the catalogue without a query still sends "q", as an empty string.
     */
    private void openCats() { openCatsWith(""); }

    private void openCatsWith(String q) {
        Intent i = new Intent(act, CatsActivity.class);
        i.putExtra("q", q);
        act.startActivity(i);
    }

    /**
     * The order id is always sent. The "act" extra is added only for a non-null action, so the
     * details button leaves it out.
     */
    private void openOrder(long id, String action) {
        Intent i = new Intent(act, OrderActivity.class);
        i.putExtra("id", id);
        if (action != null) i.putExtra("act", action);
        act.startActivity(i);
    }
}
