/*
 * Builds the "me" tab as a scroll view whose single column is emptied and rebuilt on every paint.
 * The layout has a gradient header with avatar, name, tier pill and customer code, four
 * order-count tiles that overlap the header, a member card, order shortcuts, a promotion banner,
 * three entry tiles and recommended services. Counts come from one pass over act.orders, and
 * membership data comes from static Api fields, so refresh draws from that cache first and
 * repaints after Api.profile succeeds. Taps open Sheet dialogs for settings, avatar, profile
 * editing, help, privacy, business orders and logout. Each save ends in another paint.
 */
package com.synetec.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * 「我的」
 *
 * 刷新策略：切进来先画本地缓存，后台拉一次 profile 静默补齐。
 */
public class MeScreen implements MainActivity.Screen {

    /**
     * Owning activity; supplies the cached orders, the navigation calls go and goOrders, and the
     * context for every view built here.
     */
    private final MainActivity act;
    /**
     * root is what view() hands out; body is its only child, and paint clears and refills body, so
     * root itself is never replaced. Fill-viewport lets short content still stretch to the screen
     * height.
     */
    private final ScrollView root;
    private final LinearLayout body;
    /**
     * Reassigned on every paint, so they always point at the views of the latest header.
     */
    private TextView nameView;
    private TextView codeView;

    /**
     * Only the empty container is built here; content appears on the first paint, triggered by
     * refresh or by the delayed status-bar check.
     */
    public MeScreen(MainActivity a) {
        this.act = a;
        root = new ScrollView(a);
        root.setFillViewport(true);
        root.setClipToPadding(false);
        root.setBackgroundColor(0xFFF4F7F6);
        body = W.col(a);
        body.setPadding(0, 0, 0, U.dp(a, 14));
        root.addView(body);

        // 状态栏高度跟上次绘制时不一样了就补画一次。
        U.MAIN.postDelayed(() -> { if (!act.isFinishing()) { if (statusBarPx() != sbUsed) paint(); } }, 600);
    }

    /**
     * Starts at -1 so that the constructor's delayed check sees a mismatch with any real height
     * and paints, if no paint has happened within 600 ms.
     */
    private int sbUsed = -1;

    public View view() { return root; }

    /**
     * Paints immediately from cached data, then fetches the profile. A success repaints unless the
     * activity is finishing. A failure leaves the cached drawing in place.
     */
    public void refresh() {
        paint();                       // 先画缓存，不闪白
        Api.profile(new Api.Cb() { // 再静默补一次
            public void ok(JSONObject r) { if (!act.isFinishing()) paint(); }
            public void err(String m) { /* 静默：失败就先用缓存 */ }
        });
    }

    /**
     * Rebuilds the whole screen from act.orders and the Api fields. Because removeAllViews drops
     * the old tree, no view from a previous paint stays valid after this runs.
     */
    private void paint() {
        body.removeAllViews();

        // One order can count in several buckets. For example, orders {done, price 30, canReview},
        // {done, price 20} and {pending} give done=2, spent=50, review=1, undis=1 and doing/wait
        // by their own predicates. Only done orders add to spent.
        int doing = 0, wait = 0, done = 0, undis = 0, review = 0; double spent = 0;
        for (Ord o : act.orders) {
            if (o.writing()) doing++;
            if (o.waitingMe()) wait++;
            if ("done".equals(o.status)) { done++; spent += o.price; }
            if ("pending".equals(o.status) || "dispatched".equals(o.status)) undis++;
            if ("done".equals(o.status) && o.canReview) review++;
        }

        // The height is recorded before drawing, so the constructor's delayed check compares
        // against exactly what this paint used.
        int sbH = statusBarPx();
        sbUsed = sbH;
        // ── 头部渐变 ──
        LinearLayout head = W.col(act);
        head.setBackground(W.tealGrad(act, 0, 0, 24, 24));
        // The extra sbH of top padding is cancelled by the -sbH margin that follows, which keeps
        // the content 14dp below the status bar. The 46dp bottom padding leaves room for the stats
        // row, which pulls itself up into it.
        head.setPadding(U.dp(act, 15), U.dp(act, 14) + sbH, U.dp(act, 15), U.dp(act, 46));
        // 头部铺进状态栏，避免留出白条
        W.margin(head, 0, -sbH, 0, 0);
        W.mw(head);
        body.addView(head);

        LinearLayout top = W.row(act); W.mw(top); head.addView(top);

        // 头像：点一下就能换照片
        FrameLayout avBox = new FrameLayout(act);
        // Children stack in order: the placeholder text, then the photo when one is set, then the
        // camera badge last so it stays on top in the bottom-end corner.
        avBox.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 52), U.dp(act, 52)));
        avBox.setClickable(true);
        TextView av = W.t(act, "\uD83C\uDF50", 25, 0xFFFFFFFF, false);
        av.setBackground(W.roundStroke(act, 0x33FFFFFF, 17, 0x47FFFFFF));
        av.setGravity(Gravity.CENTER);
        avBox.addView(av, new FrameLayout.LayoutParams(U.dp(act, 52), U.dp(act, 52)));
        // The photo is added only for a non-null, non-empty avatar; otherwise the placeholder text
        // shows.
        if (Api.avatar != null && !Api.avatar.isEmpty()) {
            ImageView iv = new ImageView(act);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(W.round(act, 0xFFEAF3F1, 17));
            // Clipping to the outline makes the rounded background also round the corners of the
            // loaded image.
            iv.setClipToOutline(true);
            U.loadImage(iv, Api.avatar);
            avBox.addView(iv, new FrameLayout.LayoutParams(U.dp(act, 52), U.dp(act, 52)));
        }
        TextView cam = W.t(act, "\uD83D\uDCF7", 9, 0xFFFFFFFF, false);
        cam.setGravity(Gravity.CENTER);
        cam.setBackground(W.roundStroke(act, 0xFF115E59, 20, 0x66FFFFFF));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(U.dp(act, 18), U.dp(act, 18));
        cp.gravity = Gravity.BOTTOM | Gravity.END; avBox.addView(cam, cp);
        U.tap(avBox, v -> avatarSheet());
        top.addView(avBox);

        LinearLayout tx = W.col(act);
        // Zero width with weight 1 gives the text column whatever space is left between the avatar
        // and the two header buttons.
        LinearLayout.LayoutParams txp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); txp.leftMargin = U.dp(act, 10);
        tx.setLayoutParams(txp); top.addView(tx);
        LinearLayout nr = W.row(act); nr.setGravity(Gravity.CENTER_VERTICAL); W.mw(nr);
        nameView = W.t(act, shortName(), 17, 0xFFFFFFFF, true);
        nameView.setSingleLine(true); nameView.setEllipsize(TextUtils.TruncateAt.END);
        // The name is capped at 140dp with an end ellipsis, so a long name cannot push the tier
        // pill out of the row.
        nameView.setMaxWidth(U.dp(act, 140));
        nr.addView(nameView);
        // The tier pill appears only when a tier name exists; its fill colour comes from tierBg.
        if (Api.tierName != null && !Api.tierName.isEmpty()) {
            TextView tp = W.t(act, Api.tierName, 10, 0xFFFFFFFF, true);
            tp.setBackground(W.roundStroke(act, tierBg(), 20, 0x55FFFFFF));
            tp.setPadding(U.dp(act, 7), U.dp(act, 2), U.dp(act, 7), U.dp(act, 2));
            tp.setSingleLine(true);
            W.margin(tp, U.dp(act, 6), 0, 0, 0); nr.addView(tp);
        }
        tx.addView(nr);
        // An empty Api.code shows a pending label instead of the number.
        codeView = W.t(act, Api.code.isEmpty() ? "客户编号生成中" : "客户编号 " + Api.code, 11, 0xD9FFFFFF, false);
        codeView.setSingleLine(true); codeView.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(codeView, 0, U.dp(act, 2), 0, 0);
        tx.addView(codeView);
        // Both header buttons sit after the weighted text column, so they stay at the row's end.
        top.addView(headBtn("客服", v -> act.go(3)));
        top.addView(headBtn("设置", v -> openSettings()));

        // ── 成绩单 4 格（悬出头部）──
        LinearLayout stats = W.row(act);
        // The -34dp top margin lifts the tiles into the header's 46dp bottom padding, so they
        // appear to hang off the gradient.
        W.margin(stats, U.dp(act, 12), -U.dp(act, 34), U.dp(act, 12), 0);
        W.mw(stats); body.addView(stats);
        // Each entry holds the displayed value, the label and the tab key passed to goOrders. The
        // spending tile reuses the "done" tab, and its amount is formatted by Ord.money.
        String[][] sc = {
            {String.valueOf(doing), "进行中", "doing"},
            {String.valueOf(wait), "待我确认", "wait"},
            {String.valueOf(done), "已完成", "done"},
            {Ord.money(spent), "累计消费", "done"},
        };
        for (int i = 0; i < sc.length; i++) {
            View c = statCell(sc[i][0], sc[i][1], sc[i][2]);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // The four tiles share the width equally; only tiles after the first get the 7dp gap.
            if (i > 0) p.leftMargin = U.dp(act, 7); c.setLayoutParams(p);
            stats.addView(c);
        }


            // The member card sits between the stats tiles and the orders card.
            body.addView(memberCard());

        // ── 我的订单 ──
        LinearLayout ord = W.col(act);
        ord.setBackground(W.roundStroke(act, 0xFFFFFFFF, 16, 0xFFE6EBEA));
        ord.setElevation(U.dp(act, 2));
        W.margin(ord, U.dp(act, 12), U.dp(act, 12), U.dp(act, 12), 0);
        W.mw(ord); body.addView(ord);

        LinearLayout oh = W.row(act);
        oh.setPadding(U.dp(act, 14), U.dp(act, 13), U.dp(act, 14), U.dp(act, 8));
        W.mw(oh);
        oh.addView(W.t(act, "我的订单", 14, 0xFF111827, true));
        // An empty weighted view pushes the "view all" link to the right end of the row.
        TextView sp = new TextView(act); sp.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        oh.addView(sp);
        TextView all = W.t(act, "查看全部 \u203A", 11.5f, 0xFF0F766E, true);
        U.tap(all, v -> act.goOrders("all"));
        oh.addView(all);
        ord.addView(oh);

        LinearLayout icons = W.row(act);
        icons.setPadding(U.dp(act, 4), U.dp(act, 4), U.dp(act, 4), U.dp(act, 12));
        W.mw(icons); ord.addView(icons);
        // There are five equal-width cells. Each shows a count badge only when its count is above
        // zero, and each opens the orders list on the given tab key.
        icons.addView(iconCell("\uD83D\uDCEE", "待派单", undis, "undispatch"));
        icons.addView(iconCell("\u270D\uFE0F", "进行中", doing, "doing"));
        icons.addView(iconCell("\uD83D\uDCF8", "待确认", wait, "wait"));
        icons.addView(iconCell("\u2B50", "待评价", review, "review"));
        icons.addView(iconCell("\u2705", "已完成", done, "done"));

        LinearLayout links = W.row(act);
        links.setPadding(U.dp(act, 12), 0, U.dp(act, 12), U.dp(act, 13));
        W.mw(links); ord.addView(links);
        links.addView(linkCell("\uD83D\uDCAC 客服消息", v -> act.go(3)));
        links.addView(linkCell("\u2753 常见问题", v -> help()));
        links.addView(linkCell("\uD83D\uDD12 保密与售后", v -> privacy()));

        // ── 加急条 ──
        LinearLayout ban = W.row(act);
        ban.setBackground(W.tealGrad(act, 16, 16, 16, 16));
        ban.setElevation(U.dp(act, 4));
        ban.setPadding(U.dp(act, 14), U.dp(act, 13), U.dp(act, 14), U.dp(act, 13));
        W.margin(ban, U.dp(act, 12), U.dp(act, 12), U.dp(act, 12), 0);
        W.mw(ban);
        LinearLayout bt = W.col(act);
        bt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bt.addView(W.t(act, "加急单 · 最快当日开写", 13.5f, 0xFFFFFFFF, true));
        TextView bs = W.t(act, "急件优先派给在线写手，先看小样再正式抄", 11, 0xE0FFFFFF, false);
        bs.setLineSpacing(U.dp(act, 3), 1f); W.margin(bs, 0, U.dp(act, 2), 0, 0);
        bt.addView(bs); ban.addView(bt);
        TextView bg = W.t(act, "去下单", 11.5f, 0xFF115E59, true);
        bg.setBackground(W.round(act, 0xFFFFFFFF, 20));
        bg.setPadding(U.dp(act, 11), U.dp(act, 6), U.dp(act, 11), U.dp(act, 6));
        ban.addView(bg);
        // The tap goes on the whole banner, so the button-like text inside is not a separate
        // target.
        U.tap(ban, v -> act.go(2));
        body.addView(ban);

        // ── 三入口 ──
        LinearLayout three = W.row(act);
        W.margin(three, U.dp(act, 12), U.dp(act, 12), U.dp(act, 12), 0);
        W.mw(three); body.addView(three);
        three.addView(entryCell("\uD83C\uDF50", "专属客服", v -> act.go(3)));
        three.addView(entryCell("\uD83C\uDFE2", "企业批量", v -> biz()));
        three.addView(entryCell("\u270D\uFE0F", "成为写手", v -> openUrl("https://writer.example/writer.html")));

        // ── 更多热门服务 ──
        LinearLayout sh = W.row(act);
        W.margin(sh, U.dp(act, 16), U.dp(act, 18), U.dp(act, 16), U.dp(act, 9));
        W.mw(sh);
        TextView st = W.t(act, "更多热门服务", 13.5f, 0xFF111827, true); st.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sh.addView(st);
        TextView sm = W.t(act, "全部服务 \u203A", 12, 0xFF0F766E, false);
        U.tap(sm, v -> openCats()); sh.addView(sm);
        body.addView(sh);

        // At most four recommendations are shown, two per row. With three entries, n=3, so the
        // rows are i=0 (k=0,1) and i=2 (k=2 only). That lone weighted cell then takes the full row
        // width.
        int n = Math.min(4, Dict.RECO.length);
        for (int i = 0; i < n; i += 2) {
            LinearLayout r = W.row(act);
            // The first row needs no top margin because the section header above already has a 9dp
            // bottom margin.
            W.margin(r, U.dp(act, 14), U.dp(act, i == 0 ? 0 : 9), U.dp(act, 14), 0);
            W.mw(r);
            for (int k = i; k < i + 2 && k < n; k++) {
                View cell = recoCell(Dict.RECO[k]);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (k > i) p.leftMargin = U.dp(act, 9); cell.setLayoutParams(p); r.addView(cell);
            }
            body.addView(r);
        }
        // The same version text also appears twice in openSettings, so all three places must
        // change together.
        TextView ft = W.t(act, "小梨抄写 \u00b7 客户端 v1.3.21\n客服在线 9:00 - 22:00", 11, 0xFFC7CDD2, false);
        ft.setGravity(Gravity.CENTER); ft.setLineSpacing(U.dp(act, 4), 1f);
        W.margin(ft, U.dp(act, 14), U.dp(act, 22), U.dp(act, 14), U.dp(act, 8));
        W.mw(ft); body.addView(ft);
    }

    // ═══════════════ 本地状态栏高度 ═══════════════
    private int statusBarPx() { return U.statusBar(act); }

    // ═══════════════ 会员卡 ═══════════════

    private View memberCard() {
        // The card is built fresh on each paint from the Api membership fields and has no state of
        // its own.
        LinearLayout card = W.col(act);
        card.setBackground(W.roundStroke(act, 0xFFFFFFFF, 16, 0xFFE6EBEA));
        card.setElevation(U.dp(act, 2));
        W.margin(card, U.dp(act, 12), U.dp(act, 10), U.dp(act, 12), 0);
        W.mw(card);
        card.setPadding(U.dp(act, 14), U.dp(act, 13), U.dp(act, 14), U.dp(act, 13));

        LinearLayout r = W.row(act); r.setGravity(Gravity.CENTER_VERTICAL); W.mw(r);
        LinearLayout lt = W.row(act); lt.setGravity(Gravity.CENTER_VERTICAL);
        lt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // W.nz supplies a default tier label when Api.tierName has none.
        TextView tk = W.t(act, tierMark() + " " + W.nz(Api.tierName, "新梨友"), 14, 0xFF111827, true);
        lt.addView(tk);
        r.addView(lt);
        // The hint lands at the right edge because the left part is weighted to take the remaining
        // width.
        r.addView(W.t(act, nextHint(), 11, 0xFF9CA3AF, false));
        card.addView(r);

        // 进度条
        LinearLayout track = W.row(act);
        track.setBackground(W.round(act, 0xFFF0F4F3, 3));
        // Clipping children keeps the fill's corners inside the rounded track.
        track.setClipChildren(true);
        LinearLayout.LayoutParams trp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(act, 6));
        trp.topMargin = U.dp(act, 10); track.setLayoutParams(trp);
        // Progress is clamped to 0..100, and the fill and rest weights always sum to 1. For
        // example, 130 gives a full bar (weights 1 and 0), and -5 gives an empty one.
        int p = Math.max(0, Math.min(100, Api.mProgress));
        View fill = new View(act); fill.setBackground(W.round(act, 0xFF0F766E, 3));
        track.addView(fill, new LinearLayout.LayoutParams(0, U.dp(act, 6), p / 100f));
        View rest = new View(act);
        track.addView(rest, new LinearLayout.LayoutParams(0, U.dp(act, 6), (100 - p) / 100f));
        card.addView(track);

        LinearLayout rr = W.row(act);
        W.margin(rr, 0, U.dp(act, 11), 0, 0); W.mw(rr);
        // The chips sit in one row that does not wrap; the diamond tier has the most chips, with
        // three.
        String[] rights = rightsOf();
        for (int i = 0; i < rights.length; i++) {
            TextView c = W.t(act, rights[i], 10.5f, 0xFF115E59, false);
            c.setBackground(W.round(act, 0xFFE6F5F2, 20));
            c.setPadding(U.dp(act, 8), U.dp(act, 4), U.dp(act, 8), U.dp(act, 4));
            c.setSingleLine(true);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) cp.leftMargin = U.dp(act, 6); c.setLayoutParams(cp); rr.addView(c);
        }
        card.addView(rr);

        TextView tip = W.t(act, "等级按累计完成单数和消费自动算，不用申请，也不会掉", 10.5f, 0xFFC7CDD2, false);
        W.margin(tip, 0, U.dp(act, 9), 0, 0); W.mw(tip);
        card.addView(tip);
        return card;
    }

    /**
     * A null tier is mapped to "" because switching on a null String throws NullPointerException.
     * Unknown tiers fall to the default mark.
     */
    private String tierMark() {
        switch (Api.tier == null ? "" : Api.tier) {
            case "diamond": return "\uD83D\uDC8E";
            case "gold": return "\uD83E\uDD47";
            case "silver": return "\uD83E\uDD48";
            case "bronze": return "\uD83E\uDD49";
            default: return "\uD83C\uDF31";
        }
    }
    /**
     * The pill backgrounds are partly transparent ARGB values, so the header gradient shows
     * through. The default case covers a null or unknown tier.
     */
    private int tierBg() {
        switch (Api.tier == null ? "" : Api.tier) {
            case "diamond": return 0x4DA78BFA;
            case "gold": return 0x4DF59E0B;
            case "silver": return 0x4DCBD5E1;
            case "bronze": return 0x4DF0A15A;
            default: return 0x33FFFFFF;
        }
    }
    /**
     * Branch order matters. For example, with mNextMoney 500, mSpent 320, mNextOrders 5 and mDone
     * 5, needM=180 and needO=0, so the result is the money-only hint with 180 formatted by
     * Ord.money. When mNextMoney is 1 or less, the first-order hint wins whatever needO is.
     */
    private String nextHint() {
        if (Api.mNextName == null || Api.mNextName.isEmpty()) return "已是最高等级";
        double needM = Math.max(0, Api.mNextMoney - Api.mSpent);
        int needO = Math.max(0, Api.mNextOrders - Api.mDone);
        // Both targets are already met, yet the next tier name is still present, so the hint says
        // the upgrade is imminent rather than asking for more.
        if (needM <= 0 && needO <= 0) return "即将升 " + Api.mNextName;
        if (Api.mNextMoney <= 1) return "完成首单升 " + Api.mNextName;
        if (needM <= 0) return "再 " + needO + " 单升 " + Api.mNextName;
        if (needO <= 0) return "再 " + Ord.money(needM) + " 升 " + Api.mNextName;
        return "再 " + needO + " 单 / " + Ord.money(needM) + " 升 " + Api.mNextName;
    }
    /**
     * Returns a new array on every call, so memberCard can use it freely.
     */
    private String[] rightsOf() {
        switch (Api.tier == null ? "" : Api.tier) {
            case "diamond": return new String[] { "客服秒接", "加急插队", "专属写手" };
            case "gold": return new String[] { "优先派单", "加急优先", "专属客服" };
            case "silver": return new String[] { "优先派单", "小样加急" };
            case "bronze": return new String[] { "小样加急" };
            default: return new String[] { "完成首单就能升级" };
        }
    }

    // ═══════════════ 头像 ═══════════════

    private void avatarSheet() {
        // Every option dismisses the sheet before acting. The reset option is listed only while an
        // avatar is set, and it saves an empty string to mean the default avatar.
        Sheet sh = new Sheet(act, "换头像", "头像会在会话里给客服看，方便他们认出你。");
        sh.add(settingRow("\uD83D\uDDBC", "从相册选", "挑一张清楚的", v -> { sh.dismiss(); pickAvatar(false); }));
        sh.add(settingRow("\uD83D\uDCF7", "拍一张", "直接开相机", v -> { sh.dismiss(); pickAvatar(true); }));
        if (Api.avatar != null && !Api.avatar.isEmpty())
            sh.add(settingRow("\uD83D\uDDD1", "用回默认头像", "还是一颗梨", v -> { sh.dismiss(); saveAvatar(""); }));
        sh.cancel(); sh.show();
    }
    private void pickAvatar(boolean camera) {
        // Only the first picture's dataUrl is used; a null or empty list is treated as a cancel
        // and changes nothing.
        Picker.Batch b = new Picker.Batch() {
            public void done(List<Picker.Pic> pics) {
                if (pics == null || pics.isEmpty()) return;
                saveAvatar(pics.get(0).dataUrl);
            }
            public void err(String m) { U.toast(act, m); }
        };
        // Camera and gallery both go through the same callback; the gallery is limited to one
        // image.
        if (camera) Picker.takePhoto(act, 512, 80, b);
        else Picker.pickImages(act, 1, 512, 80, b);
    }
    private void saveAvatar(String dataUrl) {
        // The toast tells reset and save apart by whether the data URL is empty.
        U.toast(act, dataUrl.isEmpty() ? "正在恢复默认头像…" : "正在保存头像…");
        Api.setAvatar(dataUrl, new Api.Cb() {
            public void ok(JSONObject r) {
                // 返回里带了 ok 字段且为 false 才算失败
                if (r != null && r.has("ok") && !r.optBoolean("ok", false)) {
                    U.toast(act, "保存失败：" + Ord.s(r, "error")); return;
                }
                U.toast(act, "已保存");
                // Repaints so the header is rebuilt from the current Api fields.
                paint();
            }
            public void err(String m) { U.toast(act, "保存失败：" + m); }
        });
    }

    // ═══════════════ 头部单个按钮 / 统计格 ═══════════════

    private TextView headBtn(String label, View.OnClickListener l) {
        // A translucent pill; the 6dp left margin separates it from whatever precedes it in the
        // header row.
        TextView b = W.t(act, label, 11.5f, 0xFFFFFFFF, true);
        b.setBackground(W.roundStroke(act, 0x29FFFFFF, 20, 0x47FFFFFF));
        b.setPadding(U.dp(act, 9), U.dp(act, 5), U.dp(act, 9), U.dp(act, 5));
        b.setSingleLine(true);
        W.margin(b, U.dp(act, 6), 0, 0, 0);
        U.tap(b, l);
        return b;
    }

    /**
     * Tapping anywhere on the tile opens the orders list on the tab captured here.
     */
    private View statCell(String value, String label, final String tab) {
        LinearLayout c = W.col(act);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setBackground(W.round(act, 0xFFFFFFFF, 13));
        c.setElevation(U.dp(act, 3));
        c.setPadding(U.dp(act, 4), U.dp(act, 10), U.dp(act, 4), U.dp(act, 9));
        TextView v = W.t(act, value, 16, 0xFF111827, true);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true); v.setEllipsize(TextUtils.TruncateAt.END);
        W.mw(v); c.addView(v);
        TextView l = W.t(act, label, 10.5f, 0xFF9CA3AF, false);
        l.setGravity(Gravity.CENTER);
        l.setSingleLine(true);
        W.margin(l, 0, U.dp(act, 1), 0, 0); W.mw(l); c.addView(l);
        U.tap(c, x -> act.goOrders(tab));
        return c;
    }

    /**
     * The negative top and right margins shift the count badge up and past the icon's end. The
     * cell turns off child and padding clipping so that shifted badge is not cut off.
     */
    private View iconCell(String em, String label, int n, final String tab) {
        LinearLayout c = W.col(act);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(0, U.dp(act, 6), 0, U.dp(act, 6));
        c.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        c.setClipChildren(false); c.setClipToPadding(false);
        FrameLayout wrap = new FrameLayout(act);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView icon = W.t(act, em, 23, 0xFF111827, false);
        icon.setIncludeFontPadding(false);
        wrap.addView(icon);
        if (n > 0) {
            // The badge is 15dp tall with a 15dp minimum width, so a single digit looks round and
            // longer counts stretch it.
            TextView b = W.t(act, String.valueOf(n), 9.5f, 0xFFFFFFFF, true);
            b.setBackground(W.round(act, 0xFFDC2626, 9));
            b.setGravity(Gravity.CENTER); b.setPadding(U.dp(act, 3), 0, U.dp(act, 3), 0);
            b.setMinWidth(U.dp(act, 15));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(act, 15));
            bp.gravity = Gravity.TOP | Gravity.END; bp.topMargin = -U.dp(act, 5);
            bp.rightMargin = -U.dp(act, 11);
            wrap.addView(b, bp);
        }
        c.addView(wrap);
        TextView l = W.t(act, label, 11, 0xFF4B5563, false);
        l.setGravity(Gravity.CENTER);
        l.setSingleLine(true);
        W.margin(l, 0, U.dp(act, 4), 0, 0); c.addView(l);
        U.tap(c, v -> act.goOrders(tab));
        return c;
    }

    /**
     * Equal weight makes the three links share the row evenly.
     */
    private View linkCell(String label, View.OnClickListener l) {
        TextView t = W.t(act, label, 11.5f, 0xFF4B5563, false);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setBackground(W.roundStroke(act, 0xFFFAFCFB, 10, 0xFFF0F4F3));
        t.setPadding(0, U.dp(act, 8), 0, U.dp(act, 8));
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        U.tap(t, l);
        return t;
    }

    /**
     * An emoji-over-label tile with equal weight; the listener passed in decides where it leads.
     */
    private View entryCell(String em, String label, View.OnClickListener l) {
        LinearLayout c = W.col(act);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setBackground(W.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE6EBEA));
        c.setElevation(U.dp(act, 2));
        c.setPadding(U.dp(act, 4), U.dp(act, 12), U.dp(act, 4), U.dp(act, 10));
        c.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView e = W.t(act, em, 19, 0xFF111827, false);
        e.setGravity(Gravity.CENTER); e.setIncludeFontPadding(false);
        c.addView(e);
        TextView t = W.t(act, label, 11.5f, 0xFF4B5563, false);
        t.setGravity(Gravity.CENTER); W.margin(t, 0, U.dp(act, 3), 0, 0); c.addView(t);
        U.tap(c, l);
        return c;
    }

    /**
     * Reads the row by position: 0 is the title, 1 the icon text, 2 and 3 the category and sub
     * keys sent to BizActivity, 4 the orange second line, and 5 and 6 the gradient's start and end
     * colours.
     */
    private View recoCell(final String[] r) {
        LinearLayout c = W.row(act);
        c.setBackground(W.roundStroke(act, 0xFFFFFFFF, 14, 0xFFE6EBEA));
        c.setElevation(U.dp(act, 2));
        c.setPadding(U.dp(act, 9), U.dp(act, 9), U.dp(act, 9), U.dp(act, 9));
        TextView e = W.t(act, r[1], 20, 0xFFFFFFFF, false);
        e.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { col(r[5]), col(r[6]) });
        g.setCornerRadius(U.dp(act, 13));
        e.setBackground(g);
        e.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 42), U.dp(act, 42)));
        c.addView(e);
        LinearLayout b = W.col(act);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bp.leftMargin = U.dp(act, 9); b.setLayoutParams(bp); c.addView(b);
        TextView n = W.t(act, r[0], 12.5f, 0xFF111827, true);
        n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        b.addView(n);
        TextView p = W.t(act, r[4], 10.5f, 0xFFF97316, true);
        W.margin(p, 0, U.dp(act, 1), 0, 0); b.addView(p);
        U.tap(c, v -> {
            Intent i = new Intent(act, BizActivity.class);
            i.putExtra("cat", r[2]); i.putExtra("sub", r[3]); i.putExtra("emoji", r[1]);
            act.startActivity(i);
        });
        return c;
    }
    /**
     * Strips '#', parses the rest as hex and forces full alpha. For example, "#123456" becomes
     * 0xFF123456, and "#80123456" also ends up 0xFF123456 because the alpha is overwritten. Any
     * failure, including a null input, yields the fallback colour.
     */
    private static int col(String hex) { try { return (int) Long.parseLong(hex.replace("#", ""), 16) | 0xFF000000; } catch (Throwable e) { return 0xFF0F766E; } }

    // ═══════════════ 交互 ═══════════════

    private void openSettings() {
        // Most rows dismiss the sheet and then act. The notification row only shows a toast and
        // leaves the sheet open.
        Sheet sh = new Sheet(act, "设置", "账号跟网站、手机、App 是同一个 —— 换设备登录，订单还在。");
        // The subtitle shows the customer code, or the phone number when the code is empty.
        sh.add(settingRow("\uD83D\uDC64", shortName(), Api.code.isEmpty() ? Api.phone : Api.code, v -> { sh.dismiss(); editProfile(); }));
        sh.add(settingRow("\uD83D\uDDBC", "换头像", Api.avatar != null && !Api.avatar.isEmpty() ? "已设置" : "还没设置", v -> { sh.dismiss(); avatarSheet(); }));
        sh.add(settingRow("\u270F\uFE0F", "称呼与手机号", W.nz(Api.name, W.nz(Api.phone, "未填")), v -> { sh.dismiss(); editProfile(); }));
        sh.add(settingRow("\uD83D\uDD14", "消息提醒", "客服回复会提醒（在系统设置里管）",
            v -> U.toast(act, "提醒由手机的通知权限控制，到系统设置里允许「小梨抄写」通知即可")));
        sh.add(settingRow("\uD83D\uDCF2", "版本更新", "v1.3.21", v -> { sh.dismiss(); Updater.check(act, true); }));
        sh.add(settingRow("\u2753", "常见问题", "", v -> { sh.dismiss(); help(); }));
        sh.add(settingRow("\uD83D\uDD12", "保密与售后", "", v -> { sh.dismiss(); privacy(); }));
        sh.add(settingRow("\uD83C\uDF50", "联系客服", "在线 · 秒回", v -> { sh.dismiss(); act.go(3); }));
        TextView out = W.t(act, "退出登录", 14, 0xFFDC2626, true);
        out.setGravity(Gravity.CENTER);
        out.setBackground(W.roundStroke(act, 0xFFFFF1F2, 12, 0xFFFECDD3));
        out.setPadding(0, U.dp(act, 12), 0, U.dp(act, 12));
        W.margin(out, 0, U.dp(act, 14), 0, 0); W.mw(out);
        // Logging out first asks for confirmation in a second sheet instead of acting right away.
        U.tap(out, v -> { sh.dismiss(); logout(); });
        sh.add(out);
        sh.text("小梨抄写 · 客户端 v1.3.21\n客户编号 " + W.nz(Api.code, "—"));
        sh.cancel(); sh.show();
    }

    /**
     * The subtitle is left out when it is null or empty, the chevron is always last, and the whole
     * row is the tap target.
     */
    private View settingRow(String em, String title, String sub, View.OnClickListener l) {
        LinearLayout r = W.row(act);
        r.setPadding(0, U.dp(act, 12), 0, U.dp(act, 12));
        W.mw(r);
        TextView ic = W.t(act, em, 15, 0xFF4B5563, false);
        ic.setWidth(U.dp(act, 28)); r.addView(ic);
        TextView t = W.t(act, title, 14, 0xFF111827, false);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); r.addView(t);
        if (sub != null && !sub.isEmpty()) {
            TextView s = W.t(act, sub, 11.5f, 0xFF9CA3AF, false);
            s.setPadding(0, 0, U.dp(act, 6), 0); r.addView(s);
        }
        r.addView(W.t(act, "\u203A", 16, 0xFFC7CDD2, false));
        U.tap(r, l);
        return r;
    }

    /**
     * Empty fields keep the current values; the sheet only writes what was changed.
     */
    private void editProfile() {
        Sheet sh = new Sheet(act, "我的资料", "称呼方便客服称呼您；手机号用来核对订单和寄件。");
        EditText n = sh.field("怎么称呼您", "例如：王老师", 1, W.nz(Api.name, ""), InputType.TYPE_CLASS_TEXT);
        EditText p = sh.field("手机号", "11 位手机号", 1, W.nz(Api.phone, ""), InputType.TYPE_CLASS_NUMBER);
        sh.button("保存", true, v -> {
            String nm = n.getText().toString().trim();
            // Non-digits such as spaces or dashes are stripped before the phone number is compared
            // or validated.
            String ph = p.getText().toString().replaceAll("[^0-9]", "");
            // A blank field or a value equal to the stored one is skipped; if both are skipped,
            // the sheet just closes.
            boolean doName = !nm.isEmpty() && !nm.equals(Api.name);
            boolean doPhone = !ph.isEmpty() && !ph.equals(Api.phone);
            if (!doName && !doPhone) { sh.dismiss(); return; }
            // The number must be 11 digits starting with 1. On a mismatch the sheet stays open so
            // the user can correct it.
            if (doPhone && !ph.matches("^1\\d{10}$")) { U.toast(act, "手机号看着不对，检查一下"); return; }
            sh.dismiss();
            // The name is saved first, and afterSave then decides whether to bind the phone. If
            // only the phone changed, it is bound directly. If the name save fails, the phone is
            // not attempted.
            if (doName) Api.setName(nm, new Api.Cb() {
                public void ok(JSONObject r) { afterSave(ph, true); }
                public void err(String m) { U.toast(act, "保存失败：" + m); }
            }); else bindPhone(ph);
        });
        sh.cancel(); sh.show();
    }
    /**
     * Api.phone is read when the name save returns, so an unchanged phone ends with a toast and a
     * repaint only.
     */
    private void afterSave(String ph, boolean didName) {
        // 手机号没改就只改名；改了才绑
        if (ph.isEmpty() || ph.equals(Api.phone)) { U.toast(act, "已保存"); paint(); return; }
        bindPhone(ph);
    }
    private void bindPhone(String ph) {
        Api.bindPhone(ph, new Api.Cb() {
            // Besides repainting, the orders are reloaded through the activity, because paint's
            // counts come from act.orders.
            public void ok(JSONObject r) { U.toast(act, "已保存"); act.refreshOrders(null); paint(); }
            public void err(String m) { U.toast(act, "保存失败：" + m); }
        });
    }

    /**
     * A fixed how-to-order text; its button closes the sheet and switches to screen 3.
     */
    private void help() {
        Sheet sh = new Sheet(act, "怎么下单", null);
        sh.text("① 在「消息」里说清要抄什么、多少页、什么时候要，拍照或发文件都行\n"
              + "② 客服会报一个价和交期，您觉得合适就确认\n"
              + "③ 写手先写一小段小样给您看，满意才正式抄\n"
              + "④ 中途有过程照片，成品寄出前您先验收\n"
              + "⑤ 验收通过后结算，可以给写手评价");
        sh.button("现在就说需求", true, v -> { sh.dismiss(); act.go(3); });
        sh.cancel(); sh.show();
    }
    /**
     * A fixed text sheet with only a cancel action.
     */
    private void privacy() {
        Sheet sh = new Sheet(act, "保密与售后", null);
        sh.text("· 您发来的资料只给这一单的写手看，不外传、不存档到公开位置\n"
              + "· 需要的话可以签保密约定（跟客服说一声）\n"
              + "· 小样不满意可以要求重写，不额外收费\n"
              + "· 成品有错漏、缺页，免费返工\n"
              + "· 完成后 7 天内发现问题，仍可联系客服处理");
        sh.cancel(); sh.show();
    }
    /**
     * Describes batch orders; its button leads to the same screen 3 as the other service entries.
     */
    private void biz() {
        Sheet sh = new Sheet(act, "企业 / 批量抄写", "合同、制度、会议资料、培训材料成批抄写，可签保密约定、可开票。");
        sh.text("· 50 页以上按量给价，量大可谈\n· 专人对接，进度按批次汇报\n· 支持寄回 / 上门取送（视城市）");
        sh.button("找企业对接人", true, v -> { sh.dismiss(); act.go(3); });
        sh.cancel(); sh.show();
    }

    private void openCats() { act.startActivity(new Intent(act, CatsActivity.class)); }
    /**
     * If no app can handle the view intent, the exception is caught and the address is shown in a
     * toast instead.
     */
    private void openUrl(String url) {
        try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { U.toast(act, "打不开浏览器，地址是：" + url); }
    }

    private void logout() {
        Sheet sh = new Sheet(act, "退出登录", "退出只清登录状态，订单和聊天记录都在云端，随时能再登回来。");
        sh.button("退出登录", true, v -> {
            // The session is cleared before the login screen starts. The new-task and clear-task
            // flags empty the back stack, so Back cannot return to this screen.
            sh.dismiss(); Api.logout();
            Intent i = new Intent(act, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            act.startActivity(i); act.finish();
        });
        sh.cancel(); sh.show();
    }

    // ═══════════════ 名字：没有称呼就用打码的手机号 ═══════════════

    private String shortName() {
        // Uses the trimmed name when there is one. Otherwise an 11-character phone number is
        // masked, for example "12345678901" becomes "123****8901". Any other case falls back to a
        // default label.
        String n = Api.name == null ? "" : Api.name.trim();
        if (!n.isEmpty()) return n;
        String p = Api.phone == null ? "" : Api.phone;
        if (p.length() == 11) return p.substring(0, 3) + "****" + p.substring(7);
        return "梨友";
    }
}
