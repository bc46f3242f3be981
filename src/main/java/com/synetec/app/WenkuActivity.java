/*
 * Builds a document-picker screen entirely in code, lets the user narrow Wenku.DOCS by category
 * chip and search text, and returns a message for the chosen document to the caller. Three pieces
 * of state drive everything: catId and the search text decide what filtered() returns, and picked
 * decides which card is highlighted and what the bottom bar says. Each change (typing, chip tap,
 * card tap) repaints through paintList, which always ends by calling refreshBar. Only submit()
 * sets RESULT_OK with the message under EX_MSG; the back arrow finishes without setting a result.
 */
package com.synetec.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 资料库页：按分类和关键词筛选文档，点卡片选定一份。
 * 退出时把拼好的消息放进 EX_MSG 返回给调用方。
 */
public class WenkuActivity extends AppCompatActivity {

    /**
     * Key of the result Intent extra that submit() fills with the message text; callers read the
     * message under this key.
     */
    public static final String EX_MSG = "msg";

    /**
     * Both containers are cleared and refilled on every repaint rather than updated in place.
     */
    private LinearLayout list, chips;
    private TextView pickTitle, pickSub, sendBtn;
    private EditText search;

    /**
     * Selected category id; the empty string means "all", and paintChips and filtered both test
     * isEmpty() for that case.
     */
    private String catId = "";
    /**
     * Stays null until a card is tapped, and is kept when the filter changes. So it can refer to a
     * document the current list no longer shows, and the bar still names it.
     */
    private Wenku.Doc picked;

    /**
     * Views are stacked top to bottom: header, search row, chip strip, scrolling card list, bottom
     * confirm bar. Api.init runs before any of them are built.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api.init(this);

        LinearLayout root = W.col(this);
        root.setBackgroundColor(0xFFF4F7F6);

        // 顶栏
        LinearLayout head = W.row(this);
        head.setBackgroundColor(0xFFFFFFFF);
        head.setPadding(U.dp(this, 8), 0, U.dp(this, 14), 0);
        head.setMinimumHeight(U.dp(this, 50));
        W.mw(head);
        root.addView(head);

        TextView back = W.t(this, "‹", 24f, 0xFF111827, false);
        back.setGravity(Gravity.CENTER);
        back.setLayoutParams(new LinearLayout.LayoutParams(
                U.dp(this, 32), U.dp(this, 32)));
        U.tap(back, v -> finish());
        head.addView(back);

        TextView title = W.t(this, "逛文库", 16f, 0xFF111827, true);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(title);

        TextView hint = W.t(this, "选一份，客服照着报价", 11.5f, 0xFF9CA3AF, false);
        head.addView(hint);

        View hl = new View(this);
        hl.setBackgroundColor(0xFFE6EBEA);
        // Math.max(1, …) keeps the divider at least one pixel tall even if the 0.7dp conversion
        // comes out as 0.
        root.addView(hl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, U.dp(this, 0.7f))));

        // 搜索
        LinearLayout sw = W.row(this);
        sw.setBackgroundColor(0xFFFFFFFF);
        sw.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
        W.mw(sw);
        root.addView(sw);

        search = new EditText(this);
        search.setHint("搜标题 / 学段 / 学科 / 类型，如「初中物理」「罚抄」");
        search.setHintTextColor(0xFFC7CDD2);
        search.setTextColor(0xFF111827);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        search.setSingleLine(true);
        search.setBackground(W.roundStroke(this, 0xFFF7FAF9, 22f, 0xFFE6EBEA));
        search.setPadding(U.dp(this, 14), U.dp(this, 9), U.dp(this, 14), U.dp(this, 9));
        search.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sw.addView(search);

        TextView clr = W.t(this, "清空", 12f, 0xFF9CA3AF, false);
        W.margin(clr, U.dp(this, 10), 0, 0, 0);
        // Setting empty text fires the TextWatcher, so the list repaints without an explicit call
        // here.
        U.tap(clr, v -> { search.setText(""); hideKb(); });
        sw.addView(clr);

        // 分类 chips
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setBackgroundColor(0xFFFFFFFF);
        hs.setPadding(U.dp(this, 12), 0, U.dp(this, 12), U.dp(this, 10));
        chips = W.row(this);
        hs.addView(chips, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(hs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View hl2 = new View(this);
        hl2.setBackgroundColor(0xFFE6EBEA);
        root.addView(hl2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, U.dp(this, 0.7f))));

        // 卡片列表
        ScrollView sc = new ScrollView(this);
        // Fill-viewport lets the empty-state column stretch to the visible height instead of
        // collapsing to its content.
        sc.setFillViewport(true);
        list = W.col(this);
        list.setPadding(0, U.dp(this, 8), 0, U.dp(this, 14));
        sc.addView(list);
        // Height 0 with weight 1 gives the scroll area all the space left between the chip strip
        // and the bottom bar.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // 底部确认条
        View bl = new View(this);
        bl.setBackgroundColor(0xFFE6EBEA);
        root.addView(bl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, U.dp(this, 0.7f))));

        LinearLayout bar = W.row(this);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
        W.mw(bar);
        root.addView(bar);

        LinearLayout bc = W.col(this);
        bc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(bc);

        pickTitle = W.t(this, "还没选", 13f, 0xFF4B5563, true);
        pickTitle.setSingleLine(true);
        pickTitle.setEllipsize(TextUtils.TruncateAt.END);
        bc.addView(pickTitle);

        pickSub = W.t(this, "点一张卡片选中，再发到会话", 11f, 0xFF9CA3AF, false);
        pickSub.setSingleLine(true);
        bc.addView(pickSub);

        sendBtn = W.t(this, "发到会话", 13.5f, 0xFFFFFFFF, true);
        sendBtn.setGravity(Gravity.CENTER);
        sendBtn.setBackground(W.round(this, 0xFF0F766E, 11f));
        sendBtn.setPadding(U.dp(this, 18), U.dp(this, 11),
                U.dp(this, 18), U.dp(this, 11));
        W.margin(sendBtn, U.dp(this, 10), 0, 0, 0);
        // Dimmed until a card is picked; refreshBar restores full alpha. The button stays
        // tappable, and submit() itself rejects an empty pick.
        sendBtn.setAlpha(0.45f);
        U.tap(sendBtn, v -> submit());
        bar.addView(sendBtn);

        setContentView(root);
        U.insets(root);
        U.lightBars(this, 0xFFFFFFFF);

        // Attached only after list, pickTitle, pickSub and sendBtn exist, because afterTextChanged
        // calls paintList, which touches all of them.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c){}
            public void onTextChanged(CharSequence s, int a, int b, int c){}
            public void afterTextChanged(Editable s) { paintList(); }
        });

        // First paint; paintList finishes with refreshBar, so the bar shows the initial document
        // count.
        paintChips();
        paintList();
    }

    /**
     * Rebuilds the whole strip so exactly one chip is on: "全部" first, then one chip per
     * Wenku.DOC_CATS entry in order, each after the first with a 6dp left margin. A chip tap
     * updates catId and then repaints both chips and list.
     */
    private void paintChips() {
        chips.removeAllViews();
        chips.addView(chip("全部", catId.isEmpty(), v -> { catId = ""; paintChips(); paintList(); }));
        for (Wenku.Cat c : Wenku.DOC_CATS) {
            // The lambda captures this iteration's c, so each chip sets its own category id.
            TextView t = chip(c.name, catId.equals(c.id), v -> {
                catId = c.id; paintChips(); paintList();
            });
            W.margin(t, U.dp(this, 6), 0, 0, 0);
            chips.addView(t);
        }
    }

    private TextView chip(String label, boolean on, View.OnClickListener l) {
        TextView v = W.chip(this, label, on);
        U.tap(v, l);
        return v;
    }

    /**
     * Keeps DOCS order. A document passes if catId is empty or equals its catId exactly, and then,
     * for a non-empty query, if the trimmed lower-cased query is a substring of title, tags and
     * cat joined by single spaces. Because of the joining spaces, a query such as "物理 罚抄" can
     * match a title ending in 物理 followed by tags starting with 罚抄.
     */
    private List<Wenku.Doc> filtered() {
        String q = search == null ? "" :
                search.getText().toString().trim().toLowerCase();
        List<Wenku.Doc> out = new ArrayList<>();
        for (Wenku.Doc d : Wenku.DOCS) {
            if (!catId.isEmpty() && !catId.equals(d.catId)) continue;
            if (!q.isEmpty()) {
                String hay = (d.title + " " + d.tags + " " + d.cat).toLowerCase();
                if (!hay.contains(q)) continue;
            }
            out.add(d);
        }
        return out;
    }

    /**
     * Clears and rebuilds every card from filtered(). With no matches it shows a placeholder,
     * updates the bar and returns early, so no cards are added.
     */
    private void paintList() {
        list.removeAllViews();
        List<Wenku.Doc> arr = filtered();
        if (arr.isEmpty()) {
            LinearLayout e = W.col(this);
            e.setGravity(Gravity.CENTER_HORIZONTAL);
            e.setPadding(0, U.dp(this, 40), 0, 0);
            W.mw(e);
            e.addView(W.t(this, "🔍", 30f, 0xFFC7CDD2, false));
            TextView tx = W.t(this,
                    "没找到这一份\n换个词试试，或者直接把要求说给客服",
                    13f, 0xFF9CA3AF, false);
            tx.setGravity(Gravity.CENTER);
            tx.setLineSpacing(U.dp(this, 5), 1f);
            W.margin(tx, 0, U.dp(this, 10), 0, 0);
            e.addView(tx);
            list.addView(e);
            refreshBar();
            return;
        }
        for (Wenku.Doc d : arr) {
            // Selection is compared by title, not by object, so documents sharing a title all
            // appear highlighted.
            boolean on = picked != null && picked.title.equals(d.title);
            LinearLayout card = W.row(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackground(on
                    ? W.roundStroke(this, 0xFFE6F5F2, 13f, 0xFF0F766E)
                    : W.roundStroke(this, 0xFFFFFFFF, 13f, 0xFFE6EBEA));
            card.setPadding(U.dp(this, 12), U.dp(this, 11),
                    U.dp(this, 12), U.dp(this, 11));
            W.margin(card, U.dp(this, 12), 0,
                    U.dp(this, 12), U.dp(this, 8));
            W.mw(card);

            LinearLayout cc = W.col(this);
            cc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(cc);

            LinearLayout top = W.row(this);
            W.mw(top);
            cc.addView(top);

            // The "热门" badge goes before the title in the same row, and the title then takes the
            // remaining width.
            if (d.hot) {
                TextView h = W.t(this, "热门", 9.5f, 0xFFB45309, true);
                h.setBackground(W.round(this, 0xFFFEF3C7, 5f));
                h.setPadding(U.dp(this, 5), U.dp(this, 1.5f),
                        U.dp(this, 5), U.dp(this, 1.5f));
                W.margin(h, 0, 0, U.dp(this, 5), 0);
                top.addView(h);
            }
            TextView tt = W.t(this, d.title, 13.5f, 0xFF111827, true);
            tt.setMaxLines(2);
            tt.setEllipsize(TextUtils.TruncateAt.END);
            tt.setLineSpacing(U.dp(this, 3), 1f);
            tt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(tt);

            TextView sub = W.t(this, d.sub(), 11.5f, 0xFF9CA3AF, false);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            W.margin(sub, 0, U.dp(this, 5), 0, 0);
            cc.addView(sub);

            // The category label sits at the card's right edge, outside the weighted text column,
            // so long titles wrap instead of pushing it off.
            TextView cat = W.t(this, d.cat, 10.5f, 0xFF115E59, true);
            cat.setBackground(W.round(this, 0xFFE6F5F2, 5f));
            cat.setPadding(U.dp(this, 6), U.dp(this, 2),
                    U.dp(this, 6), U.dp(this, 2));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.leftMargin = U.dp(this, 10);
            cat.setLayoutParams(cp);
            card.addView(cat);

            // Tapping stores this card's document and repaints the whole list, so the highlight
            // moves and the bar updates in one pass.
            U.tap(card, v -> { picked = d; paintList(); });
            list.addView(card);
        }
        refreshBar();
    }

    /**
     * Calls filtered() again for the count, so the number always matches the current category and
     * query. For example, with 12 matches and nothing picked the title reads "还没选 · 共 12 份".
     */
    private void refreshBar() {
        int n = filtered().size();
        if (picked == null) {
            pickTitle.setText("还没选 · 共 " + n + " 份");
            pickSub.setText("点一张卡片选中，再发到会话");
            sendBtn.setAlpha(0.45f);
        } else {
            pickTitle.setText(picked.title);
            pickSub.setText("约 " + picked.pages + " 页 · " + picked.cat + " · 点右下发出去");
            sendBtn.setAlpha(1f);
        }
    }

    /**
     * With nothing picked it only shows a toast and the screen stays open. Otherwise it passes
     * title, cat and pages (as a string) to Wenku.wenkuMsg, hides the keyboard, then returns the
     * text as RESULT_OK before finishing.
     */
    private void submit() {
        if (picked == null) { U.toast(this, "先点一张卡片"); return; }
        String msg = Wenku.wenkuMsg(picked.title, picked.cat, String.valueOf(picked.pages));
        hideKb();
        setResult(RESULT_OK, new Intent().putExtra(EX_MSG, msg));
        finish();
    }

    /**
     * Hides the keyboard only when some view has focus. Any Throwable is swallowed, so a failure
     * here cannot break clearing or submitting.
     */
    private void hideKb() {
        try {
            InputMethodManager im = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null && getCurrentFocus() != null) {
                im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
    }
}
