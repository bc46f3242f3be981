/*
 * Builds the phone login screen in code and sends the user to MainActivity once any of three paths
 * succeeds: a session already present at startup, an SMS code login, or a phone-only entry with no
 * code. onCreate lays out the views and wires taps to sendCode, doLogin, askBindOnly and tellWx.
 * Those handlers check the phone against an 11-digit pattern starting with 1, call Api with a
 * callback, and report failures in red inline texts or confirmDlg dialogs. sendCode and countdown
 * share the counting flag and the btnCode label. sentTo records which number the last code went
 * to, and every success path ends in go().
 */
package com.synetec.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * 登录 / 注册页：
 *   浅灰页 + 白卡 · 品牌区(🍐 小梨抄写 + v1.3.21)·手机号(+86)+短信验证码+「微信一键登录」+底部条款
 * 收不到验证码时可仅凭手机号进入；微信登录引导去网页版。
 */
public class LoginActivity extends AppCompatActivity {

    /* —— 调色板 —— */
    private static final int BG      = 0xfff4f7f6; // 页面
    /**
     * Colors are ARGB ints; each has a 0xff alpha byte, so all are fully opaque.
     */
    private static final int CARD    = 0xffffffff; // 卡片
    private static final int FIELD   = 0xffffffff; // 输入框
    private static final int INK     = 0xff111827; // 深字
    private static final int INK2    = 0xff4b5563;
    private static final int INK3    = 0xff9ca3af; // 提示
    private static final int LINE    = 0xffe6ebea; // 边
    private static final int DIV     = 0xfff0f4f3; // 分割细线
    private static final int BTN1    = 0xff0f766e;
    private static final int BTN2    = 0xff0d9488;
    private static final int WX_INK  = 0xff0f766e; // 微信文字
    private static final int WX_BG   = 0xffffffff;
    private static final int WX_LINE = 0xffe6ebea;
    private static final int RED     = 0xffdc2626;
    private static final int CODE_BG = 0xffe6f5f2; // 获取验证码按钮底
    private static final int CODE_INK= 0xff0f766e;
    private static final int CODE_OFF= 0xfff3f4f6; // 倒计时底
    private static final int CODE_OFF_INK = 0xff9ca3af;
    private static final int PRE     = 0xfff4f7f6; // +86 底

    /**
     * These views are created in onCreate and read by the handlers, so handlers are only wired
     * after the fields are assigned.
     */
    private EditText etPhone, etCode;
    private TextView btnCode, errPhone, errCode, btnGo, btnBindOnly;
    /**
     * Stays empty until a code send succeeds; doLogin compares against it only when it is
     * non-empty.
     */
    private String sentTo = "";
    /**
     * True from the moment a send starts until the countdown reaches 0 or the send fails.
     */
    private boolean counting = false;

    /**
     * Api.init runs before Api.logged; a logged-in user goes straight to go() and the method
     * returns before any view is built, so no content view is set in that case.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Api.init(this);
        if (Api.logged()) { go(); return; }

        // fillViewport stretches the page to full height when the content is shorter, while still
        // scrolling on small screens.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(BG);

        LinearLayout page = W.col(this);
        page.setPadding(U.dp(this, 20), 0, U.dp(this, 20), U.dp(this, 26));
        sv.addView(page);

        /* 品牌区：🍐 小梨抄写 + v1.3.21 */
        LinearLayout brandRow = W.row(this);
        W.mw(brandRow);
        TextView brand = W.t(this, "🍐 小梨抄写", 19, INK, true);
        // Width 0 with weight 1 gives the title all remaining row space, which pushes the version
        // badge to the right edge.
        brandRow.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView ver = W.t(this, "v1.3.21", 11.5f, INK3, false);
        ver.setBackground(W.roundStroke(this, Color.TRANSPARENT, 9, LINE));
        ver.setPadding(U.dp(this,8), U.dp(this,3), U.dp(this,8), U.dp(this,3));
        brandRow.addView(ver);
        page.addView(brandRow);
        TextView tag = W.t(this, "手写抄录 · 专人誊写 · 顺丰到付", 12f, INK2, false);
        W.margin(tag, 0, U.dp(this, 5), 0, 0);
        page.addView(tag);

        /* 白卡片 */
        LinearLayout card = W.col(this);
        card.setBackground(W.round(this, CARD, 18));
        card.setPadding(U.dp(this,22), U.dp(this,22), U.dp(this,22), U.dp(this,20));
        card.setElevation(U.dp(this, 10));
        W.margin(card, 0, U.dp(this, 20), 0, 0);
        W.mw(card);
        page.addView(card);

        /* 卡片标题 */
        card.addView(W.t(this, "登录 / 注册", 19, INK, true));
        TextView sub = W.t(this,
            "一个手机号即可，未注册的手机号将自动创建账号。", 12.5f, INK2, false);
        W.margin(sub, 0, U.dp(this, 7), 0, 0);
        card.addView(sub);

        /* 手机号 */
        card.addView(label("手机号", 17));
        LinearLayout phoneBox = fieldBox();
        W.margin(phoneBox, 0, U.dp(this, 7), 0, 0);
        W.mw(phoneBox);
        card.addView(phoneBox);
        TextView pre = W.t(this, "+86", 13.5f, INK2, false);
        float r = U.dp(this, 11);
        GradientDrawable pg = new GradientDrawable();
        // Radii come in pairs in the order top-left, top-right, bottom-right, bottom-left, so only
        // the left corners are rounded. They use 11, the same radius as the field box, so the
        // prefix fills the box's left end.
        pg.setColor(PRE); pg.setCornerRadii(new float[]{r,r, 0,0, 0,0, r,r});
        pre.setBackground(pg);
        pre.setGravity(Gravity.CENTER);
        pre.setPadding(U.dp(this,11), 0, U.dp(this,11), 0);
        // The prefix, divider and input all share a 44 height, so they line up inside the row.
        phoneBox.addView(pre, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(this, 44)));
        View div = new View(this); div.setBackgroundColor(DIV);
        phoneBox.addView(div, new LinearLayout.LayoutParams(1, U.dp(this, 44)));
        // The 11-character cap equals the length the phone pattern requires, so a valid number
        // fills the field exactly.
        etPhone = input("请输入 11 位手机号", InputType.TYPE_CLASS_PHONE, 11);
        phoneBox.addView(etPhone, new LinearLayout.LayoutParams(0, U.dp(this, 44), 1));
        errPhone = errText();
        card.addView(errPhone);

        /* 验证码 */
        card.addView(label("短信验证码", 16));
        LinearLayout codeBox = fieldBox();
        W.margin(codeBox, 0, U.dp(this, 7), 0, 0);
        W.mw(codeBox);
        card.addView(codeBox);
        // The filter allows at most 6 characters, while doLogin only rejects fewer than 4. Codes
        // of 4 to 6 characters therefore reach Api.login.
        etCode = input("6 位验证码", InputType.TYPE_CLASS_NUMBER, 6);
        codeBox.addView(etCode, new LinearLayout.LayoutParams(0, U.dp(this, 44), 1));
        btnCode = W.t(this, "获取验证码", 12.5f, CODE_INK, true);
        btnCode.setBackground(W.round(this, CODE_BG, 8));
        btnCode.setGravity(Gravity.CENTER);
        btnCode.setPadding(U.dp(this,11), 0, U.dp(this,11), 0);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(this,30));
        cp.rightMargin = U.dp(this, 7);
        btnCode.setLayoutParams(cp);
        codeBox.addView(btnCode);
        // Repeat taps are absorbed by the counting check at the start of sendCode.
        U.tap(btnCode, v -> sendCode());
        errCode = errText();
        card.addView(errCode);

        /* 直接进入 */
        btnBindOnly = W.t(this, "收不到验证码？", 11.5f, INK3, false);
        btnBindOnly.setGravity(Gravity.END);
        btnBindOnly.setPadding(0, U.dp(this,8), 0, 0);
        W.mw(btnBindOnly);
        card.addView(btnBindOnly);
        U.tap(btnBindOnly, v -> askBindOnly());

        /* 登录按钮 */
        btnGo = primary("登录 / 注册");
        W.margin(btnGo, 0, U.dp(this, 12), 0, 0);
        W.mw(btnGo);
        card.addView(btnGo);
        U.tap(btnGo, v -> doLogin());

        /* 「或」分割 */
        LinearLayout or = W.row(this);
        W.margin(or, 0, U.dp(this, 20), 0, 0);
        W.mw(or);
        View l1 = new View(this); l1.setBackgroundColor(DIV);
        // Math.max keeps each side line at least 1 pixel tall, whatever the 0.8 value yields.
        or.addView(l1, new LinearLayout.LayoutParams(0, Math.max(1,U.dp(this, .8f)), 1));
        TextView ort = W.t(this, "或", 12f, INK3, false);
        ort.setPadding(U.dp(this,12),0,U.dp(this,12),0);
        or.addView(ort);
        View l2 = new View(this); l2.setBackgroundColor(DIV);
        or.addView(l2, new LinearLayout.LayoutParams(0, Math.max(1,U.dp(this, .8f)), 1));
        card.addView(or);

        /* 微信一键登录 */
        LinearLayout wx = wxButton();
        W.margin(wx, 0, U.dp(this, 14), 0, 0);
        W.mw(wx);
        card.addView(wx);
        U.tap(wx, v -> tellWx());

        /* 条款 */
        TextView tip = W.t(this,
            "继续即表示你同意《用户服务协议》与《隐私政策》。我们只用手机号做身份识别与订单联系，不会向第三方出售。",
            11.5f, INK3, false);
        W.margin(tip, 0, U.dp(this, 15), 0, 0);
        W.mw(tip);
        card.addView(tip);

        /* 卡片下方小字 */
        TextView foot = W.t(this,
            "客服在线 9:00 - 22:00 · 有事先登录，随时找客服", 11.5f, 0xff6b7280, false);
        foot.setGravity(Gravity.CENTER);
        W.margin(foot, 0, U.dp(this, 18), 0, 0);
        page.addView(foot);

        setContentView(sv);
        U.insets(page, 16, 0);
    }

    /* ===== 小组件 ===== */

    private TextView label(String txt, float topDp){
        // topDp varies per label (17 for phone, 16 for code), which sets the gap above each field.
        TextView v = W.t(this, txt, 12.5f, 0xffc7cdd2, true);
        W.margin(v, 0, U.dp(this, topDp), 0, 0);
        return v;
    }

    private LinearLayout fieldBox(){
        LinearLayout box = W.row(this);
        box.setBackground(W.roundStroke(this, FIELD, 11, LINE));
        return box;
    }

    /**
     * Returns an unbordered single-line field; the visible border belongs to the enclosing
     * fieldBox.
     */
    private EditText input(String hint, int type, int maxLen){
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(type);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        e.setTextColor(INK);
        e.setHintTextColor(INK3);
        e.setBackground(null);
        e.setSingleLine(true);
        e.setPadding(U.dp(this,12),0, U.dp(this,12),0);
        // setFilters replaces the whole filter array, so the length cap is the only filter on the
        // field.
        e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        e.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override public void onFocusChange(View v, boolean hasFocus){
                // 聚焦时外框高亮
                View p = (View) v.getParent();
                if(p!=null) p.setBackground(W.roundStroke(LoginActivity.this, FIELD, 11,
                    hasFocus? BTN1 : LINE));
            }
        });
        return e;
    }

    private TextView errText(){
        TextView v = W.t(this, "", 12f, RED, false);
        // Starts GONE so an empty error line takes no space until showErr fills it.
        v.setVisibility(View.GONE);
        W.margin(v, 0, U.dp(this, 6), 0, 0);
        return v;
    }

    private TextView primary(String txt){
        TextView v = W.t(this, txt, 15, 0xffffffff, true);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{BTN1, BTN2});
        g.setCornerRadius(U.dp(this,11));
        v.setBackground(g);
        v.setGravity(Gravity.CENTER);
        v.setMinHeight(U.dp(this, 46));
        return v;
    }

    private LinearLayout wxButton(){
        LinearLayout l = W.row(this);
        l.setBackground(W.roundStroke(this, WX_BG, 11, WX_LINE));
        l.setGravity(Gravity.CENTER);
        l.setMinimumHeight(U.dp(this, 46));
        ImageView ic = new ImageView(this);
        ic.setImageResource(R.drawable.ic_wechat);
        l.addView(ic, new LinearLayout.LayoutParams(U.dp(this,19), U.dp(this,19)));
        TextView t = W.t(this, "微信一键登录 / 扫码登录", 14.5f, WX_INK, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.leftMargin = U.dp(this, 8);
        t.setLayoutParams(tp);
        l.addView(t);
        return l;
    }

    private void showErr(TextView t, String msg){
        t.setText(msg);
        // A null or empty message hides the line. The handlers call showErr with "" to clear old
        // errors before validating again.
        t.setVisibility((msg!=null && !msg.isEmpty())?View.VISIBLE:View.GONE);
    }

    /** 确认框：主按钮，另有可选的放弃按钮 */
    private void confirmDlg(String title, String body, String okText, final Runnable ok,
                         String ghostText){
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the rounded card show its corners instead of the
        // dialog's default frame.
        if (d.getWindow()!=null) d.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        LinearLayout box = W.col(this);
        box.setBackground(W.round(this, CARD, 18));
        box.setPadding(U.dp(this,20),U.dp(this,20),U.dp(this,20),U.dp(this,16));
        box.addView(W.t(this, title, 16, INK, true));
        TextView bd = W.t(this, body, 13, INK2, false);
        W.margin(bd, 0, U.dp(this, 9), 0, 0);
        box.addView(bd);
        TextView okv = W.t(this, okText, 14.5f, 0xffffffff, true);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{BTN1,BTN2});
        g.setCornerRadius(U.dp(this,11));
        okv.setBackground(g); okv.setGravity(Gravity.CENTER);
        okv.setMinHeight(U.dp(this, 44));
        W.margin(okv, 0, U.dp(this, 18), 0, 0);
        W.mw(okv);
        box.addView(okv);
        // The dialog is dismissed before ok runs, so a flow started by ok is not covered by it. A
        // null ok makes the button simply close the dialog.
        U.tap(okv, v -> { d.dismiss(); if(ok!=null) ok.run(); });
        // With ghostText null, only the primary button appears.
        if (ghostText!=null){
            TextView gh = W.t(this, ghostText, 13.5f, INK2, false);
            gh.setGravity(Gravity.CENTER);
            gh.setMinHeight(U.dp(this, 40));
            gh.setBackground(W.roundStroke(this, Color.TRANSPARENT, 11, LINE));
            W.margin(gh, 0, U.dp(this, 9), 0, 0);
            W.mw(gh);
            box.addView(gh);
            U.tap(gh, v -> d.dismiss());
        }
        // Example: a 1080-pixel-wide screen gives 1080 × 0.86 = 928.8, truncated to 928 pixels.
        int w = (int)(getResources().getDisplayMetrics().widthPixels * 0.86f);
        d.setContentView(box, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
        d.show();
    }

    /* ===== 逻辑 ===== */

    private void sendCode(){
        // Sending and the countdown both keep counting true, so taps during either are dropped
        // here.
        if (counting) return;
        final String phone = etPhone.getText().toString().trim();
        showErr(errPhone, ""); showErr(errCode, "");
        // Example: 13812345678 passes (1, then 3 from the range 3–9, then nine digits).
        // 12812345678 fails because its second digit is 2.
        if (!phone.matches("^1[3-9]\\d{9}$")){
            showErr(errPhone, "请填 11 位手机号（1 开头）");
            etPhone.requestFocus(); return;
        }
        btnCode.setText("发送中…");
        counting = true; // 发送中也算，免得连点发出几条短信
        Api.sendOtp(phone, new Api.Cb(){
            @Override public void ok(JSONObject r){
                // sentTo changes only on success, so a failed send leaves the previous number in
                // place.
                sentTo = phone;
                U.toast(LoginActivity.this, "验证码已发送，请查收短信");
                etCode.requestFocus();
                // Starts a 60-tick countdown, with counting held true through it.
                countdown(60);
            }
            @Override public void err(String msg){
                // On failure, counting is cleared and the button is restored to its original label
                // and colors, so the user can retry at once.
                counting = false;
                btnCode.setText("获取验证码"); btnCode.setTextColor(CODE_INK);
                btnCode.setBackground(W.round(LoginActivity.this, CODE_BG, 8));
                showErr(errCode, msg);
            }
        });
    }

    private void countdown(final int sec){
        if (isFinishing()) return; // 登录后页面已关，倒计时停下
        counting = true;
        // Each call renders one tick and posts the next call with sec-1 after 1000 ms.
        // countdown(60) shows 60, 59 … 1 seconds. The call with 0 clears counting and shows the
        // re-fetch label, about 60 seconds after the send succeeded.
        U.ui(() -> {
            if (sec<=0){
                counting = false;
                btnCode.setText("重新获取"); btnCode.setTextColor(CODE_INK);
                btnCode.setBackground(W.round(LoginActivity.this, CODE_BG, 8));
                return;
            }
            btnCode.setText(sec+" 秒后重发"); btnCode.setTextColor(CODE_OFF_INK);
            btnCode.setBackground(W.round(LoginActivity.this, CODE_OFF, 8));
            U.MAIN.postDelayed(() -> countdown(sec-1), 1000);
        });
    }

    private void doLogin(){
        String phone = etPhone.getText().toString().trim();
        String code  = etCode.getText().toString().trim();
        showErr(errPhone, ""); showErr(errCode, "");
        if (!phone.matches("^1[3-9]\\d{9}$")){ showErr(errPhone, "请填 11 位手机号（1 开头）"); return; }
        // Only a length floor is checked here; the server decides whether the code is right.
        if (code.length()<4){ showErr(errCode, "验证码还没填完整"); return; }
        // Example: a code is sent to 13812345678, then the field is edited to 13912345678. Login
        // is refused until a new code is fetched. If no code was ever sent, the check is skipped.
        if (!sentTo.isEmpty() && !phone.equals(sentTo)){
            showErr(errCode, "手机号换了，请重新获取验证码"); return;
        }
        // Dimming and the new label are visual only; both are restored in err, and on ok the
        // screen closes.
        btnGo.setText("登录中…"); btnGo.setAlpha(0.65f);
        Api.login(phone, code, new Api.Cb(){
            @Override public void ok(JSONObject r){
                U.toast(LoginActivity.this, "登录成功");
                go();
            }
            @Override public void err(String msg){
                btnGo.setText("登录 / 注册"); btnGo.setAlpha(1f);
                showErr(errCode, msg);
                // Only failures whose message mentions a code or SMS offer the phone-only entry;
                // any other error just shows inline.
                if (msg!=null && (msg.contains("验证码")||msg.contains("短信"))){
                    confirmDlg("验证码这条路走不通？",
                        "平台短信通道有时发不出码（签名/模板审批在平台上游，App 这边查不到也改不了）。\n\n" +
                        "可以先用手机号直接进入，跟网页版「微信登录后自己填手机号」是一个规则：只用于客服联系和查单。",
                        "用手机号直接进入", () -> bindOnlyNow(),
                        "我再等等短信");
                }
            }
        });
    }

    private void askBindOnly(){
        String phone = etPhone.getText().toString().trim();
        // The phone is checked before the dialog opens, so its "enter directly" button starts from
        // a valid number.
        if (!phone.matches("^1[3-9]\\d{9}$")){
            showErr(errPhone, "先把 11 位手机号填上");
            etPhone.requestFocus(); return;
        }
        confirmDlg("收不到验证码？",
            "常见原因：手机号填错、短信被拦截、平台短信通道排队。\n\n" +
            "也可以先用手机号直接进入 —— 跟网页版「微信登录后自己填手机号」规则一样，这个号只用于客服联系你和查单，不做短信验证。\n\n" +
            "★ 请务必填自己的号：填了别人的号，你看到的就是别人的订单。",
            "用手机号直接进入", this::bindOnlyNow,
            "再试一次验证码");
    }

    private void bindOnlyNow(){
        String phone = etPhone.getText().toString().trim();
        // The check is repeated because this method is reached from two dialogs: the one in
        // doLogin and the one in askBindOnly.
        if (!phone.matches("^1[3-9]\\d{9}$")){
            showErr(errPhone, "请填 11 位手机号（1 开头）"); return;
        }
        btnGo.setText("进入中…"); btnGo.setAlpha(0.65f);
        // Only the phone is sent, with no code. Errors appear under the phone field, not the code
        // field.
        Api.bindOnly(phone, new Api.Cb(){
            @Override public void ok(JSONObject r){
                U.toast(LoginActivity.this, "已按手机号进入");
                go();
            }
            @Override public void err(String msg){
                btnGo.setText("登录 / 注册"); btnGo.setAlpha(1f);
                showErr(errPhone, msg);
            }
        });
    }

    private void tellWx(){
        // The primary button leads to openWeb; the second button only closes the dialog.
        confirmDlg("微信登录还差一步",
            "App 里用微信登录，需要先在微信开放平台把这个 App 的包名和签名登记上去、拿到 AppID，这一步要企业主体审核，目前还没开通。\n\n" +
            "现在可以：用手机号登录（订单和网页版是同一份），或者打开网页版用微信登录 —— 两边是同一个账号。",
            "打开网页版用微信登录", this::openWeb,
            "先不打开");
    }

    /** 打开网页版；手机号有效时带上 phone 参数 */
    private void openWeb(){
        try {
            String phone = etPhone.getText().toString().trim();
            String u = "https://client.example/client/index.html";
            // The phone is appended as a query parameter only when it matches the pattern, so
            // partial input is never put in the URL.
            if (phone.matches("^1[3-9]\\d{9}$")) u += "?phone=" + phone;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        } catch (Throwable e){
            U.toast(this, "没有找到浏览器，请手动打开网页版");
        }
    }

    private void go(){
        // finish() removes this screen from the back stack, so Back from MainActivity does not
        // return to login.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** 登录页按返回：直接退到后台 */
    @Override public void onBackPressed(){
        // The whole task moves to the background instead of this activity finishing, so typed
        // input is still there when the user returns.
        moveTaskToBack(true);
    }

    @Override protected void onResume(){ super.onResume();
        // Bar colors are reapplied on every resume, not only once in onCreate, so they match BG
        // each time the screen comes back.
        U.lightBars(this,BG);
        getWindow().setNavigationBarColor(BG);
    }
}
