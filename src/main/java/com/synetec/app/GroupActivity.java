package com.synetec.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 订单群详情：头部成员 · 合规提示 · 开工前确认清单(可折叠) · 输入栏(文字/语音按住说/转文字/加号:图片·拍摄·收藏·文档/文件·逛文库) · 翻译。 */
public class GroupActivity extends AppCompatActivity {
    public static final String EX_GID = "gid", EX_NO = "no", EX_NICK = "nick";
    private static final int BUB_OTHER = 0xFFFFFFFF, BUB_ME = 0xFFD9E9FF;
    private static final int AV_CUST = 0xFF3B7CFF, AV_WRITER = 0xFFF59E0B, AV_STAFF = 0xFF0F766E;
    private static final String FAV = "xl_group_fav";
    private static final int ATT_MAX = 2_400_000;
    private static final int REC_MIN_MS = 800, REC_MAX_MS = 60_000;
    private static final int RC_MIC = 91, RC_WENKU = 92, RC_STT = 93;

    private long gid = 0; private String no = "", nick = "", myName = "我";
    private boolean frozen = false;
    private long lastId = 0, lastStamp = 0;
    private boolean polling = false, alive = true, sending = false, opened = false;

    private TextView title, sub, empty, frozenBar, ruleTv, send, holdBtn, sttBtn, micBtn, kbBtn, recTip, checkHead;
    private LinearLayout list, inputBar, plusPanel, barHolder, checkWrap, checkBody;
    private ScrollView sc;
    private EditText input;

    private final Map<Long, String> attData = new HashMap<>();
    private final List<Long> attBusy = new ArrayList<>();

    // 语音录音 / 播放状态机
    private MediaRecorder rec; private File recFile; private long recStart = 0;
    private MediaPlayer player; private TextView playIc; private long playingAtt = 0; private boolean recording = false;

    // 确认清单完成数 / 总数
    private int chkDone = 0, chkTotal = 0;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        Api.init(this);
        Intent it = getIntent();
        gid = it.getLongExtra(EX_GID, 0);
        no = nz(it.getStringExtra(EX_NO)); nick = nz(it.getStringExtra(EX_NICK));

        // 根布局
        LinearLayout root = W.col(this); root.setBackgroundColor(0xFFF4F7F6);

        // ── toolbar：单号(人数) + 副标题 + 成员按钮 ──
        LinearLayout bar = W.row(this); bar.setBackgroundColor(0xFFFFFFFF); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(U.dp(this,8), U.dp(this,6), U.dp(this,12), U.dp(this,6));
        bar.setMinimumHeight(U.dp(this,54)); W.mw(bar); root.addView(bar);
        TextView back = W.t(this, "‹", 24, 0xFF111827, false);
        back.setGravity(Gravity.CENTER); back.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,32), U.dp(this,32)));
        U.tap(back, v -> finish()); bar.addView(back);
        LinearLayout mid = W.col(this); mid.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); bar.addView(mid);
        title = W.t(this, no.isEmpty()?"订单群":no + "(3)", 15.5f, 0xFF111827, true); title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END); mid.addView(title);
        sub = W.t(this, "客服" + (nick.isEmpty()?"":(" · 你 · " + nick)), 11, 0xFF9CA3AF, false); sub.setSingleLine(true); sub.setEllipsize(android.text.TextUtils.TruncateAt.END); mid.addView(sub);
        TextView membBtn = W.t(this, "👥", 18, 0xFF4B5563, false);
        membBtn.setGravity(Gravity.CENTER); membBtn.setPadding(U.dp(this,10),0,U.dp(this,4),0);
        U.tap(membBtn, v -> showMembers()); bar.addView(membBtn);

        // 分隔线
        View hhl = new View(this); hhl.setBackgroundColor(0xFFE6EBEA); root.addView(hhl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this,0.7f))));

        // ── 合规条款 ──
        ruleTv = W.t(this, "🚫 群内请勿交换手机号 / 微信 / QQ / 邮箱，系统自动拦截", 10.5f, 0xFFB45309, false);
        ruleTv.setSingleLine(true); ruleTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        ruleTv.setBackgroundColor(0xFFFFFBEB);
        ruleTv.setPadding(U.dp(this,14), U.dp(this,7), U.dp(this,14), U.dp(this,7));
        W.mw(ruleTv); root.addView(ruleTv);

        // ── 开工前确认清单：头含折叠 ──
        checkWrap = W.col(this); checkWrap.setBackgroundColor(0xFFFFFFFF); checkWrap.setVisibility(View.GONE);
        W.mw(checkWrap); root.addView(checkWrap);
        LinearLayout ch = W.row(this); ch.setGravity(Gravity.CENTER_VERTICAL);
        ch.setPadding(U.dp(this,14), U.dp(this,9), U.dp(this,14), U.dp(this,9));
        W.mw(ch); U.tap(ch, v -> toggleCheck()); checkWrap.addView(ch);
        checkHead = W.t(this, "📋 开工前确认清单", 12.5f, 0xFF111827, true);
        checkHead.setSingleLine(true); checkHead.setEllipsize(android.text.TextUtils.TruncateAt.END);
        checkHead.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); ch.addView(checkHead);
        TextView cArrow = W.t(this, "▾", 11, 0xFF9CA3AF, false); ch.addView(cArrow);
        checkBody = W.col(this); checkBody.setPadding(U.dp(this,14), 0, U.dp(this,14), U.dp(this,10));
        checkBody.setVisibility(View.GONE); W.mw(checkBody); checkWrap.addView(checkBody);
        View cl = new View(this); cl.setBackgroundColor(0xFFE6EBEA); W.mw(cl);
        cl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        checkWrap.addView(cl);

        // ── 消息列表 ──
        sc = new ScrollView(this); sc.setFillViewport(true);
        list = W.col(this); list.setPadding(0, U.dp(this,6), 0, U.dp(this,10));
        sc.addView(list); root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        empty = W.t(this, "正在载入群消息…", 12.5f, 0xFF9CA3AF, false); empty.setGravity(Gravity.CENTER);
        W.margin(empty, 0, U.dp(this,40), 0, 0); list.addView(empty);

        // ── 输入栏 ──
        barHolder = W.col(this); barHolder.setBackgroundColor(0xFFF7F8FA); W.mw(barHolder);
        root.addView(barHolder);
        View bhl = new View(this); bhl.setBackgroundColor(0xFFE6EBEA);
        barHolder.addView(bhl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(this,0.7f))));
        inputBar = W.row(this); inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setPadding(U.dp(this,6), U.dp(this,7), U.dp(this,8), U.dp(this,7));
        W.mw(inputBar); barHolder.addView(inputBar);
        micBtn = W.t(this, "🎤", 19, 0xFF4B5563, false);
        micBtn.setGravity(Gravity.CENTER);
        micBtn.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,38), U.dp(this,38)));
        U.tap(micBtn, v -> toVoice(true)); inputBar.addView(micBtn);
        kbBtn = W.t(this, "⌨", 17, 0xFF4B5563, false);
        kbBtn.setGravity(Gravity.CENTER);
        kbBtn.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,38), U.dp(this,38)));
        kbBtn.setVisibility(View.GONE); U.tap(kbBtn, v -> toVoice(false)); inputBar.addView(kbBtn);
        // 输入框
        input = new EditText(this); input.setHint("说点什么…"); input.setHintTextColor(0xFFC7CDD2);
        input.setTextColor(0xFF111827); input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        input.setMaxLines(4);
        input.setBackground(W.round(this, 0xFFFFFFFF, 6));
        input.setPadding(U.dp(this,12), U.dp(this,8), U.dp(this,12), U.dp(this,8));
        input.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // 输入框获得焦点 → 收起加号
        input.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) plusPanel.setVisibility(View.GONE); });
        inputBar.addView(input);
        // 按住说话按钮（语音模式替代输入框）
        holdBtn = W.t(this, "按住 说话", 13.5f, 0xFF4B5563, true); holdBtn.setGravity(Gravity.CENTER);
        holdBtn.setBackground(W.round(this, 0xFFFFFFFF, 6));
        holdBtn.setLayoutParams(new LinearLayout.LayoutParams(0, U.dp(this,40), 1f));
        holdBtn.setVisibility(View.GONE);
        U.touch(holdBtn, this::onHoldDown, this::onHoldUp);
        inputBar.addView(holdBtn);
        // 语音转文字
        sttBtn = W.t(this, "转文字", 12.5f, 0xFF0F766E, true); sttBtn.setGravity(Gravity.CENTER);
        sttBtn.setBackground(W.roundStroke(this, 0xFFFFFFFF, 6, 0xFFE6EBEA));
        sttBtn.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,62), U.dp(this,40)));
        W.margin(sttBtn, U.dp(this,6), 0, 0, 0); sttBtn.setVisibility(View.GONE);
        U.tap(sttBtn, v -> startStt()); inputBar.addView(sttBtn);
        // 加号
        TextView plus = W.t(this, "＋", 22, 0xFF4B5563, false);
        plus.setGravity(Gravity.CENTER);
        plus.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,36), U.dp(this,36)));
        U.tap(plus, v -> togglePlus()); inputBar.addView(plus);
        // 发送
        send = W.t(this, "发送", 13, 0xFFFFFFFF, true); send.setGravity(Gravity.CENTER);
        send.setBackground(W.round(this, 0xFF0F766E, 6));
        send.setPadding(U.dp(this,14), U.dp(this,9), U.dp(this,14), U.dp(this,9));
        W.margin(send, U.dp(this,6), 0, 0, 0);
        U.tap(send, v -> doSend()); inputBar.addView(send);

        // 加号面板（默认隐藏）
        plusPanel = W.col(this); plusPanel.setBackgroundColor(0xFFF7F8FA);
        plusPanel.setPadding(U.dp(this,8), U.dp(this,10), U.dp(this,8), U.dp(this,12));
        plusPanel.setVisibility(View.GONE); W.mw(plusPanel); barHolder.addView(plusPanel);
        buildPlus();

        // 录音提示条（按住时显示）
        recTip = W.t(this, "", 11, 0xFFDC2626, false); recTip.setGravity(Gravity.CENTER);
        recTip.setPadding(0, U.dp(this,5), 0, U.dp(this,5)); recTip.setVisibility(View.GONE);
        W.mw(recTip); barHolder.addView(recTip, 1);

        // 冻结提示（替代输入栏）
        frozenBar = W.t(this, "🔒 本单已完成 · 群聊已冻结，只能翻看历史", 11.5f, 0xFFB91C1C, false); frozenBar.setGravity(Gravity.CENTER);
        frozenBar.setBackgroundColor(0xFFFEF2F2); frozenBar.setPadding(0,U.dp(this,16),0,U.dp(this,16));
        frozenBar.setVisibility(View.GONE); W.mw(frozenBar); root.addView(frozenBar);

        setContentView(root);
        U.insetsIme(root);
        U.lightBars(this, 0xFFFFFFFF);
        load(true); loop();
    }

    @Override protected void onResume(){ super.onResume(); alive = true; if(opened) loop(); }
    @Override protected void onPause(){ alive = false; stopPlay(); super.onPause(); }
    @Override protected void onDestroy(){ alive = false; stopPlay(); cleanRec(); super.onDestroy(); }

    /* ───────────── 装载 & 轮询 ───────────── */

    private void load(boolean first){
        if(gid <= 0){ showErr("找不到这个群"); return; }
        JSONObject a = new JSONObject();
        try{ a.put("p_kind","customer"); a.put("p_key",Api.cid); a.put("p_gid", gid); a.put("p_order", no); }catch(Exception ignored){}
        Api.rpc("grp_open", a, new Api.Cb(){
            @Override public void ok(JSONObject r){
                if(r == null || !r.optBoolean("ok")){ showErr("没有权限看这个群"); return; }
                opened = true; parse(r);
                JSONArray msgs = r.optJSONArray("msgs");
                if(msgs != null){
                    empty.setVisibility(View.GONE);
                    for(int i = msgs.length() - 1; i >= 0; i--) append(msgs.optJSONObject(i));
                    if(msgs.length() > 0) peek(msgs.optJSONObject(0));
                }
                applyFrozen();
                if(first) scrollDown();
            }
            @Override public void err(String s){ if(first) showErr(TextUtils.isEmpty(s) ? "没连上云端，下拉再试" : s); }
        });
    }

    private void parse(JSONObject r){
        JSONObject me = r.optJSONObject("me");
        if(me != null && !me.optString("name").isEmpty()) myName = me.optString("name");
        JSONObject g = r.optJSONObject("group");
        if(g != null){
            if(no.isEmpty()) no = g.optString("order_no", "");
            if(nick.isEmpty()) nick = g.optString("writer", "");
            JSONArray members = g.optJSONArray("members");
            // 单号(成员数) 副标题：客服 · 你 · 写手
            int n2 = members == null ? 3 : members.length();
            if(!no.isEmpty() && title != null) title.setText(no + "(" + n2 + ")");
            String wName = nz(g.optString("writer"));
            sub.setText("客服" + (wName.isEmpty()?"":(" · 你 · "+wName)));
        }
        frozen = r.optBoolean("frozen", false);
        paintCheck(r.optJSONObject("checklist"));
    }

    private void loop(){
        if(!alive || polling || gid <= 0) return;
        polling = true;
        JSONObject a = new JSONObject();
        try{ a.put("p_kind","customer"); a.put("p_key",Api.cid); a.put("p_gid",gid); a.put("p_after",lastId); }catch(Exception ignored){}
        Api.rpc("grp_poll", a, new Api.Cb(){
            @Override public void ok(JSONObject r){
                polling = false;
                if(r != null && r.optBoolean("frozen", false) != frozen){ frozen = r.optBoolean("frozen", false); applyFrozen(); }
                JSONArray msgs = r == null ? null : r.optJSONArray("msgs");
                if(msgs != null && msgs.length() > 0){
                    empty.setVisibility(View.GONE);
                    boolean bottom = nearBottom();
                    for(int i = 0; i < msgs.length(); i++) append(msgs.optJSONObject(i));
                    if(bottom) scrollDown();
                }
                retry();
            }
            @Override public void err(String s){ polling = false; retry(); }
        });
    }
    private void retry(){ if(!alive) return; U.MAIN.postDelayed(this::loop, 2600); }
    private void peek(JSONObject m){ if(m == null) return; long id = m.optLong("id", 0); if(id > lastId) lastId = id; }

    /* ───────────── 确认清单 ───────────── */

    private void paintCheck(JSONObject ck){
        if(ck == null){ checkWrap.setVisibility(View.GONE); return; }
        JSONArray items = ck.optJSONArray("items");
        if(items == null || items.length() == 0){ checkWrap.setVisibility(View.GONE); return; }
        chkTotal = ck.optInt("total", items.length()); chkDone = ck.optInt("done", 0);
        checkWrap.setVisibility(View.VISIBLE);
        checkHead.setText("📋 开工前确认清单   " + chkDone + "/" + chkTotal);
        checkBody.removeAllViews();
        for(int i = 0; i < items.length(); i++){
            JSONObject o = items.optJSONObject(i); if(o == null) continue;
            boolean on = o.optBoolean("checked", false);
            LinearLayout r = W.row(this); r.setGravity(Gravity.TOP); W.mw(r);
            r.setPadding(0, U.dp(this,3), 0, U.dp(this,3));
            TextView dot = W.t(this, on?"✓":"○", 11, on?0xFF16A34A:0xFFC7CDD2, on);
            dot.setGravity(Gravity.CENTER); dot.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,16), U.dp(this,18)));
            r.addView(dot);
            TextView lab = W.t(this, o.optString("label"), 11.5f, 0xFF9CA3AF, false);
            lab.setSingleLine(true); lab.setEllipsize(android.text.TextUtils.TruncateAt.END);
            lab.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,62), LinearLayout.LayoutParams.WRAP_CONTENT));
            r.addView(lab);
            TextView val = W.t(this, o.optString("value"), 11.5f, on?0xFF9CA3AF:0xFF111827, false);
            val.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            r.addView(val);
            checkBody.addView(r);
        }
    }
    private void toggleCheck(){ checkBody.setVisibility(checkBody.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); }

    /* ───────────── 冻结 ───────────── */

    private void applyFrozen(){
        if(frozen){
            ruleTv.setBackgroundColor(0xFFFEF2F2); ruleTv.setTextColor(0xFFB91C1C);
            ruleTv.setText("🔒 本单已完成，群聊已冻结 · 只能翻看历史，不能再发消息");
            barHolder.setVisibility(View.GONE); frozenBar.setVisibility(View.VISIBLE);
        } else {
            ruleTv.setBackgroundColor(0xFFFFFBEB); ruleTv.setTextColor(0xFFB45309);
            ruleTv.setText("🚫 群内请勿交换手机号 / 微信 / QQ / 邮箱，系统自动拦截");
            barHolder.setVisibility(View.VISIBLE); frozenBar.setVisibility(View.GONE);
        }
    }

    /* ───────────── 渲染消息行 ───────────── */

    private void append(JSONObject m){
        if(m == null) return;
        long id = m.optLong("id", 0); if(id <= 0) return;
        if(list.findViewWithTag("g" + id) != null) return;       // 去重
        String role = m.optString("role","customer"), body = m.optString("body","");
        boolean blocked = m.optBoolean("blocked", false); String reason = m.optString("reason","");
        String name = m.optString("name",""), at = m.optString("at","");
        long ts = tsOf(at);
        if(ts > 0 && (lastStamp == 0 || ts - lastStamp > 300_000)){
            TextView tm = W.t(this, stamp(at), 10, 0xFF9CA3AF, false);
            tm.setGravity(Gravity.CENTER); W.mw(tm);
            W.margin(tm, 0, U.dp(this,8), 0, U.dp(this,8));
            list.addView(tm);
        }
        if(ts > 0) lastStamp = ts;

        if("system".equals(role)){
            TextView t = W.t(this, body, 11, 0xFF6B7280, false); t.setGravity(Gravity.CENTER);
            t.setLineSpacing(U.dp(this,4), 1.0f);
            t.setBackground(W.round(this, 0xFFF0F2F5, 4));
            t.setPadding(U.dp(this,12), U.dp(this,9), U.dp(this,12), U.dp(this,9));
            W.margin(t, U.dp(this,30), U.dp(this,4), U.dp(this,30), U.dp(this,8));
            W.mw(t); t.setTag("g" + id); list.addView(t);
            if(id > lastId) lastId = id; return;
        }

        boolean mine = "customer".equals(role);

        // 附件信息
        JSONObject att = m.optJSONObject("att");

        LinearLayout line = W.row(this); W.mw(line);
        line.setPadding(U.dp(this,10), U.dp(this,5), U.dp(this,10), U.dp(this,5));
        line.setGravity(Gravity.TOP); line.setTag("g" + id);

        // 气泡主体 / 附件渲染
        LinearLayout wrap = W.col(this);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        wrap.setPadding(mine?0:U.dp(this,8), 0, mine?U.dp(this,8):0, 0);
        if(!mine){
            TextView who = W.t(this,
                    name.isEmpty() ? ("staff".equals(role)?"平台客服":"写手") : name, 11, whoColor(role), false);
            who.setGravity(Gravity.START);
            W.margin(who, U.dp(this,2), 0, 0, U.dp(this,3)); wrap.addView(who);
        }

        // 附件 or 纯文本
        View bubble;
        if(att != null){
            bubble = attBubble(m, att, body, blocked, mine);
        } else {
            bubble = textBubble(m, body, blocked, mine);
        }
        bubble.setTag("gm" + id);
        LinearLayout bubbleRow = W.row(this); W.mw(bubbleRow);
        bubbleRow.setGravity(mine ? Gravity.END : Gravity.START);
        bubbleRow.addView(bubble);
        wrap.addView(bubbleRow);

        // 拦截提示（仅自己看到）
        if(blocked){
            TextView why = W.t(this,"⛔ 已被系统拦截" + (reason.isEmpty()?"":("："+reason)) + "\n这条只有你自己看得见，对方没有收到", 10.5f, 0xFFDC2626, false);
            why.setGravity(mine?Gravity.END:Gravity.START); why.setLineSpacing(U.dp(this,3), 1.0f);
            W.mw(why); W.margin(why, 0, U.dp(this,4), 0, 0);
            wrap.addView(why);
        }

        View av = avatar(mine, mine? "customer" : normRole(role), U.dp(this,2));

        if(mine){ line.addView(wrap); line.addView(av); }
        else    { line.addView(av); line.addView(wrap); }
        list.addView(line);
        if(id > lastId) lastId = id;
    }

    private String normRole(String role){ return "staff".equals(role) ? "staff" : ("writer".equals(role) ? "writer" : "customer"); }
    private int whoColor(String role){
        if("staff".equals(role))  return 0xFF0F766E;
        if("writer".equals(role)) return 0xFFB45309;
        return 0xFF1D4ED8;
    }
    private int avColor(String role){
        if("staff".equals(role))  return AV_STAFF;
        if("writer".equals(role)) return AV_WRITER;
        return AV_CUST;
    }

    private View textBubble(JSONObject m, String body, boolean blocked, boolean mine){
        TextView bub = W.t(this, body, 14.5f, 0xFF111827, false);
        bub.setLineSpacing(U.dp(this,4.5f), 1.0f);
        bub.setPadding(U.dp(this,11), U.dp(this,8), U.dp(this,11), U.dp(this,8));
        bub.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.68f));
        if(blocked){ bub.setBackground(W.roundStroke(this, 0xFFFEF2F2, 6, 0xFFFCA5A5)); bub.setTextColor(0xFF991B1B); }
        else bub.setBackground(mine ? W.round(this, BUB_ME, 6) : W.roundStroke(this, BUB_OTHER, 6, 0xFFE8EBEF));
        U.longTap(bub, v -> msgMenu(m, body)); return bub;
    }

    private View attBubble(JSONObject m, JSONObject att, String body, boolean blocked, boolean mine){
        String kind = att.optString("kind","file");
        long aid   = att.optLong("id",0);
        int dur    = att.optInt("dur",0);
        String nm  = att.optString("name","");
        int size   = att.optInt("size",0);

        LinearLayout box = W.col(this);
        box.setPadding(U.dp(this,10), U.dp(this,8), U.dp(this,10), U.dp(this,8));
        box.setBackground(blocked?W.roundStroke(this,0xFFFEF2F2,6,0xFFFCA5A5)
                :(mine?W.round(this,BUB_ME,6):W.roundStroke(this,BUB_OTHER,6,0xFFE8EBEF)));

        if("image".equals(kind)){
            ImageView iv = new ImageView(this);
            int w = U.dp(this,148), h = U.dp(this,148);
            iv.setLayoutParams(new LinearLayout.LayoutParams(w, h));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(0xFFEDEFF2); box.addView(iv);
            needData(aid, "image", dataUrl -> {
                if(dataUrl.isEmpty()) return;
                U.loadData(iv, "g"+aid, dataUrl, 480);
                U.tap(iv, v -> zoom(dataUrl));
            });
        } else if("voice".equals(kind)){
            // 语音条
            LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
            r.setMinimumWidth(U.dp(this, 90 + Math.min(dur,40)*2));
            TextView ic = W.t(this, "🔊", 14, 0xFF4B5563, false); r.addView(ic);
            TextView d = W.t(this, Math.max(dur,1)+"″", 13, 0xFF4B5563, false);
            W.margin(d, U.dp(this,6), 0, 0, 0); r.addView(d);
            box.addView(r);
            U.tap(box, v -> playVoice(aid, ic));
            U.longTap(box, v -> msgMenu(m, att.optString("text","")));
        } else {
            // 文件 / 文档 卡片
            LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
            TextView ic = W.t(this, "📄", 20, 0xFF4B5563, false); r.addView(ic);
            LinearLayout cc = W.col(this);
            W.margin(cc, U.dp(this,8), 0, 0, 0);
            TextView n = W.t(this, nm.isEmpty()?"文件":nm, 12.5f, 0xFF111827, false);
            n.setSingleLine(true); n.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            n.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.52f)); cc.addView(n);
            cc.addView(W.t(this, human(size), 10.5f, 0xFF9CA3AF, false));
            r.addView(cc); box.addView(r);
            U.tap(box, v -> openFile(aid, nm));
            U.longTap(box, v -> msgMenu(m, nm));
        }
        return box;
    }

    private View avatar(boolean mine, String role, int topPad){
        String s; if(mine) s = "我"; else if("customer".equals(role)) s = "客"; else if("writer".equals(role)) s = "写"; else s = "服";
        TextView t = W.t(this, s, 13, 0xFFFFFFFF, true); t.setGravity(Gravity.CENTER);
        t.setBackground(W.round(this, avColor(role), 6));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(U.dp(this,34), U.dp(this,34));
        p.topMargin = topPad; t.setLayoutParams(p); return t;
    }

    /* ───────────── 附件数据按需取 ───────────── */

    private void needData(long aid, String kind, DataCb cb){
        if(aid <= 0){ cb.done(""); return; }
        String hit = attData.get(aid); if(hit != null){ cb.done(hit); return; }
        if(attBusy.contains(aid)) return;
        attBusy.add(aid);
        JSONObject a = new JSONObject();
        try{ a.put("p_kind","customer"); a.put("p_key",Api.cid); a.put("p_file",aid); }catch(Exception ignored){}
        Api.rpc("grp_file", a, new Api.Cb(){
            @Override public void ok(JSONObject r){
                attBusy.remove((Long) aid);
                if(r == null || !r.optBoolean("ok")) return;
                String mime = nz(r.optString("mime")), d = r.optString("data","");
                if(d.isEmpty()) return;
                String url = kind.equals("image") ? "data:" + (mime.isEmpty()?"image/jpeg":mime) + ";base64," + d : d;
                attData.put(aid, url); cb.done(url);
            }
            @Override public void err(String s){ attBusy.remove((Long) aid); }
        });
    }
    private interface DataCb { void done(String data); }

    private void zoom(String dataUrl){
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView iv = new ImageView(this); iv.setBackgroundColor(0xFF000000);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        U.loadData(iv, "z" + System.nanoTime(), dataUrl, 1600);
        iv.setOnClickListener(v -> d.dismiss()); d.setContentView(iv); d.show();
    }

    private void openFile(long aid, String nm){
        needData(aid, "file", b64 -> {
            if(b64.isEmpty()){ U.toast(this, "这个文件还在路上，稍等一下再点"); return; }
            String mime = Picker.mimeOf(nm);
            String path = U.saveFile(this, nm, mime, b64);
            if(path != null && !path.startsWith("err:")) U.openFile(this, path, mime);
            else U.toast(this, "存不到手机上");
        });
    }

    /* ───────────── 语音录制 / 播放 ───────────── */

    private boolean micOk(){ return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }

    private void onHoldDown(){
        if(frozen){ U.toast(this, "群已冻结，发不了消息"); return; }
        if(!micOk()){ requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RC_MIC); return; }
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){ U.toast(this, "这台设备没有麦克风"); return; }
        stopPlay();
        try{
            File dir = new File(getCacheDir(), "gvoice"); if(!dir.exists()) dir.mkdirs();
            File f = new File(dir, "g_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder r = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new MediaRecorder(this) : new MediaRecorder();
            rec = r;
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioChannels(1); r.setAudioSamplingRate(16000); r.setAudioEncodingBitRate(32000);
            r.setOutputFile(f.getAbsolutePath());
            r.prepare(); r.start();
            recFile = f; recording = true; recStart = System.currentTimeMillis();
            holdBtn.setText("松开发送 · 上滑取消"); holdBtn.setBackground(W.round(this, 0xFFE6EBEF, 6));
            recTip.setVisibility(View.VISIBLE); recTip.setBackgroundColor(0xFFF0F2F5); recTip.setTextColor(0xFF374151);
            tickRec();
        }catch(Throwable t){
            cleanRec(); U.toast(this, "录音启动失败：" + (t.getMessage()==null?"麦克风被占用":t.getMessage()));
        }
    }
    private void tickRec(){
        if(!recording) return;
        long ms = System.currentTimeMillis() - recStart;
        if(ms >= REC_MAX_MS){ U.toast(this, "最长 60 秒，已经帮你发了"); onHoldUp(); return; }
        recTip.setText("🔴 正在录音 " + (ms/1000) + "″ · 松开发送");
        U.MAIN.postDelayed(this::tickRec, 250);
    }
    private void onHoldUp(){
        if(!recording) return; recording = false;
        long ms = System.currentTimeMillis() - recStart;
        File f = recFile;
        try{ if(rec != null) rec.stop(); }catch(Throwable ignored){}
        cleanRec();
        holdBtn.setText("按住 说话"); holdBtn.setBackground(W.round(this, 0xFFFFFFFF, 6));
        recTip.setVisibility(View.GONE);
        if(ms < REC_MIN_MS || f == null || !f.exists() || f.length() < 800){
            if(f != null) f.delete(); U.toast(this, "说话时间太短"); return;
        }
        int sec = Math.max(1, Math.round(ms / 1000f));
        String b64;
        try{ b64 = b64Of(f); }catch(Throwable t){ f.delete(); U.toast(this, "录音读不出来，再试一次"); return; }
        long size = f.length(); f.delete();
        if(b64.length() > ATT_MAX){ U.toast(this, "这段语音太长了，说短一点"); return; }
        JSONObject att = new JSONObject();
        try{ att.put("kind","voice"); att.put("name","voice-"+sec+"s.m4a"); att.put("mime","audio/mp4"); att.put("size",size); att.put("dur",sec); att.put("data",b64); }catch(Exception ignored){}
        sendAtt(att, "");
    }
    private void playVoice(long aid, TextView ic){
        if(playingAtt == aid){ stopPlay(); return; }
        stopPlay();
        needData(aid, "voice", b64 -> {
            if(b64.isEmpty()){ U.toast(this, "语音还在路上，稍等一下"); return; }
            MediaPlayer mp = null;
            try{
                byte[] raw = Base64.decode(b64, Base64.DEFAULT);
                File f = new File(getCacheDir(), "p_" + aid + ".m4a");
                try(FileOutputStream o = new FileOutputStream(f)){ o.write(raw); }
                mp = new MediaPlayer();
                mp.setDataSource(f.getAbsolutePath());
                mp.prepare();
                mp.setOnCompletionListener(p -> stopPlay());
                mp.start();
                player = mp; playingAtt = aid; playIc = ic;
                if(ic != null) ic.setText("⏸");
            }catch(Throwable t){ if(mp != null) mp.release(); U.toast(this, "这段语音放不出来"); }
        });
    }
    private void stopPlay(){
        try{ if(player != null){ player.stop(); player.release(); } }catch(Throwable ignored){}
        player = null; playingAtt = 0;
        if(playIc != null) playIc.setText("🔊");
        playIc = null;
    }
    private void cleanRec(){ try{ if(rec != null) rec.release(); }catch(Throwable ignored){} rec = null; }
    private static String b64Of(File f) throws Exception{
        try(FileInputStream in = new FileInputStream(f)){
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
            while((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        }
    }

    /* ───────────── 输入栏切换 & 语音转文字 ───────────── */

    private void toVoice(boolean v){
        if(frozen) return;
        hideKeyboard();
        input.setVisibility(v ? View.GONE : View.VISIBLE);
        send.setVisibility(v ? View.GONE : View.VISIBLE);
        holdBtn.setVisibility(v ? View.VISIBLE : View.GONE);
        sttBtn.setVisibility(v ? View.VISIBLE : View.GONE);
        micBtn.setVisibility(v ? View.GONE : View.VISIBLE);
        kbBtn.setVisibility(v ? View.VISIBLE : View.GONE);
        plusPanel.setVisibility(View.GONE);
    }
    private void startStt(){
        if(frozen) return;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "说完自动转成文字");
        if(i.resolveActivity(getPackageManager()) == null){ U.toast(this, "这台手机没有语音识别服务，直接打字吧"); return; }
        try{ startActivityForResult(i, RC_STT); }catch(Throwable t){ U.toast(this, "打不开语音识别，直接打字吧"); }
    }

    /* ───────────── 加号面板 ───────────── */

    private void togglePlus(){
        if(frozen) return;
        if(plusPanel.getVisibility() == View.VISIBLE){ plusPanel.setVisibility(View.GONE); return; }
        hideKeyboard(); toVoice(false); plusPanel.setVisibility(View.VISIBLE);
    }
    private void buildPlus(){
        String[][] items = {
            {"🖼", "图片"}, {"📷", "拍摄"}, {"⭐", "收藏"}, {"📄", "文档"},
            {"📎", "文件"}, {"📚", "逛文库"}
        };
        plusPanel.addView(plusRow(new String[][]{items[0],items[1],items[2],items[3]}));
        LinearLayout r2 = plusRow(new String[][]{items[4],items[5]});
        W.margin(r2, 0, U.dp(this,6), 0, 0); plusPanel.addView(r2);
    }
    private LinearLayout plusRow(String[][] set){
        LinearLayout r = W.row(this); W.mw(r);
        for(String[] it : set){
            LinearLayout c = W.col(this); c.setGravity(Gravity.CENTER_HORIZONTAL);
            c.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            c.setPadding(0, U.dp(this,4), 0, U.dp(this,4));
            TextView e = W.t(this, it[0], 22, 0xFF111827, false);
            e.setGravity(Gravity.CENTER); e.setIncludeFontPadding(false);
            e.setBackground(W.round(this, 0xFFFFFFFF, 12));
            e.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,50), U.dp(this,50)));
            c.addView(e);
            TextView l = W.t(this, it[1], 11, 0xFF4B5563, false);
            l.setGravity(Gravity.CENTER); W.margin(l, 0, U.dp(this,4), 0, 0); c.addView(l);
            U.tap(c, v -> onPlus(it[1]));
            r.addView(c);
        }
        return r;
    }
    private void onPlus(String k){
        plusPanel.setVisibility(View.GONE);
        switch(k){
            case "图片": Picker.pickImages(this, 1, 1600, 72, picCb()); break;
            case "拍摄": Picker.takePhoto(this, 1600, 72, picCb()); break;
            case "文档": Picker.pickDoc(this, fileCb()); break;
            case "文件": Picker.pickAny(this, fileCb()); break;
            case "收藏": showFav(); break;
            case "逛文库": startActivityForResult(new Intent(this, WenkuActivity.class), RC_WENKU); break;
        }
    }
    private Picker.Batch picCb(){ return new Picker.Batch(){
        @Override public void done(List<Picker.Pic> picks){
            if(picks == null || picks.isEmpty()) return;
            Picker.Pic p = picks.get(0);
            if(p.b64.length() > ATT_MAX){ U.toast(GroupActivity.this, "这张图太大了，换一张"); return; }
            JSONObject att = new JSONObject();
            try{ att.put("kind","image"); att.put("name",p.name); att.put("mime",p.mime); att.put("size",p.size); att.put("data",p.b64); }catch(Exception ignored){}
            sendAtt(att, "");
        }
        @Override public void err(String m){ U.toast(GroupActivity.this, m); }
    }; }
    private Picker.Batch fileCb(){ return new Picker.Batch(){
        @Override public void done(List<Picker.Pic> picks){
            if(picks == null || picks.isEmpty()) return;
            Picker.Pic p = picks.get(0);
            if(p.b64.length() > ATT_MAX){ U.toast(GroupActivity.this, "文件超过 1.7MB，群里发不了，让客服走正式渠道"); return; }
            JSONObject att = new JSONObject();
            try{ att.put("kind","file"); att.put("name",p.name); att.put("mime",p.mime); att.put("size",p.size); att.put("data",p.b64); }catch(Exception ignored){}
            sendAtt(att, "");
        }
        @Override public void err(String m){ U.toast(GroupActivity.this, m); }
    }; }

    /* ───────────── 发送 ───────────── */

    private void doSend(){
        String t = input.getText().toString().trim();
        if(t.isEmpty()){ U.toast(this, "说点什么再发"); return; }
        sendText(t);
    }
    private void sendText(String t){
        if(frozen){ U.toast(this, "群已冻结，发不了消息"); return; }
        if(sending) return;
        sending = true;
        post(t, null);
    }
    private void sendAtt(JSONObject att, String body){
        if(frozen){ U.toast(this, "群已冻结，发不了消息"); return; }
        if(sending){ U.toast(this, "上一条还在发，稍等一下"); return; }
        sending = true; post(body, att);
    }
    private void post(String body, JSONObject att){
        JSONObject a = new JSONObject();
        try{ a.put("p_kind","customer"); a.put("p_key",Api.cid); a.put("p_gid",gid); a.put("p_body", body == null ? "" : body); if(att != null) a.put("p_att",att); }catch(Exception ignored){}
        Api.rpc("grp_send", a, new Api.Cb(){
            @Override public void ok(JSONObject r){
                sending = false;
                if(r == null){ U.toast(GroupActivity.this, "没发出去，再试一次"); return; }
                if(att == null && r.optBoolean("ok")) input.setText(""); // 发出去了才清空输入框
                if(r.optBoolean("blocked", false)){ U.toast(GroupActivity.this, "消息里有" + r.optString("reason","联系方式") + "，已被拦截，对方收不到"); pollNow(); return; }
                if(!r.optBoolean("ok")){
                    if("frozen".equals(r.optString("error"))){ frozen = true; applyFrozen(); U.toast(GroupActivity.this, "本单已完成，群聊已冻结"); }
                    else U.toast(GroupActivity.this, "没发出去，再试一次");
                    return;
                }
                pollNow(); // 立刻回拉新消息
            }
            @Override public void err(String msg){ sending = false; U.toast(GroupActivity.this, TextUtils.isEmpty(msg)?"网络有点问题，稍后再发":msg); }
        });
    }
    private void pollNow(){ polling = false; // 让下一次 loop 立刻轮询一次
        JSONObject a = new JSONObject();
        try{ a.put("p_kind","customer"); a.put("p_key",Api.cid); a.put("p_gid",gid); a.put("p_after",lastId); }catch(Exception ignored){}
        Api.rpc("grp_poll", a, new Api.Cb(){
            @Override public void ok(JSONObject r){
                JSONArray msgs = r == null ? null : r.optJSONArray("msgs");
                if(msgs != null) for(int i = 0; i < msgs.length(); i++) append(msgs.optJSONObject(i));
                scrollDown(); reloadCheck();
            }
            @Override public void err(String s){}
        });
    }
    private void reloadCheck(){
        JSONObject a = new JSONObject(); try{ a.put("p_kind","customer"); a.put("p_key",Api.cid); a.put("p_gid",gid); }catch(Exception ignored){}
        Api.rpc("grp_checklist", a, new Api.Cb(){
            @Override public void ok(JSONObject r){ if(r != null && r.optBoolean("ok")) paintCheck(r); }
            @Override public void err(String s){}
        });
    }

    /* ───────────── 消息长按菜单 ───────────── */

    private void msgMenu(JSONObject m, String text){
        Sheet sh = new Sheet(this, "消息", null);
        if(!TextUtils.isEmpty(text)){
            sh.add(menuRow("📋 复制", v -> { sh.dismiss(); copy(text); }));
            sh.add(menuRow("🔤 翻译", v -> { sh.dismiss(); translate(text); }));
            sh.add(menuRow("⭐ 存为常用语", v -> { sh.dismiss(); favAdd(text); }));
        }
        JSONObject att = m.optJSONObject("att");
        if(att != null && "file".equals(att.optString("kind"))){
            sh.add(menuRow("💾 保存到手机", v -> { sh.dismiss(); openFile(att.optLong("id",0), att.optString("name","file")); }));
        }
        sh.cancel(); sh.show();
    }
    private View menuRow(String label, View.OnClickListener l){
        TextView t = W.t(this, label, 14, 0xFF111827, false);
        t.setPadding(U.dp(this,4), U.dp(this,13), U.dp(this,4), U.dp(this,13));
        W.mw(t); U.tap(t, l); return t;
    }
    private void copy(String s){
        try{ ClipboardManager cm = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
             cm.setPrimaryClip(ClipData.newPlainText("groupchat", s)); U.toast(this, "已复制"); }
        catch(Throwable t){ U.toast(this, "复制失败"); }
    }
    private void translate(String body){
        U.translate(this, body);
    }

    /* ───────────── 本地收藏（常用语） ───────────── */

    private List<String> favs(){
        List<String> l = new ArrayList<>();
        String raw = getSharedPreferences(FAV, MODE_PRIVATE).getString("list", "");
        if(raw == null || raw.isEmpty()){
            l.add("老师好，字迹就按你样张这个来");
            l.add("大概什么时候能交稿？");
            l.add("方便的话拍一张写好的样子给我看看");
            l.add("收到，辛苦了");
            return l;
        }
        for(String s : raw.split("\u0001")) if(!s.trim().isEmpty()) l.add(s);
        return l;
    }
    private void favAdd(String s){
        List<String> l = favs();
        if(l.contains(s)){ U.toast(this, "已经在常用语里了"); return; }
        l.add(s);
        StringBuilder sb = new StringBuilder();
        for(String x : l){ if(sb.length() > 0) sb.append('\u0001'); sb.append(x); }
        getSharedPreferences(FAV, MODE_PRIVATE).edit().putString("list", sb.toString()).apply();
        U.toast(this, "已存为常用语，下次在 ＋ 里能找到");
    }
    private void showFav(){
        Sheet sh = new Sheet(this, "常用语", "点一条直接填进输入框，可以再改。");
        List<String> l = favs();
        if(l.isEmpty()) sh.text("还没有常用语。长按任意一条消息，选「存为常用语」。");
        for(String s : l){
            TextView t = W.t(this, s, 13.5f, 0xFF111827, false);
            t.setLineSpacing(U.dp(this,4), 1.0f);
            t.setPadding(U.dp(this,4), U.dp(this,11), U.dp(this,4), U.dp(this,11));
            W.mw(t); U.tap(t, v -> { sh.dismiss(); toVoice(false); input.setText(s); input.setSelection(s.length()); });
            sh.add(t);
        }
        sh.cancel(); sh.show();
    }

    /* ───────────── 成员弹窗 ───────────── */

    private void showMembers(){
        Sheet sh = new Sheet(this, "群成员", no.isEmpty()?null:no);
        sh.add(memberRow("服", "平台客服", "有任何纠纷找客服，平台担保", AV_STAFF));
        sh.add(memberRow("客", TextUtils.isEmpty(myName) ? "我" : myName, "下单人（你）", AV_CUST));
        if(!nick.isEmpty()) sh.add(memberRow("写", nick, "本单写手", AV_WRITER));
        if(frozen) sh.text("本单已完成，群聊已冻结。");
        sh.cancel(); sh.show();
    }
    private View memberRow(String ch, String nm, String sub, int color){
        LinearLayout r = W.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, U.dp(this,8), 0, U.dp(this,8)); W.mw(r);
        TextView t = W.t(this, ch, 13, 0xFFFFFFFF, true); t.setGravity(Gravity.CENTER);
        t.setBackground(W.round(this, color, 6));
        t.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this,34), U.dp(this,34)));
        r.addView(t);
        LinearLayout c = W.col(this); W.margin(c, U.dp(this,10), 0, 0, 0);
        c.addView(W.t(this, nm, 13.5f, 0xFF111827, false));
        c.addView(W.t(this, sub, 10.5f, 0xFF9CA3AF, false));
        r.addView(c);
        return r;
    }

    private void hideKeyboard(){
        try{ InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
             if(im != null && input != null) im.hideSoftInputFromWindow(input.getWindowToken(), 0); }
        catch(Throwable ignored){}
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res){
        super.onRequestPermissionsResult(code, perms, res);
        if(code == RC_MIC){
            if(micOk()) U.toast(this, "按住下面那条就能说话了");
            else U.toast(this, "没给麦克风权限，还是打字吧");
        }
    }

    @Override protected void onActivityResult(int code, int res, Intent data){
        super.onActivityResult(code, res, data);
        if(code == RC_STT){
            if(res == RESULT_OK && data != null){
                ArrayList<String> rs = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if(rs != null && !rs.isEmpty() && !TextUtils.isEmpty(rs.get(0))){
                    toVoice(false); input.setText(rs.get(0)); input.setSelection(input.getText().length()); input.requestFocus();
                }
            }
            return;
        }
        if(Picker.handle(this, code, res, data)) return;
        if(code == RC_WENKU && res == RESULT_OK && data != null){
            String msg = data.getStringExtra("msg");
            if(!TextUtils.isEmpty(msg)) sendText(msg);
        }
    }

    /* ───────────── 滚动 & 错误 ───────────── */

    private boolean nearBottom(){ if(sc == null) return true; View c = sc.getChildAt(0); if(c == null) return true;
        return sc.getScrollY() + sc.getHeight() >= c.getMeasuredHeight() - U.dp(this,90); }
    private void scrollDown(){ if(sc == null) return; sc.postDelayed(() -> { if(sc != null) sc.fullScroll(View.FOCUS_DOWN); }, 60); }
    private void showErr(String s){ if(empty == null) return; empty.setVisibility(View.VISIBLE); empty.setText(s); }

    /* ───────────── 小工具 ───────────── */

    private static String nz(String s){ return s == null ? "" : s; }
    private static String stamp(String iso){
        long ts = tsOf(iso); if(ts <= 0) return ""; Date d = new Date(ts); Date now = new Date();
        String hm = (String) DateFormat.format("HH:mm", d);
        if(DateFormat.format("yyyyMMdd", d).equals(DateFormat.format("yyyyMMdd", now))) return hm;
        if(DateFormat.format("yyyyMMdd", d).equals(DateFormat.format("yyyyMMdd", new Date(now.getTime() - DateUtils.DAY_IN_MILLIS)))) return "昨天 " + hm;
        return DateFormat.format("M月d日 ", d) + hm;
    }
    private static long tsOf(String iso){
        if(iso == null || iso.length() < 19) return 0;
        try{ return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(iso.substring(0,19)).getTime(); }
        catch(Throwable t){ return 0; }
    }
    private static String human(int b){
        if(b >= 1048576) return String.format(Locale.CHINA, "%.1f MB", b / 1048576f);
        if(b >= 1024)    return (b / 1024) + " KB";
        return b + " B";
    }
}
