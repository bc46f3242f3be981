/*
 * Builds a service catalog screen in code: a header bar, a search row, and a two-pane body with a
 * scrolling category list on the left and a card grid on the right. The fields query and group
 * hold all the view state. paintNav and paintBody read them and rebuild leftNav and rightBody from
 * scratch, so every change sets a field and then calls both methods. A non-empty query puts both
 * panes into search mode and ignores group. Tapping a card opens BizActivity, and the support
 * actions hand off to MainActivity and close this screen.
 */
package com.synetec.app;

import android.content.Intent;
import android.os.Bundle;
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

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 品类目录页 —— 两列布局：
 *   左：竖排大类导航；右：选中大类的子项 3 列卡片（带价格）/ 搜索结果 / 空态。
 *   顶部：返回 + "全部服务" + 客服按钮；搜索框带搜索按钮。
 *   点子项 → BizActivity；可通过 extra "q" 直接带搜索词进来。
 */
public class CatsActivity extends AppCompatActivity {

    /**
     * Empty means browse mode and any other text means search mode. It is never null: onCreate
     * maps a missing extra to "" and the search button stores trimmed text.
     */
    private String query = "";
    /**
     * Index into Dict.CATALOG, changed only by tapping a nav cell. It survives a search, so
     * clearing the search field and searching again returns to the category picked earlier.
     */
    private int group = 0;          // 当前选中大类下标
    /**
     * Kept as fields so the paint methods can empty and refill these containers without rebuilding
     * the rest of the screen.
     */
    private LinearLayout leftNav, rightBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api.init(this);

        Intent in = getIntent();
        // Falling back to "" keeps the isEmpty checks in the paint methods from meeting null.
        query = in.getStringExtra("q") == null ? "" : in.getStringExtra("q");

        LinearLayout root = W.col(this);
        root.setBackgroundColor(0xFFF4F7F6);

        // ── 顶部：返回 + 全部服务 + 客服 ──
        LinearLayout top = W.row(this);
        top.setBackgroundColor(0xFFFFFFFF);
        top.setPadding(U.dp(this, 8), 0, U.dp(this, 14), 0);
        top.setMinimumHeight(U.dp(this, 50));
        W.mw(top);
        root.addView(top);
        TextView back = W.t(this, "‹", 24, 0xFF111827, false);
        back.setGravity(Gravity.CENTER);
        back.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 32), U.dp(this, 32)));
        U.tap(back, v -> finish());
        top.addView(back);
        TextView ttl = W.t(this, "全部服务", 16, 0xFF111827, true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = U.dp(this, 2);
        ttl.setLayoutParams(tlp);
        top.addView(ttl);
        TextView sv = W.t(this, "客服", 12.5f, 0xFF4B5563, true);
        sv.setBackground(W.roundStroke(this, 0xE6FFFFFF, 20, 0xFFE6EBEA));
        sv.setPadding(U.dp(this, 11), U.dp(this, 5), U.dp(this, 11), U.dp(this, 5));
        U.tap(sv, v -> toChat());
        top.addView(sv);
        View dv = new View(this);
        dv.setBackgroundColor(0xFFE6EBEA);
        // U.dp here yields an int pixel count, so 0.7dp can round down to 0 on low-density
        // screens; Math.max keeps the divider at least 1 pixel tall.
        root.addView(dv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this, 0.7f))));

        // ── 搜索栏 ──
        LinearLayout srow = W.row(this);
        srow.setBackgroundColor(0xFFFFFFFF);
        srow.setPadding(U.dp(this, 14), U.dp(this, 11), U.dp(this, 14), U.dp(this, 11));
        W.mw(srow);
        root.addView(srow);
        final EditText se = new EditText(this);
        se.setHint("搜业务，如：教案 / 罚抄 / 合同");
        se.setHintTextColor(0xFFC7CDD2);
        se.setTextColor(0xFF111827);
        se.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        se.setSingleLine(true);
        se.setInputType(InputType.TYPE_CLASS_TEXT);
        se.setBackground(W.roundStroke(this, 0xFFF7FAF9, 10, 0xFFE6EBEA));
        // Prefilled with the incoming query so the field matches the results painted at startup.
        if (!query.isEmpty()) se.setText(query);
        se.setPadding(U.dp(this, 11), U.dp(this, 9), U.dp(this, 11), U.dp(this, 9));
        se.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        srow.addView(se);
        TextView go = W.t(this, "搜索", 13f, 0xFFFFFFFF, true);
        go.setBackground(W.round(this, 0xFF0F766E, 10));
        go.setGravity(Gravity.CENTER);
        go.setPadding(U.dp(this, 15), U.dp(this, 9), U.dp(this, 15), U.dp(this, 9));
        LinearLayout.LayoutParams golp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        golp.leftMargin = U.dp(this, 8);
        go.setLayoutParams(golp);
        U.tap(go, v -> {
            // Trimming turns whitespace-only input into "", which switches back to browse mode
            // instead of searching for spaces.
            query = se.getText().toString().trim();
            // Both panes depend on query, so both are repainted; repainting only one would leave
            // the nav and body out of step.
            paintNav();
            paintBody();
        });
        srow.addView(go);

        // ── 主体：左竖排导航 + 右子项 ──
        LinearLayout main = W.row(this);
        main.setGravity(Gravity.TOP);
        // Zero height with weight 1 gives the body all height left under the header and search
        // row, so the two ScrollViews get a bounded height to scroll within.
        main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(main);

        // 左导航（竖排）
        leftNav = W.col(this);
        leftNav.setBackgroundColor(0xFFF7FAF9);
        leftNav.setPadding(0, U.dp(this, 5), 0, U.dp(this, 24));
        ScrollView lsv = new ScrollView(this);
        lsv.setVerticalScrollBarEnabled(false);
        lsv.addView(leftNav);
        // 包一层 FrameLayout 叠一条右侧分割线（等价于右边框）
        FrameLayout lwrap = new FrameLayout(this);
        lwrap.setBackgroundColor(0xFFF7FAF9);
        lwrap.addView(lsv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View divider = new View(this);
        divider.setBackgroundColor(0xFFE6EBEA);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(Math.max(1, U.dp(this, 0.7f)), ViewGroup.LayoutParams.MATCH_PARENT);
        dlp.gravity = Gravity.END;
        lwrap.addView(divider, dlp);
        // The nav has a fixed 86dp width, and the right pane's weight of 1 takes whatever width
        // remains.
        main.addView(lwrap, new LinearLayout.LayoutParams(U.dp(this, 86), ViewGroup.LayoutParams.MATCH_PARENT));

        // 右主体
        rightBody = W.col(this);
        rightBody.setBackgroundColor(0xFFFFFFFF);
        rightBody.setPadding(U.dp(this, 12), U.dp(this, 13), U.dp(this, 12), U.dp(this, 24));
        ScrollView rsv = new ScrollView(this);
        // Stretches rightBody to at least the viewport height, so the white background reaches the
        // bottom when there are only a few cards.
        rsv.setFillViewport(true);
        rsv.addView(rightBody);
        main.addView(rsv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        setContentView(root);
        U.insets(root);
        U.lightBars(this, 0xFFF4F7F6);
        // First paint happens after setContentView, using the query taken from the intent.
        paintNav();
        paintBody();
    }

    /** 左侧竖排大类导航（搜索模式下显示"搜索结果"标签） */
    private void paintNav() {
        leftNav.removeAllViews();
        // In search mode the nav shows only one non-clickable label, and the category cells are
        // not built.
        if (!query.isEmpty()) {
            TextView t = W.t(this, "搜索结果", 12f, 0xFF9CA3AF, false);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, U.dp(this, 14), 0, U.dp(this, 14));
            W.mw(t);
            leftNav.addView(t);
            return;
        }
        for (int g = 0; g < Dict.CATALOG.length; g++) {
            // The lambda below needs an effectively final copy of the loop index.
            final int idx = g;
            boolean act = g == group;
            // A FrameLayout lets the selection bar overlay the cell's start edge without shifting
            // the centred icon and title.
            FrameLayout cell = new FrameLayout(this);
            cell.setBackgroundColor(act ? 0xFFFFFFFF : 0xFFF7FAF9);
            W.mw(cell);
            cell.setClickable(true);
            LinearLayout cc = W.col(this);
            cc.setGravity(Gravity.CENTER_HORIZONTAL);
            cc.setPadding(U.dp(this, 4), U.dp(this, 11), U.dp(this, 4), U.dp(this, 11));
            cell.addView(cc, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView em = W.t(this, Dict.CATALOG[g].emoji, 16, act ? 0xFF115E59 : 0xFF4B5563, false);
            em.setGravity(Gravity.CENTER);
            em.setIncludeFontPadding(false);
            cc.addView(em);
            TextView nm = W.t(this, Dict.CATALOG[g].title, 11.5f, act ? 0xFF115E59 : 0xFF4B5563, act);
            nm.setGravity(Gravity.CENTER);
            nm.setMaxLines(2);
            nm.setLineSpacing(0, 1.3f);
            W.margin(nm, 0, U.dp(this, 2), 0, 0);
            W.mw(nm);
            cc.addView(nm);

            if (act) {   // 选中态：左侧 3dp 竖色条
                View bar = new View(this);
                bar.setBackground(W.radii(this, 0xFF0F766E, 0, 3, 3, 0));
                FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(U.dp(this, 3), U.dp(this, 19));
                blp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                cell.addView(bar, blp);
            }
            // A tap only changes group. query is already empty here, because cells exist only in
            // browse mode.
            U.tap(cell, v -> {
                group = idx;
                paintNav();
                paintBody();
            });
            leftNav.addView(cell);
        }
    }

    /** 右侧主体：搜索结果 / 当前大类的子项 3 列网格 */
    private void paintBody() {
        rightBody.removeAllViews();
        if (!query.isEmpty()) {
            // The header reports the hit count. For example, query "合同" with 2 hits shows 「合同」找到 2
            // 项, and 0 hits appends the suggestion to ask support.
            List<Dict.It> hits = Dict.searchCats(query);
            TextView rt = W.t(this,
                    "「" + query + "」找到 " + hits.size() + " 项"
                    + (hits.isEmpty() ? " —— 换个说法，或直接问客服" : ""), 12.5f, 0xFF4B5563, false);
            rt.setLineSpacing(U.dp(this, 4), 1f);
            W.margin(rt, 0, 0, 0, U.dp(this, 10));
            W.mw(rt);
            rightBody.addView(rt);
            // With no hits, a support button replaces the grid and the method returns before any
            // grid is added.
            if (hits.isEmpty()) {
                TextView b = W.btn(this, "让客服帮我找");
                W.margin(b, U.dp(this, 14), U.dp(this, 4), U.dp(this, 14), 0);
                W.mw(b);
                U.tap(b, v -> toChat());
                rightBody.addView(b);
                return;
            }
            rightBody.addView(grid(hits));
            return;
        }
        // Clamps group into the range 0 to length minus 1; for example, group 7 with 5 groups
        // shows index 4. This requires CATALOG to hold at least one group.
        Dict.Grp gr = Dict.CATALOG[Math.min(Math.max(group, 0), Dict.CATALOG.length - 1)];
        LinearLayout mh = W.col(this);
        W.margin(mh, 0, 0, 0, U.dp(this, 10));
        W.mw(mh);
        mh.addView(W.t(this, gr.title, 14f, 0xFF111827, true));
        // 该组项数 + 该组第一项的价格
        TextView sub = W.t(this,
                "共 " + gr.items.length + " 项 · " + Dict.priceText(gr.items[0].cat), 11.5f, 0xFF9CA3AF, false);
        W.margin(sub, 0, U.dp(this, 2), 0, 0);
        mh.addView(sub);
        rightBody.addView(mh);
        // The array is copied into a list so browse mode and search mode can share one grid
        // method.
        List<Dict.It> one = new ArrayList<>();
        Collections.addAll(one, gr.items);
        rightBody.addView(grid(one));
    }

    /** 3 列子项网格 */
    private View grid(List<Dict.It> arr) {
        final int cols = 3;
        LinearLayout g = W.col(this);
        W.mw(g);
        // Each outer step builds one row of up to three cards. For example, 7 items give rows at i
        // = 0, 3 and 6, and the last row holds item 6 plus two blanks.
        for (int i = 0; i < arr.size(); i += cols) {
            LinearLayout r = W.row(this);
            r.setGravity(Gravity.TOP);
            W.mw(r);
            for (int j = i; j < i + cols; j++) {
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // The 8dp gap goes only between columns, never before the first card in a row.
                if (j > i) clp.leftMargin = U.dp(this, 8);
                // Past the end of the list, empty weight-1 views fill the row, so the cards in a
                // short last row keep the same width and column positions as the rows above.
                if (j < arr.size()) r.addView(cell(arr.get(j)), clp);
                else r.addView(new View(this), clp);
            }
            // Only rows after the first get a top margin, so the grid starts flush under the
            // header.
            if (i > 0) W.margin(r, 0, U.dp(this, 8), 0, 0);
            g.addView(r);
        }
        return g;
    }

    /** 单个业务卡片：emoji + 名称 + 价格，点击 → BizActivity */
    private View cell(Dict.It it) {
        LinearLayout c = W.col(this);
        c.setBackground(W.roundStroke(this, 0xFFFBFDFD, 12, 0xFFF0F4F3));
        c.setPadding(U.dp(this, 3), U.dp(this, 10), U.dp(this, 3), U.dp(this, 8));
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setClickable(true);
        TextView em = W.t(this, it.emoji, 20, 0xFF111827, false);
        em.setGravity(Gravity.CENTER);
        em.setIncludeFontPadding(false);
        c.addView(em);
        TextView nm = W.t(this, it.name, 11.5f, 0xFF4B5563, false);
        nm.setGravity(Gravity.CENTER);
        nm.setMaxLines(2);
        nm.setLineSpacing(0, 1.3f);
        // Long names are cut with an ellipsis after two lines, which keeps card heights within a
        // row close.
        nm.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(nm, 0, U.dp(this, 3), 0, 0);
        W.mw(nm);
        c.addView(nm);
        // The price text depends only on it.cat, so items sharing a cat show the same price.
        TextView pr = W.t(this, Dict.priceText(it.cat), 10f, 0xFFF97316, true);   // 价格用橙色
        pr.setGravity(Gravity.CENTER);
        W.margin(pr, 0, 0, 0, 0);
        c.addView(pr);
        U.tap(c, v -> {
            // BizActivity receives the item's cat, name as "sub", and emoji; the card itself keeps
            // no other state.
            Intent i = new Intent(this, BizActivity.class);
            i.putExtra("cat", it.cat);
            i.putExtra("sub", it.name);
            i.putExtra("emoji", it.emoji);
            startActivity(i);
        });
        return c;
    }

    private void toChat() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task, closing
        // activities above it instead of stacking a new copy. go_tab carries the value 3, and
        // finish() also removes this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("go_tab", 3);
        startActivity(i);
        finish();
    }
}
