/*
 * Runs a customer's payment for one order through bottom sheets. It fetches the bill, shows what
 * is still owed, and lets the user pick a payment kind and a channel. It then asks the server to
 * create a payment and hands the returned arguments to the WeChat or Alipay SDK. After an SDK
 * success it polls the server until it reports the payment as paid or the retries run out. A
 * second sheet records a manual transfer with an optional reference and screenshot. Static fields
 * carry the chosen channel, the proof image, the idle button label and a busy flag between these
 * asynchronous steps; each failure, cancel or final poll result clears the busy flag.
 */
package com.synetec.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户端支付流程。
 *
 * open() → payBill() 取账单
 *   └─ render() 展示金额、付款档位和支付渠道；payChannels() 问服务器哪些渠道可用，不可用的变灰
 *       └─ startPay() → payPrepare() 服务器建单，返回 args
 *           └─ fireWx() / fireAli() 用 args 调起微信 / 支付宝 SDK
 *               ├─ 成功 → confirmPaid() 轮询服务器确认到账
 *               └─ 失败 / 取消 → 提示，按钮复位可重试
 * renderOffline()：已经转过账的，提交流水号和凭证，等客服人工核对。
 */
public final class PaySheet {

  /**
   * Every member is static; the private constructor keeps instances from being made.
   */
  private PaySheet() {}

  /**
   * Shows a loading sheet while the bill is fetched. On a failed or rejected request the user only
   * gets a toast and no payment sheet opens. onDone is handed on to whichever later path ends in
   * success.
   */
  public static void open(Activity act, Ord o, Runnable onDone) {
    // The static state is reset on every open so a previous sheet's channel, proof or busy flag
    // doesn't leak into this one. The default kind follows the rows the bill shows (render).
    payChannel = "wechat";
    payProof = "";
    payBusy = false;

    // 先取账单，再开支付面板
    Sheet loading = new Sheet(act, "正在读取账单…", null, false);
    loading.show();
    Api.payBill(o.id, new Api.Cb() {
      @Override public void ok(JSONObject jr) {
        loading.dismiss();
        // A null reply and a reply whose ok flag is missing or false are handled the same way.
        if (jr == null || !jr.optBoolean("ok", false)) {
          U.toast(act, "账单取不出来，稍后再试");
          return;
        }
        render(act, o, jr, onDone);
      }
      @Override public void err(String msg) {
        loading.dismiss();
        U.toast(act, "账单取不出来：" + msg);
      }
    });
  }

  // 下单面板（账单已拿到）
  private static void render(Activity act, Ord o, JSONObject jr, Runnable onDone) {
    JSONObject jo = jr.optJSONObject("order");
    // Server values win, and the local Ord fields are the fallback when the order object or a
    // field is absent.
    double price = jo != null ? jo.optDouble("price", o.price) : o.price;
    double paid = jo != null ? jo.optDouble("paid", o.paid) : o.paid;
    double rest = Math.max(price - paid, 0);
    // rest is clamped at zero, so price 100 with 120 paid gives 0. Anything up to one cent counts
    // as settled, so a rounding leftover never opens a payment sheet.
    if (rest <= 0.01) { U.toast(act, "这单已经付清了"); return; }
    // E.g. a deposit of 30 with 20 still owed yields 20, which the choose test below then rejects
    // because it is not below rest.
    double depPrice = Math.min(jr.optDouble("deposit", 0), rest);   // 定金档，不超过还差的金额
    JSONArray pending = jr.optJSONArray("pending");
    boolean hasPend = pending != null && pending.length() > 0;

    Sheet sh = new Sheet(act, "支付订单 " + Ord.s(jo, "no"),
        Ord.s(jo, "title").isEmpty() ? "抄写订单" : Ord.s(jo, "title"), false);
    sh.show();

    // —— 顶部摘要 ——
    LinearLayout info = W.col(act);
    info.setBackground(W.roundStroke(act, 0xFFF8FAFB, 12, 0xFFE6EBEA));
    info.setPadding(U.dp(act, 13), U.dp(act, 11), U.dp(act, 13), U.dp(act, 11));
    W.mw(info);
    sh.add(info);
    info.addView(kv(act, "订单金额", Ord.money(price), 0xFF111827, 12.5f, true));
    info.addView(kv(act, "已付", Ord.money(paid), 0xFF111827, 12.5f, true));
    View div = new View(act);
    div.setBackgroundColor(0xFFE6EBEA);
    W.margin(div, 0, U.dp(act, 6), 0, 0);
    W.mw(div);
    // Math.max keeps the divider at least one pixel tall even if the converted size comes out as
    // zero.
    div.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, U.dp(act, 0.7f))));
    info.addView(div);
    info.addView(kv(act, "还差", Ord.money(rest), 0xFFB45309, 20, true));

    if (hasPend) {
      // 已经有一笔在等客服核对：不准再付一次，防重复付款
      double pend = pending.optJSONObject(0) != null ? pending.optJSONObject(0).optDouble("amount", 0) : 0;
      LinearLayout lk = W.col(act);
      lk.setBackground(W.roundStroke(act, 0xFFFFFBF4, 12, 0xFFFDE2C8));
      lk.setPadding(U.dp(act, 13), U.dp(act, 12), U.dp(act, 13), U.dp(act, 12));
      W.margin(lk, 0, U.dp(act, 12), 0, 0);
      W.mw(lk);
      TextView lm = W.t(act, "已提交 " + Ord.money(pend) + " 的付款，等客服核对到账。", 12.5f, 0xFF8A5A0B, true);
      lm.setLineSpacing(U.dp(act, 4), 1);
      W.mw(lm);
      lk.addView(lm);
      TextView lm2 = W.t(act, "确认前请不要再付一次，重复付款要走退款很麻烦。", 12, 0xFFA9743A, false);
      lm2.setLineSpacing(U.dp(act, 4), 1);
      W.margin(lm2, 0, U.dp(act, 2), 0, 0);
      W.mw(lm2);
      lk.addView(lm2);
      sh.add(lk);
      // The sheet stops here with only a close button, so no kind rows, channel rows, pay button
      // or transfer link are built.
      sh.button("知道了", false, b -> sh.dismiss());
      return;
    }

    // ── 付款方式：定金 / 全款（只有还没付过、定金档比尾款小时才给选）
    boolean choose = depPrice > 0 && depPrice < rest - 0.01 && paid <= 0;
    // These are one-element arrays so the click lambdas can change the selection; the initial
    // value is the first row shown below.
    final String[] kindSel = {choose ? "deposit" : "balance"};
    // btn is filled once the big button exists. syncBtn runs after a kind tap and refreshes
    // payIdle, but it only relabels the button while it is enabled, so an in-flight status label
    // is not overwritten.
    TextView[] btn = new TextView[1];
    Runnable syncBtn = () -> {
      payIdle = idleText(kindSel[0], depPrice, rest);
      if (btn[0] != null && btn[0].isEnabled()) btn[0].setText(payIdle);
    };
    LinearLayout kb = W.col(act);
    W.margin(kb, 0, U.dp(act, 12), 0, 0);
    W.mw(kb);
    sh.add(kb);
    if (choose) {
      // The kind codes later sent to payPrepare are deposit, full or balance; only deposit makes
      // the button show depPrice instead of rest.
      addPick(act, kb, kindSel, "deposit", "先付定金 " + Ord.money(depPrice), "30%，付完马上排写手", syncBtn);
      addPick(act, kb, kindSel, "full", "一次付清 " + Ord.money(rest), "省一次操作", syncBtn);
    } else {
      addPick(act, kb, kindSel, "balance", "付清尾款 " + Ord.money(rest), "验收后结清", syncBtn);
    }

    // ── 支付渠道：先全部列出，再向服务器问一次真实可用渠道，不可用的变灰
    TextView chLabel = W.t(act, "支付方式", 12.5f, 0xFF4B5563, false);
    W.margin(chLabel, 0, U.dp(act, 13), 0, 0);
    sh.add(chLabel);
    LinearLayout kc = W.col(act);
    W.margin(kc, 0, U.dp(act, 8), 0, 0);
    W.mw(kc);
    sh.add(kc);

    // 渠道表：代码、图标、名称、说明
    final String[][] all = new String[][] {
        {"wechat", "💚", "微信支付", "零钱 / 绑定银行卡"},
        {"alipay", "🔵", "支付宝", "余额 / 花呗 / 银行卡"},
        {"bank", "💳", "银行卡", "储蓄卡 / 信用卡"},
    };
    // rows is index-aligned with all, so repaint can find each row's code and availability by
    // position.
    final View[] rows = new View[all.length];
    final HashMap<String, Boolean> avail = new HashMap<>();   // null = 还没问到 → 全亮；false = 这一档点了要提示
    final Runnable[] repaint = new Runnable[1];
    // Repaints every row from payChannel and avail. A row marked unavailable is dimmed and never
    // shows a filled dot, even when it is the current channel.
    repaint[0] = () -> {
      for (int i = 0; i < all.length; i++) {
        View rw = rows[i];
        if (rw == null) continue;
        boolean sel = all[i][0].equals(payChannel);
        Boolean ok = avail.get(all[i][0]);
        boolean off = ok != null && !ok;
        rw.setBackground(sel ? W.roundStroke(act, 0xFFE6F5F2, 12, 0xFF0F766E)
            : W.roundStroke(act, 0xFFFFFFFF, 12, 0xFFE6EBEA));
        ((ViewGroup) rw).getChildAt(0).setBackground(radio(act, sel && !off));
        rw.setAlpha(off ? 0.45f : 1f);
      }
    };
    for (int i = 0; i < all.length; i++) {
      final int idx = i;
      // The row matching payChannel at build time starts highlighted; after open's reset that is
      // wechat.
      View rw = payRow(act, all[i][1], all[i][2], all[i][3], all[i][0].equals(payChannel));
      U.tap(rw, v -> {
        Boolean ok = avail.get(all[idx][0]);
        if (ok != null && !ok) {
          // 没开通：不静默放行，当场提示换渠道或转账
          U.toast(act, all[idx][2] + "还没开通，先用另一个，或者转账后提交凭证");
          return;
        }
        // This writes the shared field that startPay reads when the pay button is tapped.
        payChannel = all[idx][0];
        repaint[0].run();
      });
      rows[i] = rw;
      kc.addView(rw);
    }
    // 再向服务器问一次：哪些渠道真的能用
    Api.payChannels(new Api.Cb() {
      @Override public void ok(JSONObject jr) {
        if (jr == null || !jr.optBoolean("ok", false)) return;
        boolean wx = jr.optBoolean("wechat", false);
        boolean alipay = jr.optBoolean("alipay", false);
        if (!wx && !alipay) return;   // 两条路都没有：维持原样、按钮可点，客户还能走转账核对
        avail.put("wechat", wx);
        avail.put("alipay", alipay);
        avail.put("bank", alipay);   // 银行卡走支付宝收银台
        // If the current channel is now unknown or off, it moves to alipay when that is on, else
        // to wechat. E.g. wechat on, alipay off and bank selected switches to wechat.
        if (avail.get(payChannel) == null || !avail.get(payChannel))
          payChannel = alipay ? "alipay" : "wechat";
        repaint[0].run();
      }
      @Override public void err(String msg) { /* 查不到：维持原样，不影响付款 */ }
    });

    // ── 核心按钮 ──
    payIdle = idleText(kindSel[0], depPrice, rest);
    TextView go = W.btnBig(act, payIdle);
    btn[0] = go;
    W.margin(go, 0, U.dp(act, 14), 0, 0);
    W.mw(go);
    sh.add(go);
    TextView safe = W.t(act, "🔒 支付在本机完成，卡号密码不经过我们服务器", 11.5f, 0xFF9CA3AF, false);
    safe.setGravity(Gravity.CENTER);
    W.margin(safe, 0, U.dp(act, 9), 0, 0);
    sh.add(safe);

    TextView offline = W.t(act, "已经转过账了？提交转账凭证 →", 12f, 0xFF115E59, false);
    offline.setGravity(Gravity.CENTER);
    W.margin(offline, 0, U.dp(act, 14), 0, 0);
    sh.add(offline);
    // The transfer sheet gets the same bill reply and recomputes the amounts from it.
    U.tap(offline, v -> { sh.dismiss(); renderOffline(act, o, jr, onDone); });

    U.tap(go, v -> {
      // payBusy blocks a second start while one is running, on top of the button being disabled.
      if (payBusy) return;
      payBusy = true;
      go.setText("正在发起支付…");
      go.setEnabled(false);
      // The kind is read at tap time, so the user's latest pick is the one sent.
      startPay(act, o, kindSel[0], sh, go, onDone);
    });
  }

  // 调起支付。成功回跳只代表微信/支付宝侧收了款，入账以服务器为准——这里一律转「等确认」，绝不当场叫已付
  private static void startPay(Activity act, Ord o, String kind, Sheet sh, TextView go, Runnable onDone) {
    // The server is asked for alipay whenever bank is selected, and the toast tells the user where
    // to pick a card.
    String ch = "bank".equals(payChannel) ? "alipay" : payChannel;
    if ("bank".equals(payChannel))
      U.toast(act, "银行卡付款在支付宝收银台里选储蓄卡 / 信用卡");
    Api.payPrepare(o.id, kind, ch, new Api.Cb() {
      @Override public void ok(JSONObject jr) {
        // Any refusal clears the busy flag and restores the idle label before showing the mapped
        // message, so the user can retry at once.
        if (jr == null || !jr.optBoolean("ok", false)) {
          payBusy = false; PaySheet.toIdle(go);
          U.toast(act, payErr(jr));
          return;
        }
        String outTrade = Ord.s(jr, "out_trade_no");
        // The SDK is chosen by the server's pay_type, not by the local channel: any value other
        // than wechat, including an empty one, goes to Alipay.
        String channel = Ord.s(jr, "pay_type");
        JSONObject args = jr.optJSONObject("args");
        if (outTrade.isEmpty() || args == null) {
          payBusy = false; PaySheet.toIdle(go);
          U.toast(act, "支付参数不完整，稍后再试");
          return;
        }
        go.setText("支付中…");
        if ("wechat".equals(channel)) fireWx(act, args, sh, go, outTrade, o, onDone);
        else fireAli(act, args, sh, go, outTrade, o, onDone);
      }
      @Override public void err(String msg) {
        payBusy = false; PaySheet.toIdle(go);
        U.toast(act, "发起支付失败：" + msg);
      }
    });
  }

  private static void fireWx(Activity act, JSONObject a, Sheet sh, TextView go, String outTrade, Ord o, Runnable onDone) {
    // A missing appId stops the flow before any SDK object is created.
    String appId = a.optString("appId");
    if (appId.isEmpty()) {
      payBusy = false; PaySheet.toIdle(go);
      U.toast(act, "微信支付参数缺失");
      return;
    }
    PayBus.wxAppId(appId);
    IWXAPI api = WXAPIFactory.createWXAPI(act, appId, true);
    api.registerApp(appId);
    PayReq req = new PayReq();
    req.appId = appId;
    req.partnerId = a.optString("partnerId");
    req.prepayId = a.optString("prepayId");
    req.packageValue = a.optString("package");
    req.nonceStr = a.optString("nonceStr");
    req.timeStamp = a.optString("timeStamp");
    req.sign = a.optString("sign");
    // The listener is set on PayBus before sendReq, so it is already in place when a result comes
    // back. Failures other than cancel show the SDK's errStr when it has one.
    PayBus.set((errCode, errStr) -> {
      if (errCode == 0) confirmPaid(act, sh, outTrade, o, onDone, go);   // 渠道成功：等确认
      else if (errCode == -2) {   // 用户点了取消
        payBusy = false; go.setText("重新支付"); go.setEnabled(true);
        U.toast(act, "已取消支付");
      }
      else {
        payBusy = false; go.setText("重新支付"); go.setEnabled(true);
        U.toast(act, errStr != null && !errStr.isEmpty() ? errStr : "支付失败");
      }
    });
    // A false return means no request reached WeChat, so the listener is cleared and the button
    // reset.
    if (!api.sendReq(req)) {
      PayBus.clear(); payBusy = false;
      go.setText("重新支付"); go.setEnabled(true);
      U.toast(act, "拉起微信失败，请确认已安装微信");
    }
  }

  private static void fireAli(Activity act, JSONObject a, Sheet sh, TextView go, String outTrade, Ord o, Runnable onDone) {
    String orderInfo = a.optString("orderInfo");
    if (orderInfo.isEmpty()) {
      payBusy = false; PaySheet.toIdle(go);
      U.toast(act, "支付宝支付参数缺失");
      return;
    }
    // PayTask.payV2 blocks until the Alipay flow ends and must not run on the main thread. Its
    // result is carried into the U.ui callback, where the views are updated.
    U.io(() -> {
      String status = "";
      Map<String, String> res = null;
      try {
        res = new PayTask(act).payV2(orderInfo, true);
        status = res == null ? "" : res.get("resultStatus");
      } catch (Throwable ignore) { /* SDK 出错：status 留空，走下面的失败分支 */ }
      // Final copies are needed because the lambda below captures them.
      final String st = status;
      final Map<String, String> rr = res;
      U.ui(() -> {
        if ("9000".equals(st)) confirmPaid(act, sh, outTrade, o, onDone, go);   // 渠道成功：等确认
        else if ("6001".equals(st)) {   // 用户中途取消
          payBusy = false; go.setText("重新支付"); go.setEnabled(true);
          U.toast(act, "已取消支付");
        }
        else {
          payBusy = false; go.setText("重新支付"); go.setEnabled(true);
          // On failure the SDK's memo is shown when present, otherwise a generic text.
          String msg = rr == null ? "" : rr.get("memo");
          U.toast(act, msg != null && !msg.isEmpty() ? msg : "支付未完成");
        }
      });
    });
  }

  // 渠道回跳成功后：向服务器轮询确认，确认到 paid 才算已付、刷新、收口。
  // 绝不把「渠道回跳 OK」当成「已付」——短时间内还没确认到，就提示「稍后自动更新」，防重复付款。
  private static void confirmPaid(Activity act, Sheet sh, String outTrade, Ord o, Runnable onDone, TextView go) {
    pollPaid(act, sh, outTrade, o, onDone, go, 8); // 最多再问 8 次，每次隔 1.5s
  }

  /**
   * left counts the remaining retries. Each unconfirmed reply or error schedules another call with
   * left - 1 after 1500 ms, so the first request plus 8 retries gives up to nine queries across
   * about 12 s of waiting.
   */
  private static void pollPaid(Activity act, Sheet sh, String outTrade, Ord o, Runnable onDone, TextView go, int left) {
    Api.payState(outTrade, new Api.Cb() {
      @Override public void ok(JSONObject jr) {
        JSONObject st = jr == null ? null : jr.optJSONObject("state");
        String stat = st == null ? "" : Ord.s(st, "status");
        // paid is the server's running total for the order, not only this payment.
        double paid = st == null ? 0 : st.optDouble("paid", 0);
        String pst = st == null ? "" : Ord.s(st, "pay_status");
        if ("paid".equals(stat)) {   // 服务器确认已入账
          payBusy = false;
          U.toast(act, "支付成功，已付 " + Ord.money(paid) + "（" + pst + "）");
          // 同步本地的已付额，收口刷新
          o.paid = paid;
          sh.dismiss();
          if (onDone != null) onDone.run();
          return;
        }
        if (left > 0) {   // 还没确认：稍后再问
          // The label counts down from (8) to (1) as retries are used.
          if (go != null) go.setText("正在确认支付结果…(" + left + ")");
          U.MAIN.postDelayed(() -> pollPaid(act, sh, outTrade, o, onDone, go, left - 1), 1500);
          return;
        }
        // 超时仍未确认：不假装已付，恢复可点、提示等下自动更新（可能已扣款，别重复付）
        payBusy = false;
        if (go != null) { go.setText("重新支付"); go.setEnabled(true); }
        U.toast(act, "还没收到到账通知，稍后会自动更新；如已扣款请勿重复支付");
      }
      @Override public void err(String msg) {
        // Errors retry on the same schedule as unconfirmed replies but leave the label untouched.
        if (left > 0) {
          U.MAIN.postDelayed(() -> pollPaid(act, sh, outTrade, o, onDone, go, left - 1), 1500);
          return;
        }
        payBusy = false;
        if (go != null) { go.setText("重新支付"); go.setEnabled(true); }
        U.toast(act, "网络不太好，支付结果稍后会自动更新");
      }
    });
  }

  // 服务器错误码 → 提示文字
  private static String payErr(JSONObject jr) {
    // A null reply yields empty code and message and falls to the default text. Unknown codes show
    // the server's message when there is one.
    String e = jr == null ? "" : Ord.s(jr, "error");
    String m = jr == null ? "" : Ord.s(jr, "message");
    switch (e) {
      case "not_configured": return "这个支付方式还没开通，可以先转账再提交凭证";
      case "channel_error": return m.isEmpty() ? "支付渠道暂时不可用，稍后再试" : m;
      // The amount shown is the rest value from the reply, or 0 when it is absent.
      case "over_pay": return "额度超了，还要付的只有 " + Ord.money(jr != null ? jr.optDouble("rest", 0) : 0);
      case "already_pending": return "已经有一笔在等客服核对，别重复付";
      case "paid_off": return "这单已经付清了";
      case "no_price": return "客服还没报价，先在客服窗口确认价格";
      case "cancelled": return "这单已取消";
      case "archived": return "这单已经归档了，不用再付";
      case "not_found": return "找不到这张单，刷新一下再试";
      case "no_key": return "登录状态过期了，重新进一下";
      default: return m.isEmpty() ? "提交没成功，稍后再试" : m;
    }
  }

  /** 提交转账 / 定金（人工核对入账的路）。 */
  private static void renderOffline(Activity act, Ord o, JSONObject jr, Runnable onDone) {
    // Amounts come from the same bill reply that render used, with the local order as fallback.
    JSONObject jo = jr.optJSONObject("order");
    double price = jo != null ? jo.optDouble("price", o.price) : o.price;
    double paid = jo != null ? jo.optDouble("paid", o.paid) : o.paid;
    double rest = Math.max(price - paid, 0);

    Sheet sh = new Sheet(act, "提交转账凭证", Ord.s(jo, "title").isEmpty() ? "抄写订单" : Ord.s(jo, "title"));
    sh.show();

    // ── 付款方式 ──
    String[] chSel = {"wechat"};
    LinearLayout kb = W.col(act);
    W.mw(kb);
    sh.add(kb);
    // 定金按总价三成算，不超过还差的金额
    double depPrice = Math.min(Math.round(0.3 * price * 100) / 100.0, rest);
    boolean choose = depPrice > 0 && depPrice < rest - 0.01 && paid <= 0;
    String[] kindSel = {choose ? "deposit" : "balance"};
    if (choose) {
      // No callback is passed, because this sheet's submit label does not depend on the kind.
      addPick(act, kb, kindSel, "deposit", "定金 " + Ord.money(depPrice), "30%");
      addPick(act, kb, kindSel, "full", "全款 " + Ord.money(rest), "一次付清");
    } else {
      addPick(act, kb, kindSel, "balance", "尾款 " + Ord.money(rest), "结清");
    }

    // ── 转账渠道 ──
    TextView chLabel = W.t(act, "转账渠道", 12.5f, 0xFF4B5563, false);
    W.margin(chLabel, 0, U.dp(act, 13), 0, 0);
    sh.add(chLabel);
    LinearLayout ch = W.row(act);
    W.margin(ch, 0, U.dp(act, 7), 0, 0);
    W.mw(ch);
    sh.add(ch);
    // chBtn is index-aligned with Dict.PAY_CH, whose entries hold a code at [0] and a label at
    // [1].
    TextView[] chBtn = new TextView[Dict.PAY_CH.length];
    for (int i = 0; i < Dict.PAY_CH.length; i++) {
      final String code = Dict.PAY_CH[i][0];
      TextView b = W.chip(act, Dict.PAY_CH[i][1], code.equals(chSel[0]));
      b.setSingleLine(true);
      b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
      b.setPadding(U.dp(act, 6), U.dp(act, 7), U.dp(act, 6), U.dp(act, 7));
      // Zero width with weight 1 makes the chips share the row width equally.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (i > 0) lp.leftMargin = U.dp(act, 6);
      b.setLayoutParams(lp);
      // A tap stores the code and repaints every chip by hand with a selected or plain background
      // and text colour.
      U.tap(b, v -> {
        chSel[0] = code;
        for (int k = 0; k < Dict.PAY_CH.length; k++) {
          boolean on = Dict.PAY_CH[k][0].equals(chSel[0]);
          chBtn[k].setBackground(on ? W.roundStroke(act, 0xFFE6F5F2, 20, 0xFF9FD8CF) : W.roundStroke(act, 0xFFFFFFFF, 20, 0xFFE6EBEA));
          chBtn[k].setTextColor(on ? 0xFF115E59 : 0xFF4B5563);
        }
      });
      chBtn[i] = b;
      ch.addView(b);
    }

    // ── 流水号 ──
    EditText ref = sh.field("转账流水号 / 订单后四位（可选）", "方便客服快速对上账", 1, "", InputType.TYPE_CLASS_TEXT);

    // ── 凭证截图 ──
    TextView pLabel = W.t(act, "付款凭证（可选，但建议传）", 12.5f, 0xFF4B5563, false);
    W.margin(pLabel, 0, U.dp(act, 13), 0, 0);
    sh.add(pLabel);
    LinearLayout thumb = W.row(act);
    W.margin(thumb, 0, U.dp(act, 7), 0, 0);
    W.mw(thumb);
    sh.add(thumb);
    TextView addPic = W.btnGhost(act, "＋ 上传转账截图");
    W.margin(addPic, 0, U.dp(act, 8), 0, 0);
    W.mw(addPic);
    // Only the first picked image is kept. Its b64 goes to payProof and the thumbnail row is
    // rebuilt, so a new pick replaces the old one.
    U.tap(addPic, v -> Picker.pickImages(act, 1, 900, 60, new Picker.Batch() {
      @Override public void done(List<Picker.Pic> imgs) {
        if (imgs.isEmpty()) return;
        Picker.Pic im = imgs.get(0);
        payProof = im.b64;
        thumb.removeAllViews();
        ImageView iv = new ImageView(act);
        iv.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 84), U.dp(act, 84)));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        U.loadImage(iv, im.dataUrl);
        thumb.addView(iv);
        TextView rm = W.t(act, "  移除", 11, 0xFFDC2626, false);
        // Removing clears payProof too, so a removed image is not submitted.
        U.tap(rm, x -> { payProof = ""; thumb.removeAllViews(); });
        thumb.addView(rm);
        U.toast(act, "凭证已加上");
      }
      @Override public void err(String m) { U.toast(act, m); }
    }));
    sh.add(addPic);

    // ── 提交 ──
    TextView go = W.btnBig(act, "我付好了，提交核对");
    W.margin(go, 0, U.dp(act, 14), 0, 0);
    W.mw(go);
    sh.add(go);
    U.tap(go, v -> {
      // It shares payBusy with the payment sheet, which open resets.
      if (payBusy) return;
      payBusy = true;
      go.setText("提交中…");
      go.setEnabled(false);
      // Sends the chosen kind, the transfer channel code, the trimmed reference and the proof,
      // which is empty when no image was added.
      Api.paySubmit(o.id, kindSel[0], chSel[0], ref.getText().toString().trim(), payProof, new Api.Cb() {
        @Override public void ok(JSONObject jr) {
          // The busy flag clears before either outcome, so a rejected submit can be retried.
          payBusy = false;
          if (jr != null && jr.optBoolean("ok", false)) {
            sh.dismiss();
            // The amount in the toast is the one the server reports, not a local figure.
            U.toast(act, "已提交 " + Ord.money(jr.optDouble("amount", 0)) + "，客服确认后自动更新");
            if (onDone != null) onDone.run();
          }
          else {
            go.setText("我付好了，提交核对");
            go.setEnabled(true);
            U.toast(act, payErr(jr));
          }
        }
        @Override public void err(String msg) {
          payBusy = false;
          go.setText("我付好了，提交核对");
          go.setEnabled(true);
          U.toast(act, "网络不太好，稍后再试（" + msg + "）");
        }
      });
    });

    TextView tip = W.t(act, "客服确认到账后，这里会自动变成「已付定金 / 已付全款」", 11.5f, 0xFF9CA3AF, false);
    tip.setGravity(Gravity.CENTER);
    W.margin(tip, 0, U.dp(act, 9), 0, 0);
    sh.add(tip);
  }

  // ── 小组件 ──
  private static View payRow(Activity act, String badge, String t1, String t2, boolean glow) {
    LinearLayout r = W.row(act);
    r.setBackground(glow ? W.roundStroke(act, 0xFFE6F5F2, 12, 0xFF0F766E)
        : W.roundStroke(act, 0xFFFFFFFF, 12, 0xFFE6EBEA));
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(U.dp(act, 13), U.dp(act, 12), U.dp(act, 13), U.dp(act, 12));
    W.mw(r);
    View dot = new View(act);
    dot.setBackground(radio(act, glow));
    dot.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 16), U.dp(act, 16)));
    r.addView(dot);
    TextView b = W.t(act, badge, 16f, 0xFF111827, false);
    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    blp.leftMargin = U.dp(act, 10);
    b.setLayoutParams(blp);
    r.addView(b);
    LinearLayout c = W.col(act);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    clp.leftMargin = U.dp(act, 8);
    c.setLayoutParams(clp);
    c.addView(W.t(act, t1, 13.5f, 0xFF111827, true));
    TextView sub = W.t(act, t2, 11f, 0xFF9CA3AF, false);
    W.margin(sub, 0, U.dp(act, 1), 0, 0);
    c.addView(sub);
    r.addView(c);
    return r;
  }

  /**
   * The label the pay button returns to after a failure; render and syncBtn set it from the
   * current kind.
   */
  private static String payIdle = "立即支付";
  /**
   * payChannel is written by row taps and the channel reply and read by startPay. payProof holds
   * the picked image for paySubmit.
   */
  private static String payChannel = "wechat", payProof = "";
  private static boolean payBusy = false;
  private static String idleText(String kind, double dep, double rest) {
    // deposit shows dep; full and balance both show rest, e.g. rest 100 gives the full amount.
    return "立即支付 " + Ord.money("deposit".equals(kind) ? dep : rest);
  }
  private static void toIdle(TextView go) {
    if (go == null) return;
    // This falls back to the default label if payIdle is null or empty.
    go.setText(payIdle != null && !payIdle.isEmpty() ? payIdle : "立即支付");
    go.setEnabled(true);
  }

  /**
   * The key takes the spare width through weight 1, so the value sits flush right.
   */
  private static View kv(Activity act, String k, String v, int color, float sz, boolean bold) {
    LinearLayout r = W.row(act);
    W.margin(r, 0, U.dp(act, 2), 0, U.dp(act, 2));
    W.mw(r);
    TextView tk = W.t(act, k, 12.5f, 0xFF9CA3AF, false);
    tk.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    r.addView(tk);
    TextView tv = W.t(act, v, sz, color, bold);
    tv.setGravity(Gravity.END);
    r.addView(tv);
    return r;
  }

  private static void addPick(Activity act, LinearLayout box, String[] sel, String code, String t1, String t2) {
    addPick(act, box, sel, code, t1, t2, null);
  }

  /**
   * The first row gets no top margin and later ones get 8 dp. A tap selects this code, repaints
   * every child of box, then runs onPick. The repaint casts each child to LinearLayout and uses
   * its first child as the dot, which holds as long as only addPick fills box.
   */
  private static void addPick(Activity act, LinearLayout box, String[] sel, String code, String t1, String t2, Runnable onPick) {
    LinearLayout r = W.row(act);
    boolean on = code.equals(sel[0]);
    r.setBackground(on ? W.roundStroke(act, 0xFFE6F5F2, 12, 0xFF0F766E) : W.roundStroke(act, 0xFFFFFFFF, 12, 0xFFE6EBEA));
    r.setPadding(U.dp(act, 13), U.dp(act, 11), U.dp(act, 13), U.dp(act, 11));
    W.margin(r, 0, box.getChildCount() == 0 ? 0 : U.dp(act, 8), 0, 0);
    W.mw(r);
    View dot = new View(act);
    dot.setBackground(radio(act, on));
    dot.setLayoutParams(new LinearLayout.LayoutParams(U.dp(act, 16), U.dp(act, 16)));
    r.addView(dot);
    LinearLayout c = W.col(act);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    clp.leftMargin = U.dp(act, 10);
    c.setLayoutParams(clp);
    c.addView(W.t(act, t1, 13.5f, 0xFF111827, true));
    TextView sub = W.t(act, t2, 11f, 0xFF9CA3AF, false);
    W.margin(sub, 0, U.dp(act, 1), 0, 0);
    c.addView(sub);
    r.addView(c);
    U.tap(r, v -> {
      sel[0] = code;
      for (int k = 0; k < box.getChildCount(); k++) {
        LinearLayout o = (LinearLayout) box.getChildAt(k);
        boolean a = (o == r);
        o.setBackground(a ? W.roundStroke(act, 0xFFE6F5F2, 12, 0xFF0F766E) : W.roundStroke(act, 0xFFFFFFFF, 12, 0xFFE6EBEA));
        o.getChildAt(0).setBackground(radio(act, a));
      }
      if (onPick != null) onPick.run();
    });
    box.addView(r);
  }

  // 单选圆点：选中时外圈里再叠一个实心点
  private static Drawable radio(Activity act, boolean on) {
    if (!on) return W.roundStroke(act, 0xFFFFFFFF, 8, 0xFFC7CDD2);
    GradientDrawable ring = W.roundStroke(act, 0xFFFFFFFF, 8, 0xFF0F766E);
    GradientDrawable dot = W.round(act, 0xFF0F766E, 4);
    LayerDrawable ld = new LayerDrawable(new Drawable[] {ring, dot});
    int in = U.dp(act, 3);
    // Insets layer 1, the solid dot, by 3 dp on every side so it sits centred inside the ring.
    ld.setLayerInset(1, in, in, in, in);
    return ld;
  }
}
