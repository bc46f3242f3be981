/*
 * Builds a scrolling order form for a new request and sends the request to support: category with
 * an optional sub-item, page count, deadline plus an urgent flag, free-text notes and up to three
 * reference images. The form's state lives in fields. Each section has a paint method that clears
 * its container and redraws it from those fields, and build() rebuilds the whole page, so preset()
 * and resetForm() only change fields and then call it. Submitting validates the form, opens a
 * topic with Api.chatOpenTopic, sends the summary as one text message, then sends the images one
 * by one. While that chain runs, busy freezes the image list and the submit button until
 * sendImages finishes or fail runs.
 */
package com.synetec.app;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** 新建需求：选类别（+ 细项）→ 页数 → 交期 → 要求 → 参考图 → 提交：打开话题，把需求作为一条消息 + 照片发给客服。 */
public class NewScreen implements MainActivity.Screen {

  /**
   * root is what view() hands out; fill-viewport lets body stretch to the screen height even when
   * the form is short.
   */
  private final ScrollView root;
  /**
   * body is the single child of root; every rebuild empties and refills it.
   */
  private final LinearLayout body;
  private final MainActivity act;

  /**
   * cat holds the third element (index 2) of the chosen Dict.CATS entry, or empty when nothing is
   * chosen. sub is the sub-item text; in this file only preset() sets it to a non-empty value.
   */
  private String cat = "", sub = "";
  /**
   * Starts at 20; setPages keeps it within 1..9999, but clearing the text box sets it to 0, which
   * submit() rejects.
   */
  private int pages = 20;
  /**
   * due holds the first element (index 0) of the chosen Dict.DUE entry ("custom" for a picked
   * date, empty for none). dueDate is a yyyy-MM-dd string that is only shown while due is
   * "custom".
   */
  private String due = "", dueDate = "";
  private boolean urgent = false;
  private String note = "";
  /**
   * Never grows past 3: pickImages and its callback both check the size.
   */
  private final List<Picker.Pic> imgs = new ArrayList<>();
  /**
   * True from the start of submit() until sendImages finishes or fail runs; it blocks image
   * changes and repeat submits.
   */
  private boolean busy = false;

  /**
   * The view references below are replaced on every build(); each paint method returns early while
   * its container is still null.
   */
  private EditText pagesIn, noteIn;
  private LinearLayout catBox, subBox, pgBox, dueBox, urgBox, thumbBox;
  private TextView urgTick, urgText, dateBtn, pickBtn, submitBtn;

  public NewScreen(MainActivity a) {
    act = a;
    root = new ScrollView(a);
    root.setFillViewport(true);
    root.setBackgroundColor(0xFFF4F7F6);
    body = W.col(a);
    body.setPadding(U.dp(a, 14), U.dp(a, 12), U.dp(a, 14), U.dp(a, 28));
    root.addView(body);
    // build() needs body already attached to root, so it runs last.
    build();
  }

  @Override
  public View view() {
    return root;
  }

  @Override
  public void refresh() {}

  /** 预选类别和细项，然后重建页面。 */
  public void preset(String c, String s) {
    // Null becomes empty so that the isEmpty() checks elsewhere never see null.
    this.cat = (c == null) ? "" : c;
    this.sub = (s == null) ? "" : s;
    build();
  }

  // ---------- 页面 ----------
  private void build() {
    // Without clearing, each preset() or resetForm() call would append a second copy of the form.
    body.removeAllViews();
    TextView tip =
        W.t(
            act,
            "说清要抄什么 · 客服 5 分钟内报价 · 确认后才开始",
            12,
            0xFF9CA3AF,
            false);
    W.margin(tip, U.dp(act, 2), 0, 0, U.dp(act, 10));
    W.mw(tip);
    body.addView(tip);

    // ① 类别 + 细项
    LinearLayout s1 = nsec();
    body.addView(s1);
    s1.addView(nlab("1", "要抄什么", null));
    catBox = W.col(act);
    W.mw(catBox);
    s1.addView(catBox);
    paintCats();
    subBox = W.row(act);
    W.margin(subBox, 0, U.dp(act, 10), 0, 0);
    W.mw(subBox);
    s1.addView(subBox);
    paintSub();

    // ② 页数
    LinearLayout s2 = nsec();
    body.addView(s2);
    s2.addView(nlab("2", "大概多少页", null));
    LinearLayout pgRow = W.row(act);
    pgRow.setGravity(Gravity.CENTER);
    W.mw(pgRow);
    s2.addView(pgRow);
    TextView minus = W.t(act, "−", 19, 0xFF115E59, false);
    minus.setGravity(Gravity.CENTER);
    minus.setBackground(W.roundStroke(act, 0xFFFFFFFF, 11, 0xFFE6EBEA));
    minus.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 42), U.dp(act, 42)));
    // Steps by 5 through setPages, which clamps the result; for example 3 − 5 = −2 becomes 1.
    U.tap(minus, v -> setPages(pages - 5));
    pgRow.addView(minus);
    pagesIn = new EditText(act);
    // Seeded from pages so that a rebuild keeps the current count.
    pagesIn.setText(String.valueOf(pages));
    pagesIn.setTextColor(0xFF111827);
    pagesIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
    pagesIn.setTypeface(Typeface.DEFAULT_BOLD);
    pagesIn.setGravity(Gravity.CENTER);
    pagesIn.setBackground(W.roundStroke(act, 0xFFFFFFFF, 11, 0xFFE6EBEA));
    pagesIn.setPadding(
        U.dp(act, 6), U.dp(act, 8), U.dp(act, 6), U.dp(act, 8));
    pagesIn.setInputType(InputType.TYPE_CLASS_NUMBER);
    pagesIn.setSingleLine(true);
    LinearLayout.LayoutParams pin =
        new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    pin.leftMargin = U.dp(act, 8);
    pin.rightMargin = U.dp(act, 8);
    pagesIn.setLayoutParams(pin);
    pagesIn.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

          public void onTextChanged(CharSequence s, int a, int b, int c) {}

          public void afterTextChanged(android.text.Editable e) {
            // Strips non-digits and keeps at most four. For example, "12a34567" becomes "1234";
            // setText then fires this watcher again with "1234", which now matches, so pages is
            // set on that second pass.
            String v = e.toString().replaceAll("[^0-9]", "");
            if (v.length() > 4) v = v.substring(0, 4);
            if (!v.equals(e.toString())) {
              pagesIn.setText(v);
              pagesIn.setSelection(v.length());
              return;
            }
            // An empty box gives 0 rather than a clamped value, so submit() can ask for a page
            // count.
            pages = v.isEmpty() ? 0 : Integer.parseInt(v);
            paintPgQuick();
          }
        });
    pgRow.addView(pagesIn);
    TextView unit = W.t(act, "页", 12.5f, 0xFF9CA3AF, false);
    pgRow.addView(unit);
    TextView plus = W.t(act, "＋", 19, 0xFF115E59, false);
    plus.setGravity(Gravity.CENTER);
    plus.setBackground(W.roundStroke(act, 0xFFFFFFFF, 11, 0xFFE6EBEA));
    plus.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 42), U.dp(act, 42)));
    U.tap(plus, v -> setPages(pages + 5));
    pgRow.addView(plus);
    pgBox = W.row(act);
    W.margin(pgBox, 0, U.dp(act, 9), 0, 0);
    W.mw(pgBox);
    s2.addView(pgBox);
    // Must run after pgBox is assigned, otherwise paintPgQuick returns without drawing the chips.
    paintPgQuick();
    TextView pgTip =
        W.t(act, "不确定就估个数，客服看了参考图再跟您核对。", 11.5f, 0xFF9CA3AF, false);
    W.margin(pgTip, 0, U.dp(act, 7), 0, 0);
    W.mw(pgTip);
    s2.addView(pgTip);

    // ③ 截止时间
    LinearLayout s3 = nsec();
    body.addView(s3);
    s3.addView(nlab("3", "什么时候要", null));
    dueBox = W.col(act);
    W.mw(dueBox);
    s3.addView(dueBox);
    dateBtn = W.t(act, "选择日期", 13, 0xFF115E59, true);
    dateBtn.setGravity(Gravity.CENTER);
    dateBtn.setBackground(W.roundStroke(act, 0xFFFFFFFF, 11, 0xFFE6EBEA));
    dateBtn.setPadding(0, U.dp(act, 10), 0, U.dp(act, 10));
    W.margin(dateBtn, 0, U.dp(act, 9), 0, 0);
    W.mw(dateBtn);
    U.tap(dateBtn, v -> pickDate());
    s3.addView(dateBtn);
    // dateBtn is created first because paintDue ends with paintDateBtn, which sets its visibility.
    paintDue();
    // 加急
    urgBox = W.row(act);
    urgBox.setPadding(
        U.dp(act, 11),
        U.dp(act, 10),
        U.dp(act, 11),
        U.dp(act, 10));
    W.margin(urgBox, 0, U.dp(act, 10), 0, 0);
    W.mw(urgBox);
    urgTick = W.t(act, "☐", 15, 0xFF9CA3AF, false);
    urgTick.setLayoutParams(
        new LinearLayout.LayoutParams(
            U.dp(act, 18), ViewGroup.LayoutParams.WRAP_CONTENT));
    urgBox.addView(urgTick);
    urgText =
        W.t(
            act,
            "加急，能多快就多快（会加收加急费）",
            12.5f,
            0xFF4B5563,
            false);
    urgText.setLineSpacing(U.dp(act, 4), 1);
    LinearLayout.LayoutParams utp =
        new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    utp.leftMargin = U.dp(act, 8);
    urgText.setLayoutParams(utp);
    urgBox.addView(urgText);
    // Tapping anywhere in the row flips the flag; paintUrg only restyles and does not rebuild.
    U.tap(urgBox, v -> {
      urgent = !urgent;
      paintUrg();
    });
    s3.addView(urgBox);
    paintUrg();

    // ④ 更多要求
    LinearLayout s4 = nsec();
    body.addView(s4);
    s4.addView(nlab("4", "还有什么要求", "可选"));
    noteIn = new EditText(act);
    noteIn.setHint(
        "比如：黑色中性笔、字迹工整、每页写日期、不要连笔…");
    noteIn.setHintTextColor(0xFFC7CDD2);
    noteIn.setTextColor(0xFF111827);
    noteIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    noteIn.setBackground(W.roundStroke(act, 0xFFFFFFFF, 11, 0xFFE6EBEA));
    noteIn.setPadding(
        U.dp(act, 12), U.dp(act, 10), U.dp(act, 12), U.dp(act, 10));
    noteIn.setMinLines(3);
    noteIn.setGravity(Gravity.TOP | Gravity.START);
    noteIn.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    // Restores the typed note after a rebuild; the watcher below keeps note current on every edit.
    if (!note.isEmpty()) noteIn.setText(note);
    noteIn.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

          public void onTextChanged(CharSequence s, int a, int b, int c) {}

          public void afterTextChanged(android.text.Editable e) {
            note = e.toString();
          }
        });
    W.mw(noteIn);
    s4.addView(noteIn);

    // ⑤ 参考图
    LinearLayout s5 = nsec();
    body.addView(s5);
    s5.addView(nlab("5", "参考图 / 原稿照片", "可选"));
    thumbBox = W.row(act);
    W.mw(thumbBox);
    s5.addView(thumbBox);
    pickBtn =
        W.t(act, "📷 拍照 / 从相册选", 13, 0xFF115E59, true);
    pickBtn.setGravity(Gravity.CENTER);
    android.graphics.drawable.GradientDrawable pb =
        W.roundStroke(act, 0xFFFAFCFB, 11, 0xFFC3D6D2);
    // Replaces the stroke with a dashed one (5 dp dashes, 4 dp gaps); Math.max keeps the width at
    // least 1 px on low-density screens.
    pb.setStroke(Math.max(1, U.dp(act, 1.2f)), 0xFFC3D6D2, U.dp(act, 5), U.dp(act, 4));
    pickBtn.setBackground(pb);
    pickBtn.setPadding(0, U.dp(act, 13), 0, U.dp(act, 13));
    W.margin(pickBtn, 0, U.dp(act, 2), 0, 0);
    W.mw(pickBtn);
    U.tap(pickBtn, v -> pickImages());
    s5.addView(pickBtn);
    TextView imgTip =
        W.t(act, "最多 3 张。要抄的原稿、样式参考、老师要求都可以拍给我。", 11.5f, 0xFF9CA3AF, false);
    W.margin(imgTip, 0, U.dp(act, 8), 0, 0);
    W.mw(imgTip);
    s5.addView(imgTip);
    paintThumbs();

    // ⑥ 提交
    submitBtn = W.btnBig(act, busy ? "正在提交…" : "提交需求，等客服报价");
    submitBtn.setEnabled(!busy);
    W.margin(submitBtn, 0, U.dp(act, 6), 0, 0);
    W.mw(submitBtn);
    U.tap(submitBtn, v -> submit());
    body.addView(submitBtn);
    TextView st =
        W.t(act, "提交后客服会回一条报价，确认之前不收费。", 12, 0xFF9CA3AF, false);
    st.setGravity(Gravity.CENTER);
    W.margin(st, 0, U.dp(act, 9), 0, 0);
    W.mw(st);
    body.addView(st);
  }

  // ---------- 分段 ----------
  private LinearLayout nsec() {
    // Creates one section card; every numbered section uses it so spacing and style stay
    // identical.
    LinearLayout c = W.col(act);
    c.setBackground(W.roundStroke(act, 0xFFFFFFFF, 16, 0xFFE6EBEA));
    c.setElevation(U.dp(act, 2));
    c.setPadding(
        U.dp(act, 14), U.dp(act, 13), U.dp(act, 14), U.dp(act, 13));
    W.margin(c, 0, 0, 0, U.dp(act, 12));
    W.mw(c);
    return c;
  }

  /**
   * Builds a section heading: the number badge, a title weighted to take the free width, and the
   * extra text opt only when it is not null.
   */
  private View nlab(String no, String title, String opt) {
    LinearLayout r = W.row(act);
    W.margin(r, 0, 0, 0, U.dp(act, 10));
    W.mw(r);
    TextView n = W.t(act, no, 11, 0xFF115E59, true);
    n.setBackground(W.round(act, 0xFFE6F5F2, 9));
    n.setGravity(Gravity.CENTER);
    n.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 18), U.dp(act, 18)));
    r.addView(n);
    TextView t = W.t(act, title, 13.5f, 0xFF111827, true);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    tp.leftMargin = U.dp(act, 7);
    t.setLayoutParams(tp);
    r.addView(t);
    if (opt != null) r.addView(W.t(act, opt, 11, 0xFF9CA3AF, false));
    return r;
  }

  // ---------- 类别 / 细项 ----------
  private void paintCats() {
    if (catBox == null) return;
    catBox.removeAllViews();
    // Lays categories out in rows of four with equal-weight cells. If the count is not a multiple
    // of four, empty Views fill the last row so the real cells keep the same width as the rows
    // above.
    int perRow = 4;
    for (int i = 0; i < Dict.CATS.length; i += perRow) {
      LinearLayout row = W.row(act);
      row.setGravity(Gravity.TOP);
      W.mw(row);
      for (int k = i; k < i + perRow; k++) {
        LinearLayout.LayoutParams p =
            new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (k > i) p.leftMargin = U.dp(act, 7);
        if (k >= Dict.CATS.length) {
          row.addView(new View(act), p);
          continue;
        }
        final String[] ct = Dict.CATS[k];
        // A cell is highlighted when its key, index 2, equals cat; index 1 is drawn large and
        // index 0 as the single-line label.
        boolean on = ct[2].equals(cat);
        LinearLayout cell = W.col(act);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setBackground(
            on
                ? W.roundStroke(act, 0xFFE6F5F2, 11, 0xFF9FD8CF)
                : W.roundStroke(act, 0xFFFFFFFF, 11, 0xFFE6EBEA));
        cell.setPadding(
            U.dp(act, 2),
            U.dp(act, 8),
            U.dp(act, 2),
            U.dp(act, 8));
        cell.setLayoutParams(p);
        TextView ti = W.t(act, ct[1], 18, on ? 0xFF115E59 : 0xFF4B5563, false);
        ti.setGravity(Gravity.CENTER);
        ti.setIncludeFontPadding(false);
        cell.addView(ti);
        TextView tt =
            W.t(
                act,
                ct[0],
                11.0f,
                on ? 0xFF115E59 : 0xFF4B5563,
                on);
        tt.setGravity(Gravity.CENTER);
        tt.setSingleLine(true);
        tt.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(tt, 0, U.dp(act, 3), 0, 0);
        W.mw(tt);
        cell.addView(tt);
        U.tap(
            cell,
            v -> {
              // Tapping the selected category clears it, and any other tap selects the new one;
              // sub is always cleared because it belonged to the previous choice.
              cat = cat.equals(ct[2]) ? "" : ct[2];
              sub = "";
              paintCats();
              paintSub();
            });
        row.addView(cell);
      }
      if (i > 0) W.margin(row, 0, U.dp(act, 7), 0, 0);
      catBox.addView(row);
    }
  }

  private void paintSub() {
    if (subBox == null) return;
    subBox.removeAllViews();
    // With no sub-item the strip is hidden entirely; the ✕ clears sub and hides it again.
    if (sub.isEmpty()) {
      subBox.setVisibility(View.GONE);
      return;
    }
    subBox.setVisibility(View.VISIBLE);
    subBox.setBackground(W.roundStroke(act, 0xFFE6F5F2, 10, 0xFFA7DED6));
    subBox.setPadding(
        U.dp(act, 10), U.dp(act, 8), U.dp(act, 10), U.dp(act, 8));
    TextView t = W.t(act, "已选 " + sub, 12.5f, 0xFF115E59, false);
    t.setLayoutParams(new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    subBox.addView(t);
    TextView x = W.t(act, "✕", 13, 0xFF115E59, false);
    x.setPadding(U.dp(act, 4), U.dp(act, 2), U.dp(act, 4), U.dp(act, 2));
    U.tap(x, v -> {
      sub = "";
      paintSub();
    });
    subBox.addView(x);
  }

  // ---------- 页数 ----------
  private void paintPgQuick() {
    if (pgBox == null) return;
    pgBox.removeAllViews();
    for (int i = 0; i < Dict.PG_QUICK.length; i++) {
      final int n = Dict.PG_QUICK[i];
      // A quick chip is selected only when pages equals its value exactly, so a typed 23 selects
      // no chip.
      TextView c = W.chip(act, n + " 页", pages == n);
      LinearLayout.LayoutParams p =
          new LinearLayout.LayoutParams(
              0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (i > 0) p.leftMargin = U.dp(act, 6);
      c.setLayoutParams(p);
      U.tap(c, v -> setPages(n));
      pgBox.addView(c);
    }
  }

  private void setPages(int v) {
    // Clamps to 1..9999. For example, 9998 + 5 gives 9999 and 3 − 5 gives 1.
    pages = Math.max(1, Math.min(9999, v));
    if (pagesIn != null) {
      String s = String.valueOf(pages);
      // setText only when the text differs. Any setText re-enters the watcher, which sets pages to
      // the same value and redraws the chips.
      if (!s.equals(pagesIn.getText().toString())) {
        pagesIn.setText(s);
        pagesIn.setSelection(s.length());
      }
    }
    paintPgQuick();
  }

  // ---------- 截止 ----------
  private void paintDue() {
    if (dueBox == null) return;
    dueBox.removeAllViews();
    LinearLayout row = W.row(act);
    W.mw(row);
    dueBox.addView(row);
    for (int i = 0; i < Dict.DUE.length; i++) {
      final String[] d = Dict.DUE[i];
      TextView c = W.chip(act, d[1], d[0].equals(due));
      LinearLayout.LayoutParams p =
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      p.rightMargin = U.dp(act, 6);
      c.setLayoutParams(p);
      U.tap(
          c,
          v -> {
            // Selecting a chip redraws the row so the highlight moves. For "custom", a default
            // date is filled in before the picker opens.
            due = d[0];
            paintDue();
            if ("custom".equals(due)) {
              if (dueDate.isEmpty()) {
                // 默认两天后
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 2);
                dueDate =
                    String.format(
                        Locale.CHINA,
                        "%04d-%02d-%02d",
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DATE));
              }
              pickDate();
            }
            paintDateBtn();
          });
      row.addView(c);
    }
    paintDateBtn();
  }

  private void paintDateBtn() {
    if (dateBtn == null) return;
    // The date button appears only for "custom", and shows the chosen date followed by "前".
    boolean custom = "custom".equals(due);
    dateBtn.setVisibility(custom ? View.VISIBLE : View.GONE);
    if (custom) dateBtn.setText(dueDate.isEmpty() ? "选择日期" : dueDate + " 前");
  }

  private void paintUrg() {
    if (urgBox == null) return;
    // Only restyles the tick, text and background in place; the views themselves are kept.
    if (urgTick != null) urgTick.setText(urgent ? "☑" : "☐");
    if (urgTick != null) {
      urgTick.setTextColor(urgent ? 0xFF0F766E : 0xFF9CA3AF);
    }
    if (urgText != null) {
      urgText.setTextColor(urgent ? 0xFFD97706 : 0xFF4B5563);
    }
    urgBox.setBackground(
        urgent
            ? W.roundStroke(act, 0xFFFFFBF4, 11, 0xFFFDE2C8)
            : W.roundStroke(act, 0x00FFFFFF, 11, 0x00FFFFFF));
  }

  // ---------- 参考图 ----------
  private void paintThumbs() {
    if (thumbBox == null) return;
    thumbBox.removeAllViews();
    for (int i = 0; i < imgs.size(); i++) {
      final int idx = i;
      Picker.Pic pic = imgs.get(i);
      FrameLayout box = new FrameLayout(act);
      LinearLayout.LayoutParams p =
          new LinearLayout.LayoutParams(
              U.dp(act, 76), U.dp(act, 76));
      if (i > 0) p.leftMargin = U.dp(act, 8);
      box.setLayoutParams(p);
      android.widget.ImageView iv = new android.widget.ImageView(act);
      iv.setLayoutParams(
          new FrameLayout.LayoutParams(
              U.dp(act, 76), U.dp(act, 76)));
      iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
      iv.setBackground(W.roundStroke(act, 0xFFF0F4F3, 11, 0xFFE6EBEA));
      U.loadImage(iv, pic.dataUrl);
      box.addView(iv);
      TextView rm = W.t(act, "✕", 10, 0xFFFFFFFF, true);
      rm.setGravity(Gravity.CENTER);
      rm.setBackground(W.round(act, 0x9E111827, 10));
      FrameLayout.LayoutParams rp =
          new FrameLayout.LayoutParams(
              U.dp(act, 20), U.dp(act, 20));
      rp.gravity = Gravity.END | Gravity.TOP;
      rp.topMargin = U.dp(act, 2);
      rp.rightMargin = U.dp(act, 2);
      box.addView(rm, rp);
      U.tap(
          rm,
          v -> {
            // idx is fixed when the thumbnail is drawn. It stays in step with the list because
            // paintThumbs() rebuilds every thumbnail right after each removal. While a submit is
            // sending the images, the list stays as it is.
            if (busy) return;
            imgs.remove(idx);
            paintThumbs();
          });
      thumbBox.addView(box);
    }
    // Thumbnails are hidden when the list is empty. The pick button is hidden at three images and
    // gets a larger top gap when thumbnails sit above it.
    thumbBox.setVisibility(imgs.isEmpty() ? View.GONE : View.VISIBLE);
    if (pickBtn != null) {
      pickBtn.setVisibility(imgs.size() >= 3 ? View.GONE : View.VISIBLE);
      W.margin(pickBtn, 0, U.dp(act, imgs.isEmpty() ? 2 : 9), 0, 0);
      W.mw(pickBtn);
    }
  }

  private void pickDate() {
    Calendar cal = Calendar.getInstance();
    // Seeds the dialog with the saved date. Calendar months start at zero, hence the −1; if
    // parsing throws, the dialog opens on today.
    if (!dueDate.isEmpty()) {
      try {
        String[] p = dueDate.split("-");
        cal.set(
            Integer.parseInt(p[0]),
            Integer.parseInt(p[1]) - 1,
            Integer.parseInt(p[2]));
      } catch (Exception ignore) {
      }
    }
    new DatePickerDialog(
        act,
        (view, y, m, d) -> {
          // The dialog's month is zero-based, so m + 1 turns it back into 1..12 before formatting.
          // due is forced to "custom" so that the label and button show the picked date.
          dueDate =
              String.format(
                  Locale.CHINA, "%04d-%02d-%02d", y, m + 1, d);
          due = "custom";
          paintDue();
        },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DATE))
        .show();
  }

  private void pickImages() {
    if (busy) return; // 提交中的图片列表不再变
    // Asks the picker for at most the number of free slots; for example, with one image already
    // chosen, left is 2.
    int left = 3 - imgs.size();
    if (left <= 0) {
      U.toast(act, "最多 3 张，先删掉一张再选");
      return;
    }
    Picker.pickImages(
        act,
        left,
        1400,
        70,
        new Picker.Batch() {
          public void done(List<Picker.Pic> pics) {
            for (Picker.Pic p : pics) {
              // Rechecks the cap while adding, so a batch can never push the list past three.
              if (imgs.size() >= 3) break;
              // Images over 900 KB are skipped, each with its own toast; images with an empty
              // dataUrl are skipped silently.
              if (p.size > 900 * 1024) {
                U.toast(act, "这张图太大（超过 900KB），换一张或裁一下");
                continue;
              }
              if (p.dataUrl.isEmpty()) continue;
              imgs.add(p);
            }
            paintThumbs();
          }

          public void err(String msg) {
            U.toast(act, msg);
          }
        });
  }

  /** 交期的显示文字。 */
  private String dueLabel() {
    // The four fixed keys map to fixed texts. Otherwise a three-part dueDate is read as month and
    // day, and parseInt drops leading zeros, so "03" and "05" give "3月5日 前". Anything else falls
    // back to "越快越好".
    if (due.isEmpty()) return "越快越好";
    if ("today".equals(due)) return "今天 20:00 前";
    if ("tomorrow".equals(due)) return "明天 20:00 前";
    if ("d3".equals(due)) return "三天内";
    if ("w1".equals(due)) return "一周内";
    if (!dueDate.isEmpty()) {
      String[] p = dueDate.split("-");
      if (p.length == 3) {
        return Integer.parseInt(p[1]) + "月" + Integer.parseInt(p[2]) + "日 前";
      }
    }
    return "越快越好";
  }

  /** 提交：打开话题 → 需求当成一条消息发出 → 逐张发照片。 */
  private void submit() {
    // Checks run in this order: category, page count, busy, identity. The first one that fails
    // produces the only toast shown.
    if (cat.isEmpty()) { U.toast(act, "先选一下要抄什么"); return; }
    if (pages <= 0) { U.toast(act, "页数填一下"); return; }
    if (busy) return;
    if (Api.cid.isEmpty()) {
      U.toast(act, "身份还没就绪，稍等一下再点");
      return;
    }
    // The message is one header line followed by field lines. The urgent, note and image-count
    // lines appear only when they have content, and the lines are joined with newlines.
    List<String> lines = new ArrayList<>();
    lines.add("\uD83D\uDCDD 抄写需求");
    lines.add("业务：" + Dict.catLabel(cat) + (sub.isEmpty() ? "" : " · " + sub));
    lines.add("页数：" + pages + " 页");
    lines.add("交期：" + dueLabel());
    if (urgent) lines.add("加急：是");
    if (!note.trim().isEmpty()) lines.add("补充：" + note.trim());
    if (!imgs.isEmpty()) lines.add("参考图：" + imgs.size() + " 张（随后发）");
    final String text = join(lines);
    // busy is set before any network call, so a second tap, image removal or new picking is
    // refused until the chain ends.
    busy = true;
    submitBtn.setText("正在提交…");
    submitBtn.setEnabled(false);
    submitBtn.setAlpha(0.7f);
    // Calls are nested so that each step starts only after the previous one succeeds: open the
    // topic, send the text, then send the images. A failure in either of the first two steps goes
    // to fail(), and the form is kept so the user can retry.
    Api.chatOpenTopic(
        Dict.catLabel(cat),
        new Api.Cb() {
          public void ok(JSONObject r) {
            Api.chatSendAtt(
                text,
                null,
                null,
                null,
                0,
                new Api.Cb() {
                  public void ok(JSONObject rr) {
                    sendImages(0, text);
                  }

                  public void err(String msg) {
                    fail(msg);
                  }
                });
          }

          public void err(String msg) {
            fail(msg);
          }
        });
  }

  /** 逐张发图片消息（发失败不断链）。 */
  private void sendImages(final int idx, final String text) {
    // Once every image has been tried, busy is cleared, the chat and orders are refreshed, the
    // form is reset, and act.go(3) is called.
    if (idx >= imgs.size()) {
      busy = false;
      ChatScreen.notifyRefresh();
      act.refreshOrders(null);
      resetForm();
      U.toast(act, "需求已发给客服，等一下报价");
      act.go(3);
      return;
    }
    // Sends the image at idx; the next call is made only from the callback, so images go out
    // strictly in list order.
    Picker.Pic p = imgs.get(idx);
    Api.chatSendAtt(
        "[图片] " + p.name,
        p.b64,
        "image",
        p.name,
        (int) p.size,
        new Api.Cb() {
          public void ok(JSONObject r) {
            sendImages(idx + 1, text);
          }

          // A failed image is reported with its 1-based position but does not stop the chain; the
          // next index is still sent.
          public void err(String msg) {
            U.toast(
                act,
                "第 " + (idx + 1) + " 张图没发出去，可以在消息里补发");
            sendImages(idx + 1, text);
          }
        });
  }

  /**
   * Restores the button to the same label and state that build() uses when not busy; the form data
   * is kept.
   */
  private void fail(String msg) {
    busy = false;
    submitBtn.setText("提交需求，等客服报价");
    submitBtn.setEnabled(true);
    submitBtn.setAlpha(1f);
    U.toast(act, "没发出去：" + msg + "，检查网络再点一次");
  }

  /**
   * Puts every field back to its initial value, then rebuilds so that every view matches; pagesIn
   * shows 20 again.
   */
  private void resetForm() {
    cat = "";
    sub = "";
    pages = 20;
    due = "";
    dueDate = "";
    urgent = false;
    note = "";
    imgs.clear();
    build();
  }

  /**
   * Joins the lines with '\n' between them and no trailing newline; for example, three lines give
   * two separators.
   */
  private static String join(List<String> l) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < l.size(); i++) {
      if (i > 0) sb.append('\n');
      sb.append(l.get(i));
    }
    return sb.toString();
  }
}
