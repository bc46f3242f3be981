/*
 * Builds a service detail screen entirely in code from three string extras (category, service
 * name, emoji): a fixed top bar, a scrolling body and a fixed bottom action bar. onCreate reads
 * and trims the extras, assembles the frame, stores the scroll container in body, and only then
 * calls paint, which fills body from Biz.of and Biz.siblings. The cat and sub fields are shared by
 * painting and by the outgoing intents. Sibling cells, the chat buttons and the order button each
 * start another activity and then finish this one.
 */
package com.synetec.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * 服务业务详情页（Android）。
 *
 * 结构：emoji 头卡 / 标签 chips / 这项怎么抄 / Q&A / 同类服务 / 底部「联系客服 + 立即下单」。
 */
public class BizActivity extends AppCompatActivity {

    /** 分类 key */
    public static final String EX_CAT = "cat";
    /** 服务显示名 */
    public static final String EX_SUB = "sub";
    /** emoji */
    public static final String EX_EMOJI = "emoji";

    /**
     * Null-free, trimmed copies of the extras; only sub gets a fallback, so cat may stay empty,
     * which hides its chip in paint.
     */
    private String cat = "", sub = "", emoji = "";
    /**
     * Set in onCreate before paint runs, because paint clears and refills this container.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api.init(this);

        Intent it = getIntent();
        // nz turns a missing extra into "", so the later isEmpty checks and string concatenation
        // never meet null.
        cat = nz(it.getStringExtra(EX_CAT));
        sub = nz(it.getStringExtra(EX_SUB));
        emoji = nz(it.getStringExtra(EX_EMOJI));
        // A blank or missing name falls back to a generic label, so the hero title and the chat
        // draft still read sensibly, e.g. 我想咨询「抄写服务」.
        if (sub.isEmpty()) sub = "抄写服务";

        LinearLayout root = W.col(this); root.setBackgroundColor(Color.WHITE);

        // 顶栏
        LinearLayout head = W.row(this);
        head.setBackgroundColor(Color.WHITE);
        head.setPadding(U.dp(this, 8), 0, U.dp(this, 14), 0);
        head.setMinimumHeight(U.dp(this, 50));
        W.mw(head); root.addView(head);
        TextView back = W.t(this, "‹", 24, 0xFF111827, false);
        back.setGravity(Gravity.CENTER);
        back.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 32), U.dp(this, 32)));
        U.tap(back, v -> finish());
        head.addView(back);
        TextView title = W.t(this, "服务详情", 16, 0xFF111827, true);
        // Zero width with weight 1 lets the title take all space between the back arrow and the 客服
        // shortcut, pushing the shortcut to the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(title);
        // 顶栏「客服」快捷入口
        TextView kf = W.t(this, "客服", 12.5f, 0xFF4B5563, true);
        kf.setBackground(W.roundStroke(this, 0xE6FFFFFF, 20, 0xFFE6EBEA));
        kf.setPadding(U.dp(this, 11), U.dp(this, 5), U.dp(this, 11), U.dp(this, 5));
        U.tap(kf, v -> toChat());
        head.addView(kf);
        View hl = new View(this); hl.setBackgroundColor(0xFFE6EBEA);
        // If U.dp rounds 0.7 dp down to 0 on a low-density screen, Math.max still keeps a 1-pixel
        // divider.
        root.addView(hl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this, 0.7f))));

        // 正文滚动区
        ScrollView sc = new ScrollView(this);
        // Fill-viewport stretches body to at least the visible height, so the grey background
        // covers short pages too.
        sc.setFillViewport(true); sc.setBackgroundColor(0xFFF4F7F6);
        body = W.col(this);
        body.setPadding(0, U.dp(this, 12), 0, U.dp(this, 20));
        sc.addView(body);
        // Zero height with weight 1 gives the scroll area whatever space remains between the top
        // bar and the bottom bar, keeping the bottom bar pinned.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // 底部栏：联系客服 + 立即下单
        View bl = new View(this); bl.setBackgroundColor(0xFFE6EBEA);
        root.addView(bl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this, 0.7f))));
        LinearLayout bar = W.row(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
        W.mw(bar); root.addView(bar);
        TextView chat = W.t(this, "💬 联系客服", 14, 0xFF0F766E, true);
        chat.setGravity(Gravity.CENTER);
        chat.setBackground(W.roundStroke(this, Color.WHITE, 12, 0xFF0F766E));
        chat.setPadding(0, U.dp(this, 12), 0, U.dp(this, 12));
        chat.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        U.tap(chat, v -> toChat());
        bar.addView(chat);
        TextView go = W.t(this, "立即下单", 14, Color.WHITE, true);
        go.setGravity(Gravity.CENTER);
        go.setBackground(W.round(this, 0xFF0F766E, 12));
        go.setPadding(0, U.dp(this, 12), 0, U.dp(this, 12));
        // Both buttons use weight 1 and so split the bar width equally; the 9 dp left margin is
        // the gap between them.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        gp.leftMargin = U.dp(this, 9); go.setLayoutParams(gp);
        U.tap(go, v -> toNew());
        bar.addView(go);

        // The content view is attached before the inset and bar-colour helpers run; paint comes
        // last so it fills a body that is already on screen.
        setContentView(root); U.insets(root); U.lightBars(this, Color.WHITE);
        paint();
    }

    private void paint() {
        // Clearing first makes a repeated paint replace the content instead of appending a second
        // copy.
        body.removeAllViews();
        Biz.Info f = Biz.of(sub, emoji, cat);

        // 1) 渐变头卡
        LinearLayout hero = W.col(this);
        hero.setBackground(W.tealGrad(this, 16f, 16f, 16f, 16f));
        hero.setElevation(U.dp(this, 3));
        hero.setPadding(U.dp(this, 15), U.dp(this, 15), U.dp(this, 15), U.dp(this, 14));
        W.margin(hero, U.dp(this, 12), 0, U.dp(this, 12), 0);
        W.mw(hero); body.addView(hero);

        LinearLayout hr = W.row(this); W.mw(hr); hero.addView(hr);
        TextView em = W.t(this, f.emoji, 30, Color.WHITE, false);
        em.setGravity(Gravity.CENTER);
        em.setIncludeFontPadding(false);    // emoji 基线居中
        em.setBackground(W.round(this, 0x33FFFFFF, 14f));      // 半透明白底
        em.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 54), U.dp(this, 54)));
        hr.addView(em);
        LinearLayout ht = W.col(this);
        LinearLayout.LayoutParams htp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        htp.leftMargin = U.dp(this, 11); ht.setLayoutParams(htp); hr.addView(ht);
        TextView nm = W.t(this, f.name, 19, Color.WHITE, true);
        nm.setSingleLine(true); ht.addView(nm);
        TextView tg = W.t(this, f.tagline, 12, 0xE0FFFFFF, false);
        tg.setLineSpacing(U.dp(this, 3), 1f);
        W.margin(tg, 0, U.dp(this, 3), 0, 0); ht.addView(tg);

        LinearLayout chips = W.row(this);
        W.margin(chips, 0, U.dp(this, 12), 0, 0);
        W.mw(chips); hero.addView(chips);
        // The price chip is solid white with dark text; the ETA and category chips use translucent
        // white on the gradient.
        chips.addView(chipOn(f.price, 0xFFFFFFFF, 0xFF115E59));
        chips.addView(chipOn("⏱ " + f.eta, 0x33FFFFFF, 0xFFFFFFFF));
        if (!cat.isEmpty()) chips.addView(chipOn(cat, 0x33FFFFFF, 0xFFFFFFFF));

        // 2) 这项怎么抄
        LinearLayout pCard = W.card(this);
        W.margin(pCard, U.dp(this, 12), U.dp(this, 10), U.dp(this, 12), 0);
        W.mw(pCard); body.addView(pCard);
        pCard.addView(W.t(this, "这项怎么抄", 14, 0xFF111827, true));
        // One row per point; Gravity.TOP plus the tick's 1 dp top margin keep the tick beside the
        // first line when the text wraps.
        for (String p : f.points) {
            LinearLayout r = W.row(this);
            W.margin(r, 0, U.dp(this, 9), 0, 0);
            W.mw(r); r.setGravity(Gravity.TOP);
            TextView dot = W.t(this, "✓", 12, 0xFF0F766E, true);
            W.margin(dot, 0, U.dp(this, 1), 0, 0); r.addView(dot);
            TextView tx = W.t(this, p, 13, 0xFF4B5563, false);
            tx.setLineSpacing(U.dp(this, 4), 1f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tp.leftMargin = U.dp(this, 7); tx.setLayoutParams(tp); r.addView(tx);
            pCard.addView(r);
        }

        // 3) 常见问题
        LinearLayout qCard = W.card(this);
        W.margin(qCard, U.dp(this, 12), U.dp(this, 10), U.dp(this, 12), 0);
        W.mw(qCard); body.addView(qCard);
        qCard.addView(W.t(this, "常见问题", 14, 0xFF111827, true));
        // faq is a flat array of alternating question and answer; stepping by 2 with i + 1 <
        // length drops a trailing unpaired entry, e.g. length 5 renders pairs (0,1) and (2,3) and
        // skips index 4, and length 0 or 1 leaves only the heading.
        for (int i = 0; i + 1 < f.faq.length; i += 2) {
            TextView q = W.t(this, "Q  " + f.faq[i], 13, 0xFF111827, true);
            q.setLineSpacing(U.dp(this, 4), 1f);
            W.margin(q, 0, U.dp(this, 10), 0, 0); W.mw(q); qCard.addView(q);
            TextView a = W.t(this, "A  " + f.faq[i + 1], 12.5f, 0xFF4B5563, false);
            a.setLineSpacing(U.dp(this, 4), 1f);
            W.margin(a, 0, U.dp(this, 4), 0, 0); W.mw(a); qCard.addView(a);
        }

        // 4) 同类服务
        List<Dict.It> sib = Biz.siblings(cat, sub);
        // An empty sibling list hides the whole section, header included.
        if (!sib.isEmpty()) {
            LinearLayout sh = W.row(this);
            W.margin(sh, U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), U.dp(this, 8));
            W.mw(sh);
            TextView st = W.t(this, "同类服务", 13.5f, 0xFF111827, true);
            st.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            sh.addView(st);
            TextView more = W.t(this, "全部服务 ›", 12, 0xFF0F766E, false);
            // Opens the category list without finishing, so Back returns to this page.
            U.tap(more, v -> startActivity(new Intent(this, CatsActivity.class)));
            sh.addView(more);
            body.addView(sh);
            LinearLayout row = W.row(this);
            row.setPadding(U.dp(this, 12), 0, U.dp(this, 12), 0);
            for (Dict.It it : sib) row.addView(sibCell(it));
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            // Wrap-content width lets the row grow past the screen, so the cells scroll sideways
            // instead of being squeezed.
            hs.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            W.mw(hs); body.addView(hs);
        }

        // The footer note is added regardless of what Biz returned.
        TextView ft = W.t(this, "价格和交期以客服核定为准 · 不满意免费重写", 11, 0xFFC7CDD2, false);
        ft.setGravity(Gravity.CENTER);
        W.margin(ft, U.dp(this, 14), U.dp(this, 18), U.dp(this, 14), 0);
        W.mw(ft); body.addView(ft);
    }

    /**
     * Builds a single-line pill whose colours the caller picks; the 6 dp right margin spaces
     * consecutive chips in the row.
     */
    private TextView chipOn(String text, int bg, int fg) {
        TextView c = W.t(this, text, 11.5f, fg, true);
        c.setBackground(W.round(this, bg, 20));
        c.setPadding(U.dp(this, 10), U.dp(this, 5), U.dp(this, 10), U.dp(this, 5));
        c.setSingleLine(true);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = U.dp(this, 6); c.setLayoutParams(p); return c;
    }

    /** 同类服务 cell：点它 → 打开该服务的详情页并关闭当前页 */
    private View sibCell(Dict.It it) {
        LinearLayout c = W.col(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setBackground(W.roundStroke(this, Color.WHITE, 14, 0xFFE6EBEA));
        c.setPadding(U.dp(this, 12), U.dp(this, 10), U.dp(this, 12), U.dp(this, 9));
        c.setMinimumWidth(U.dp(this, 82));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.rightMargin = U.dp(this, 8); c.setLayoutParams(p);
        TextView e = W.t(this, it.emoji, 20, 0xFF111827, false);
        e.setGravity(Gravity.CENTER);
        e.setIncludeFontPadding(false);    // emoji 基线居中
        c.addView(e);
        TextView n = W.t(this, it.name, 11.5f, 0xFF4B5563, false);
        n.setGravity(Gravity.CENTER); n.setSingleLine(true);
        W.margin(n, 0, U.dp(this, 4), 0, 0); c.addView(n);
        // The price line depends only on the sibling's category, not on its name.
        TextView pr = W.t(this, Dict.priceText(it.cat), 10, 0xFFF97316, true);
        pr.setGravity(Gravity.CENTER); c.addView(pr);
        // Opens a fresh detail page with the sibling's three values, then finishes this one, so
        // hopping between siblings replaces the page instead of deepening the back stack.
        U.tap(c, v -> {
            Intent i = new Intent(this, BizActivity.class);
            i.putExtra(EX_CAT, it.cat); i.putExtra(EX_SUB, it.name); i.putExtra(EX_EMOJI, it.emoji);
            startActivity(i); finish();
        });
        return c;
    }

    // ===== 跳转 =====
    /** 联系客服：回到主页并切到 tab 3，附带当前服务的咨询草稿 */
    private void toChat() {
        Intent i = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the activities
        // above it cleared and receives this intent instead of a new instance being created.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("go_tab", 3);
        // The draft text embeds the current service name, e.g. sub 作业抄写 gives 我想咨询「作业抄写」，麻烦报个价和交期。
        i.putExtra("draft", "我想咨询「" + sub + "」，麻烦报个价和交期。");
        startActivity(i);
        finish();
    }

    /**
     * Returns to MainActivity with the current category and service under pick_cat and pick_sub;
     * cat may be "", since only sub has a fallback.
     */
    private void toNew() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("pick_cat", cat);
        i.putExtra("pick_sub", sub);
        startActivity(i); finish();
    }

    /**
     * null becomes "" and other input is trimmed, so an all-space extra also counts as empty and
     * triggers the fallback for sub.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }
}
