/*
 * Lets the user pick a handwriting style for an order, lock it to a writer and return the result
 * to the caller. onCreate builds the screen and calls loadCatalog, which also starts loadBook.
 * Their replies fill live, forWriter, liveWriters and samples, and each reply repaints the status
 * line and the list. paintList picks one of three modes: sample cards when samples is non-empty, a
 * waiting card when an assigned writer has no samples, and otherwise the Wenku.FONTS catalogue
 * split by whether each font fits live. A pick goes through ask's confirm dialog, then doLock,
 * callLock and showDone, which ends in finishWithMsg and can open the group chat; sample images
 * arrive in chunks through fetchImg and grab and are cached as data URLs.
 */
package com.synetec.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选字迹：列出能接的字迹或写手实拍样张，点【选它】→ 二次确认（锁后不可更换）→ 锁定并建群。
 */
public class FontActivity extends AppCompatActivity {

    /** 回传给调用方的锁定消息。 */
    public static final String EX_MSG = "msg";
    /** 锁定成功返回时带回的订单号。 */
    public static final String EX_NO  = "no";
    /** 群 id；>0 表示能直接进群聊。 */
    public static final String EX_GID = "gid";

    /** 当前选中的大类 id；""=全部。 */
    private String catId = "";
    /**
     * Selected style tag. A tag chip toggles it, and filtered keeps only fonts whose tags contain
     * it. It has no effect in sample mode, where the tag row is hidden.
     */
    private String tag   = "";        // ""=全部
    /**
     * Read once from the launching Intent's EX_NO extra, with null turned into "". When non-empty
     * it is sent as p_order to font_catalog, font_book and font_lock.
     */
    private String orderNo = "";      // 来自 Intent 的订单号
    /**
     * font_catalog sets this only when its reply has scoped true and clears it otherwise;
     * font_book sets it only to a non-empty value. When non-empty it changes the status text, the
     * confirm text and paintList's mode.
     */
    private String forWriter = "";    // 本单已接单的写手昵称（定向模式注入）
    /**
     * Style names from font_catalog. Font.fits is tested against this set to split the catalogue
     * and to count n in paintLive, and paintNoSample takes its lock style from it.
     */
    private final Set<String> live = new HashSet<>();
    /**
     * True only after a successful font_catalog reply. paintLive uses it to tell "no writer
     * online" apart from "could not reach the server".
     */
    private boolean liveOk = false;
    /**
     * Blocks a second submit in doLock while ensureId or font_lock is outstanding. Every success
     * and error path of those calls sets it back to false.
     */
    private boolean locking = false;
    /**
     * Writer count shown in the status line. font_catalog always overwrites it; font_book
     * overwrites it only when its own count is above zero.
     */
    private int liveWriters = 0;
    /** 真实在线写手实拍的字迹（font_book）。!empty 则整页改真实样张模式。 */
    private static final class SampleEntry {
        /**
         * price starts at 6, but loadBook replaces it with priceOf(style). file and wid stay 0
         * when the reply lacks them, and loadBook drops entries whose file is 0.
         */
        long file, wid; String wname = "", style = "手写", level = "", mime = "image/jpeg";
        String img = ""; double score = 0; int done = 0, price = 6; boolean online = false;
        /**
         * Builds a new Font on each call from this sample's style, writer name, image and price,
         * so ask and callLock can handle a sample like a catalogue font.
         */
        Wenku.Font asFont() {               // 转成 Font，复用锁定流程
            return new Wenku.Font(style, catOf(style), catName(style), "实拍 真迹", "全品类",
                    wname + " 的实拍字迹", "写手本人上传", img, price, 4, false, style);
        }
    }
    /**
     * Filled by loadBook. Whether it is empty is the switch between sample mode and catalogue mode
     * across this screen.
     */
    private final List<SampleEntry> samples = new ArrayList<>();
    private boolean bookOk = false;
    private String bookOrder = "";
    /** 当前选中的样张（>0 时锁定带上 writer_id 与 file，绑定到具体实拍字迹）。 */
    private long pickedWid = 0, pickedFile = 0;
    /** 样张图缓存：file -> data URL。 */
    private static final java.util.Map<Long, String> IMG = new java.util.HashMap<>();
    /** 正在拉取中的 file，防重复下载同一张实拍样张。 */
    private final Set<Long> imgBusy = new HashSet<>();
    /**
     * Thumbnails currently on screen, keyed by sample file. paintSamples registers them so grab
     * can fill them once the image finishes; one file can map to several views.
     */
    private final java.util.Map<Long, List<ImageView>> imgViews = new java.util.HashMap<>();

    /**
     * Containers rebuilt by paintChips, paintTags and paintList; each paint clears its container
     * before adding views.
     */
    private LinearLayout chips, tags, list;
    /**
     * Scroll wrappers around the chip and tag rows. paintList shows or hides them depending on the
     * mode.
     */
    private View chipWrap, tagWrap;
    private TextView liveLine;

    private EditText search;
    /**
     * The font shown in the bottom bar and highlighted in catalogue mode. Card taps, sample card
     * taps and ask set it, and it decides the bottom button's alpha.
     */
    private Wenku.Font picked;
    private TextView pickTitle, pickSub, pickBtn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Api is initialised first because loadCatalog, at the end of this method, issues RPCs.
        Api.init(this);
        // The order number decides whether the server scopes the catalogue and samples to a single
        // order.
        String sn = getIntent().getStringExtra(EX_NO);
        orderNo = sn == null ? "" : sn;

        // Vertical root. Children are added top to bottom: header, divider, search row, status
        // line, category chips, style tags, divider, scrolling list, divider, bottom bar.
        LinearLayout root = W.col(this);
        root.setBackgroundColor(0xFFF4F7F6);

        // header
        LinearLayout head = W.row(this);
        head.setBackgroundColor(0xFFFFFFFF);
        head.setPadding(U.dp(this, 8), 0, U.dp(this, 14), 0);
        head.setMinimumHeight(U.dp(this, 50));
        W.mw(head); root.addView(head);
        TextView back = W.t(this, "‹", 24, 0xFF111827, false);
        back.setGravity(Gravity.CENTER);
        back.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 32), U.dp(this, 32)));
        // The back arrow finishes without setting a result, so the caller gets no lock data.
        U.tap(back, v -> finish()); head.addView(back);
        TextView title = W.t(this, "选字迹", 16, 0xFF111827, true);
        // Zero width with weight 1 lets the title fill the space between the arrow and the hint.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(title);
        TextView hint = W.t(this, "都是写手实拍", 11.5f, 0xFF9CA3AF, false);
        head.addView(hint);

        View hl = new View(this); hl.setBackgroundColor(0xFFE6EBEA);
        // The divider is at least one pixel high, even if converting 0.7dp gives zero.
        root.addView(hl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this, .7f))));

        // search — 搜真实写手名 / 风格，有实拍字迹时匹配写手名
        LinearLayout sw = W.row(this);
        sw.setBackgroundColor(0xFFFFFFFF);
        sw.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
        W.mw(sw); root.addView(sw);
        search = new EditText(this);
        search.setHint("搜字迹名 / 风格，如「楷书」「漂亮」");
        search.setHintTextColor(0xFFC7CDD2);
        search.setTextColor(0xFF111827);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        search.setSingleLine(true);
        search.setBackground(W.roundStroke(this, 0xFFF7FAF9, 22, 0xFFE6EBEA));
        search.setPadding(U.dp(this, 14), U.dp(this, 9), U.dp(this, 14), U.dp(this, 9));
        search.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        sw.addView(search);
        TextView clr = W.t(this, "清空", 12, 0xFF9CA3AF, false);
        W.margin(clr, U.dp(this, 10), 0, 0, 0);
        // Setting empty text fires the TextWatcher added below, which repaints the list; then the
        // keyboard is hidden.
        U.tap(clr, v -> { search.setText(""); hideKb(); });
        sw.addView(clr);

        // live status line
        LinearLayout lv = W.row(this);
        lv.setBackgroundColor(0xFFE6F5F2); lv.setGravity(Gravity.CENTER_VERTICAL);
        lv.setPadding(U.dp(this, 12), U.dp(this, 7), U.dp(this, 12), U.dp(this, 7));
        W.mw(lv); root.addView(lv);
        // Placeholder text until paintLive replaces it after the first catalogue or book reply.
        liveLine = W.t(this, "正在确认哪些字迹现在能接…", 11.5f, 0xFF115E59, false);
        liveLine.setSingleLine(true); liveLine.setEllipsize(TextUtils.TruncateAt.END);
        lv.addView(liveLine);

        // dynamic category chips
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.setBackgroundColor(0xFFFFFFFF);
        hs.setPadding(U.dp(this, 12), 0, U.dp(this, 12), U.dp(this, 4));
        // The chip row wraps its content inside a horizontal scroller, so any number of categories
        // can scroll sideways.
        chips = W.row(this); hs.addView(chips, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        chipWrap = hs;
        root.addView(hs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // style tags
        HorizontalScrollView ht = new HorizontalScrollView(this);
        ht.setHorizontalScrollBarEnabled(false);
        ht.setBackgroundColor(0xFFFFFFFF);
        ht.setPadding(U.dp(this, 12), U.dp(this, 2), U.dp(this, 12), U.dp(this, 10));
        tags = W.row(this); ht.addView(tags, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tagWrap = ht;
        root.addView(ht, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View hl2 = new View(this); hl2.setBackgroundColor(0xFFE6EBEA);
        root.addView(hl2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this, .7f))));

        // list
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true);
        list = W.col(this);
        list.setPadding(0, U.dp(this, 8), 0, U.dp(this, 14));
        // Height 0 with weight 1 makes the list take whatever space is left, which keeps the
        // bottom bar pinned to the bottom.
        sc.addView(list); root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // bottom bar
        View bl = new View(this); bl.setBackgroundColor(0xFFE6EBEA);
        root.addView(bl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this, .7f))));
        LinearLayout bar = W.row(this);
        bar.setBackgroundColor(0xFFFFFFFF); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
        W.mw(bar); root.addView(bar);
        LinearLayout bc = W.col(this);
        bc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(bc);
        pickTitle = W.t(this, "还没选", 13, 0xFF4B5563, true);
        pickTitle.setSingleLine(true); pickTitle.setEllipsize(TextUtils.TruncateAt.END);
        bc.addView(pickTitle);
        pickSub = W.t(this, "点样张看大图 · 点「选它」锁定", 11, 0xFF9CA3AF, false);
        pickSub.setSingleLine(true);
        bc.addView(pickSub);
        pickBtn = W.t(this, "选它", 13.5f, 0xFFFFFFFF, true);
        pickBtn.setGravity(Gravity.CENTER);
        pickBtn.setBackground(W.round(this, 0xFF0F766E, 11));
        pickBtn.setPadding(U.dp(this, 20), U.dp(this, 11), U.dp(this, 20), U.dp(this, 11));
        W.margin(pickBtn, U.dp(this, 10), 0, 0, 0);
        pickBtn.setAlpha(0.45f);                  // 没选前灰显
        // The bar button opens the confirm dialog only once something is picked. pickedWid and
        // pickedFile keep whatever the last card tap set.
        U.tap(pickBtn, v -> { if (picked != null) ask(picked); });
        bar.addView(pickBtn);

        setContentView(root);
        U.insets(root); U.lightBars(this, 0xFFFFFFFF);
        // The watcher is attached only after every view exists, because afterTextChanged calls
        // paintList, which uses list and the bottom bar.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            @Override public void onTextChanged(CharSequence s,int a,int b,int c){}
            @Override public void afterTextChanged(Editable s){ paintList(); }
        });

        // The first paint runs before any reply, so catalogue mode checks all fonts against an
        // empty live set until data arrives.
        paintChips(); paintTags(); paintList();
        loadCatalog();
    }

    /** 拉取能接单的风格集（font_catalog）。 */
    private void loadCatalog() {
        // loadBook starts first, but the two RPCs run independently and each repaints on its own
        // reply.
        loadBook();    // 同时拉取写手实拍样张
        JSONObject q = new JSONObject();
        // If put throws, the request is sent without p_order.
        try { if (!orderNo.isEmpty()) q.put("p_order", orderNo); } catch (Exception ig) {}
        Api.rpc("font_catalog", q, new Api.Cb() {
            public void ok(JSONObject r) {
                // Styles are trimmed, and blank or missing ones are skipped. The set also
                // collapses duplicates: "楷书" returned twice counts once.
                Set<String> s = new HashSet<>();
                JSONArray a = r.optJSONArray("styles");
                if (a != null) for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i); if (o == null) continue;
                    String st = o.optString("style", "").trim();
                    if (!st.isEmpty()) s.add(st);
                }
                // The live set is replaced whole rather than merged, so a style the server drops
                // disappears on reload, for example after no_writer.
                live.clear(); live.addAll(s);
                liveWriters = r.optInt("writers", 0);
                // forWriter becomes "" whenever the reply is not scoped, overriding any value
                // font_book set earlier.
                forWriter = r.optBoolean("scoped", false) ? Ord.s(r, "for_writer") : "";
                liveOk = true;
                paintLive(); paintList();
            }
            // On failure the previous live set is kept but marked not ok, so the status line
            // reports the connection problem. The list is not repainted here.
            public void err(String m) { liveOk = false; paintLive(); }
        });
    }

    private void paintLive() {
        // n counts catalogue fonts whose fits(live) is true. It appears only in the "writers
        // taking orders" message.
        int n = 0; for (Wenku.Font f : Wenku.FONTS) if (f.fits(live)) n++;
        // Messages are checked in priority order: samples present, then an assigned writer without
        // samples, then a catalogue reply with styles, then a reply with none, and finally no
        // catalogue reply at all.
        if (!samples.isEmpty()) {   // 主营真实模式：文案只说真实样张
            if (!forWriter.isEmpty()) liveLine.setText("🟢 本单已由 " + forWriter + " 接单 · 只显示他自己上传的 " + samples.size() + " 张字迹");
            else liveLine.setText("🟢 " + liveWriters + " 位写手 · " + samples.size() + " 张实拍字迹，点样张放大看笔锋");
        } else if (!forWriter.isEmpty()) {   // 已接单但暂无实拍：等他传样
            liveLine.setText("🟡 " + forWriter + " 还没上传字迹样张 · 让他现拍一张，或按风格先锁定");
        } else if (liveOk && !live.isEmpty()) liveLine.setText("🟢 " + liveWriters + " 位写手在接单 · 只显示能交的字迹（" + n + " 种）");
        else if (liveOk) liveLine.setText("🟡 暂时没有写手在线，先看看样张，锁定后客服帮你安排");
        else liveLine.setText("🟡 没连上云端，先显示全部 " + Wenku.FONTS.length + " 种字迹");
    }

    // 按风格名归到大类 id
    static String catOf(String style) {
        // Checks run in order and the first match wins, so a style containing both "行" and "黑"
        // maps to "xing". Null and unmatched styles such as "手写" fall through to "kai".
        if (style == null) return "kai";
        if (style.contains("行")) return "xing";
        if (style.contains("仿宋") || style.contains("宋") || style.contains("黑")) return "yin";
        if (style.contains("隶") || style.contains("魏") || style.contains("古")) return "gu";
        if (style.contains("圆") || style.contains("姚")) return "yuan";
        if (style.contains("学生") || style.contains("钢")) return "sui";
        return "kai";                       // 默认
    }
    static String catName(String style) {
        // Looks up the display name for the category id in Wenku.FONT_CATS. Returns "字迹" when no
        // category has that id.
        String id = catOf(style);
        for (Wenku.Cat c : Wenku.FONT_CATS) if (c.id.equals(id)) return c.name;
        return "字迹";
    }
    // 等级 code → 中文
    static String lvName(String lv) {
        // The codes new, silver and gold get display names. Any other code is shown unchanged, and
        // null gives "", so the card then shows no level.
        if (lv == null) return "";
        if ("new".equals(lv)) return "新手";
        if ("silver".equals(lv)) return "银牌";
        if ("gold".equals(lv)) return "金牌";
        return lv;
    }
    /**
     * Price per page by category: xing is 7, yin and gu are 8, sui is 5, and everything else,
     * including kai, is 6. For example, "魏碑" maps to gu and so costs 8.
     */
    static int priceOf(String style) { String id = catOf(style); return "xing".equals(id)?7:"yin".equals(id)?8:"gu".equals(id)?8:"sui".equals(id)?5:6; }

    /** 真实在线写手实拍样张（font_book → samples）。非空即取代分类模板页。 */
    private void loadBook() {
        JSONObject q = new JSONObject();
        try { if (!orderNo.isEmpty()) q.put("p_order", orderNo); } catch (Exception ig) {}
        Api.rpc("font_book", q, new Api.Cb() {
            public void ok(JSONObject r) {
                // samples is cleared before parsing, so each reply replaces the list completely.
                // The null checks on r mean an empty reply yields no samples, which falls back to
                // catalogue mode.
                samples.clear(); bookOk = r != null && r.optBoolean("ok", false);
                bookOrder = Ord.s(r, "order");
                String fw = Ord.s(r, "for_writer");
                // Only a non-empty for_writer overrides forWriter; an empty one keeps whatever
                // font_catalog set.
                if (!fw.isEmpty()) forWriter = fw;
                int nw = r == null ? 0 : r.optInt("writers", 0);
                if (nw > 0) liveWriters = nw;
                JSONArray a = r == null ? null : r.optJSONArray("items");
                if (a != null) for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i); if (o == null) continue;
                    SampleEntry s = new SampleEntry();
                    s.file = o.optLong("file", 0);
                    s.wid = o.optLong("writer_id", 0);
                    // The nickname is preferred; writer_name is used only when writer_nick is
                    // empty.
                    s.wname = Ord.s(o, "writer_nick"); if (s.wname.isEmpty()) s.wname = Ord.s(o, "writer_name");
                    s.style = Ord.s(o, "style"); if (s.style.isEmpty()) s.style = "手写";
                    s.level = Ord.s(o, "level");
                    s.mime = Ord.s(o, "mime"); if (s.mime.isEmpty()) s.mime = "image/jpeg";
                    s.score = o.optDouble("score", 0);
                    s.done = o.optInt("done", 0);
                    s.online = o.optBoolean("online", false);
                    // The price is computed locally from the style, not read from the reply.
                    s.price = priceOf(s.style);
                    // IMG is static, so images fetched during an earlier visit to this screen are
                    // reused at once.
                    String cached = IMG.get(s.file); if (cached != null) s.img = cached;   // 已缓存的样张图直接复用
                    // Only entries with a positive file id are kept, because image fetching and
                    // the selection highlight are both keyed by file.
                    if (s.file > 0) samples.add(s);
                }
                // Chips are rebuilt because, in sample mode, they list only the categories present
                // in samples.
                paintChips(); paintLive();
                if (search != null) search.setHint(samples.isEmpty() ? "搜字迹名 / 风格，如「楷书」「漂亮」" : "搜写手名 / 风格，如「王小明」「楷书」");
                paintList();
                // 拉取尚未缓存的样张图
                for (SampleEntry s : samples) if (!IMG.containsKey(s.file)) fetchImg(s);
            }
            public void err(String m) { bookOk = false; paintLive(); paintList(); }
        });
    }

    /** 分批拉取样张图（sample_get），拼成 data URL。 */
    private void fetchImg(final SampleEntry s) {
        // Skips invalid ids, files already cached and files with a fetch in progress. imgBusy is
        // what stops repeated loadBook replies from downloading the same file twice.
        if (s.file <= 0 || IMG.containsKey(s.file) || imgBusy.contains(s.file)) return;
        imgBusy.add(s.file);
        JSONObject q = new JSONObject(); try { q.put("p_file", s.file); } catch (Exception ig) {}
        Api.rpc("sample_get", q, new Api.Cb() {
            public void ok(JSONObject r) {
                // The first sample_get, sent without p_idx, returns the file's chunk count. A
                // count of zero or a missing count abandons the fetch and frees the file for a
                // later try.
                int total = r == null ? 0 : r.optInt("total", 0);
                if (total <= 0) { imgBusy.remove(s.file); return; }
                // Chunks are requested starting from index 0 into a new builder.
                grab(s, 0, total, new StringBuilder());
            }
            // On error the busy mark is removed, so the next loadBook reply can retry the file.
            public void err(String m) { imgBusy.remove(s.file); }
        });
    }

    /** 递归拉取该样张的每一批，拼成完整 data URL 后回填卡片与大图。 */
    private void grab(final SampleEntry s, final int idx, final int total, final StringBuilder sb) {
        // Once idx reaches total, every chunk has arrived. For example, total 3 requests idx 0, 1
        // and 2, and the call with idx 3 builds the URL.
        if (idx >= total) {
            // The chunks are joined unchanged after a data URL prefix built from the sample's mime
            // type, which defaults to image/jpeg.
            String url = "data:" + s.mime + ";base64," + sb;
            // The URL goes into the shared cache and into this entry, and the busy mark is cleared
            // so the file counts as done.
            IMG.put(s.file, url); s.img = url; imgBusy.remove(s.file);
            List<ImageView> vs = imgViews.get(s.file);
            // Fills every thumbnail currently registered for the file. paintList clears imgViews
            // each time it rebuilds, so views from earlier paints are left alone.
            if (vs != null) for (ImageView iv : vs) U.loadData(iv, "s" + s.file, url, 300);
            return;
        }
        // Chunks are fetched one at a time, and each request is made only from the previous
        // success, so they are appended in index order.
        JSONObject q = new JSONObject(); try { q.put("p_file", s.file); q.put("p_idx", idx); } catch (Exception ig) {}
        Api.rpc("sample_get", q, new Api.Cb() {
            public void ok(JSONObject r) {
                String d = r == null ? "" : Ord.s(r, "data");
                // An empty chunk aborts the fetch. The partial builder is discarded and nothing is
                // cached, so a later attempt starts again from chunk 0.
                if (d.isEmpty()) { imgBusy.remove(s.file); return; }
                sb.append(d); grab(s, idx + 1, total, sb);
            }
            public void err(String m) { imgBusy.remove(s.file); }
        });
    }

    /** 「全部」+ 大类 chip；有样张时只显示样张涉及的大类。 */
    private void paintChips() {
        chips.removeAllViews();
        // "全部" is selected when catId is empty. Every chip tap rebuilds the chips to move the
        // highlight and then repaints the list.
        chips.addView(chip("全部", catId.isEmpty(), v -> { catId = ""; paintChips(); paintList(); }));
        Set<String> has = new HashSet<>();
        // Category ids that appear among the samples. With no samples the set stays empty and is
        // not consulted.
        for (SampleEntry s : samples) has.add(catOf(s.style));
        for (Wenku.Cat c : Wenku.FONT_CATS) {
            if (!samples.isEmpty() && !has.contains(c.id)) continue;
            // The lambda captures c, the category of the current loop pass.
            TextView t = chip(c.name, catId.equals(c.id), v -> { catId = c.id; paintChips(); paintList(); });
            W.margin(t, U.dp(this, 6), 0, 0, 0);
            chips.addView(t);
        }
    }

    private void paintTags() {
        tags.removeAllViews();
        // "不限风格" clears the tag. Tapping the tag that is already selected also clears it; tapping
        // any other tag replaces the selection.
        tags.addView(chip("不限风格", tag.isEmpty(), v -> { tag=""; paintTags(); paintList(); }));
        for (String s : Wenku.FONT_TAGS) {
            TextView t = chip(s, tag.equals(s), v -> { tag = tag.equals(s) ? "" : s; paintTags(); paintList(); });
            W.margin(t, U.dp(this, 6), 0, 0, 0);
            tags.addView(t);
        }
    }

    /**
     * Creates the chip view and attaches the given tap handler.
     */
    private TextView chip(String label, boolean on, View.OnClickListener l) {
        TextView v = W.chip(this, label, on);
        U.tap(v, l); return v;
    }

    /** 当前可见清单：分类 + 标签 + 搜索过滤（不分能/不能）。 */
    private List<Wenku.Font> filtered() {
        // The query is trimmed and lower-cased. An empty query keeps every font that passes the
        // category and tag checks.
        String q = search == null ? "" : search.getText().toString().trim().toLowerCase();
        List<Wenku.Font> out = new ArrayList<>();
        for (Wenku.Font f : Wenku.FONTS) {
            if (!catId.isEmpty() && !catId.equals(f.catId)) continue;
            if (!tag.isEmpty() && !f.tags.contains(tag)) continue;
            if (!q.isEmpty()) {
                // Matching is a substring test over name, tags, cat and scenes joined with spaces.
                // For example, "楷" matches any font whose name or tags contain it.
                String hay = (f.name + " " + f.tags + " " + f.cat + " " + f.scenes).toLowerCase();
                if (!hay.contains(q)) continue;
            }
            out.add(f);
        }
        return out;
    }

    /** 重绘主体（能交/另可交 两段） */
    private void paintList() {
        // imgViews is cleared with the views it points to. Otherwise grab would load images into
        // detached thumbnails.
        list.removeAllViews(); imgViews.clear();
        // 有实拍样张：改为样张列表（隐藏标签）。
        if (!samples.isEmpty()) {
            // Sample mode hides the tag row but keeps the category chips, which paintChips limits
            // to the categories in samples.
            if (tagWrap != null) tagWrap.setVisibility(View.GONE);
            paintSamples(); return;
        }
        // 已接单但暂无他的样张：只显示等待态 + 自定锁定入口，绝不退回模板目录。
        if (!forWriter.isEmpty()) {
            // Waiting mode hides both filter rows, because its single card is not filtered.
            if (tagWrap != null) tagWrap.setVisibility(View.GONE);
            if (chipWrap != null) chipWrap.setVisibility(View.GONE);
            paintNoSample(); return;
        }
        // Catalogue mode shows both rows again, undoing either of the other modes.
        if (tagWrap != null) tagWrap.setVisibility(View.VISIBLE);
        if (chipWrap != null) chipWrap.setVisibility(View.VISIBLE);
        List<Wenku.Font> arr = filtered();
        List<Wenku.Font> yes = new ArrayList<>(), no = new ArrayList<>();
        // Fonts that fit the live set become cards; the rest appear only by name in the tip
        // further down.
        for (Wenku.Font f : arr) (f.fits(live) ? yes : no).add(f);

        // With no fitting fonts, the message depends on the cause: nothing matched the filters, or
        // matches exist but none fits live.
        if (yes.isEmpty()) {
            LinearLayout e = W.col(this); e.setGravity(Gravity.CENTER_HORIZONTAL);
            e.setPadding(0, U.dp(this, 40), 0, 0); W.mw(e);
            e.addView(W.t(this, "🔍", 30, 0xFFC7CDD2, false));
            TextView tx = W.t(this,
                no.isEmpty() ? "这个条件下没有字迹\n换个系列或清空搜索看看"
                             : "这个条件里的字迹暂时都没有写手接单\n换个字迹，或在会话里告诉客服你要的样子",
                13, 0xFF9CA3AF, false);
            tx.setGravity(Gravity.CENTER); tx.setLineSpacing(U.dp(this, 5), 1f);
            W.margin(tx, 0, U.dp(this, 10), 0, 0); e.addView(tx);
            list.addView(e);
            // The bar gets a count of 0 here, so it reports none available.
            refreshBar(yes.size()); return;
        }
        for (Wenku.Font f : yes) {
            // The catalogue highlight compares names, because picked may be a Font built elsewhere
            // rather than this same object.
            boolean on = picked != null && picked.name.equals(f.name);
            LinearLayout card = W.row(this);
            card.setBackground(on ? W.roundStroke(this, 0xFFE6F5F2, 13, 0xFF0F766E) : W.roundStroke(this, 0xFFFFFFFF, 13, 0xFFE6EBEA));
            card.setPadding(U.dp(this, 10), U.dp(this, 10), U.dp(this, 12), U.dp(this, 10));
            W.margin(card, U.dp(this, 12), 0, U.dp(this, 12), U.dp(this, 8)); W.mw(card);

            ImageView iv = new ImageView(this); iv.setScaleType(ScaleType.CENTER_CROP);
            iv.setBackground(W.round(this, 0xFFF0F4F3, 9));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(U.dp(this, 74), U.dp(this, 96));
            ip.rightMargin = U.dp(this, 11); iv.setLayoutParams(ip);
            card.addView(iv);
            // Catalogue fonts load their image by reference through loadUrl, unlike samples, which
            // use data URLs.
            U.loadUrl(iv, f.img, 200);
            U.tap(iv, v -> zoom(f.img, f.name, f.line2));

            LinearLayout cc = W.col(this); cc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(cc);
            LinearLayout top = W.row(this); W.mw(top); cc.addView(top);
            if (f.hot) {
                TextView h = W.t(this, "热门", 9.5f, 0xFFB45309, true);
                h.setBackground(W.round(this, 0xFFFEF3C7, 5));
                h.setPadding(U.dp(this, 5), U.dp(this, 1.5f), U.dp(this, 5), U.dp(this, 1.5f));
                W.margin(h, 0, 0, U.dp(this, 5), 0); top.addView(h);
            }
            TextView nm = W.t(this, f.name, 14, 0xFF111827, true);
            nm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(nm);
            TextView pr = W.t(this, f.priceText(), 12, 0xFF115E59, true);
            top.addView(pr);
            TextView l1 = W.t(this, f.line1, 11.5f, 0xFF4B5563, false);
            l1.setSingleLine(true); l1.setEllipsize(TextUtils.TruncateAt.END);
            W.margin(l1, 0, U.dp(this, 5), 0, 0); cc.addView(l1);
            LinearLayout meta = W.row(this); W.mw(meta);
            W.margin(meta, 0, U.dp(this, 5), 0, 0); cc.addView(meta);
            TextView tg = W.t(this, f.tags, 10.5f, 0xFF9CA3AF, false);
            tg.setSingleLine(true); tg.setEllipsize(TextUtils.TruncateAt.END);
            tg.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            meta.addView(tg);
            TextView sc = W.t(this, f.cat, 10.5f, 0xFF115E59, true);
            sc.setBackground(W.round(this, 0xFFE6F5F2, 5));
            sc.setPadding(U.dp(this, 6), U.dp(this, 2), U.dp(this, 6), U.dp(this, 2));
            meta.addView(sc);

            // 底部操作行
            LinearLayout act = W.row(this); W.mw(act);
            W.margin(act, 0, U.dp(this, 8), 0, 0); cc.addView(act);
            // Fonts with an empty need field are labelled as custom.
            TextView note = W.t(this, f.need.isEmpty() ? "定制 · 按你的样张仿" : "锁定后不可更换",
                10.5f, 0xFF9CA3AF, false);
            note.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            act.addView(note);
            TextView pick = W.t(this, "选它", 12.5f, 0xFFFFFFFF, true);
            pick.setGravity(Gravity.CENTER);
            pick.setBackground(W.round(this, 0xFF0F766E, 9));
            pick.setPadding(U.dp(this, 17), U.dp(this, 7), U.dp(this, 17), U.dp(this, 7));
            // pickedWid and pickedFile are cleared so an earlier sample pick does not send its
            // writer and file along with a catalogue font.
            U.tap(pick, v -> { pickedWid = 0; pickedFile = 0; ask(f); });
            act.addView(pick);

            // A card tap only selects and repaints; confirming is left to the card's own button or
            // the bottom bar.
            U.tap(card, v -> { pickedWid = 0; pickedFile = 0; picked = f; paintList(); });
            list.addView(card);
        }

        if (!no.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Names are joined with "、" until the text reaches 40 characters. The length check
            // runs before each append, so the last name can push it past 40. The count shown is
            // still the full no.size().
            for (Wenku.Font f : no) { if (sb.length()>=40) break; if (sb.length()>0) sb.append("、"); sb.append(f.name); }
            TextView tip = W.t(this,
                "另有 " + no.size() + " 种暂时没有写手接单：" + sb +
                "\n想要也可以让客服找写手给你仿。", 11, 0xFF9CA3AF, false);
            tip.setLineSpacing(U.dp(this, 4), 1f);
            tip.setBackground(W.round(this, 0xFFF7FAF9, 11));
            tip.setPadding(U.dp(this, 13), U.dp(this, 11), U.dp(this, 13), U.dp(this, 11));
            W.margin(tip, U.dp(this, 12), U.dp(this, 4), U.dp(this, 12), 0); W.mw(tip);
            list.addView(tip);
        }
        // The bar count is the number of fitting fonts left after the filters.
        refreshBar(yes.size());
    }

    /** 真实模式：实拍样张列表。点缩略图看大图，点「选它」锁定（绑定 写手+字迹）。 */
    private void paintSamples() {
        // The query is handled as in filtered, but is matched against writer name, style and the
        // style's category name. Tags do not filter here.
        String q = search == null ? "" : search.getText().toString().trim().toLowerCase();
        List<SampleEntry> arr = new ArrayList<>();
        for (SampleEntry s : samples) {
            // 按选中大类过滤
            if (!catId.isEmpty() && !catId.equals(catOf(s.style))) continue;
            if (!q.isEmpty()) { String hay = (s.wname + " " + s.style + " " + catName(s.style)).toLowerCase();
                if (!hay.contains(q)) continue; }
            arr.add(s);
        }
        // When filtering leaves nothing, a hint is shown and the bar count is set to 0.
        if (arr.isEmpty()) {
            LinearLayout e = W.col(this); e.setGravity(Gravity.CENTER_HORIZONTAL);
            e.setPadding(0, U.dp(this, 40), 0, 0); W.mw(e);
            e.addView(W.t(this, "🔍", 30, 0xFFC7CDD2, false));
            TextView tx = W.t(this, "这个系列下还没有写手传字迹\n点「全部」看看其他字迹，或清空搜索", 13, 0xFF9CA3AF, false);
            tx.setGravity(Gravity.CENTER); tx.setLineSpacing(U.dp(this, 5), 1f);
            W.margin(tx, 0, U.dp(this, 10), 0, 0); e.addView(tx);
            list.addView(e); refreshBar(0); return;
        }
        for (SampleEntry s : arr) {
            // The highlight is keyed by pickedFile rather than picked, because asFont returns a
            // new Font on every call.
            boolean on = pickedFile == s.file && s.file > 0;
            LinearLayout card = W.row(this);
            card.setBackground(on ? W.roundStroke(this, 0xFFE6F5F2, 13, 0xFF0F766E) : W.roundStroke(this, 0xFFFFFFFF, 13, 0xFFE6EBEA));
            card.setPadding(U.dp(this, 8), U.dp(this, 8), U.dp(this, 12), U.dp(this, 8));
            W.margin(card, U.dp(this, 12), 0, U.dp(this, 12), U.dp(this, 9)); W.mw(card);

            ImageView iv = new ImageView(this); iv.setScaleType(ScaleType.CENTER_CROP);
            iv.setBackground(W.round(this, 0xFFF0F4F3, 9));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(U.dp(this, 96), U.dp(this, 128));
            ip.rightMargin = U.dp(this, 11); iv.setLayoutParams(ip);
            card.addView(iv);
            // Uses the cached data URL when there is one. Otherwise the thumbnail stays blank
            // until grab fills it through imgViews.
            if (!s.img.isEmpty()) U.loadData(iv, "s" + s.file, s.img, 300);
            List<ImageView> vs = imgViews.get(s.file);
            // The view is registered even if it was just loaded, so a fetch still in progress for
            // this file will also fill it.
            if (vs == null) { vs = new ArrayList<>(); imgViews.put(s.file, vs); }
            vs.add(iv);
            U.tap(iv, v -> {
                // s.img is read at tap time, so once grab sets it the zoom works without a
                // repaint.
                if (s.img.isEmpty()) { U.toast(this, "样张还在加载，稍等一下"); return; }
                zoom(s.img, s.wname + " 的字迹", s.style + " · 本人实拍样张");
            });

            LinearLayout cc = W.col(this); cc.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(cc);
            LinearLayout top = W.row(this); W.mw(top); cc.addView(top);
            TextView nm = W.t(this, s.wname, 14.5f, 0xFF111827, true);
            nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END);
            nm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(nm);
            TextView pr = W.t(this, "¥" + s.price + "/页起", 12, 0xFF115E59, true);
            top.addView(pr);

            LinearLayout meta = W.row(this); W.mw(meta);
            W.margin(meta, 0, U.dp(this, 6), 0, 0); cc.addView(meta);
            TextView st = W.t(this, s.style, 10.5f, 0xFF115E59, true);
            st.setBackground(W.round(this, 0xFFE6F5F2, 5));
            st.setPadding(U.dp(this, 6), U.dp(this, 2), U.dp(this, 6), U.dp(this, 2));
            meta.addView(st);
            String lv = lvName(s.level); if (!lv.isEmpty()) meta.addView(W.t(this, " " + lv, 10.5f, 0xFF4B5563, false));
            if (s.online) meta.addView(W.t(this, " · 在线", 10.5f, 0xFF15803D, false));

            // The score is rounded to a whole number for display; for example, 4.6 shows as 5.
            TextView sub = W.t(this, "服务分 " + Math.round(s.score) + " · 已完成 " + s.done + " 单", 11, 0xFF9CA3AF, false);
            sub.setSingleLine(true);
            W.margin(sub, 0, U.dp(this, 6), 0, 0); cc.addView(sub);

            LinearLayout act = W.row(this); W.mw(act);
            W.margin(act, 0, U.dp(this, 8), 0, 0); cc.addView(act);
            TextView note = W.t(this, "本人实拍 · 锁后不可更换", 10.5f, 0xFF9CA3AF, false);
            note.setSingleLine(true); note.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            act.addView(note);
            // The button reads "已选" on the highlighted card but still opens the confirm dialog.
            TextView pick = W.t(this, on ? "已选" : "选它", 12.5f, 0xFFFFFFFF, true);
            pick.setGravity(Gravity.CENTER);
            pick.setBackground(W.round(this, 0xFF0F766E, 9));
            pick.setPadding(U.dp(this, 17), U.dp(this, 7), U.dp(this, 17), U.dp(this, 7));
            // Goes straight to confirmation, binding this sample's writer and file.
            U.tap(pick, v -> askSample(s));
            act.addView(pick);

            // A card tap selects the sample for the bottom bar without opening the dialog.
            U.tap(card, v -> { pickedFile = s.file; pickedWid = s.wid; picked = s.asFont(); paintList(); });
            list.addView(card);
        }
        refreshBar(arr.size());
    }

    /** 定向锁定：用样张的 写手+字迹 绑定后二次确认（锁后不可更换）。 */
    private void askSample(SampleEntry s) { pickedFile = s.file; pickedWid = s.wid; ask(s.asFont()); }

    /** 已接单但该写手还没上传字迹样张：等待态卡片，不退回模板目录。 */
    private void paintNoSample() {
        String style = "手写";
        // Takes the first non-blank style in the HashSet's iteration order, which the set does not
        // define. Falls back to "手写" when live has none.
        for (String s : live) { if (s != null && !s.trim().isEmpty()) { style = s.trim(); break; } }
        LinearLayout card = W.col(this);
        card.setBackground(W.roundStroke(this, 0xFFFFFFFF, 13, 0xFFE6EBEA));
        card.setPadding(U.dp(this, 16), U.dp(this, 18), U.dp(this, 16), U.dp(this, 16));
        W.margin(card, U.dp(this, 12), U.dp(this, 4), U.dp(this, 12), 0); W.mw(card);
        TextView ic = W.t(this, "🖼", 26, 0xFF111827, false); ic.setGravity(Gravity.CENTER);
        W.mw(ic); card.addView(ic);
        TextView t1 = W.t(this, forWriter + " 还没上传字迹样张", 14.5f, 0xFF111827, true);
        t1.setGravity(Gravity.CENTER); W.margin(t1, 0, U.dp(this, 10), 0, 0); W.mw(t1);
        card.addView(t1);
        TextView t2 = W.t(this, "他接了这张单，但还没在「字迹样张」里传自己的字。\n可以在群里让他现拍一张发你看过再定；\n也可以先按他的风格锁定，他开工前会先传小样给你确认。", 12, 0xFF4B5563, false);
        t2.setGravity(Gravity.CENTER); t2.setLineSpacing(U.dp(this, 4.5f), 1f);
        W.margin(t2, 0, U.dp(this, 10), 0, 0); W.mw(t2);
        card.addView(t2);
        // Copied into a final local so the lambda can capture it.
        final String st = style;
        TextView go = W.t(this, "按「" + st + "」锁定他", 13.5f, 0xFFFFFFFF, true);
        go.setGravity(Gravity.CENTER);
        go.setBackground(W.round(this, 0xFF0F766E, 11));
        go.setPadding(0, U.dp(this, 12), 0, U.dp(this, 12));
        W.margin(go, 0, U.dp(this, 16), 0, 0); W.mw(go);
        // This lock goes by style only: the writer and sample ids are cleared, and the Font is
        // built with an empty image.
        U.tap(go, v -> { pickedWid = 0; pickedFile = 0; ask(new Wenku.Font(st, catOf(st), catName(st), "实拍 真迹", "全品类", forWriter + " 的字迹", "开工前先传小样确认", "", priceOf(st), 4, false, st)); });
        card.addView(go);
        list.addView(card);
        // The bar is set directly here rather than through refreshBar, and the button stays dimmed
        // whatever picked holds.
        pickTitle.setText("还没选 · 他还没传字迹");
        pickSub.setText("可以让他现拍一张，或按风格先锁定");
        pickBtn.setAlpha(0.45f);
    }

    /** 底部条同步（真实模式用实拍样张数） */
    private void refreshBar(int n) {
        // n is the number of cards drawn. The wording uses 种 in catalogue mode and 张 in sample
        // mode.
        if (picked == null) {
            pickTitle.setText(samples.isEmpty() ? "还没选 · 能接的 " + n + " 种" : "还没选 · " + n + " 张字迹");
            pickSub.setText("点样张看大图 · 点「选它」锁定");
            pickBtn.setAlpha(0.45f);
        } else {
            // Once something is picked, the bar shows its name and price text, and the button
            // becomes fully opaque.
            pickTitle.setText(picked.name + " · " + picked.priceText());
            pickSub.setText("点右下「选它」锁定写手");
            pickBtn.setAlpha(1f);
        }
    }

    /** 锁定前的二次确认。 */
    private void ask(Wenku.Font f) {
        // Storing the pick before repainting updates the bottom bar and, in catalogue mode,
        // highlights the card behind the dialog.
        picked = f;
        paintList();                  // 高亮已选
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = W.col(this);
        root.setBackground(W.round(this, 0xFFFFFFFF, 18));
        root.setPadding(U.dp(this, 20), U.dp(this, 22), U.dp(this, 20), U.dp(this, 16));
        TextView ic = W.t(this, "🔒", 30, 0xFF111827, false); ic.setGravity(Gravity.CENTER);
        root.addView(ic);
        TextView t1 = W.t(this, "一旦锁定，不可更改！", 17, 0xFF111827, true);
        t1.setGravity(Gravity.CENTER); W.margin(t1, 0, U.dp(this, 10), 0, 0); root.addView(t1);
        // With an assigned writer the text names that writer; otherwise it speaks of an unnamed
        // writer.
        String bodyText = forWriter.isEmpty()
            ? "「" + f.name + "」锁定后会由一位正在接单的写手专门为你服务，\n之后不能换成别的字迹或别的写手。"
            : "「" + f.name + "」锁定后由 " + forWriter + " 老师开工，\n他已经在等你定字迹了，之后不能换成别的字迹。";
        TextView body = W.t(this, bodyText, 12.5f, 0xFF4B5563, false);
        body.setGravity(Gravity.CENTER); body.setLineSpacing(U.dp(this, 4.5f), 1f);
        W.margin(body, 0, U.dp(this, 9), 0, 0); root.addView(body);
        LinearLayout btns = W.row(this); W.mw(btns);
        W.margin(btns, 0, U.dp(this, 20), 0, 0);
        TextView again = W.t(this, "再看看", 14, 0xFF4B5563, true);
        again.setGravity(Gravity.CENTER);
        again.setBackground(W.roundStroke(this, 0xFFFFFFFF, 11, 0xFFE6EBEA));
        again.setPadding(0, U.dp(this, 13), 0, U.dp(this, 13));
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); p1.rightMargin = U.dp(this, 9);
        // Dismissing keeps the pick, so the user can confirm later from the bottom bar.
        again.setLayoutParams(p1); U.tap(again, v -> d.dismiss());
        btns.addView(again);
        TextView sure = W.t(this, "确定", 14, 0xFFFFFFFF, true);
        sure.setGravity(Gravity.CENTER);
        sure.setBackground(W.round(this, 0xFF0F766E, 11));
        sure.setPadding(0, U.dp(this, 13), 0, U.dp(this, 13));
        sure.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // doLock dismisses this dialog itself before starting the lock.
        U.tap(sure, v -> doLock(f, d));
        btns.addView(sure);
        root.addView(btns);
        // Tapping outside cancels, the same as "再看看".
        d.setContentView(root); d.setCanceledOnTouchOutside(true);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes(); lp.dimAmount = 0.45f;
            // The dialog is 86% of the screen width; for example, 1080 px gives 928 after
            // truncation.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.86f);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; w.setAttributes(lp);
        }
        d.show();
    }

    /** 确认后才真正锁定：ensureId → font_lock。 */
    private void doLock(final Wenku.Font f, Dialog dlg) {
        // Repeated taps while a lock is in progress are ignored.
        if (locking) return;
        locking = true;
        if (dlg != null) dlg.dismiss();
        U.toast(this, "正在为你锁定写手…");
        // ensureId has to succeed before font_lock, because the request sends Api.cid as p_key.
        Api.ensureId(new Api.Cb() {
            public void ok(JSONObject r) { callLock(f); }
            public void err(String m) { locking = false;
                // Shows the server message if there is one, otherwise a generic text; locking is
                // released so the user can retry.
                U.toast(FontActivity.this, TextUtils.isEmpty(m) ? "还没连上云端，稍后再试" : m); }
        });
    }

    private void callLock(final Wenku.Font f) {
        JSONObject body = new JSONObject();
        try {
            body.put("p_key", Api.cid);
            body.put("p_font", f.name);
            JSONArray st = new JSONArray();
            // need is split on single spaces and blank pieces are skipped, so "楷书  工整" becomes
            // ["楷书","工整"]. An empty need sends an empty array.
            if (!f.need.isEmpty()) for (String s : f.need.split(" ")) if (!s.trim().isEmpty()) st.put(s.trim());
            body.put("p_styles", st);
            body.put("p_price", f.price);
            // Pages are always sent as 0 from here.
            body.put("p_pages", 0);
            body.put("p_cat", f.cat);
            // 选了样张时带上写手与样张
            if (pickedWid > 0) body.put("p_writer", pickedWid);
            if (pickedFile > 0) body.put("p_sample", pickedFile);
            // The order number is included only when this screen was opened with one.
            if (!orderNo.isEmpty()) body.put("p_order", orderNo);
        } catch (Exception ig) {}
        Api.rpc("font_lock", body, new Api.Cb() {
            public void ok(JSONObject r) {
                // locking is released on every reply, before the reply is examined.
                locking = false;
                // Only a reply with ok true counts as success and goes to showDone.
                if (r != null && r.optBoolean("ok")) { showDone(f, r); return; }
                String e = r == null ? "" : r.optString("error", "");
                // no_writer reloads the catalogue and the samples, so the list shows who can take
                // orders now.
                if ("no_writer".equals(e)) { U.toast(FontActivity.this, "这种字迹现在正好没有写手能接，换个字迹或跟客服说一声"); loadCatalog(); }
                else if ("order_closed".equals(e)) U.toast(FontActivity.this, "这张单已经结束或字迹已锁定，回订单页刷新看看");
                else if ("no_customer".equals(e)) U.toast(FontActivity.this, "身份还没就绪，退出重进一次再试");
                else U.toast(FontActivity.this, "锁定没成功，稍后再试");
            }
            public void err(String m) { locking = false;
                U.toast(FontActivity.this, TextUtils.isEmpty(m) ? "网络有点问题，稍后再试" : m); }
        });
    }

    /** 锁定完成弹层：自动建群。用户点「进群聊」直接进群，点「知道了」返回。 */
    private void showDone(final Wenku.Font f, JSONObject r) {
        // The name falls back from writer_nick to writer_name, then to "写手".
        final String nick = r.optString("writer_nick", r.optString("writer_name", "写手"));
        final String no = r.optString("order_no", "");
        // A group_id of 0 means no group. The main button then reads "好的" and no chat is opened.
        final long gid = r.optLong("group_id", 0);
        // The group data is refreshed as soon as the lock succeeds, before the user chooses a
        // button.
        Groups.invalidate();                  // 刷新群缓存
        Groups.load(true, null);              // 预热

        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = W.col(this);
        root.setBackground(W.round(this, 0xFFFFFFFF, 18));
        root.setPadding(U.dp(this, 20), U.dp(this, 24), U.dp(this, 20), U.dp(this, 16));
        TextView ic = W.t(this, "✅", 32, 0xFF111827, false); ic.setGravity(Gravity.CENTER);
        root.addView(ic);
        TextView t1 = W.t(this, "锁定成功", 17, 0xFF111827, true);
        t1.setGravity(Gravity.CENTER); W.margin(t1, 0, U.dp(this, 8), 0, 0); root.addView(t1);
        TextView t2 = W.t(this, nick + " 老师将为您服务", 14.5f, 0xFF115E59, true);
        t2.setGravity(Gravity.CENTER); W.margin(t2, 0, U.dp(this, 7), 0, 0); root.addView(t2);
        StringBuilder sb = new StringBuilder();
        sb.append("字迹：").append(f.name);
        // The order number line appears only when the reply includes order_no.
        if (!no.isEmpty()) sb.append("\n订单号：").append(no);
        sb.append("\n已自动建群，客服、你和写手都在群里，");
        sb.append("\n发消息就能直接对接。");
        TextView body = W.t(this, sb.toString(), 12, 0xFF4B5563, false);
        body.setGravity(Gravity.CENTER); body.setLineSpacing(U.dp(this, 4.5f), 1f);
        W.margin(body, 0, U.dp(this, 12), 0, 0); root.addView(body);

        LinearLayout btns = W.row(this); W.mw(btns);
        W.margin(btns, 0, U.dp(this, 18), 0, 0);
        TextView later = W.t(this, "知道了", 14, 0xFF4B5563, true);
        later.setGravity(Gravity.CENTER);
        later.setBackground(W.roundStroke(this, 0xFFFFFFFF, 11, 0xFFE6EBEA));
        later.setPadding(0, U.dp(this, 13), 0, U.dp(this, 13));
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); p1.rightMargin = U.dp(this, 9);
        later.setLayoutParams(p1);
        // Both buttons end in finishWithMsg, so the caller gets RESULT_OK whichever way the dialog
        // closes.
        U.tap(later, v -> { d.dismiss(); finishWithMsg(f, no, gid, nick); });
        btns.addView(later);
        TextView go = W.t(this, gid > 0 ? "进群聊" : "好的", 14, 0xFFFFFFFF, true);
        go.setGravity(Gravity.CENTER);
        go.setBackground(W.round(this, 0xFF0F766E, 11));
        go.setPadding(0, U.dp(this, 13), 0, U.dp(this, 13));
        go.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        U.tap(go, v -> {
            // The dialog is dismissed before the activity finishes and the chat screen starts.
            d.dismiss();
            finishWithMsg(f, no, gid, nick);                 // 回传已锁定并关闭本页
            if (gid > 0) openGroup(gid, no, nick);           // 接着直接进群聊
        });
        btns.addView(go);
        root.addView(btns);

        // Outside taps are ignored, but a back press still cancels, and the cancel listener
        // returns the result too.
        d.setContentView(root); d.setCanceledOnTouchOutside(false);
        d.setOnCancelListener(di -> finishWithMsg(f, no, gid, nick));
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes(); lp.dimAmount = 0.45f;
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.86f);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; w.setAttributes(lp);
        }
        d.show();
    }

    /** 返回调用方：消息(已锁定) + 订单号 + 群 id。 */
    private void finishWithMsg(Wenku.Font f, String no, long gid, String nick) {
        Intent out = new Intent();
        // The message text comes from Wenku.fontMsg. The lock line is added only when an order
        // number came back.
        String msg = Wenku.fontMsg(f.name, f.tags);
        if (!no.isEmpty()) msg += "\n🔒 已锁定 · 订单 " + no + " · " + nick + " 老师";
        out.putExtra(EX_MSG, msg);
        out.putExtra(EX_NO, no);
        // Stored as a long; it is 0 when no group was created.
        out.putExtra(EX_GID, gid);
        // The result is set before finish so it reaches the caller.
        setResult(RESULT_OK, out);
        finish();
    }

    /** 直接进群聊（不进群列表）。 */
    private void openGroup(long gid, String no, String nick) {
        Intent i = new Intent(this, GroupActivity.class);
        // These keys have the same values as EX_GID and EX_NO.
        i.putExtra("gid", gid);
        i.putExtra("no", no);
        i.putExtra("nick", nick);
        startActivity(i);
    }

    /**
     * Hides the keyboard only when some view has focus, because the window token comes from that
     * view. Any exception is swallowed.
     */
    private void hideKb(){ try{ InputMethodManager im=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null&&getCurrentFocus()!=null) im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);}catch(Throwable ig){} }

    /** 看字迹大图。 */
    private void zoom(String img, String name, String sample) {
        // A full-screen black theme gives the viewer the whole screen.
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xF5000000);
        ImageView big = new ImageView(this); big.setScaleType(ScaleType.FIT_CENTER);
        big.setBackground(W.round(this, 0x1AFFFFFF, 10));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The margins leave 60dp above and 110dp below the image for the caption block.
        bp.gravity = Gravity.CENTER; bp.topMargin = U.dp(this, 60); bp.bottomMargin = U.dp(this, 110);
        // Data URLs, used by samples, go through loadData; any other reference, as used by
        // catalogue fonts, goes through loadUrl. Both pass 1200.
        root.addView(big, bp);
        // data URL 走 loadData，其余走远程图
        if (img != null && img.startsWith("data:")) U.loadData(big, "zoom" + name + img.length(), img, 1200);
        else U.loadUrl(big, img, 1200);
        LinearLayout cap = W.col(this); cap.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The caption is pinned to the bottom, 46dp up from the edge, with 20dp side margins.
        cp.gravity = Gravity.BOTTOM; cp.bottomMargin = U.dp(this, 46); cp.leftMargin = U.dp(this, 20); cp.rightMargin = U.dp(this, 20);
        root.addView(cap, cp);
        TextView t1 = W.t(this, name, 15, 0xFFFFFFFF, true); t1.setGravity(Gravity.CENTER); cap.addView(t1);
        // The second caption line appears only when text is given: catalogue cards pass line2, and
        // sample cards pass the style text.
        if (sample != null && !sample.isEmpty()) {
            TextView t2 = W.t(this, sample, 12, 0xB3FFFFFF, false); t2.setGravity(Gravity.CENTER); t2.setLineSpacing(U.dp(this, 3), 1f);
            W.margin(t2, 0, U.dp(this, 5), 0, 0); cap.addView(t2);
        }
        TextView t3 = W.t(this, "写手实拍样张 · 点任意处关闭", 11, 0x80FFFFFF, false); t3.setGravity(Gravity.CENTER);
        W.margin(t3, 0, U.dp(this, 12), 0, 0); cap.addView(t3);
        // A tap anywhere closes the viewer, because the child views set no click handlers of their
        // own.
        root.setOnClickListener(v -> d.dismiss());
        d.setContentView(root); d.show();
    }
}
