/*
 * Runs the customer chat tab: a conversation list layer stacked over a single customer-service
 * thread, plus the composer, voice recorder, pickers and message cards. A polling loop started by
 * refresh or openChat reloads Groups.items while the list layer shows, and otherwise calls pull.
 * pull fetches messages newer than lastId, folds server echoes into the local copies and appends
 * the rest to list. Outgoing messages are added to list as pending and painted at once, then go
 * through deliver and sendOnce, whose callbacks clear pending or mark them failed. Message rows
 * are drawn only by paint, which rebuilds all of list, so each state change is followed by a paint
 * call.
 */
package com.synetec.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 客服会话屏，两级结构：
 *  列表层（convLayer）：客服私聊置顶，订单群排在下面；
 *  对话层（col）：文字 / 表情 / 语音 / 图片 / 文件 / 引用 / 多选 / 下单邀请卡。
 * 录音落到 cacheDir/voice/，和图片一样走 chatSendAtt 发出去。
 */
public class ChatScreen implements MainActivity.Screen {

    // 轮询间隔：
    //   前台 + 在会话 tab → 250ms
    //   前台 + 别的 tab  → 1.5s
    //   后台             → 8s
    //   出错退避         → 先 600ms，连续 3 次以上 4s
    private static final int POLL_FG    = 250;
    /**
     * nextGap uses POLL_OTHER when the chat layer is up but another tab is selected; the list
     * layer gets a literal 3000 ms in nextGap rather than any of these constants.
     */
    private static final int POLL_OTHER = 1500;
    private static final int POLL_BG    = 8000;
    private static final int POLL_RETRY = 600;
    private static final int POLL_SLOW  = 4000;
    /**
     * failStreak counts consecutive pull errors and is reset to 0 by pull's success callback.
     * nextGap checks it before anything else, so while it is positive the back-off gaps override
     * foreground and background timing.
     */
    private int failStreak = 0;

    // ── 快捷提问 ────────────────────────────────────────────────────────
    private static final String[] QUICK = {
            "我想抄东西，怎么收费？",
            "多久能写好？",
            "可以先看小样吗？",
            "能签保密约定吗？"
    };

    // ── 表情 ────────────────────────────────────────────────────────────
    private static final String[] FACES = {
            "😀","😁","😂","🤣","😊","😍","😘","🥰",
            "😎","🤔","😅","😭","😤","😴","🤗","🙏",
            "👍","👌","\u270c\ufe0f","👏","💪","🙌","🤝","👋",
            "\u2764\ufe0f","💔","🌹","🎉","🔥","⭐","✅","❓",
            "📚","\u270f\ufe0f","📝","📄","\ud83d\udd8a\ufe0f","\ud83d\udd8b\ufe0f","📐","🍐"
    };

    // ── 卡片正则 ────────────────────────────────────────────────────────
    private static final Pattern RE_INV  = Pattern.compile("^\\s*🧾\\s*下单邀请\\s*#(\\d+)");
    /**
     * RE_INV and RE_DONE are tried only for staff messages in row. Group 1 of RE_DONE takes XL
     * plus the word characters after it, so a space or punctuation ends the order number.
     */
    private static final Pattern RE_DONE = Pattern.compile("^\\s*✅\\s*已下单\\s*(XL\\w+)");
    /**
     * RE_LINK, RE_WENKU and RE_FONT are anchored at the start of the body after optional
     * whitespace and split fields on the full-width bar; row shows only group 1 of each as the
     * card value.
     */
    private static final Pattern RE_LINK = Pattern.compile("^\\s*🔗\\s*关联订单｜(\\S+)");
    /**
     * In RE_WENKU both the second bar and the text after it are optional, so group 2 may be empty.
     */
    private static final Pattern RE_WENKU= Pattern.compile("^\\s*📚\\s*文库需求｜([^｜]+)｜?([^｜]*)");
    /**
     * DOTALL lets group 2 of RE_FONT run across line breaks to the end of the body, though row
     * reads only group 1.
     */
    private static final Pattern RE_FONT = Pattern.compile("^\\s*\u270d\ufe0f\\s*字迹选择｜([^｜]+)｜?(.*)$", Pattern.DOTALL);

    // ── 引用前缀 / 分隔 ─────────────────────────────────────────────────
    private static final String Q_HEAD = "【引用】";
    /**
     * Q_SEP contains line breaks, and quoteShort turns line breaks into spaces. A quote built here
     * therefore never contains the separator, so unquote's first-match split gets back the same
     * quote and body that rawOf joined.
     */
    private static final String Q_SEP  = "\n——— 回复 ———\n";

    // ── 模型 ────────────────────────────────────────────────────────────
    private static class Msg {
        /**
         * Pulled messages have sender customer or staff only, because pull maps every other sender
         * to staff. A local message keeps id 0 until the send reply or an echo assigns the server
         * id.
         */
        long id; String sender = "customer"; String body = ""; String at = "";
        String attKind = ""; String attName = ""; long attSize = 0;
        /**
         * pending and failed are used as 0/1 flags. pending is 1 from creation until sendOnce or
         * eatEcho settles it, and failed becomes 1 only after the final send attempt fails, which
         * makes row show the resend hint.
         */
        String localPath = ""; String dataUrl = ""; int pending = 0; int failed = 0;
        boolean attQueried = false; // 已请求过附件数据，别每轮重复打 attachGet
        int ocrWords = 0;           // 图片里识别出的字数，0=没测/测不出
        String quote = "";     // 引用的旧消息，单独渲染成引用块，不拼进正文
        int dur = 0;           // 语音时长（秒）；0 时从文件名/正文里解析
        FileMeta meta;         // 文件元信息，本地发送时测出
    }
    /**
     * Inv caches one invite per id in invs. loading blocks parallel fetches, loaded means data
     * holds a successful reply, and bd/ft point at the most recently built card for that id so a
     * late reply lands on the newest views.
     */
    private static class Inv {
        long id; boolean loaded; boolean loading; JSONObject data;
        LinearLayout bd, ft; // 最新一张卡的正文和按钮区，回复画在这里
    }

    /**
     * These are the request codes passed to startActivityForResult in showWenku and showFonts.
     * onPick ignores any other code, so both sides must use the same values.
     */
    public static final int RC_WENKU = 92;
    public static final int RC_FONT = 93;

    /**
     * pollTask also acts as the loop's on/off flag: startPoll returns early while it is non-null,
     * scheduleNext does nothing while it is null, and stopPoll clears it after removing pending
     * posts.
     */
    private Runnable pollTask;         // 持有引用才能停掉

    private final MainActivity act;
    /**
     * root holds, in add order, col, the recording overlay and convLayer. Later children draw on
     * top, so a visible convLayer covers both of the others.
     */
    private final FrameLayout root;            // 根容器：col=对话层，convLayer=列表层叠在上面
    private final LinearLayout col;
    private LinearLayout quoteBar;    private TextView quoteText;
    private LinearLayout linkBar;
    private final ScrollView scroll;
    private final LinearLayout msgs;
    private TextView modeBtn;
    private final EditText input;
    private TextView holdBtn;
    private TextView faceBtn;
    private TextView plusBtn;
    private final TextView send;
    private LinearLayout multiBar;
    private FrameLayout overlay;
    private TextView overlayTitle;
    private TextView overlaySub;

    /**
     * lastId is the highest message id pull has taken in. It is sent with each pull request and
     * only moves forward, in pull's success branch.
     */
    private long lastId = 0;
    private boolean opened;
    /**
     * pullBusy stays true from the chatPull call until either callback runs. Overlapping polls,
     * refreshes and notifyRefresh calls skip instead of requesting the same range twice.
     */
    private boolean pullBusy;
    /**
     * onTabEnter raises wantList and the first Groups.load callback in refresh consumes it.
     * openChat also clears it, so a direct jump into the chat is not undone when the load
     * finishes.
     */
    private boolean wantList = true;   // 进 tab 后第一次加载完群列表时决定停在列表层还是对话层
    /**
     * toggleMode and startQuote change mode, and applyMode must run after each change to swap
     * input and holdBtn.
     */
    private int mode = 0;              // 0=文字 1=语音
    private boolean multi;
    /**
     * quoting holds the message chosen by startQuote until the next send copies its short text
     * into the new message or clearQuote drops it.
     */
    private Msg quoting;
    private Ord linkOrd;
    /**
     * ui is used only for the recording tick; other delayed work is posted on U.MAIN.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 录音 / 播放状态
    private MediaRecorder rec;
    /**
     * rec and recFile are set together only after the recorder starts, and cleanupRec clears both,
     * so a non-null rec means a recorder that has started.
     */
    private File recFile;
    /**
     * recording gates the tick, trackCancel and stopVoice. stopVoice sets it to false first, so a
     * second ACTION_UP or a releaseAudio call during teardown hits the early return.
     */
    private boolean recording;
    private boolean recCancel;
    /**
     * recStart is the wall-clock start, used both by the live timer and for the final length in
     * stopVoice.
     */
    private long recStart;
    private float recDownY;
    private Runnable recTick;
    private TextView recTip;
    private MediaPlayer player;
    /**
     * playVoice and row compare playing by identity, so only the bar of that exact Msg shows the
     * pause icon.
     */
    private Msg playing;

    /**
     * Each constructor call overwrites current, so the static helpers act only on the most
     * recently built screen.
     */
    private static ChatScreen current = null;  // 静态引用，供 releaseAudio / notifyRefresh 使用
    /**
     * These bound a voice clip: stopVoice drops clips shorter than 800 ms, and the tick stops and
     * sends at 60000 ms.
     */
    private static final int REC_MIN_MS = 800;
    private static final int REC_MAX_MS = 60000;

    /**
     * Builds the chat layer top to bottom (header, linked-order bar, message scroll, quick
     * questions, quote bar, input bar, panel, multi-select bar), then the recording overlay, then
     * the list layer. The listeners wired here call into the rest of the class, so fields such as
     * panel are assigned here before any tap can arrive.
     */
    public ChatScreen(MainActivity activity) {
        this.act = activity; current = this;
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFFF4F7F6);

        col = W.col(activity);
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 头
        LinearLayout head = W.row(activity);
        head.setBackgroundColor(0xFFFFFFFF);
        head.setPadding(U.dp(activity,14),0,U.dp(activity,14),0);
        head.setMinimumHeight(U.dp(activity,50));
        W.mw(head);
        col.addView(head);
        head.addView(W.t(activity,"青禾客服",16,0xFF111827,true));
        // sp is a zero-width spacer with weight 1 that pushes the status pill to the right edge.
        TextView sp=new TextView(activity); sp.setLayoutParams(new LinearLayout.LayoutParams(0,1,1)); head.addView(sp);
        TextView on=W.t(activity,"在线 · 几分钟回",12.5f,0xFF4B5563,true);
        on.setBackground(W.roundStroke(activity,0xE6FFFFFF,20,0xFFE6EBEA));
        on.setPadding(U.dp(activity,11),U.dp(activity,5),U.dp(activity,11),U.dp(activity,5));
        head.addView(on);

        // 关联订单 bar
        linkBar = W.row(activity);
        linkBar.setBackgroundColor(0xFFF4FCFB);
        linkBar.setPadding(U.dp(activity,13),U.dp(activity,8),U.dp(activity,13),U.dp(activity,8));
        W.mw(linkBar);
        linkBar.setVisibility(View.GONE);
        col.addView(linkBar);
        View linkLine=new View(activity); linkLine.setBackgroundColor(0xFFF0F4F3);
        // Math.max keeps the hairline at least one pixel tall on densities where 0.7 dp rounds to
        // zero.
        col.addView(linkLine,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.max(1,U.dp(activity,0.7f))));

        // 消息区
        scroll = new ScrollView(activity);
        msgs = W.col(activity);
        msgs.setPadding(U.dp(activity,14),U.dp(activity,14),U.dp(activity,14),U.dp(activity,6));
        scroll.addView(msgs);
        // Height 0 with weight 1 gives the scroll whatever height the fixed bars above and below
        // leave.
        col.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));

        // 快捷提问
        LinearLayout qRow = W.row(activity);
        qRow.setPadding(0,0,0,U.dp(activity,8));
        for(String q:QUICK){
            TextView c = W.t(activity,q,12,0xFF4B5563,false);
            c.setBackground(W.roundStroke(activity,0xFFFFFFFF,20,0xFFE6EBEA));
            c.setPadding(U.dp(activity,11),U.dp(activity,5),U.dp(activity,11),U.dp(activity,5));
            c.setSingleLine(true);
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.rightMargin=U.dp(activity,6);
            // Each chip sends its own text at once through doSend with a preset, so anything typed
            // in the input box stays untouched.
            c.setLayoutParams(p); U.tap(c,v->doSend(q)); qRow.addView(c);
        }
        android.widget.HorizontalScrollView quickBar = new android.widget.HorizontalScrollView(activity);
        quickBar.setHorizontalScrollBarEnabled(false);
        quickBar.setBackgroundColor(0xFFFFFFFF);
        quickBar.setPadding(U.dp(activity,12),0,U.dp(activity,12),0);
        quickBar.addView(qRow,new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(quickBar);

        // 引用条
        quoteBar = W.row(activity);
        quoteBar.setBackgroundColor(0xFFF7FAF9);
        quoteBar.setPadding(U.dp(activity,12),U.dp(activity,7),U.dp(activity,12),U.dp(activity,7));
        W.mw(quoteBar);
        quoteBar.setVisibility(View.GONE);
        TextView qmark=W.t(activity,"❝",13,0xFF0F766E,true);
        quoteBar.addView(qmark);
        quoteText=W.t(activity,"",12,0xFF4B5563,false);
        quoteText.setSingleLine(true); quoteText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams qp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); qp.leftMargin=U.dp(activity,6);
        quoteText.setLayoutParams(qp);
        quoteBar.addView(quoteText);
        TextView qx=W.t(activity,"✕",13,0xFF9CA3AF,false);
        qx.setPadding(U.dp(activity,8),0,0,0);
        U.tap(qx,v->clearQuote());
        quoteBar.addView(qx);
        col.addView(quoteBar);

        View barLine=new View(activity); barLine.setBackgroundColor(0xFFE6EBEA);
        col.addView(barLine,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.max(1,U.dp(activity,0.7f))));

        // 输入条（语音/键盘 · 输入框 · 表情 · 功能/发送）
        LinearLayout bar = W.row(activity);
        bar.setBackgroundColor(0xFFFFFFFF);
        // Gravity.BOTTOM keeps the side buttons on the bottom edge when the input grows to four
        // lines.
        bar.setGravity(Gravity.BOTTOM);
        bar.setPadding(U.dp(activity,8),U.dp(activity,8),U.dp(activity,8),U.dp(activity,8));
        W.mw(bar); col.addView(bar);

        modeBtn = keyBtn("🔊"); U.tap(modeBtn,v->toggleMode()); bar.addView(modeBtn);

        input = new EditText(activity);
        input.setHint("说清要抄什么、几页、什么时候要…");
        input.setHintTextColor(0xFFC7CDD2); input.setTextColor(0xFF111827);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        input.setBackground(W.roundStroke(activity,0xFFF7FAF9,11,0xFFE6EBEA));
        input.setPadding(U.dp(activity,11),U.dp(activity,9),U.dp(activity,11),U.dp(activity,9));
        input.setMinHeight(U.dp(activity,40));
        // The editor action listener below turns the keyboard's send key into doSend, even though
        // the field allows multiple lines.
        input.setMaxLines(4); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); ip.leftMargin=U.dp(activity,6); ip.rightMargin=U.dp(activity,6);
        input.setLayoutParams(ip); bar.addView(input);

        // 语音模式下替换输入框的「按住 说话」
        holdBtn = W.t(activity,"按住 说话",14,0xFF4B5563,true);
        holdBtn.setGravity(Gravity.CENTER);
        holdBtn.setBackground(W.roundStroke(activity,0xFFF7FAF9,11,0xFFE6EBEA));
        holdBtn.setMinHeight(U.dp(activity,40));
        LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(0,U.dp(activity,40),1);
        hp.leftMargin=U.dp(activity,6); hp.rightMargin=U.dp(activity,6);
        holdBtn.setLayoutParams(hp); holdBtn.setVisibility(View.GONE); bar.addView(holdBtn);
        // 用 OnTouchListener：按下开录，移动判断上滑取消，抬起/取消结束
        holdBtn.setOnTouchListener((v,e)->{
            // The listener returns true for every event, which keeps the gesture coming to this
            // view after ACTION_DOWN. If it returned false, MOVE and UP would not arrive and the
            // recording would never stop.
            switch(e.getAction()){
                // recDownY is stored before startVoice so trackCancel can measure upward travel
                // from the press point.
                case MotionEvent.ACTION_DOWN: v.setPressed(true); recDownY=e.getRawY(); startVoice(); break;
                case MotionEvent.ACTION_MOVE: trackCancel(e); break;
                case MotionEvent.ACTION_UP:   v.setPressed(false); stopVoice(); break;
                // ACTION_CANCEL, sent when a parent takes over the gesture, ends the clip like
                // lifting the finger does. The clip is sent unless the finger was already above
                // the cancel line.
                case MotionEvent.ACTION_CANCEL: v.setPressed(false); stopVoice(); break;
            }
            return true;
        });

        // Both buttons call togglePanel with their own kind, so tapping the one already open
        // closes the panel.
        faceBtn = keyBtn("😊"); U.tap(faceBtn,v->togglePanel(1)); bar.addView(faceBtn);
        plusBtn = keyBtn("＋"); U.tap(plusBtn,v->togglePanel(2)); bar.addView(plusBtn);

        send = W.t(activity,"发送",13.5f,0xFFFFFFFF,true); send.setGravity(Gravity.CENTER);
        send.setBackground(W.round(activity,0xFF0F766E,11));
        send.setMinWidth(U.dp(activity,58));
        LinearLayout.LayoutParams sp2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,U.dp(activity,40)); sp2.leftMargin=U.dp(activity,6);
        send.setLayoutParams(sp2); send.setPadding(U.dp(activity,13),0,U.dp(activity,13),0);
        send.setVisibility(View.GONE); bar.addView(send);
        // With null, doSend reads the input box and then clears it.
        U.tap(send,v->doSend(null));

        input.addTextChangedListener(new android.text.TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){
                // Only text mode swaps these buttons; in voice mode applyMode already keeps send
                // hidden.
                if(mode!=0) return; boolean has=s.toString().trim().length()>0;
                send.setVisibility(has?View.VISIBLE:View.GONE); plusBtn.setVisibility(has?View.GONE:View.VISIBLE);
            }
        });
        // Returning true consumes the send action, so the editor does not also insert a line
        // break.
        input.setOnEditorActionListener((v,id,e)->{ if(id==EditorInfo.IME_ACTION_SEND){ doSend(null); return true; } return false; });
        // Tapping the input while a panel is open closes it by toggling the same kind.
        input.setOnClickListener(v-> { if(panelKind!=0) togglePanel(panelKind); });

        // 面板（表情/功能）
        panel = W.col(activity);
        panel.setBackgroundColor(0xFFF7FAF9);
        panel.setPadding(U.dp(activity,10),U.dp(activity,10),U.dp(activity,10),U.dp(activity,10));
        // panel sits below the input bar, where the keyboard would appear, and togglePanel hides
        // the keyboard before filling it.
        W.mw(panel); panel.setVisibility(View.GONE); col.addView(panel);

        // 多选条
        multiBar = W.row(activity);
        multiBar.setBackgroundColor(0xFFFFFFFF);
        multiBar.setPadding(U.dp(activity,12),U.dp(activity,9),U.dp(activity,12),U.dp(activity,9));
        W.mw(multiBar); multiBar.setVisibility(View.GONE); col.addView(multiBar);

        // ── 录音浮层 ────────────────────────────────────────────────────
        // 按住时屏幕中央一块半透明提示，上滑进入取消状态，提示文字跟着变。
        overlay = new FrameLayout(activity);
        // ov is the centered dark card; the outer overlay fills the screen with a faint tint.
        LinearLayout ov=W.col(activity);
        ov.setBackground(W.round(activity,0xE6000000,16));
        ov.setPadding(U.dp(activity,26),U.dp(activity,22),U.dp(activity,26),U.dp(activity,22));
        ov.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams ovp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); ovp.gravity=Gravity.CENTER;
        overlay.addView(ov,ovp);
        overlay.setBackgroundColor(0x22000000);
        overlay.setVisibility(View.GONE);
        overlay.setClickable(true);                 // 吃掉触摸，别让底下的列表跟着动
        root.addView(overlay,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        TextView mic=W.t(activity,"🎤",34,0xFFFFFFFF,false);
        mic.setGravity(Gravity.CENTER);
        ov.addView(mic);
        overlayTitle=W.t(activity,"松开发送",14,0xFFFFFFFF,true);
        W.margin(overlayTitle,0,U.dp(activity,8),0,0);
        ov.addView(overlayTitle);
        overlaySub=W.t(activity,"上滑取消 · 最长 60 秒",11.5f,0xCCFFFFFF,false);
        overlaySub.setGravity(Gravity.CENTER);
        overlaySub.setMaxWidth(U.dp(activity,200));
        W.margin(overlaySub,0,U.dp(activity,4),0,0);
        ov.addView(overlaySub);

        // ── 列表层：叠在对话层上面 ─────────────────────────────────────
        buildConvLayer(activity);

    }

    // ── 两级结构：列表层（置顶客服 + 订单群）──────────────────────────
    private boolean listMode = false;    // 当前在列表层还是对话层
    /**
     * buildConvLayer creates convLayer and convList, and paintConvs and showList check them for
     * null before use.
     */
    private LinearLayout convLayer;
    private LinearLayout convList;
    private TextView convSub;            // 列表层顶栏副标题（几个会话 / 几条未读）

    /**
     * Builds the list layer hidden and adds it to root last, so when shown it covers the chat
     * layer and the overlay; showList and openChat only flip visibilities.
     */
    private void buildConvLayer(MainActivity activity) {
        convLayer = W.col(activity);
        convLayer.setBackgroundColor(0xFFFFFFFF);
        convLayer.setVisibility(View.GONE);
        root.addView(convLayer,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout ch = W.row(activity);
        ch.setBackgroundColor(0xFFFFFFFF);
        ch.setGravity(Gravity.CENTER_VERTICAL);
        ch.setPadding(U.dp(activity,14),0,U.dp(activity,14),0);
        ch.setMinimumHeight(U.dp(activity,50));
        W.mw(ch);
        ch.addView(W.t(activity,"消息",16,0xFF111827,true));

        TextView sp=new TextView(activity);
        sp.setLayoutParams(new LinearLayout.LayoutParams(0,1,1));
        ch.addView(sp);

        convSub=W.t(activity,"",12,0xFF9CA3AF,false);
        ch.addView(convSub);

        convLayer.addView(ch);
        View hl=new View(activity); hl.setBackgroundColor(0xFFE6EBEA);
        convLayer.addView(hl,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.max(1,U.dp(activity,0.7f))));

        ScrollView sv=new ScrollView(activity);
        // fillViewport stretches the list to full height even with few rows, so the white
        // background reaches the bottom.
        sv.setFillViewport(true);
        convList=W.col(activity);
        convList.setBackgroundColor(0xFFFFFFFF);
        convList.setPadding(0,0,0,U.dp(activity,12));
        sv.addView(convList);
        convLayer.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    }

    // 列表行：左头像 | 名字+最后一句 | 右时间+红点
    private void paintConvs() {
        // Rebuilds the whole list on each call; it runs from showList and from each list-mode poll
        // whose group load succeeded.
        if(convList==null) return;
        convList.removeAllViews();

        int un=0;
        for(JSONObject g:Groups.items) un+=g.optInt("unread",0);
        // The count adds one for the pinned service chat, so two groups read as 3 conversations.
        // The unread total sums the unread field of every group.
        convSub.setText((Groups.items.size()+1)+" 个会话"+(un>0?" · "+un+" 条未读":""));

        // ── 置顶：客服私聊，预览和时间取最后一条 ────────────────────────
        Msg last=list.isEmpty()?null:list.get(list.size()-1);
        // The pinned row previews the last entry of list and adds a self prefix when the customer
        // sent it; with an empty list it shows a fixed invitation and no time.
        String previewKf = last==null? "有要抄的东西，直接说一声"
                : (("customer".equals(last.sender)?"我：":"")+previewOf(last));
        String tKf=last==null?"":convTime(last.at);
        convList.addView(convRow(oneAvatar("禾",0xFF0F766E),"青禾客服",previewKf,tKf,0,
                v->openChat()));
        convList.addView(convDivider(act));

        // ── 群：按后端给的顺序画 ──────────────────────────────────────
        for(JSONObject g:Groups.items){
            String role=Ord.s(g,"last_role");
            String pv=Ord.s(g,"last_body");
            if(pv.isEmpty()) pv="群已建立，可以开始沟通了";
            // Any preview starting with the group-created notice is replaced by one fixed wording,
            // so all variants of that notice read the same.
            if(pv.startsWith("群已建立")) pv="群已建立，可以开始沟通了";
            String who="";
            if("customer".equals(role))     who="我：";
            else if("writer".equals(role))  who=W.nz(Ord.s(g,"last_name"),W.nz(Ord.s(g,"writer"),"写手"))+"：";
            else if("staff".equals(role))   who="平台客服：";
            // The sender prefix comes from last_role: a writer shows last_name, then writer, then
            // a generic label; unknown roles get no prefix. Line breaks are flattened so the
            // single-line preview stays readable.
            String preview=who+pv.replace("\n"," ");

            String name=Ord.s(g,"order_no");
            if(name.isEmpty()) name="订单群";
            // 已完结（frozen）：置灰 + 标签，点击拦在列表层
            boolean frozen=g.optBoolean("frozen",false);
            // A frozen group gets a suffix on its name and a fixed preview, replacing whatever
            // last message the server sent.
            if(frozen){ name=name+" · 已完结"; preview="已完结 · 群聊已冻结"; }

            View av=groupAvatar(g);
            String t=convTime(Ord.s(g,"last_at"));
            int unread=frozen?0:g.optInt("unread",0); // 冻结群不显示未读红点
            // The lambda captures frozen, so a tap on a frozen row is refused with a toast and
            // never reaches Groups.open.
            View row=convRow(av,name,preview,t,unread,v->{
                if(frozen){ U.toast(act,"本单已完结，群聊已冻结，不能再进入"); return; }
                Groups.open(act,g);
            });
            if(frozen) row.setAlpha(0.62f);
            convList.addView(row);
            convList.addView(convDivider(act));
        }
    }

    /**
     * Lays out the avatar, a weighted middle column with name and one-line preview, and a fixed 72
     * dp right column. Time and badge are added only when present, so an empty time and zero
     * unread leave the right column blank.
     */
    private View convRow(View avatar,String name,String preview,String time,int unread,View.OnClickListener tap){
        LinearLayout row=W.row(act);
        row.setBackgroundColor(0xFFFFFFFF);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(U.dp(act,14),U.dp(act,10),U.dp(act,14),U.dp(act,10));
        row.setMinimumHeight(U.dp(act,68));
        row.setClickable(true);
        W.mw(row);
        row.addView(avatar);

        LinearLayout mid=W.col(act);
        mid.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        mid.setPadding(U.dp(act,12),0,U.dp(act,8),0);
        row.addView(mid);
        TextView n=W.t(act,name,15.5f,0xFF111827,true);
        n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(n);
        TextView p=W.t(act,preview,12.5f,0xFF9CA3AF,false);
        p.setSingleLine(true); p.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(p,0,U.dp(act,4),0,0);
        mid.addView(p);

        LinearLayout right=W.col(act);
        right.setGravity(Gravity.END);
        right.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act,72),ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(right);
        if(!time.isEmpty()){
            TextView t=W.t(act,time,11.5f,0xFFC7CDD2,false);
            t.setSingleLine(true); t.setGravity(Gravity.END);
            right.addView(t);
        }
        if(unread>0){
            // Counts above 99 collapse to 99+ so the badge keeps a small width.
            TextView b=W.t(act,unread>99?"99+":String.valueOf(unread),10.5f,0xFFFFFFFF,true);
            b.setGravity(Gravity.CENTER);
            b.setBackground(W.round(act,0xFFDC2626,99));
            b.setMinWidth(U.dp(act,17));
            b.setPadding(U.dp(act,5),U.dp(act,1),U.dp(act,5),U.dp(act,1));
            W.margin(b,0,U.dp(act,6),0,0);
            right.addView(b);
        }
        U.tap(row,tap);
        return row;
    }

    private View convDivider(android.content.Context c){
        View v=new View(c);
        v.setBackgroundColor(0xFFF0F4F3);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.max(1,U.dp(c,0.7f)));
        p.leftMargin=U.dp(c,76); // 对齐头像右边
        v.setLayoutParams(p);
        return v;
    }

    // 单个字的圆角彩色头像
    private View oneAvatar(String ch,int color){
        TextView v=W.t(act,ch,18,0xFFFFFFFF,true);
        v.setGravity(Gravity.CENTER);
        v.setBackground(W.round(act,color,10));
        v.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act,48),U.dp(act,48)));
        return v;
    }

    // 群头像：2×2 四宫格。第三格是写手名字的首字，没有就是「写」。
    private View groupAvatar(JSONObject g){
        // The avatar is a square FrameLayout split into four tiles placed by margins.
        final int size=U.dp(act,48);
        FrameLayout f=new FrameLayout(act);
        f.setLayoutParams(new LinearLayout.LayoutParams(size,size));
        f.setBackground(W.round(act,0xFFE9EEEC,10));
        f.setClipToOutline(true);

        String wch="写";
        String wn=Ord.s(g,"writer");
        // Takes the first char of the writer field; an empty writer keeps the default char.
        if(!wn.isEmpty()) wch=wn.substring(0,1);
        String[] chars={"客","我",wch,"群"};
        int[] cols={0xFF0F766E,0xFF2563EB,0xFFF59E0B,0xFF7B8B87};
        int[] fgs={0xFFFFFFFF,0xFFFFFFFF,0xFFFFFFFF,0xFFFFFFFF};

        int half=size/2, gap=Math.max(1,U.dp(act,1));
        int tile=half-gap;
        for(int i=0;i<4;i++){
            TextView tv=W.t(act,chars[i],9.5f,fgs[i],true);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundColor(cols[i]);
            FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(tile,tile);
            // i%2 picks the column and i/2 the row, and the second column and row shift by gap so
            // a thin seam of background shows. Example: size 96 px and gap 2 px give half 48 and
            // tile 46; tile 3 sits at left 50, top 50 and ends at 96.
            lp.leftMargin=(i%2)*half+(i%2==0?0:gap);
            lp.topMargin=(i/2)*half+(i/2==0?0:gap);
            f.addView(tv,lp);
        }
        return f;
    }

    // 预览只取正文、换行压成空格。图片/文件/语音显示类型。
    private static String previewOf(Msg m){
        // Checks run in this order: attachment kind, the quote prefix, a short bracket tag, a bare
        // file name by extension, and otherwise the flattened text.
        if(m==null) return "";
        if(!m.attKind.isEmpty()){
            if("image".equals(m.attKind))      return "[图片]";
            if("audio".equals(m.attKind))      return "[语音] "+durOf(m)+"″";
            if("file".equals(m.attKind))       return "[文件] "+m.attName;
        }
        String b=m.body==null?"":m.body.replace("\n"," ").trim();
        // 引用块只留回复部分
        if(b.startsWith(Q_HEAD)){
            int i=b.indexOf(Q_SEP);
            if(i>0) b=b.substring(i+Q_SEP.length()).trim();
        }
        // 「[xx] …」这类短括号前缀只显示标签
        if(b.startsWith("[")){
            int e=b.indexOf(']');
            // A tag counts only if ']' is at index 1 to 5, so at most four chars sit between the
            // brackets; "[图片] scan.jpg" yields "[图片]". For a file tag the first
            // whitespace-separated word after it is kept, so "[文件] plan.pdf 12 pages" previews as
            // "[文件] plan.pdf".
            if(e>0&&e<6){ String tag=b.substring(0,e+1), rest=b.substring(e+1).trim();
                // 文件带上文件名
                if(tag.equals("[文件]")&&!rest.isEmpty()) return "[文件] "+rest.split("\\s+")[0];
                // Any other short tag, such as the voice or video tag, is returned without the
                // text after it.
                return tag; }
        }
        // 正文是裸文件名时按后缀识别成类型
        String low=b.toLowerCase();
        // The lowercased body must start with a run of non-spaces ending in an image extension and
        // a word boundary, so "IMG_1.PNG sent" previews as the image tag.
        if(low.matches("^\\S+\\.(jpg|jpeg|png|gif|webp|heic|bmp)\\b.*")) return "[图片]";
        if(low.matches("^\\S+\\.(pdf|docx?|xlsx?|pptx?|txt)\\b.*")){
            // Documents keep the original-case name up to the first space.
            int sp=b.indexOf(' ');
            return "[文件] "+(sp>0?b.substring(0,sp):b);
        }
        return b;
    }

    // 时间：今天 10:14 / 昨天 / 周三 / 06/28 / 2025/03/02
    private static String convTime(String iso){
        // If Ord.parse returns null the time is empty, and convRow then leaves out the time label.
        java.util.Date d=Ord.parse(iso);
        if(d==null) return "";
        java.util.Calendar now=java.util.Calendar.getInstance();
        java.util.Calendar c=java.util.Calendar.getInstance(); c.setTime(d);
        // Today and yesterday compare calendar year and day-of-year in the device zone, so a
        // message sent late last night reads as yesterday even a few minutes later.
        boolean today=now.get(java.util.Calendar.YEAR)==c.get(java.util.Calendar.YEAR)
                &&now.get(java.util.Calendar.DAY_OF_YEAR)==c.get(java.util.Calendar.DAY_OF_YEAR);
        if(today) return new java.text.SimpleDateFormat("HH:mm",java.util.Locale.CHINA).format(d);
        // Moving now back one day also handles year boundaries: on the first day of a year,
        // yesterday is the last day of the previous year.
        now.add(java.util.Calendar.DAY_OF_YEAR,-1);
        boolean y=now.get(java.util.Calendar.YEAR)==c.get(java.util.Calendar.YEAR)
                &&now.get(java.util.Calendar.DAY_OF_YEAR)==c.get(java.util.Calendar.DAY_OF_YEAR);
        if(y) return "昨天";
        // dd counts whole 24-hour periods, so anything under seven days shows a weekday.
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the -1 index.
        long dd=(System.currentTimeMillis()-d.getTime())/DateUtils.DAY_IN_MILLIS;
        if(dd<7){
            String[] wk={"周日","周一","周二","周三","周四","周五","周六"};
            return wk[c.get(java.util.Calendar.DAY_OF_WEEK)-1];
        }
        // Older dates leave out the year only when it is the current year.
        String pat=c.get(java.util.Calendar.YEAR)==java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)?"MM/dd":"yyyy/MM/dd";
        return new java.text.SimpleDateFormat(pat,java.util.Locale.CHINA).format(d);
    }

    // ── 对外 ────────────────────────────────────────────────────────────
    public boolean inList(){ return listMode; }
    public boolean hasGroups(){ return !Groups.items.isEmpty(); }
    /**
     * onTabEnter only arms wantList; the actual choice is made in the Groups.load callback in
     * refresh.
     */
    public void onTabEnter(){ wantList=true; }
    /**
     * With no groups, showList falls back to openChat, so the list layer never appears empty.
     */
    public void showList(){
        if(convLayer==null) return;
        if(Groups.items.isEmpty()){ openChat(); return; }
        listMode=true; paintConvs(); convLayer.setVisibility(View.VISIBLE); col.setVisibility(View.GONE);
    }
    /**
     * openChat also starts polling, which does nothing if the loop is already running.
     */
    public void openChat(){
        listMode=false; wantList=false;
        if(convLayer!=null) convLayer.setVisibility(View.GONE);
        if(col!=null) col.setVisibility(View.VISIBLE);
        startPoll();
    }
    @Override public View view(){ return root; }

    // 停掉录音（按取消处理）和播放
    public static void releaseAudio(){
        // Works on current. A live recording is cancelled and its file deleted rather than sent,
        // and any playback stops.
        if(current==null) return;
        if(current.recording){ current.recCancel=true; current.stopVoice(); }
        current.stopPlay();
    }
    public void onPermResult(int code,int[] grant){
        // 91 is the request code ensureMic uses; other codes are ignored here.
        if(code!=91) return;
        // An empty grant array, as delivered when the request is interrupted, counts as denied.
        boolean ok=grant!=null&&grant.length>0&&grant[0]==android.content.pm.PackageManager.PERMISSION_GRANTED;
        if(ok) U.toast(act,"麦克风已开，按住下面的条就能说话");
        else   U.toast(act,"没给麦克风权限就录不了，可以到系统设置里再打开");
    }

    // ── 对话状态 ────────────────────────────────────────────────────────
    private final List<Msg> list = new ArrayList<>();

    /**
     * Forces an initial-style pull on the current screen, so it repaints even when nothing new
     * arrives; it is skipped if a pull is already running.
     */
    public static void notifyRefresh(){
        if(current!=null) current.pull(true);
    }

    // 预填输入框并切到对话层
    public void draft(String text){
        // Null or empty text does nothing and leaves the current layer; otherwise the chat layer
        // is shown and the caret placed at the end.
        if(text==null||text.isEmpty()) return;
        openChat();
        input.setText(text);
        input.setSelection(text.length());
        input.requestFocus();
    }

    /**
     * Each refresh reloads groups, opens a topic until one call succeeds, pulls, starts the loop
     * and redraws the linked-order bar.
     */
    @Override public void refresh(){
        // wantList 只在进 tab 后第一次加载时决定停在列表层还是对话层
        Groups.load(false,ok->{ if(!wantList) return; wantList=false; if(Groups.items.isEmpty()) openChat(); else showList(); });
        // opened becomes true only after chatOpenTopic succeeds. On error the pull still runs, and
        // the next refresh tries to open the topic again.
        if(!opened){
            Api.chatOpenTopic("App 咨询",new Api.Cb(){
                public void ok(JSONObject r){ opened=true; pull(true); }
                public void err(String m){ pull(true); }
            });
        }else pull(false);
        startPoll();
        paintLink();
    }

    // ── 轮询生命周期 ────────────────────────────────────────────────────
    private void startPoll(){
        if(pollTask!=null) return;   // 幂等：多次进来不叠定时器
        // The task never reposts itself; pull or the Groups.load callback calls scheduleNext, so
        // the loop continues only through those callbacks.
        pollTask=new Runnable(){ public void run(){
            // Once the activity is finishing the loop stops here instead of rescheduling.
            if(act.isFinishing()){ stopPoll(); return; }
            if(listMode){
                // 列表层只刷群列表
                Groups.load(true,ok->{ if(listMode&&ok) paintConvs(); scheduleNext(); });
            }else{
                pull(false);   // 自己会 scheduleNext
            }
        } };
        // The first tick always waits POLL_FG; later gaps come from nextGap.
        U.MAIN.postDelayed(pollTask,POLL_FG);
    }
    private void stopPoll(){
        if(pollTask!=null) U.MAIN.removeCallbacks(pollTask);
        pollTask=null;
    }
    private void scheduleNext(){
        // A null pollTask means the loop was stopped, so late callbacks from pull do not restart
        // it.
        if(pollTask==null||act.isFinishing()) return;
        // Removing before posting keeps at most one tick pending, even when a poll and a manual
        // pull both call scheduleNext.
        U.MAIN.removeCallbacks(pollTask);
        U.MAIN.postDelayed(pollTask, nextGap());
    }
    private int nextGap(){
        // One or two consecutive failures retry after 600 ms; from the third failure on the gap is
        // 4000 ms, until a success resets failStreak.
        if(failStreak>0) return failStreak>=3?POLL_SLOW:POLL_RETRY;
        if(!MainActivity.foreground) return POLL_BG;
        if(listMode) return 3000;
        // Tab index 3 counts as the chat tab here; in the foreground on any other tab the gap is
        // 1500 ms.
        return act.tabIndex()==3 ? POLL_FG : POLL_OTHER;
    }

    private void pull(boolean initial){
        // A skipped call still reschedules. scheduleNext removes the pending post first, so this
        // cannot double the loop.
        if(pullBusy){ Log.d("XLCHAT","skip(busy)"); scheduleNext(); return; }
        // After the activity finishes, no request is made and nothing is rescheduled.
        if(act.isFinishing()) return;
        pullBusy=true;
        Api.chatPull(lastId, new Api.Cb(){
            public void ok(JSONObject r){
                pullBusy=false; failStreak=0;
                JSONArray arr = r==null?null:r.optJSONArray("messages");
                int add = 0; long seen = lastId; boolean echoHit=false;
                // seen starts at lastId and rises with each accepted id, so any id not above the
                // highest taken so far is dropped. Example: with lastId 10 and ids 11, 13, 12, the
                // pull takes 11 and 13 and drops 12.
                if(arr!=null) for(int i=0;i<arr.length();i++){
                    JSONObject m = arr.optJSONObject(i); if(m==null) continue;
                    long id = m.optLong("id",0);
                    if(id<=seen) continue; seen = id;
                    // A missing sender is treated as staff, and every sender other than customer
                    // is stored as staff.
                    String who = Ord.s(m,"sender"); if(who.isEmpty()) who="staff";
                    String body = Ord.s(m,"body");
                    // 我们自己刚发出去的已经在本地回显了
                    if("customer".equals(who) && eatEcho(body,id)){ echoHit=true; continue; }
                    // Customer messages that eatEcho matched were skipped above; eatEcho updated
                    // the local copy's id and status instead of adding a second row.
                    Msg item = new Msg();
                    item.id = id; item.sender = "customer".equals(who)?"customer":"staff";
                    item.body = body;
                    item.at = Ord.s(m,"created_at");
                    unquote(item);                    // 引用内容拆出来单独显示
                    list.add(item); add++;
                }
                // lastId advances even when every new message was an echo, so echoes are not
                // fetched again.
                if(seen>lastId) lastId=seen;
                // Repaints on new messages, on an echo (a pending bubble turns into a sent one),
                // on an initial pull, or when nothing has been drawn yet, so the greeting appears
                // on first load.
                if(add>0||echoHit||initial||msgs.getChildCount()==0) paint();
                // chat_pull 只带消息正文，附件信息得单独拉
                if(add>0) syncAtt(false);
                // Rescheduled on every success path.
                scheduleNext();
            }
            public void err(String m){
                pullBusy=false; failStreak++;
                // A failed initial pull with nothing loaded replaces the greeting with a network
                // hint.
                if(initial&&list.isEmpty()){ msgs.removeAllViews(); msgs.addView(emptyTip("网络没连上，稍后再来一次")); }
                scheduleNext();               // 失败也要排下一跳，不然轮询就断了
            }
        });
    }

    // 从后往前找本地发出的那条：先按 id 对，再按原文对（只认还没对上 id 的）
    private boolean eatEcho(String body,long sid){
        // Walks from the newest message backwards and stops at the first match, so when the same
        // text was sent twice the later local copy is settled first.
        for(int i=list.size()-1;i>=0;i--){
            Msg m=list.get(i); if(!"customer".equals(m.sender)) continue;
            // A match by id wins when the server id is already known from the send reply.
            if(sid>0&&m.id==sid){ m.pending=0; m.failed=0; return true; }
            // A match by text compares the full raw text, quote prefix included, and only against
            // copies still pending or without an id, so an already confirmed copy with the same
            // text is not matched again.
            if(body.equals(rawOf(m)) && (m.pending==1||m.id==0)){
                // A zero server id leaves the local id unchanged.
                m.id = sid>0?sid:m.id; m.pending=0; m.failed=0; return true;
            }
        }
        return false;
    }

    // 真正要发到服务端的原文：有引用就带引用前缀，没引用就是 body
    private static String rawOf(Msg m){
        // The raw form is what deliver sends and pull returns, so unquote can split it back and
        // eatEcho can compare against it.
        if(m.quote!=null&&!m.quote.isEmpty())
            return Q_HEAD+m.quote+Q_SEP+m.body;
        return m.body;
    }
    // 从收到的原文里把引用块拆出来放进 quote 字段
    private static void unquote(Msg m){
        // Bodies without the head, or with the head but no separator, are left whole.
        if(m.body==null||!m.body.startsWith(Q_HEAD)) return;
        int k=m.body.indexOf(Q_SEP); if(k<0) return;
        // Example: "【引用】hi" followed by Q_SEP and "ok" gives quote "hi" and body "ok".
        m.quote = m.body.substring(Q_HEAD.length(),k);
        m.body  = m.body.substring(k+Q_SEP.length());
    }

    /**
     * attSyncAt is the time of the last syncAtt request that was actually sent.
     */
    private long attSyncAt = 0;
    /**
     * force skips the 5-second throttle. attSyncAt is stamped before the request, so a failed call
     * still blocks the next non-forced call for 5 seconds. A skipped call runs once the 5 seconds
     * have passed.
     */
    private final Runnable attLater=()->syncAtt(false);
    /**
     * The pending attLater is cancelled on every call, so at most one delayed sync is queued.
     * Example: a call 2000 ms after the last request posts attLater for 3000 ms, while a forced
     * call sends at once.
     */
    private void syncAtt(boolean force){
        long now=System.currentTimeMillis();
        U.MAIN.removeCallbacks(attLater);
        if(!force && now-attSyncAt<5000){ U.MAIN.postDelayed(attLater,5000-(now-attSyncAt)); return; } // 节流：最多 5 秒补拉一次
        attSyncAt=now;
        // Passes 100 through to Api.attachList, then matches each returned record to list by
        // msg_id; records with msg_id 0 or no matching message are ignored.
        Api.attachList(100,new Api.Cb(){
            public void ok(JSONObject r){
                // A missing items array ends the callback without hydrating images.
                JSONArray items=r==null?null:r.optJSONArray("items"); if(items==null) return;
                boolean changed=false;
                for(int i=0;i<items.length();i++){
                    JSONObject a=items.optJSONObject(i); if(a==null) continue;
                    long mid=a.optLong("msg_id",0);
                    for(Msg ms:list){
                        // The inner loop scans all of list for each record, so the cost grows with
                        // records times messages.
                        if(ms.id==mid&&mid!=0){
                            String kind=Ord.s(a,"kind"), nm=Ord.s(a,"name");
                            // changed tracks only kind and name; a size change alone updates the
                            // field without a repaint.
                            if(!kind.equals(ms.attKind)||!nm.equals(ms.attName)) changed=true;
                            // An empty kind is stored as file.
                            ms.attKind=kind.isEmpty()?"file":kind; ms.attName=nm; ms.attSize=a.optLong("size",0);
                        }
                    }
                }
                if(changed) paint();
                // hydrateImages runs after every successful sync, changed or not, because image
                // kinds may have just been filled in.
                hydrateImages();
            }
            public void err(String m){}
        });
    }

    // 图片数据不随消息下发，最近的图片（最多 8 张）单独补拉一次
    private void hydrateImages() {
        List<Msg> need = new ArrayList<>();
        // Scans from newest to oldest and stops at eight candidates, so older images are picked up
        // by later syncs once newer ones are marked queried.
        for (int i = list.size() - 1; i >= 0 && need.size() < 8; i--) {
            Msg m = list.get(i);
            // attQueried 防重复：拉过一次就不再拉（网络出错的下次再拉）
            if (m.id > 0 && m.dataUrl.isEmpty() && "image".equals(m.attKind) && !m.attQueried) {
                // attQueried is set before the request, so a second sync during the fetch does not
                // ask for the same image again.
                m.attQueried = true; need.add(m);
            }
        }
        for (Msg m : need) {
            Api.attachGet(m.id, new Api.Cb() {
                public void ok(JSONObject g) {
                    // The data field is taken as bare base64 and wrapped in a JPEG data URL.
                    String d = g == null ? "" : Ord.s(g, "data");
                    // An empty reply keeps attQueried true, so later syncs do not request that
                    // image again.
                    if (d.isEmpty()) return;
                    m.dataUrl = "data:image/jpeg;base64," + d; paint();
                }
                // Only a network error clears the flag, which lets a later sync retry.
                public void err(String x) { m.attQueried = false; }
            });
        }
    }

    // ── 发消息 ──────────────────────────────────────────────────────────
    private boolean busy=false;
    /**
     * A preset skips the input box; quick questions, favorites, picked orders and the results of
     * the wenku and font pages all arrive this way.
     */
    private void doSend(String preset){
        // Text is trimmed, so whitespace-only input sends nothing.
        String text = (preset==null? input.getText().toString() : preset).trim();
        if(text.isEmpty()) return;
        // busy allows one outgoing text message at a time; sendOnce clears it when the final
        // attempt succeeds or fails.
        if(busy){ U.toast(act,"上一条还在发，稍等一下"); return; }
        busy=true;
        // The input box is cleared only for typed text.
        if(preset==null) input.setText("");

        // The local copy gets pending 1 and a local time so it paints at once as sending; its id
        // stays 0 until the server replies.
        Msg m = new Msg(); m.body=text; m.sender="customer"; m.pending=1; m.at=nowIso();
        // The stored quote is the short form, cut at 40 chars, not the whole quoted message.
        if(quoting!=null){ m.quote=quoteShort(quoting); clearQuote(); } // 引用单独渲染，正文只留消息本身
        list.add(m); paint();

        // deliver gets the raw form, so the server receives the quote prefix and separator while
        // the local bubble keeps quote and body apart.
        deliver(m, rawOf(m), null, null, null, 0);
    }

    // 先按内容定话题（失败也照发），再发送
    private void deliver(Msg m,String body,String b64,String kind,String name,long size){
        // The topic call's outcome is ignored: both callbacks go on to the send, so a failing
        // topic call only delays it.
        Api.chatOpenTopic(topicOf(m.body,kind),new Api.Cb(){
            public void ok(JSONObject r){ sendOnce(m,body,b64,kind,name,size,0); }
            public void err(String e){ sendOnce(m,body,b64,kind,name,size,0); }
        });
    }
    private void sendOnce(Msg m,String body,String b64,String kind,String name,long size,int tryN){
        // size is cast to int for the API; files and pictures are capped at 3 MB before they get
        // here.
        Api.chatSendAtt(body,b64,kind,name,(int)size,new Api.Cb(){
            public void ok(JSONObject r){
                // busy is cleared first, so even an ok:false reply frees the composer.
                busy=false;
                // 后端有时返回 {"ok":false,"error":"..."}
                if(r!=null&&r.has("ok")&&!r.optBoolean("ok",false)){ fail(m,Ord.s(r,"error")); return; }
                // Reaching here means the reply had no ok field, or ok was true.
                m.pending=0; m.failed=0;
                long cand=r==null?0:r.optLong("id",0);
                // Without a positive id in the reply the message keeps id 0, and eatEcho adopts
                // the id when the same raw text comes back in a pull.
                if(cand>0) m.id=cand;
                // at is set when the message is created, so this only fills a value left empty.
                if(m.at.isEmpty()) m.at=nowIso();
                paint();
            }
            public void err(String msg){
                // 失败自动补发一次
                if(tryN<1){
                    // One automatic retry after 900 ms with tryN 1; a second error goes to fail.
                    // busy stays set during the wait.
                    U.MAIN.postDelayed(()->sendOnce(m,body,b64,kind,name,size,tryN+1),900);
                    return;
                }
                busy=false; fail(m,msg);
            }
        });
    }
    private void fail(Msg m,String msg){
        // The bubble then shows the resend hint, and retry is reachable by tapping it or from the
        // long-press menu.
        m.pending=0; m.failed=1; paint();
        U.toast(act,"没发出去："+msg+"（点气泡可重发）");
    }

    // 按消息内容的关键词定话题，附件按类型定
    private String topicOf(String text,String kind){
        // Attachments pick a topic by kind alone: image gets the picture topic, and audio and file
        // share the file topic.
        if(kind!=null&&!kind.isEmpty()) return "image".equals(kind)?"图片咨询":"文件咨询";
        // Keywords are checked in this order and the first hit wins, so a body with both homework
        // and price words maps to the homework topic. An empty result goes to chatOpenTopic as is.
        String t=text==null?"":text;
        if(t.contains("文库需求"))   return "文库选稿";
        if(t.contains("字迹选择"))   return "字迹确认";
        if(t.contains("关联订单"))   return "订单沟通";
        if(t.contains("教案"))      return "教案抄写";
        if(t.contains("作业")||t.contains("寒暑假")||t.contains("练习册")) return "作业抄写";
        if(t.contains("罚抄")||t.contains("检讨")||t.contains("保证书"))   return "罚抄抄写";
        if(t.contains("表格")||t.contains("施工")||t.contains("资料"))     return "工程表格";
        if(t.contains("文书")||t.contains("申请")||t.contains("汇报")||t.contains("心得")) return "文书抄写";
        if(t.contains("笔记")||t.contains("错题"))                  return "笔记抄写";
        if(t.contains("会议")||t.contains("纪要"))                  return "会议记录";
        if(t.contains("价格")||t.contains("多少钱")||t.contains("收费")||t.contains("报价")) return "价格咨询";
        // The single-char urgent keyword matches any text that contains it, so this check catches
        // more than the longer words beside it.
        if(t.contains("加急")||t.contains("急")||t.contains("多久")||t.contains("工期"))    return "加急下单";
        return "";
    }

    // ── 底栏模式切换 ────────────────────────────────────────────────────
    private TextView keyBtn(String s){
        // A fixed 36×40 dp box lines the icon buttons up with the 40 dp input height.
        TextView b = W.t(act,s,17,0xFF4B5563,false); b.setGravity(Gravity.CENTER);
        b.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act,36),U.dp(act,40)));
        b.setBackgroundColor(Color.TRANSPARENT); return b;
    }
    private void toggleMode(){
        // Any open panel closes first, so voice mode is never shown with a panel.
        hidePanel();
        if(mode==0){ mode=1; hideKeyboard(); ensureMic(); }       // 没给麦克风也照样进语音模式，只弹权限请求
        else        { mode=0; }
        applyMode();
        // The keyboard is shown only when returning to text mode; entering voice mode hid it
        // above.
        if(mode==0){ input.requestFocus(); showKeyboard(); }
    }
    private void applyMode(){
        // applyMode only sets views from mode and the input text; it never changes mode.
        boolean voice = mode==1;
        modeBtn.setText(voice?"⌨":"🔊");
        input.setVisibility(voice?View.GONE:View.VISIBLE);
        holdBtn.setVisibility(voice?View.VISIBLE:View.GONE);
        faceBtn.setVisibility(View.VISIBLE);   // 语音模式下表情钮也保留
        // send shows only in text mode with non-blank text, the same rule as the TextWatcher, and
        // plusBtn takes its place otherwise.
        boolean has = !voice && input.getText().toString().trim().length()>0;
        send.setVisibility(has?View.VISIBLE:View.GONE); plusBtn.setVisibility(has?View.GONE:View.VISIBLE);
    }

    // ── 面板（表情 / 功能）──────────────────────────────────────────────
    private LinearLayout panel;
    private int panelKind=0; // 0无 1表情 2功能
    /**
     * Opening a kind clears the panel and rebuilds it, so each open shows current contents.
     */
    private void togglePanel(int kind){
        // The same kind again closes the panel; a different kind replaces the contents without
        // hiding it.
        if(panelKind==kind){ hidePanel(); return; }
        hideKeyboard(); panelKind=kind; panel.removeAllViews();
        if(kind==1) buildFacePanel(); else buildPlusPanel();
        panel.setVisibility(View.VISIBLE);
    }
    private void hidePanel(){ panelKind=0; if(panel!=null) panel.setVisibility(View.GONE); }
    private void buildFacePanel(){
        // 每行固定列数
        final int COLS=8;
        // Emojis are laid out COLS per row; the 40 entries give five full rows, and a shorter last
        // row would spread its equal-weight cells across the width.
        for(int i=0;i<FACES.length;i+=COLS){
            LinearLayout r=W.row(act); W.mw(r);
            if(i>0) W.margin(r,0,U.dp(act,4),0,0);
            for(int k=i;k<i+COLS&&k<FACES.length;k++){
                TextView e=W.t(act,FACES[k],22,0xFF111827,false); e.setGravity(Gravity.CENTER);
                e.setIncludeFontPadding(false);
                e.setLayoutParams(new LinearLayout.LayoutParams(0,U.dp(act,42),1));
                final String f=FACES[k];
                U.tap(e,v->{
                    // The emoji goes in at the selection start, or at the end when there is no
                    // cursor, which getSelectionStart reports as -1.
                    int st=input.getSelectionStart(); String cur=input.getText().toString();
                    if(st<0) st=cur.length();
                    // Replacing the whole text fires the TextWatcher, so the send button appears
                    // after the first emoji.
                    input.setText(cur.substring(0,st)+f+cur.substring(st));
                    // The caret moves by the emoji's UTF-16 length, so surrogate pairs and
                    // variation selectors are stepped over whole.
                    input.setSelection(st+f.length());
                });
                r.addView(e);
            }
            panel.addView(r);
        }
    }
    /**
     * Eight tiles in two rows. onPlus matches on the label text, so a renamed label must be
     * renamed there too.
     */
    private void buildPlusPanel(){
        // 功能面板：两行，每行四格
        String[][] top=new String[][]{
            {"🖼","图片"},{"📷","拍摄"},{"⭐","收藏"},{"📄","文档"}
        };
        String[][] bot=new String[][]{
            {"📎","文件"},{"📚","逛文库"},{"\u270d\ufe0f","选字迹"},{"🔗","发订单"}
        };
        panel.addView(plusRow(top));
        LinearLayout r2=plusRow(bot); W.margin(r2,0,U.dp(act,6),0,0);
        panel.addView(r2);
    }
    private LinearLayout plusRow(String[][] items){
        LinearLayout r=W.row(act); W.mw(r);
        for(String[] it:items){
            LinearLayout c=W.col(act); c.setGravity(Gravity.CENTER_HORIZONTAL);
            c.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            c.setPadding(0,U.dp(act,4),0,U.dp(act,4));
            TextView e=W.t(act,it[0],22,0xFF111827,false); e.setGravity(Gravity.CENTER);
            e.setIncludeFontPadding(false);
            e.setBackground(W.round(act,0xFFFFFFFF,14));
            e.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act,50),U.dp(act,50)));
            c.addView(e);
            TextView l=W.t(act,it[1],11,0xFF4B5563,false); l.setGravity(Gravity.CENTER);
            W.margin(l,0,U.dp(act,4),0,0); c.addView(l);
            // The whole cell, not just the icon, is the tap target.
            final String k=it[1]; U.tap(c,v->onPlus(k));
            r.addView(c);
        }
        return r;
    }
    private void onPlus(String key){
        // Picker actions hide the panel here; favorites, wenku, fonts and orders hide it inside
        // their own methods.
        switch(key){
            case "图片": hidePanel(); pickPic(); break;
            // 1600 and 72 are passed to Picker with the same values pickPic uses.
            case "拍摄": hidePanel(); Picker.takePhoto(act,1600,72,picCb()); break;
            case "收藏": showFav(); break;
            case "文档": hidePanel(); pickDoc(); break;
            case "文件": hidePanel(); pickAny(); break;
            case "逛文库": showWenku(); break;
            case "选字迹": showFonts(); break;
            case "发订单": showOrders(); break;
        }
    }

    // ── 录音：按住说话 / 上滑取消 / 松开发送 ─────────────────────────────
    private boolean micGranted(){
        // checkSelfPermission is an Activity method from API 23 on.
        return act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED;
    }
    private boolean ensureMic(){
        // Without permission this asks and returns false, so the first press only brings up the
        // dialog and recording starts on a later press.
        if(micGranted()) return true;
        // Request code 91 must match the check in onPermResult.
        act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},91);
        U.toast(act,"按一下「允许」，然后长按就能录了");
        return false;
    }
    private void startVoice(){
        if(!ensureMic()) return;
        // Devices without a microphone feature are refused before any recorder is built.
        if(!act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){ U.toast(act,"这台设备没有麦克风"); return; }
        // Playback stops first, so recording and playback never run together.
        stopPlay();
        MediaRecorder r=null;
        try{
            File dir=new File(act.getCacheDir(),"voice");
            // The voice folder in the cache dir is created on demand; cancelled and too-short
            // clips are deleted from it by stopVoice.
            if(!dir.exists()) dir.mkdirs();
            File f=new File(dir,"v_"+System.currentTimeMillis()+".m4a");
            // The constructor that takes a context exists from Android S; older versions use the
            // no-arg one.
            r=Build.VERSION.SDK_INT>=Build.VERSION_CODES.S? new MediaRecorder(act) : new MediaRecorder();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioChannels(1);
            // Mono AAC at 16 kHz and 32 kbps in an MPEG-4 container, matching the .m4a name and
            // the audio/mp4 data URL used when sending.
            r.setAudioSamplingRate(16000);
            r.setAudioEncodingBitRate(32000);
            r.setOutputFile(f.getAbsolutePath());
            // prepare must follow all the setters and come before start; either can throw, which
            // lands in the catch.
            r.prepare();
            r.start();
            // Fields are set only after start succeeds, so the catch can tell a half-built
            // recorder (r) from one already handed to rec.
            rec=r; recFile=f; recording=true; recCancel=false;
            recStart=System.currentTimeMillis();
            overlayTitle.setText("松开发送");
            overlaySub.setText("上滑取消 · 最长 60 秒");
            // The overlay appears only once recording has really started.
            overlay.setVisibility(View.VISIBLE);
            startTick();
        }catch(Throwable t){
            // 还没交给 rec 的录音器在这里释放，不然 cleanupRec 管不到
            if(r!=null&&r!=rec){ try{ r.release(); }catch(Throwable e){} }
            // cleanupRec also clears rec and recFile if they still hold anything.
            cleanupRec();
            overlay.setVisibility(View.GONE);
            // A null exception message is replaced with a busy-microphone hint.
            String why=t.getMessage()==null?"麦克风被别的应用占着":t.getMessage();
            U.toast(act,"录音启动失败："+why);
        }
    }
    // 每 200ms 刷新浮层上的时长，到上限自动发送
    private void startTick(){
        // Any earlier tick is removed, so only one timer drives the overlay.
        if(recTick!=null) ui.removeCallbacks(recTick);
        recTick=new Runnable(){ public void run(){
            // Once recording is false the runnable ends without reposting; stopVoice also removes
            // it.
            if(!recording) return;
            long ms=System.currentTimeMillis()-recStart;
            // The cap sends through stopVoice like a normal release. recCancel still applies, so a
            // clip held above the cancel line at 60 s is dropped.
            if(ms>=REC_MAX_MS){
                U.toast(act,"最长 60 秒，这条已经帮你发了");
                stopVoice(); return;
            }
            overlayTitle.setText(recCancel?"松开手指，取消发送":"松开发送");
            // fmtDur gets whole seconds, so the label reads 0″ during the first second.
            overlaySub.setText(fmtDur((int)(ms/1000))+" · 上滑取消");
            // A 200 ms period keeps the shown seconds at most 200 ms behind.
            ui.postDelayed(recTick,200);
        } };
        ui.postDelayed(recTick,200);
    }
    private void stopVoice(){
        // When not recording only the overlay is hidden; this covers a press whose start failed.
        if(!recording){ overlay.setVisibility(View.GONE); return; }
        // recording is cleared before anything else so the tick and trackCancel stop reacting.
        recording=false;
        if(recTick!=null){ ui.removeCallbacks(recTick); recTick=null; }
        overlay.setVisibility(View.GONE);
        long ms=System.currentTimeMillis()-recStart;
        // cancel and f are copied before cleanupRec nulls the fields.
        boolean cancel=recCancel;
        File f=recFile;
        // MediaRecorder.stop throws when no valid audio was captured, as after a very short press;
        // the error is swallowed and the length checks below decide.
        try{ if(rec!=null) rec.stop(); }catch(Throwable e){}
        cleanupRec();
        // A cancelled clip is deleted and nothing is sent.
        if(cancel){ deleteQuiet(f); U.toast(act,"已取消"); return; }
        // A clip must last at least REC_MIN_MS and the file must be at least 800 bytes; failing
        // either deletes it with a too-short toast.
        if(ms>=REC_MIN_MS && f!=null && f.exists() && f.length()>=800){
            // Seconds are rounded and never below 1: 1400 ms gives 1 and 1600 ms gives 2.
            int sec=Math.max(1,Math.round(ms/1000f));
            String b64; long size;
            // The whole file is read into memory and encoded; a read error deletes the file and
            // sends nothing.
            try{ b64=b64Of(f); size=f.length(); }
            catch(Throwable e){ deleteQuiet(f); U.toast(act,"录音读不出来，再试一次"); return; }
            Msg m=new Msg();
            m.sender="customer";
            // The body carries the seconds, so durOf and previewOf can show a length for pulled
            // copies that have no dur.
            m.body="[语音] "+sec+"″";
            m.at=nowIso();
            m.pending=1;
            m.attKind="audio";
            // The attachment name embeds voice-Ns, the second source durOf reads.
            m.attName="voice-"+sec+"s-"+System.currentTimeMillis()+".m4a";
            m.attSize=size;
            m.dur=sec;
            // The recorded file is kept as localPath, so playVoice plays it without decoding the
            // data URL.
            m.localPath=f.getAbsolutePath();
            m.dataUrl="data:audio/mp4;base64,"+b64;
            // Voice goes straight to deliver and neither checks nor sets busy.
            list.add(m); paint();
            // The body is sent as is, without a quote prefix; an active quote stays in the bar for
            // the next text.
            deliver(m,m.body,b64,"audio",m.attName,size);
            return;
        }
        deleteQuiet(f);
        U.toast(act,"说话时间太短");
    }
    /**
     * Sets the cancel flag outright, unlike trackCancel, which clears it again when the finger
     * comes back down.
     */
    private void cancelVoice(){
        if(!recording) return;
        recCancel=true;
        overlayTitle.setText("松开手指，取消发送");
    }
    // 手指上移超过 64dp 进入取消状态
    private void trackCancel(MotionEvent e){
        if(!recording) return;
        // dy is positive when the finger moves up, since screen y grows downward. Past 64 dp the
        // clip is marked cancelled, and moving back below clears it.
        float dy=recDownY-e.getRawY();
        boolean c=dy>U.dp(act,64);
        // The title changes only when the state flips; the tick also refreshes it every 200 ms.
        if(c!=recCancel){
            recCancel=c;
            overlayTitle.setText(c?"松开手指，取消发送":"松开发送");
        }
    }
    private void cleanupRec(){
        if(rec!=null){
            // reset and then release, each guarded, so a recorder in an error state still gets
            // released.
            try{ rec.reset(); }catch(Throwable e){}
            try{ rec.release(); }catch(Throwable e){}
        }
        rec=null; recFile=null;
    }
    private static void deleteQuiet(File f){
        try{ if(f!=null&&f.exists()) f.delete(); }catch(Throwable e){}
    }
    private static String b64Of(File f) throws Exception{
        // The buffer is sized from the file length, so the file must fit in an int-sized array.
        byte[] raw=new byte[(int)f.length()];
        try(FileInputStream in=new FileInputStream(f)){
            int off=0;
            // read may return fewer bytes than asked, so the loop keeps reading until the buffer
            // is full or the stream ends.
            while(off<raw.length){
                int n=in.read(raw,off,raw.length-off);
                if(n<=0) break;
                off+=n;
            }
        }
        // NO_WRAP keeps the base64 on one line, as needed inside a data URL.
        return Base64.encodeToString(raw,Base64.NO_WRAP);
    }

    // ── 选取（图片/视频/文档/任意文件）──────────────────────────────────
    private Picker.Batch picCb(){
        return new Picker.Batch(){
            public void done(List<Picker.Pic> pics){
                // Only the first picked item is used.
                if(pics.isEmpty()) return;
                Picker.Pic p=pics.get(0);
                boolean video=p.mime!=null&&p.mime.startsWith("video/");
                // 3145728 bytes is 3 × 1024 × 1024; oversized picks are refused before any message
                // is created.
                if(p.size>3145728L){   // 3MB
                    U.toast(act,video
                            ? "视频太大了（"+fmtSize(p.size)+"，上限 3MB），剪短一点或者截图发"
                            : "图片太大了（超过 3MB），换一张或裁小一点");
                    return;
                }
                Msg m=new Msg();
                m.sender="customer"; m.at=nowIso(); m.pending=1;
                // Video is sent as a file attachment and never goes through OCR.
                m.attKind=video?"file":"image";
                m.attName=p.name; m.attSize=p.size; m.dataUrl=p.dataUrl;
                if(video){
                    m.body="[视频] "+p.name;
                    list.add(m); paint();
                    deliver(m,m.body,p.b64,"file",p.name,p.size);
                    return;
                }
                // 图片先识别字数，写进正文再发
                U.toast(act,"正在认图片里的字…");
                // The message is added to list only in the OCR callback, so nothing shows until
                // OCR answers.
                Ocr.words(p.b64,1600,(words,text)->{
                    m.body="[图片] "+p.name;
                    m.ocrWords=words;
                    // Example: 240 words adds a second body line with the count, which ocrLine
                    // later pulls out as the image caption; 0 words adds nothing.
                    if(words>0) m.body=m.body+"\n🔤 图里约 "+words+" 字";
                    list.add(m); paint();
                    deliver(m,m.body,p.b64,"image",p.name,p.size);
                });
            }
            public void err(String msg){ U.toast(act,msg); }
        };
    }
    private void pickPic(){ Picker.pickImages(act,1,1600,72,picCb()); }
    private void pickDoc(){ Picker.pickDoc(act,docCb()); }
    private void pickAny(){ Picker.pickAny(act,docCb()); }
    private Picker.Batch docCb(){
        return new Picker.Batch(){
            public void done(List<Picker.Pic> pics){
                if(pics.isEmpty()) return;
                Picker.Pic p=pics.get(0);
                // The same 3 MB cap as pictures.
                if(p.size>3145728L){ U.toast(act,"文件超过 3MB，压缩一下再发，或让客服发邮箱"); return; }
                U.toast(act,"正在数页数和字数…");
                // 后台解析页数/字数，回主线程发送
                U.io(()->{
                    FileMeta fm=new FileMeta();
                    try{
                        // The base64 is decoded back into bytes on the io thread for FileMeta; any
                        // failure keeps the empty FileMeta made above.
                        byte[] raw=Base64.decode(p.b64,Base64.DEFAULT);
                        fm=FileMeta.of(p.name,p.mime,raw);
                    }catch(Throwable e){}
                    // ff is a final copy so the lambda can capture it.
                    FileMeta ff=fm;
                    // sendFile runs back on the UI thread, since it touches list and views.
                    U.ui(()->sendFile(p,ff));
                });
            }
            public void err(String msg){ U.toast(act,msg); }
        };
    }
    private void sendFile(Picker.Pic p,FileMeta fm){
        String body="[文件] "+p.name;
        // The meta line becomes a second body line only when FileMeta produced one.
        String line=fm==null?"":fm.line();
        if(!line.isEmpty()) body=body+"\n"+line;
        Msg m=new Msg();
        m.sender="customer"; m.body=body; m.at=nowIso(); m.pending=1;
        // meta lets fileCard show the measured label and description; pulled file messages have no
        // meta and fall back to the extension.
        m.attKind="file"; m.attName=p.name; m.attSize=p.size; m.meta=fm;
        list.add(m); paint();
        deliver(m,body,p.b64,"file",p.name,p.size);
    }
    private void dlAtt(Msg m){
        // Without a server id there is nothing to fetch.
        if(m.id<=0){ U.toast(act,"这条还没发成功，等会儿再点"); return; }
        U.toast(act,"正在取文件…");
        Api.attachGet(m.id,new Api.Cb(){
            public void ok(JSONObject r){
                String d=r==null?"":Ord.s(r,"data");
                if(d.isEmpty()){ U.toast(act,"附件是空的"); return; }
                String nm=W.nz(m.attName,"文件");
                // U.saveFile's result is either a path or text starting with err:, whose prefix is
                // stripped for the toast.
                String path=U.saveFile(act,nm,Picker.mimeOf(nm),d);
                if(path.startsWith("err:")){ U.toast(act,path.substring(4)); return; }
                U.toast(act,"已保存到："+path);
                U.openFile(act,path,Picker.mimeOf(nm));
            }
            public void err(String msg){ U.toast(act,"下载失败："+msg); }
        });
    }

    // ── 文库 / 字迹 / 订单 ──────────────────────────────────────────────
    private void showWenku(){
        hidePanel(); hideKeyboard();
        act.startActivityForResult(new Intent(act,WenkuActivity.class),RC_WENKU);
    }
    private void showFonts(){
        hidePanel(); hideKeyboard();
        Intent i=new Intent(act,FontActivity.class);
        // The linked order number set by paintLink is passed along when there is one.
        if(linkOrd!=null&&linkOrd.no!=null&&!linkOrd.no.isEmpty()) i.putExtra("no",linkOrd.no);
        act.startActivityForResult(i,RC_FONT);
    }
    // 文库 / 字迹页选完回来，把结果当消息发出去
    public void onPick(int code,String msg){
        // Page results reach the chat only as text: after switching to the chat layer the returned
        // message is sent like a preset through doSend.
        if(msg==null||msg.isEmpty()) return;
        if(code!=RC_WENKU&&code!=RC_FONT) return;
        openChat();
        doSend(msg);
    }
    private void showOrders(){
        hidePanel();
        List<Ord> live=new ArrayList<>();
        // Only orders that are writing or waiting on the customer are offered; grabbed orders,
        // which paintLink accepts, are not listed here.
        for(Ord o:act.orders) if(o.writing()||o.waitingMe()) live.add(o);
        if(live.isEmpty()){ U.toast(act,"现在没有进行中的订单，下单后再来关联"); return; }
        Sheet sh=new Sheet(act,"把订单发到会话","客服看到订单号就能对上这一单，不用你再报一遍。");
        for(Ord o:live){
            sh.add(optRow(o.no+" · "+W.nz(o.sub,o.cat),Ord.money(o.price)+" · "+Dict.statusOf(o.status),v->{
                sh.dismiss();
                // The order goes out as preset text from Wenku.orderMsg, which row draws as a link
                // card when it matches RE_LINK.
                doSend(Wenku.orderMsg(o.no));
            }));
        }
        sh.cancel(); sh.show();
    }
    // 顶部关联订单条：取第一张进行中的订单
    private void paintLink(){
        // Rebuilt from act.orders on every refresh.
        linkBar.removeAllViews();
        Ord top=null;
        for(Ord o:act.orders){
            // The first order in act.orders that is writing, grabbed or waiting on the customer
            // wins.
            if(o.writing()||o.grabbed()||o.waitingMe()){ top=o; break; }
        }
        // linkOrd becomes null when none qualifies, and showFonts then passes no order number.
        linkOrd=top;
        if(top==null){ linkBar.setVisibility(View.GONE); return; }
        linkBar.setVisibility(View.VISIBLE);
        final Ord t=top;
        TextView ic=W.t(act,"🔗",12,0xFF0F766E,false);
        linkBar.addView(ic);
        TextView tx=W.t(act,"本会话关联 "+W.nz(t.no,"订单")+" · "+W.nz(t.sub,t.cat)+" · "+Dict.statusOf(t.status),11.5f,0xFF115E59,true);
        tx.setSingleLine(true); tx.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); tp.leftMargin=U.dp(act,6);
        tx.setLayoutParams(tp);
        linkBar.addView(tx);
        TextView go=W.t(act,"查看 ›",11.5f,0xFF0F766E,true);
        linkBar.addView(go);
        // The whole bar opens the order page by id.
        U.tap(linkBar,v->{
            Intent i=new Intent(act,OrderActivity.class);
            i.putExtra("id",t.id);
            act.startActivity(i);
        });
    }

    // ── 长按菜单 / 多选 ─────────────────────────────────────────────────
    private final Set<Msg> picked = Collections.newSetFromMap(new IdentityHashMap<Msg, Boolean>());
    /**
     * The menu acts on the given Msg instance; cards pass a temporary Msg built from their value,
     * so quote, copy and favorite work on that text.
     */
    private void longMenu(Msg m){
        Sheet sh = new Sheet(act,"这条消息",null);
        sh.add(menuRow("❝ 引用",v->{ sh.dismiss(); startQuote(m); }));
        sh.add(menuRow("📋 复制",v->{ sh.dismiss(); copy(m); }));
        sh.add(menuRow("↗ 转发",v->{ sh.dismiss(); forward(m); }));
        sh.add(menuRow("🔤 翻译",v->{ sh.dismiss(); translate(m); }));
        sh.add(menuRow("⭐ "+(isFav(m)?"取消收藏":"收藏"),v->{ sh.dismiss(); toggleFav(m); }));
        sh.add(menuRow("☑ 多选",v->{ sh.dismiss(); enterMulti(m); }));
        // Resend is offered only for failed messages.
        if(m.failed==1) sh.add(menuRow("↻ 重新发送",v->{ sh.dismiss(); retry(m); }));
        sh.cancel(); sh.show();
    }
    private View menuRow(String label,View.OnClickListener tap){
        TextView t=W.t(act,label,14.5f,0xFF111827,false);
        t.setPadding(0,U.dp(act,12),0,U.dp(act,12)); W.mw(t);
        U.tap(t,tap); return t;
    }
    private String quoteShort(Msg m){
        String b=m.body==null?"":m.body.replace("\n"," ").trim();
        // A message with no text falls back to a kind tag and the file name.
        if(b.isEmpty()&&!m.attName.isEmpty()) b="["+("image".equals(m.attKind)?"图片":"文件")+"] "+m.attName;
        // Example: a 50-char body becomes its first 40 chars and an ellipsis; the 40 counts UTF-16
        // units.
        return b.length()>40?b.substring(0,40)+"…":b;
    }
    private void startQuote(Msg m){
        quoting=m; quoteText.setText("引用："+quoteShort(m));
        quoteBar.setVisibility(View.VISIBLE);
        // Quoting forces text mode, so the input is visible for the reply.
        if(mode==1){ mode=0; applyMode(); }
        hidePanel(); input.requestFocus(); showKeyboard();
    }
    private void clearQuote(){ quoting=null; quoteBar.setVisibility(View.GONE); }
    private void copy(Msg m){
        try{
            android.content.ClipboardManager cm=(android.content.ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE);
            if(cm==null) return;
            cm.setPrimaryClip(android.content.ClipData.newPlainText("青禾抄写",m.body==null?"":m.body));
            U.toast(act,"已复制");
        }catch(Throwable t){ U.toast(act,"复制不了，手动选一下吧"); }
    }
    private void forward(Msg m){
        try{
            Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT,m.body==null?"":m.body);
            act.startActivity(Intent.createChooser(i,"转发到"));
        }catch(Throwable t){ U.toast(act,"这台手机没有可转发的应用"); }
    }
    private void translate(Msg m){
        U.translate(act, m.body);
    }

    private void enterMulti(Msg m){
        // picked is an identity set, so two messages with equal text are selected separately;
        // multi-select starts with only the pressed message.
        multi=true; picked.clear(); if(m!=null) picked.add(m);
        paintMultiBar(); paint();
    }
    /**
     * Leaving clears the selection and repaints without checkboxes.
     */
    private void exitMulti(){ multi=false; picked.clear(); multiBar.setVisibility(View.GONE); paint(); }
    /**
     * The bar is rebuilt on every toggle so its count stays current.
     */
    private void paintMultiBar(){
        multiBar.removeAllViews(); multiBar.setVisibility(View.VISIBLE);
        TextView n=W.t(act,"已选 "+picked.size()+" 条",13,0xFF111827,true);
        n.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        multiBar.addView(n);
        multiBar.addView(smallBtn("转发",v->{
            if(picked.isEmpty()){ U.toast(act,"先选几条"); return; }
            StringBuilder sb=new StringBuilder();
            // Walking list rather than picked keeps the forwarded text in chat order, joined by
            // blank lines.
            for(Msg m:list) if(picked.contains(m)) sb.append(m.body==null?"":m.body).append("\n\n");
            try{
                Intent i=new Intent(Intent.ACTION_SEND); i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT,sb.toString().trim());
                act.startActivity(Intent.createChooser(i,"转发到"));
            }catch(Throwable t){ U.toast(act,"没有可转发的应用"); }
        }));
        multiBar.addView(smallBtn("复制",v->{
            if(picked.isEmpty()){ U.toast(act,"先选几条"); return; }
            StringBuilder sb=new StringBuilder();
            // Copy joins with single line breaks, unlike forward.
            for(Msg m:list) if(picked.contains(m)) sb.append(m.body==null?"":m.body).append("\n");
            try{
                android.content.ClipboardManager cm=(android.content.ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE);
                if(cm!=null) cm.setPrimaryClip(android.content.ClipData.newPlainText("青禾抄写",sb.toString().trim()));
                U.toast(act,"已复制 "+picked.size()+" 条");
            }catch(Throwable t){}
        }));
        multiBar.addView(smallBtn("取消",v->exitMulti()));
    }
    private TextView smallBtn(String label,View.OnClickListener tap){
        TextView b=W.t(act,label,13,0xFF0F766E,true);
        b.setBackground(W.roundStroke(act,0xFFFFFFFF,10,0xFFE6EBEA));
        b.setPadding(U.dp(act,13),U.dp(act,7),U.dp(act,13),U.dp(act,7));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.leftMargin=U.dp(act,8);
        b.setLayoutParams(p); U.tap(b,tap); return b;
    }

    // ── 收藏（本地 SharedPreferences，按行存）────────────────────────────
    private android.content.SharedPreferences favSp(){
        // Favorites live under the items key as newline-separated text.
        return act.getSharedPreferences("xl_chat_fav",Context.MODE_PRIVATE);
    }
    private java.util.List<String> favList(){
        java.util.List<String> out=new java.util.ArrayList<>();
        String raw=favSp().getString("items","");
        if(raw==null||raw.isEmpty()) return out;
        // Blank pieces are skipped, including the empty one after the trailing newline.
        for(String s:raw.split("\n")) if(!s.trim().isEmpty()) out.add(s);
        return out;
    }
    private boolean isFav(Msg m){
        String b=m.body==null?"":m.body; if(b.isEmpty()) return false;
        // Matching flattens the body the same way toggleFav does; stored entries never contain
        // line breaks, so the newline split stays exact.
        return favList().contains(b.replace("\n"," ").trim());
    }
    private void toggleFav(Msg m){
        // The flattened text is the stored form.
        String b=(m.body==null?"":m.body).replace("\n"," ").trim();
        if(b.isEmpty()){ U.toast(act,"这条没有可以收藏的文字"); return; }
        java.util.List<String> l=favList();
        if(l.contains(b)){ l.remove(b); U.toast(act,"已取消收藏"); }
        else{
            // New favorites go to the front and the list is trimmed from the end, so the oldest
            // fall out first.
            l.add(0,b);
            while(l.size()>50) l.remove(l.size()-1);              // 最多留 50 条
            U.toast(act,"已收藏，下次在 ＋ 里能找到");
        }
        // The whole list is rewritten on each change; apply saves it asynchronously.
        StringBuilder sb=new StringBuilder();
        for(String s:l) sb.append(s).append("\n");
        favSp().edit().putString("items",sb.toString()).apply();
    }
    private void showFav(){
        hidePanel();
        java.util.List<String> l=favList();
        if(l.isEmpty()){ U.toast(act,"还没有收藏。长按任意一条消息，选「收藏」就能存下来"); return; }
        Sheet sh=new Sheet(act,"我的收藏","点一条直接发到会话里。");
        for(String s:l){
            // Titles over 34 chars are cut for display, but a tap sends the full stored text.
            String shown=s.length()>34?s.substring(0,34)+"…":s;
            sh.add(optRow(shown,"点一下发出去",v->{ sh.dismiss(); doSend(s); }));
        }
        sh.cancel(); sh.show();
    }
    private View optRow(String title,String sub,View.OnClickListener tap){
        LinearLayout row=W.col(act);
        row.setBackground(W.roundStroke(act,0xFFF7FAF9,12,0xFFE6EBEA));
        row.setPadding(U.dp(act,13),U.dp(act,12),U.dp(act,13),U.dp(act,12));
        W.margin(row,0,U.dp(act,9),0,0); W.mw(row);
        row.addView(W.t(act,title,14,0xFF111827,true));
        TextView s=W.t(act,sub,11.5f,0xFF9CA3AF,false);
        W.margin(s,0,U.dp(act,4),0,0); row.addView(s);
        U.tap(row,tap); return row;
    }

    // ── 渲染 ────────────────────────────────────────────────────────────
    private void paint(){
        // Each call clears msgs and recreates every row, so views keep no state between paints.
        msgs.removeAllViews();
        // An empty list shows a day label and the fixed greeting, which is also the first paint
        // before any pull returns messages.
        if(list.isEmpty()){ msgs.addView(dayTip("今天")); msgs.addView(staffHello()); return; }
        String day="";
        for(Msg m:list){
            // The first ten chars of at (the yyyy-MM-dd part) decide the day, and a day label goes
            // in whenever it changes from the previous message; shorter at values get no label.
            String d = m.at.length()>=10? m.at.substring(0,10):"";
            if(!d.isEmpty() && !d.equals(day)){ day=d; msgs.addView(dayTip(d)); }
            msgs.addView(row(m));
        }
        // The scroll is posted so it runs after the new rows are laid out; run directly it would
        // use the old height.
        scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));
    }

    private View row(final Msg m){
        // mine decides alignment, colors and which cards can be drawn.
        boolean mine="customer".equals(m.sender);

        // 固定格式的消息渲染成卡片
        if(!mine){
            // Invite and done cards are matched only on staff messages, so a customer typing the
            // same text gets a plain bubble.
            Matcher mi=RE_INV.matcher(m.body==null?"":m.body);
            // parseLong returns 0 on bad input.
            if(mi.find()) return withMulti(m,invCard(parseLong(mi.group(1)),m.at),false);
            Matcher md=RE_DONE.matcher(m.body==null?"":m.body);
            if(md.find()) return withMulti(m,doneCard(md.group(1),m.at),false);
        }
        // Link, wenku and font cards apply to both sides, drawn left or right by mine.
        Matcher ml=RE_LINK.matcher(m.body==null?"":m.body);
        if(ml.find()) return withMulti(m,plainCard("🔗","关联订单",ml.group(1),m.at,mine),mine);
        Matcher mw=RE_WENKU.matcher(m.body==null?"":m.body);
        if(mw.find()) return withMulti(m,plainCard("📚","文库需求",mw.group(1),m.at,mine),mine);
        Matcher mf=RE_FONT.matcher(m.body==null?"":m.body);
        if(mf.find()) return withMulti(m,plainCard("\u270d\ufe0f","字迹要求",mf.group(1),m.at,mine),mine);

        // 普通气泡
        LinearLayout wrap = W.row(act); W.mw(wrap);
        // Bubbles are spaced by a bottom margin; cards use top margins instead.
        W.margin(wrap,0,0,0,U.dp(act,11));
        wrap.setGravity((mine?Gravity.END:Gravity.START)|Gravity.BOTTOM);

        // The customer avatar shows the first char of Api.name.
        TextView av = W.t(act, mine? avLetter():"🍐", 15, mine?0xFF4B5563:0xFF115E59, false);
        av.setGravity(Gravity.CENTER);
        av.setBackground(mine? W.roundStroke(act,0xFFFFFFFF,9,0xFFE6EBEA) : W.round(act,0xFFE6F5F2,9));
        LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(U.dp(act,28),U.dp(act,28));
        if(mine) ap.leftMargin=U.dp(act,8); else ap.rightMargin=U.dp(act,8); av.setLayoutParams(ap);

        LinearLayout cc = W.col(act);
        cc.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        cc.setGravity(mine?Gravity.END:Gravity.START);

        LinearLayout box = W.col(act);
        if(mine) box.setBackground(W.radii(act,0xFF0F766E, 14,14,5,14));          // 自己这边的角收尖
        else   { GradientDrawable g=W.radii(act,0xFFFFFFFF, 14,14,14,5); g.setStroke(Math.max(1,U.dp(act,0.7f)),0xFFE6EBEA); box.setBackground(g); }
        box.setPadding(U.dp(act,12),U.dp(act,9),U.dp(act,12),U.dp(act,9));
        box.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // 引用块：正文上面单独渲染一块
        if(m.quote!=null&&!m.quote.isEmpty()){
            TextView q=W.t(act,m.quote,12,mine?0xCCFFFFFF:0xFF9CA3AF,false);
            q.setMaxLines(2); q.setEllipsize(TextUtils.TruncateAt.END);
            q.setLineSpacing(U.dp(act,3),1f);
            q.setBackground(W.round(act,mine?0x26FFFFFF:0xFFF3F6F5,7));
            q.setPadding(U.dp(act,8),U.dp(act,5),U.dp(act,8),U.dp(act,5));
            q.setMaxWidth((int)(act.getResources().getDisplayMetrics().widthPixels*0.62f));
            W.margin(q,0,0,0,U.dp(act,6)); box.addView(q);
        }
        // Exactly one content branch runs: audio, an image with data, a file, or text; an image
        // whose data is not loaded yet falls to the text branch with a loading label.
        boolean isImg= "image".equals(m.attKind), isFile="file".equals(m.attKind), isAudio="audio".equals(m.attKind);
        if(isAudio){
            // 语音条：点了切播放/停止，正在播的那条图标和条纹不一样
            final int sec=durOf(m);
            // on is fixed at paint time; playFile and stopPlay both repaint, so it follows
            // playback.
            final boolean on=(m==playing);
            LinearLayout vb=W.row(act); vb.setGravity(Gravity.CENTER_VERTICAL);
            // Width grows 6 dp per second from 52 dp and stops at 168 dp: 10 s gives 112 dp, and
            // from 20 s on it stays at 168.
            int wmin=U.dp(act,Math.min(52+sec*6,168));            // 时长越长越宽，有上限
            vb.setMinimumWidth(wmin); vb.setPadding(0,U.dp(act,1),0,U.dp(act,1));
            TextView ic=W.t(act,on?"❚❚":"🔊",on?12:15,mine?0xFFFFFFFF:0xFF0F766E,false);
            ic.setIncludeFontPadding(false);
            vb.addView(ic);
            TextView bar=W.t(act,on?"▰▰▰▰":"▰▰▰",12,mine?0x99FFFFFF:0xFF9DB5B0,false);
            bar.setIncludeFontPadding(false); W.margin(bar,U.dp(act,6),0,0,0); vb.addView(bar);
            TextView du=W.t(act,sec+"″",11.5f,mine?0xD9FFFFFF:0xFF9CA3AF,false);
            W.margin(du,U.dp(act,7),0,0,0); vb.addView(du);
            U.tap(vb,v->playVoice(m));
            box.addView(vb);
        }
        else if(isImg && !m.dataUrl.isEmpty()){
            ImageView iv=new ImageView(act);
            // The image takes 52% of the screen width in a 4:3 box, and CENTER_CROP fills it.
            int w=(int)(act.getResources().getDisplayMetrics().widthPixels*0.52f);
            iv.setLayoutParams(new LinearLayout.LayoutParams(w,w*3/4));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackground(W.round(act,0xFFF0F4F3,10));
            U.loadImage(iv,m.dataUrl);
            final String du=m.dataUrl; U.tap(iv,v->zoom(du));
            box.addView(iv);
            // 图里识别出的字数那一行，没有就不显示
            String ol=ocrLine(m.body);
            // Images show the OCR caption from the body instead of the body text itself.
            if(!ol.isEmpty()){
                TextView ow=W.t(act,ol,10.5f,mine?0xB3FFFFFF:0xFF9CA3AF,false);
                W.margin(ow,0,U.dp(act,5),0,0); box.addView(ow);
            }
        }else if(isFile){
            box.addView(fileCard(m,mine));
        }else{
            TextView t=W.t(act,isImg?"🖼 图片加载中…":m.body,14,mine?0xFFFFFFFF:0xFF111827,false);
            t.setLineSpacing(U.dp(act,5),1f); t.setMaxWidth((int)(act.getResources().getDisplayMetrics().widthPixels*0.68f));
            box.addView(t);
        }
        // 发送中/失败状态挂在气泡里最下面，失败时点它重发
        if(m.pending==1 || m.failed==1){
            // Pending shows the sending text and failed the resend hint; failed takes priority if
            // both flags are set.
            TextView st=W.tiny(act, m.failed==1? "没发出去 · 点这里重发" : "发送中…");
            st.setTextColor(m.failed==1? 0xFFDC2626 : 0xFF9CA3AF);
            W.margin(st,0,U.dp(act,5),0,0);
            box.addView(st);
            if(m.failed==1) U.tap(st,v->retry(m));
        }
        // Long-press always opens the menu, while a plain tap toggles selection only in
        // multi-select.
        box.setOnLongClickListener(v->{ longMenu(m); return true; });
        box.setOnClickListener(v->{ if(multi) togglePick(m); });
        cc.addView(box);

        TextView tm = W.t(act, Ord.ago(m.at), 10, 0xFFC7CDD2, false);
        W.margin(tm,0,U.dp(act,3),0,0);
        cc.addView(tm);

        // Child order mirrors the sides: own messages put the avatar last, on the right.
        if(mine){ wrap.addView(cc); wrap.addView(av); }
        else    { wrap.addView(av); wrap.addView(cc); }
        // Plain bubbles are wrapped for multi-select too.
        return withMulti(m,wrap,mine);
    }

    // 多选模式下，气泡旁挂一个勾选框，点整行切换
    private View withMulti(final Msg m,View content,boolean mine){
        // Outside multi-select the content is returned unchanged.
        if(!multi) return content;
        LinearLayout outer=W.row(act); W.mw(outer);
        outer.setGravity(Gravity.CENTER_VERTICAL);
        boolean on=picked.contains(m);
        TextView cb=W.t(act,on?"☑":"☐",19,on?0xFF0F766E:0xFFC7CDD2,false);
        cb.setPadding(U.dp(act,2),0,U.dp(act,6),0);
        // The checkbox sits on the side away from the bubble's alignment, and the content takes
        // the remaining width.
        if(mine){ outer.addView(cb); outer.addView(content,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); }
        else    { outer.addView(content,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); outer.addView(cb); }
        // The outer row takes taps; inside a bubble, the box's own click listener also calls
        // togglePick in multi-select.
        outer.setOnClickListener(v->togglePick(m));
        return outer;
    }
    /**
     * Repaints both bar and rows so the checkboxes and count agree.
     */
    private void togglePick(Msg m){
        if(picked.contains(m)) picked.remove(m); else picked.add(m);
        paintMultiBar(); paint();
    }

    private String avLetter(){
        String n=Api.name==null?"":Api.name.trim();
        // A missing or blank name falls back to a fixed char.
        return n.isEmpty()?"我":n.substring(0,1);
    }

    // 结构化消息卡片：标题（带图标）+ 字段值 + 时间，长按走统一菜单。
    // 关联订单 / 文库需求 / 字迹选择 三种卡共用。
    private View plainCard(String em,String title,String value,String at,boolean mine){
        // Own cards get no avatar and align right.
        LinearLayout wrap=W.row(act); W.mw(wrap);
        W.margin(wrap,0,U.dp(act,6),0,0);
        wrap.setGravity(mine?Gravity.END:Gravity.START);
        if(!mine){
            TextView av=W.t(act,em,14,0xFF115E59,false);
            av.setBackground(W.round(act,0xFFE6F5F2,9)); av.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(U.dp(act,28),U.dp(act,28));
            ap.rightMargin=U.dp(act,8); av.setLayoutParams(ap);
            wrap.addView(av);
        }
        LinearLayout cc=W.col(act);
        cc.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        cc.setGravity(mine?Gravity.END:Gravity.START);
        LinearLayout card=W.col(act);
        card.setBackground(W.roundStroke(act,0xFFFFFFFF,14,0xFFC9E9E3));
        card.setPadding(U.dp(act,13),U.dp(act,11),U.dp(act,13),U.dp(act,11));
        card.addView(W.t(act,em+" "+title,12.5f,0xFF0F766E,true));
        TextView v=W.t(act,value,14,0xFF111827,true);
        v.setLineSpacing(U.dp(act,4),1f);
        W.margin(v,0,U.dp(act,5),0,0); card.addView(v);
        cc.addView(card);
        TextView tm=W.t(act,Ord.ago(at),10,0xFF9CA3AF,false);
        W.margin(tm,0,U.dp(act,4),0,0); cc.addView(tm);
        wrap.addView(cc);
        // Long-press uses the captured value, not the whole message body, so copy and favorite act
        // only on that field.
        card.setOnLongClickListener(vv->{
            longMenuByBody(value); return true;
        });
        return wrap;
    }
    /**
     * The temporary Msg is not in list, so actions that walk list, such as multi-select copy and
     * forward, do not include it.
     */
    private void longMenuByBody(String body){
        // 卡片没有对应的 Msg，用卡片值临时拼一条走统一菜单
        Msg t=new Msg(); t.body=body; t.sender="customer"; t.at=nowIso();
        longMenu(t);
    }

    private void retry(Msg m){
        // A pending message cannot be resent, which also blocks a second tap during a retry.
        if(m.pending==1){ U.toast(act,"还在发，稍等一下"); return; }
        m.failed=0; m.pending=1; paint();
        // Images and voice keep their data URL locally, so the base64 after its first comma is
        // sent again unchanged.
        if(!m.dataUrl.isEmpty() && ("image".equals(m.attKind)||"audio".equals(m.attKind))){
            // 图片/语音本地还有数据，直接重发
            String b64=m.dataUrl.substring(m.dataUrl.indexOf(',')+1);
            // deliver opens a topic by kind and resends with the stored name and size.
            deliver(m,m.body,b64,m.attKind,m.attName,m.attSize);
        }else if("file".equals(m.attKind)){
            // 文件内容没留在本地，只能让用户重选
            list.remove(m); paint(); U.toast(act,"这个文件的内容已经不在本地了，重新选一次发出去吧");
        }else{
            // Text is resent in raw form, so a quote survives the retry.
            deliver(m, rawOf(m), null, null, null, 0);
        }
    }

    /**
     * The fixed greeting drawn when list is empty; it is not a Msg and has no menu.
     */
    private View staffHello(){
        LinearLayout wrap = W.row(act); W.mw(wrap);
        wrap.setGravity(Gravity.START);
        TextView av = W.t(act,"🍐",15,0xFF115E59,false); av.setGravity(Gravity.CENTER);
        av.setBackground(W.round(act,0xFFE6F5F2,9));
        LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(U.dp(act,28),U.dp(act,28)); ap.rightMargin=U.dp(act,8); av.setLayoutParams(ap);
        wrap.addView(av);
        LinearLayout box = W.col(act);
        GradientDrawable g=W.radii(act,0xFFFFFFFF, 14,14,14,5); g.setStroke(Math.max(1,U.dp(act,0.7f)),0xFFE6EBEA); box.setBackground(g);
        box.setPadding(U.dp(act,12),U.dp(act,9),U.dp(act,12),U.dp(act,9));
        TextView t=W.t(act,"您好，我是青禾抄写的客服。\n要抄什么直接说就行 —— 页数、交期、有没有参考样式，越具体报价越快。\n拍照、发文件、按住说话都行。",14,0xFF111827,false);
        t.setLineSpacing(U.dp(act,5),1f); t.setMaxWidth((int)(act.getResources().getDisplayMetrics().widthPixels*0.72f));
        box.addView(t); wrap.addView(box); return wrap;
    }

    // ── 下单邀请卡 ──────────────────────────────────────────────────────
    private final Map<Long,Inv> invs = new HashMap<>();
    /**
     * The card's body and footer start empty; fillInvite fills them now from the cache or when the
     * invite reply arrives.
     */
    private View invCard(final long id,String at){
        LinearLayout wrap = W.row(act); W.mw(wrap);
        W.margin(wrap,0,U.dp(act,7),0,0);
        wrap.setGravity(Gravity.START);
        TextView av = W.t(act,"🧾",15,0xFF115E59,false);
        av.setBackground(W.round(act,0xFFE6F5F2,9)); av.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(U.dp(act,28),U.dp(act,28)); ap.rightMargin=U.dp(act,8);
        av.setLayoutParams(ap); wrap.addView(av);

        LinearLayout col2 = W.col(act);
        col2.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        LinearLayout card = W.col(act);
        card.setBackground(W.roundStroke(act,0xFFFFFFFF, 14,0xFFE6EBEA));
        card.setPadding(U.dp(act,13),U.dp(act,12),U.dp(act,13),U.dp(act,12));
        W.mw(card);
        card.addView(W.t(act,"下单邀请",13,0xFF0F766E,true));
        LinearLayout bd = W.col(act); W.margin(bd,0,U.dp(act,7),0,0);
        W.mw(bd); card.addView(bd);
        LinearLayout ft = W.row(act); W.margin(ft,0,U.dp(act,10),0,0);
        W.mw(ft); card.addView(ft);
        col2.addView(card);
        TextView tm=W.t(act,Ord.ago(at),10,0xFF9CA3AF,false);
        W.margin(tm,0,U.dp(act,4),0,0); col2.addView(tm);
        wrap.addView(col2);

        fillInvite(id,bd,ft);
        return wrap;
    }
    /**
     * Loaded invites render from the cache. While a fetch is running, another card for the same id
     * shows only the placeholder. The reply is drawn into the bd and ft of the newest card for the
     * id, so a repaint during the fetch still gets it.
     */
    private void fillInvite(final long id,final LinearLayout bd,final LinearLayout ft){
        // A loaded cache entry renders at once, so repaints after the first load make no request.
        Inv cached=invs.get(id);
        if(cached!=null && cached.loaded){ renderInvite(cached,bd,ft); return; }
        // The placeholder goes into this new body.
        bd.addView(W.t(act,"正在读取报价…",12,0xFF9CA3AF,false));
        Inv iv=cached==null?new Inv():cached;
        // bd and ft are replaced before the loading check, so a reply still on its way draws into
        // this newest card.
        iv.bd=bd; iv.ft=ft;
        if(iv.loading) return; // 已在拉取中，免重复
        // A new or previously failed entry is stored and marked loading before the request goes
        // out.
        iv.id=id; iv.loading=true; invs.put(id,iv);
        Api.inviteGet(id,new Api.Cb(){
            public void ok(JSONObject r){
                // The callback looks the entry up in invs again and draws into whatever bd and ft
                // it holds by then.
                Inv v=invs.get(id); if(v==null)return; v.loading=false;
                // Success needs ok true, and the whole reply is cached as data.
                if(r!=null && r.optBoolean("ok",false)){ v.loaded=true; v.data=r; renderInvite(v,v.bd,v.ft); }
                else{
                    // A negative answer leaves loaded false and shows an expired note; not_found
                    // adds a withdrawn hint.
                    v.loaded=false;
                    v.bd.removeAllViews();
                    String e=r==null?"":Ord.s(r,"error");
                    v.bd.addView(W.t(act,"这张邀请已经失效"+("not_found".equals(e)?"（可能已被客服撤回）":"")+"，需要的话直接跟客服说。",12,0xFF9CA3AF,false));
                    v.ft.removeAllViews();
                }
            }
            public void err(String m){
                Inv v=invs.get(id); if(v!=null)v.loading=false; // 失败后允许再次拉取
                // The newest body is used when the entry exists, otherwise the body this call was
                // given.
                LinearLayout b=v==null?bd:v.bd;
                b.removeAllViews(); b.addView(W.t(act,"网络不稳，报价没读出来（点一下卡片再试）",12,0xFF9CA3AF,false));
            }
        });
    }
    private void renderInvite(Inv iv,LinearLayout bd,LinearLayout ft){
        bd.removeAllViews(); ft.removeAllViews();
        // With no data both areas are left empty.
        JSONObject r=iv.data; if(r==null) return;
        String status=Ord.s(r,"status");
        // status picks the layout: submitted shows the order number and a link, cancelled a short
        // note, and anything else the draft with actions.
        if("submitted".equals(status)){
            String no=Ord.s(r,"order_no");
            TextView t=W.t(act,"✅ 已下单 "+no,13.5f,0xFF16A34A,true);
            bd.addView(t);
            bd.addView(W.t(act,"写手安排好后会在这里通知您",11.5f,0xFF9CA3AF,false));
            TextView b=W.btnGhostSm(act,"查看订单");
            W.margin(b,0,U.dp(act,9),0,0);
            b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            U.tap(b,v->findOrderByNo(no));
            ft.addView(b); return;
        }
        if("cancelled".equals(status)){
            bd.addView(W.t(act,"这张邀请已被客服撤回，需要的话让客服重新发一张。",12,0xFF9CA3AF,false));
            return;
        }
        // A missing draft becomes an empty object, so each row below simply skips.
        JSONObject d=r.optJSONObject("draft"); if(d==null) d=new JSONObject();
        addRow(bd,"业务",Ord.s(d,"cat"));
        addRow(bd,"内容",Ord.s(d,"title"));
        String pages=Ord.s(d,"pages");
        if(!pages.isEmpty()) addRow(bd,"页数",pages+" 页");
        String due=Ord.dday(Ord.s(d,"due_at"));
        // No due date reads as soon, and the urgent flag adds a marker.
        addRow(bd,"交期",(due.isEmpty()?"尽快":due+" 前")+(d.optBoolean("urgent",false)?" · 加急":""));
        // 有 price 用 price，没有就用 amount
        double price = d.optDouble("price",0) > 0 ? d.optDouble("price",0) : d.optDouble("amount",0);
        // The total is draft.price when positive, otherwise draft.amount, so a price of 0 with
        // amount 120 shows 120.
        LinearLayout amtRow=W.row(act); W.margin(amtRow,0,U.dp(act,6),0,0); W.mw(amtRow);
        amtRow.addView(W.t(act,"合计",12,0xFF4B5563,false));
        TextView amt=W.t(act,Ord.money(price),15,0xFFD97706,true);
        LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); ap.leftMargin=U.dp(act,8);
        amt.setLayoutParams(ap); amt.setGravity(Gravity.END); amtRow.addView(amt);
        bd.addView(amtRow);
        String remark=Ord.s(d,"remark");
        if(!remark.isEmpty()){
            TextView rm=W.t(act,remark,11.5f,0xFF9CA3AF,false);
            W.margin(rm,0,U.dp(act,6),0,0); bd.addView(rm);
        }
        TextView go=W.btnSm(act,"核对并下单");
        U.tap(go,v->confirmInvite(iv));
        ft.addView(go);
        TextView later=W.btnGhostSm(act,"再说说");
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.leftMargin=U.dp(act,8);
        later.setLayoutParams(lp);
        // This button only drafts a question in the input; nothing is sent until the user sends
        // it.
        U.tap(later,v->{ input.setText("这个报价我再想想，有几个地方想问问："); input.setSelection(input.getText().length()); input.requestFocus(); });
        ft.addView(later);
    }
    private void addRow(LinearLayout parent,String k,String v){
        // Empty values skip the row, so optional fields leave no gap.
        if(v==null||v.isEmpty()) return;
        LinearLayout r=W.row(act); W.margin(r,0,U.dp(act,4),0,0); W.mw(r);
        r.addView(W.t(act,k,12,0xFF9CA3AF,false));
        TextView val=W.t(act,v,12.5f,0xFF111827,false); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        p.leftMargin=U.dp(act,8); val.setLayoutParams(p); val.setGravity(Gravity.END); r.addView(val);
        parent.addView(r);
    }

    private void confirmInvite(final Inv iv){
        // data is null until the invite has loaded.
        if(iv.data==null){ U.toast(act,"报价还在读取，稍等一下再点"); return; }
        JSONObject d=iv.data.optJSONObject("draft"); if(d==null) d=new JSONObject();
        Sheet sh = new Sheet(act,"核对订单信息","确认后我们会立刻安排写手。确认之前不收费。");
        addRow(sh.body(),"业务",Ord.s(d,"cat"));
        addRow(sh.body(),"内容",Ord.s(d,"title"));
        String pages=Ord.s(d,"pages"); if(!pages.isEmpty()) addRow(sh.body(),"页数",pages+" 页");
        String due=Ord.dday(Ord.s(d,"due_at")); addRow(sh.body(),"交期", due.isEmpty()?"尽快":due+" 前");
        double price = d.optDouble("price",0) > 0 ? d.optDouble("price",0) : d.optDouble("amount",0);
        addRow(sh.body(),"合计",Ord.money(price));

        // Contact is prefilled from the invite's contact, then from Api.phone.
        final EditText contact=sh.field("联系方式（手机 / 微信）","方便客服联系您",1,
                W.nz(Ord.s(iv.data,"contact"), Api.phone), InputType.TYPE_CLASS_TEXT);
        final EditText addr=sh.field("收货地址（可选）","需要寄回就填，自取可留空",1, Ord.s(d,"address"), InputType.TYPE_CLASS_TEXT);
        final EditText note=sh.field("备注（可选）","例如：用黑色中性笔，字迹工整",2,  Ord.s(d,"remark"), InputType.TYPE_CLASS_TEXT);

        sh.button("确认下单",true,v->{
            String c=contact.getText().toString().trim();
            // A contact shorter than 5 chars after trimming is rejected while the sheet stays
            // open.
            if(c.length()<5){ U.toast(act,"填一下能联系到您的手机或微信"); return; }
            sh.dismiss(); U.toast(act,"提交中…");
            Api.inviteSubmit(iv.id,c,addr.getText().toString().trim(),note.getText().toString().trim(),new Api.Cb(){
                public void ok(JSONObject r){
                    if(r!=null&&r.optBoolean("ok",false)){
                        U.toast(act,"下单成功，订单号 "+Ord.s(r,"order_no"));
                        // Flips the cached status and order no so the next render shows the
                        // submitted state without refetching.
                        if(iv.data!=null){ try{iv.data.put("status","submitted");iv.data.put("order_no",Ord.s(r,"order_no"));}catch(Exception e){} }
                        pull(true);                 // 把客服那边的回执拉下来
                        act.refreshOrders(null);    // 同步订单列表
                        // 下单后稍等一下直接打开订单页
                        final long oid=r.optLong("order_id",0);
                        // The order page opens after 320 ms, and only when the reply carried a
                        // positive order_id.
                        if(oid>0){ U.MAIN.postDelayed(()->{ Intent i=new Intent(act,OrderActivity.class); i.putExtra("id",oid); act.startActivity(i); },320); }
                        return;
                    }
                    String e=r==null? "" : Ord.s(r,"error");
                    // already means the invite was submitted before; a pull refreshes the thread.
                    if("already".equals(e)){
                        U.toast(act,"这单已经下过了："+Ord.s(r,"order_no"));
                        pull(true); return;
                    }
                    if("cancelled".equals(e)){ U.toast(act,"这张邀请已失效，让客服重发一张"); return; }
                    U.toast(act,"提交失败："+(e.isEmpty()?"稍后重试":e));
                }
                public void err(String m){ U.toast(act,"没提交成功："+m); }
            });
        });
        sh.cancel(); sh.show();
    }

    /**
     * Drawn for staff messages matching RE_DONE; its button looks the number up in act.orders.
     */
    private View doneCard(String no,String at){
        LinearLayout wrap=W.row(act); W.mw(wrap);
        W.margin(wrap,0,U.dp(act,7),0,0);
        wrap.setGravity(Gravity.START);
        TextView av=W.t(act,"✅",13,0xFF111827,false);
        av.setBackground(W.round(act,0xFFE6F5F2,40)); av.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(U.dp(act,30),U.dp(act,30)); ap.rightMargin=U.dp(act,8);
        av.setLayoutParams(ap); wrap.addView(av);
        LinearLayout card=W.col(act);
        card.setBackground(W.roundStroke(act,0xFFFFFFFF, 14,0xFFE6EBEA));
        card.setPadding(U.dp(act,13),U.dp(act,12),U.dp(act,13),U.dp(act,12));
        card.addView(W.t(act,"已下单 "+no,13.5f,0xFF111827,true));
        card.addView(W.t(act,"客服会马上安排写手，进度在「订单」里随时看",11.5f,0xFF9CA3AF,false));
        TextView b=W.btnGhostSm(act,"查看订单");
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); bp.topMargin=U.dp(act,9);
        b.setLayoutParams(bp);
        U.tap(b,v->findOrderByNo(no));
        card.addView(b); wrap.addView(card);
        return wrap;
    }
    private void findOrderByNo(String no){
        // Matching is by exact order number, and the first hit opens its page.
        for(Ord o:act.orders) if(o.no!=null&&o.no.equals(no)){
            Intent i=new Intent(act,OrderActivity.class); i.putExtra("id",o.id); act.startActivity(i); return;
        }
        U.toast(act,"订单刚建好，列表刷新一下就能看到");
        // When the order is not in act.orders yet, the screen calls act.go(1) after the toast.
        act.go(1);
    }

    // ── 小工具 ──────────────────────────────────────────────────────────
    private View dayTip(String text){
        TextView t=W.tiny(act,text); t.setGravity(Gravity.CENTER);
        W.margin(t,0,U.dp(act,10),0,U.dp(act,4)); W.mw(t); return t;
    }
    private View emptyTip(String text){
        LinearLayout box=W.card(act); W.mw(box);
        W.margin(box,0,U.dp(act,20),0,0);
        TextView t=W.t(act,text,14,0xFF4B5563,false); t.setGravity(Gravity.CENTER);
        t.setPadding(0,U.dp(act,10),0,U.dp(act,10)); box.addView(t); return box;
    }

    /**
     * The sheet shows the image fitted into a 380 dp box.
     */
    private void zoom(final String dataUrl){
        Sheet sh = new Sheet(act,"查看图片",null);
        ImageView iv=new ImageView(act);
        iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,U.dp(act,380)));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        U.loadImage(iv,dataUrl); sh.add(iv);
        sh.text("长按图片可以保存");
        sh.button("保存到手机",false,v->{
            // The base64 after the first comma is saved as a JPEG file whatever type the data URL
            // declares.
            String b64=dataUrl.substring(dataUrl.indexOf(',')+1);
            String r=U.saveFile(act,"青禾图片-"+System.currentTimeMillis()+".jpg","image/jpeg",b64);
            if(r.startsWith("err:")) U.toast(act,r.substring(4));
            else { U.toast(act,"已保存到："+r); U.openFile(act,r,"image/jpeg"); }
            sh.dismiss();
        });
        sh.show();
    }

    /**
     * Errors are swallowed, so a missing input service never breaks the tap that called these.
     */
    private void hideKeyboard(){ try{ InputMethodManager im=(InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null) im.hideSoftInputFromWindow(input.getWindowToken(),0);}catch(Throwable t){} }
    private void showKeyboard(){ try{ InputMethodManager im=(InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null) im.showSoftInput(input,InputMethodManager.SHOW_IMPLICIT);}catch(Throwable t){} }

    // ── 文件卡片 ────────────────────────────────────────────────────────
    private static String fmtSize(long n){
        // Sizes of 0 or less print nothing, so fileCard's detail then ends with a bare separator.
        if(n<=0) return "";
        if(n<1024) return n+" B";
        // KB uses integer division, so 1536 bytes shows 1 KB; MB keeps one decimal, so 2621440
        // bytes shows 2.5 MB.
        if(n<1024*1024) return (n/1024)+" KB";
        return String.format(java.util.Locale.CHINA,"%.1f MB",n/1024.0/1024.0);
    }
    /** 左边纯色角标，右边文件名两行 + 一行小字（类型/页数 · 大小）。点击下载打开。 */
    private View fileCard(final Msg m, boolean mine){
        String name=W.nz(m.attName,"文件");
        String ext=extOf(name);
        FileMeta fm=m.meta;                                       // 本地发送的才有
        String label = fm!=null? fm.label : typeLabel(ext);       // PDF/Word/Excel…
        // Color and badge text both come from label, with ext as the fallback when label is not a
        // known name.
        int color=typeColor(label,ext);

        LinearLayout card=W.row(act);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(W.round(act,mine?0x26FFFFFF:0xFFF7FAF9,10));
        card.setPadding(U.dp(act,10),U.dp(act,9),U.dp(act,12),U.dp(act,9));
        // A minimum width of 60% of the screen keeps the card wide for short names.
        int wantW=(int)(act.getResources().getDisplayMetrics().widthPixels*0.60f);
        card.setMinimumWidth(wantW);

        // 色角标
        LinearLayout badge=W.col(act);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(W.round(act,color,7));
        badge.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act,40),U.dp(act,46)));
        TextView bt=W.t(act,badgeText(label,ext),9.5f,0xFFFFFFFF,true);
        bt.setGravity(Gravity.CENTER); bt.setIncludeFontPadding(false); bt.setSingleLine(true);
        badge.addView(bt);
        View fold=new View(act); fold.setBackgroundColor(0x33FFFFFF);
        fold.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act,40),Math.max(1,U.dp(act,3))));
        badge.addView(fold);
        card.addView(badge);

        // 文件名（最多两行）+ 副标题
        LinearLayout cc=W.col(act);
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
        cp.leftMargin=U.dp(act,9);
        cc.setLayoutParams(cp);
        card.addView(cc);
        TextView nm=W.t(act,name,12.5f,mine?0xFFFFFFFF:0xFF111827,true);
        // The middle ellipsis keeps the extension visible on long names.
        nm.setMaxLines(2); nm.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nm.setLineSpacing(U.dp(act,2),1f);
        cc.addView(nm);
        String detail=fm!=null? fm.desc() : label;
        // An empty description from FileMeta falls back to the label.
        if(detail==null||detail.isEmpty()) detail=label;
        // The size follows after a dot separator.
        detail=detail+" · "+fmtSize(m.attSize);
        TextView dt=W.t(act,detail,10f,mine?0xB3FFFFFF:0xFF9CA3AF,false);
        dt.setSingleLine(true); dt.setEllipsize(TextUtils.TruncateAt.END);
        W.margin(dt,0,U.dp(act,3),0,0);
        cc.addView(dt);

        // A tap downloads through dlAtt, which needs a server id.
        U.tap(card,v->dlAtt(m));
        return card;
    }

    /** 从正文里取「🔤 图里约 N 字」这一行，没有就空。 */
    private static String ocrLine(String body){
        if(body==null) return "";
        // Finds the first OCR marker and returns from it to the end of its line, so a body whose
        // second line holds the count yields that line.
        int i=body.indexOf("🔤");
        if(i<0) return "";
        // When no newline follows the marker, the rest of the body is taken.
        int j=body.indexOf('\n',i);
        return (j>0? body.substring(i,j) : body.substring(i)).trim();
    }
    /** 后缀（小写，不带点），没有返回空串 */
    private static String extOf(String name){
        String n=name==null?"":name.toLowerCase();
        int dot=n.lastIndexOf('.');
        // Only the text after the last dot counts: "a.tar.gz" gives gz, and a name without a dot
        // gives an empty string.
        return dot>=0? n.substring(dot+1) : "";
    }
    /** 类型中文名 */
    private static String typeLabel(String ext){
        // Unknown extensions, the empty one included, get the generic label.
        switch(ext){
            case "pdf": return "PDF";
            case "doc": case "docx": return "Word";
            case "xls": case "xlsx": case "csv": return "Excel";
            case "ppt": case "pptx": return "PPT";
            case "zip": case "rar": case "7z": case "tar": case "gz": return "压缩包";
            case "txt": case "md": case "log": return "文本";
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "bmp": return "图片";
            case "mp4": case "mov": case "avi": return "视频";
            case "mp3": case "m4a": case "amr": case "wav": return "音频";
            default: return "文件";
        }
    }
    /** 角标底色，按类型上色。 */
    private static int typeColor(String label,String ext){
        // Known labels pick their color; anything else falls through to an extension check and
        // then to gray.
        switch(label){
            case "PDF":    return 0xFFE5484D;
            case "Word":   return 0xFF2B579A;
            case "Excel":  return 0xFF217346;
            case "PPT":    return 0xFFD24726;
            case "压缩包": return 0xFF8B5E3C;
            case "文本":   return 0xFF6B7280;
            case "图片":   return 0xFF0891B2;
            case "视频":   return 0xFF7C3AED;
            case "音频":   return 0xFF0F766E;
            default:
                // 其它类型再按后缀细分一下
                switch(ext){
                    case "doc": case "docx": return 0xFF2B579A;
                    case "xls": case "xlsx": return 0xFF217346;
                    case "ppt": case "pptx": return 0xFFD24726;
                    default: return 0xFF6B7280;
                }
        }
    }
    /** 角标上的短字 */
    private static String badgeText(String label,String ext){
        // Known labels map to fixed short text; otherwise a 2-to-4-char extension is shown
        // uppercased, so "epub" shows EPUB and "c" shows FILE.
        switch(label){
            case "PDF": return "PDF";
            case "Word": return "DOC";
            case "Excel": return "XLS";
            case "PPT": return "PPT";
            case "压缩包": return "ZIP";
            case "文本": return "TXT";
            case "图片": return "IMG";
            case "视频": return "MP4";
            case "音频": return "♪";
            default:
                // 兜底：2~4 位后缀直接显示，否则 FILE
                if(ext.length()>=2&&ext.length()<=4) return ext.toUpperCase(java.util.Locale.ROOT);
                return "FILE";
        }
    }
    /**
     * Maps an extension to an emoji; names without a known extension get the generic document
     * icon.
     */
    private static String fileIcon(String name){
        String n=name==null?"":name.toLowerCase();
        int dot=n.lastIndexOf('.'); String e= dot>=0? n.substring(dot+1) : "";
        switch(e){
            case "pdf": return "📕";
            case "doc": case "docx": return "📘";
            case "xls": case "xlsx": case "csv": return "📗";
            case "ppt": case "pptx": return "📙";
            case "zip": case "rar": case "7z": return "🗜";
            case "jpg": case "jpeg": case "png": case "gif": case "webp": return "🖼";
            default: return "📄";
        }
    }

    /**
     * Bad, empty or null input returns 0 instead of throwing.
     */
    private static long parseLong(String s){ try{return Long.parseLong(s.trim());}catch(Exception e){return 0;} }
    private static String nowIso(){
        // The format carries no zone suffix, and the zone is fixed to Asia/Shanghai whatever the
        // device setting; paint reads the first ten chars as the day.
        SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.CHINA); f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new Date());
    }

    // ── 语音播放 ────────────────────────────────────────────────────────
    // 本地有文件直接播；有 dataUrl 先落到 cacheDir/voice/ 再播；都没有就按 id 拉附件。
    private void playVoice(Msg m){
        // Tapping the message that is playing stops it; any other message first stops the current
        // one.
        if(m==playing){ stopPlay(); return; }
        stopPlay();
        // First source: an existing local file.
        if(m.localPath!=null&&!m.localPath.isEmpty()&&new File(m.localPath).exists()){ playFile(m); return; }
        // Second source: the data URL is decoded into the cache and its path remembered, so later
        // plays use the file.
        if(!m.dataUrl.isEmpty()){
            File f=cacheVoice(m);
            if(f==null){ U.toast(act,"语音播放失败"); return; }
            m.localPath=f.getAbsolutePath();
            playFile(m);
            return;
        }
        // Third source: a fetch by id, which needs a confirmed server id.
        if(m.id<=0){ U.toast(act,"这条还没发出去"); return; }
        U.toast(act,"正在取语音…");
        Api.attachGet(m.id,new Api.Cb(){
            public void ok(JSONObject r){
                String d=r==null?"":Ord.s(r,"data");
                if(d.isEmpty()){ U.toast(act,"这段语音取不回来"); return; }
                // The fetched base64 is wrapped as audio/mp4 and kept on the message, then handled
                // like the second source.
                m.dataUrl="data:audio/mp4;base64,"+d;
                File f=cacheVoice(m);
                if(f==null){ U.toast(act,"语音播放失败"); return; }
                m.localPath=f.getAbsolutePath();
                playFile(m);
            }
            public void err(String msg){ U.toast(act,"语音取不回来："+msg); }
        });
    }
    private File cacheVoice(Msg m){
        try{
            File dir=new File(act.getCacheDir(),"voice");
            if(!dir.exists()) dir.mkdirs();
            String s=m.dataUrl;
            // Everything after the first comma is taken as base64; a string with no comma is
            // decoded whole.
            int i=s.indexOf(',');
            String b64=i>=0? s.substring(i+1) : s;
            byte[] raw=Base64.decode(b64,Base64.DEFAULT);
            // The file is named by server id when known, otherwise by the current time.
            File f=new File(dir,"p_"+(m.id>0?m.id:System.currentTimeMillis())+".m4a");
            try(FileOutputStream out=new FileOutputStream(f)){
                out.write(raw);
            }
            return f;
        }catch(Throwable e){
            // Any decode or write error returns null, and the callers show a toast.
            return null;
        }
    }
    private void playFile(Msg m){
        MediaPlayer p=null;
        try{
            // prepare is the blocking form, which waits until the local file is ready to play.
            p=new MediaPlayer();
            p.setDataSource(m.localPath);
            p.prepare();
            p.start();
            player=p;
            playing=m;
            // playing is set before paint, so the bar switches to its playing look.
            paint();
            // Listeners are attached after start. Completion and error both go through stopPlay,
            // which clears playing and repaints.
            p.setOnCompletionListener(mp->stopPlay());
            p.setOnErrorListener((mp,what,extra)->{
                stopPlay();
                U.toast(act,"这段语音播不了");
                return true;
            });
        }catch(Throwable e1){
            // 还没交给 player 的播放器在这里释放
            if(p!=null&&p!=player){ try{ p.release(); }catch(Throwable e){} }
            stopPlay();
            U.toast(act,"这段语音播不了");
        }
    }
    /**
     * Can be called in any state: a null player is skipped, and a repaint happens only if a
     * message was marked as playing.
     */
    private void stopPlay(){
        if(player!=null){
            try{ player.stop(); }catch(Throwable e){}
            try{ player.release(); }catch(Throwable e){}
            player=null;
        }
        if(playing!=null){ playing=null; paint(); }
    }
    private static String fmtDur(int sec){
        // Under a minute shows seconds only; 75 gives 1′15″.
        if(sec<60) return sec+"″";
        return sec/60+"′"+sec%60+"″";
    }
    // 时长：优先 dur，其次文件名里的 voice-Ns，再次正文里的 N″，都没有算 1 秒
    private static int durOf(Msg m){
        // dur is set only for clips recorded on this device.
        if(m.dur>0) return m.dur;
        try{
            // Pulled audio relies on the name pattern: "voice-12s-…" gives 12.
            Matcher a=Pattern.compile("voice-(\\d+)s").matcher(m.attName==null?"":m.attName);
            if(a.find()) return Integer.parseInt(a.group(1));
            // Last, the first number followed by a seconds mark in the body, as in the body
            // stopVoice writes.
            Matcher b=Pattern.compile("(\\d+)\\s*[″\"]").matcher(m.body!=null?m.body:"");
            if(b.find()) return Integer.parseInt(b.group(1));
        }catch(Throwable e){}
        // With no source the length is 1 second, so bars and previews never show zero.
        return 1;
    }
}
