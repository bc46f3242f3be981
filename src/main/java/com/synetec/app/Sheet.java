package com.synetec.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 底部弹出面板：标题、可选副标题，下面一栏内容按调用顺序往下排（show() 之后也能加）。
 * 包着一个 Dialog 而不是继承它：cancel() 在这里是「加一个取消按钮」。
 */
public final class Sheet {
    private final Activity act;
    private final Dialog d;
    private final LinearLayout body;

    public Sheet(Activity a, String title, String sub) { this(a, title, sub, true); }
    /** outside = false 时点面板外不关（返回键照样关）。 */
    public Sheet(Activity a, String title, String sub, boolean outside) {
        act = a;
        d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(outside);
        LinearLayout box = W.col(a);
        box.setBackground(W.radii(a, W.WHITE, 18, 18, 0, 0));
        box.setPadding(dp(20), dp(20), dp(20), dp(18));
        box.addView(W.t(a, title, 16.5f, W.INK, true));
        if (sub != null && !sub.isEmpty()) {
            TextView s = W.t(a, sub, 12.5f, W.INK3, false);
            s.setLineSpacing(dp(3), 1f); W.margin(s, 0, dp(5), 0, 0); box.addView(s);
        }
        ScrollView sv = new ScrollView(a);
        body = W.col(a); body.setPadding(0, dp(4), 0, 0);
        sv.addView(body);
        box.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        d.setContentView(box);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.45f; lp.gravity = Gravity.BOTTOM; lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
        }
    }
    private int dp(float v) { return U.dp(act, v); }

    public LinearLayout body() { return body; }
    public void add(View v) { body.addView(v); }
    /** 一段灰色说明文字。 */
    public void text(String s) {
        TextView t = W.t(act, s, 13, W.INK2, false);
        t.setLineSpacing(dp(4), 1f); W.margin(t, 0, dp(10), 0, 0); W.mw(t); body.addView(t);
    }
    /** 标签 + 输入框；lines > 1 为多行，type 是 InputType。 */
    public EditText field(String label, String hint, int lines, String init, int type) {
        TextView l = W.t(act, label, 12.5f, W.INK2, false);
        W.margin(l, 0, dp(12), 0, 0); body.addView(l);
        EditText e = new EditText(act);
        e.setHint(hint); e.setHintTextColor(0xFFC7CDD2); e.setTextColor(W.INK);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        e.setBackground(W.roundStroke(act, W.WHITE, 11, W.LINE));
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        e.setInputType(lines > 1 ? type | InputType.TYPE_TEXT_FLAG_MULTI_LINE : type);
        if (lines > 1) { e.setMinLines(lines); e.setGravity(Gravity.TOP | Gravity.START); } else e.setSingleLine(true);
        e.setText(init == null ? "" : init); e.setSelection(e.getText().length());
        W.margin(e, 0, dp(6), 0, 0); W.mw(e); body.addView(e);
        return e;
    }
    /** 整宽按钮，不自动关闭面板。 */
    public void button(String s, boolean primary, View.OnClickListener l) {
        TextView b = primary ? W.btn(act, s) : W.btnGhost(act, s);
        W.margin(b, 0, dp(14), 0, 0); W.mw(b); U.tap(b, l); body.addView(b);
    }
    /** 末尾加一个「取消」，点了关闭。 */
    public void cancel() {
        TextView b = W.t(act, "取消", 14, W.INK2, false); b.setGravity(Gravity.CENTER);
        b.setPadding(0, dp(12), 0, dp(12)); W.margin(b, 0, dp(6), 0, 0); W.mw(b);
        U.tap(b, v -> dismiss()); body.addView(b);
    }
    public void show() {
        if (act.isFinishing() || act.isDestroyed()) return;
        d.show();
    }
    /** 可重复调，面板没开或页面已关也不出错。 */
    public void dismiss() {
        try { if (d.isShowing()) d.dismiss(); } catch (Throwable ignored) { }
    }
}
