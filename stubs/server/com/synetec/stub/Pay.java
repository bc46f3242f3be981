package com.synetec.stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's payments: bills, online trades through the payment provider, and transfer proofs.
 * The merchant behind WeChat Pay and Alipay is not rebuilt: a trade gets the SDK arguments signed with the
 * stand-in merchant's key, and is paid only when the provider's notice comes ({@link #tradePaid}). Transfers
 * wait for staff ({@link #confirm} / {@link #refuse}). Both add to the order's paid.
 */
public final class Pay {
    /** An online trade (no = out_trade_no) or a transfer proof (ref, proof); status pending, then paid / confirmed / refused. */
    public static final class Payment {
        public final String no, kind, channel, ref, proof;
        public final Orders.Order order;
        public final double amount;
        public String status = "pending";
        Payment(String no, Orders.Order order, String kind, String channel, double amount, String ref, String proof) {
            this.no = no; this.order = order; this.kind = kind; this.channel = channel; this.amount = amount; this.ref = ref; this.proof = proof;
        }
    }

    // The stand-in merchant: app ids and the key its arguments are signed with.
    static final String WX_APP = "wx5a1e0000stub0001", WX_MCH = "1900000109", ALI_APP = "2021000100000001";
    private final String key = UUID.randomUUID().toString().replace("-", "");
    private final Backend b;
    private final Map<String, Boolean> channels = new LinkedHashMap<>(Map.of("wechat", true, "alipay", true));
    private final Map<String, Payment> trades = new LinkedHashMap<>();
    private final List<Payment> transfers = new ArrayList<>();

    Pay(Backend b) {
        this.b = b;
        b.fn("pay_bill", a -> withOrder(a, o -> {
            JSONArray pend = new JSONArray();
            for (Payment p : transfers) if (p.order == o && p.status.equals("pending")) pend.put(Backend.obj("amount", p.amount));
            return Backend.ok("order", Backend.obj("no", o.no(), "title", o.row.optString("title"), "price", o.price(), "paid", o.paid()),
                    "deposit", deposit(o), "pending", pend);
        }));
        b.fn("pay_channels", a -> Backend.ok("wechat", channels.get("wechat"), "alipay", channels.get("alipay")));
        b.fn("pay_prepare", this::prepare);
        b.fn("pay_state", a -> {
            Accounts.Customer c = b.customer(a);
            if (c == null) return noKey();
            Payment t = trades.get(a.optString("p_trade"));
            if (t == null || t.order.customer != c) return Backend.fail("not_found", "没有这笔支付");
            return Backend.ok("state", Backend.obj("status", t.status, "amount", t.amount, "paid", t.order.paid(), "pay_status", word(t.order)));
        });
        b.fn("pay_submit", a -> withOrder(a, o -> {
            JSONObject e = check(o, a.optString("p_kind"));
            if (e != null) return e;
            Payment p = new Payment("", o, a.optString("p_kind"), a.optString("p_channel"), amount(o, a.optString("p_kind")),
                    a.optString("p_ref", ""), a.optString("p_proof", ""));
            transfers.add(p);
            return Backend.ok("amount", p.amount);
        }));
    }

    /* ===== Java side: the payment provider and staff ===== */

    /** Provider: the notice that a trade is paid; adds its amount to the order's paid once. False if unknown or already paid. */
    public boolean tradePaid(String outTradeNo) {
        synchronized (b) {
            Payment t = trades.get(outTradeNo);
            if (t == null || !t.status.equals("pending")) return false;
            t.status = "paid";
            addPaid(t);
            return true;
        }
    }

    /** The order's latest online trade, or null. */
    public Payment lastTrade(long orderId) {
        synchronized (b) { Payment l = null; for (Payment t : trades.values()) if (t.order.id == orderId) l = t; return l; }
    }

    /** The order's transfer proof waiting for staff, or null. */
    public Payment pending(long orderId) {
        synchronized (b) { for (Payment p : transfers) if (p.order.id == orderId && p.status.equals("pending")) return p; return null; }
    }

    /** Staff: the transfer has arrived; adds its amount to the order's paid. */
    public void confirm(Payment p) { synchronized (b) { if (p.status.equals("pending")) { p.status = "confirmed"; addPaid(p); } } }

    /** Staff: the transfer is not found; the customer may submit another. */
    public void refuse(Payment p) { synchronized (b) { if (p.status.equals("pending")) p.status = "refused"; } }

    /** Turns a channel (wechat / alipay) of the merchant on or off. */
    public void channel(String name, boolean on) { synchronized (b) { channels.put(name, on); } }

    /* ===== functions ===== */

    private interface OrderFn { JSONObject call(Orders.Order o) throws Exception; }

    /** Runs f on the caller's order p_id; no_key / not_found otherwise. */
    private JSONObject withOrder(JSONObject a, OrderFn f) throws Exception {
        Accounts.Customer c = b.customer(a);
        if (c == null) return noKey();
        Orders.Order o = b.orders.byId(a.optLong("p_id"));
        return o == null || o.customer != c ? Backend.fail("not_found", "没有这张单") : f.call(o);
    }

    private JSONObject prepare(JSONObject a) throws Exception {
        return withOrder(a, o -> {
            String kind = a.optString("p_kind"), ch = a.optString("p_channel");
            JSONObject e = check(o, kind);
            if (e != null) return e;
            if (!channels.getOrDefault(ch, false)) return Backend.fail("not_configured", "这个支付方式还没开通");
            double amt = amount(o, kind);
            Payment t = new Payment(o.no() + "P" + b.nextId(), o, kind, ch, amt, "", "");
            trades.put(t.no, t);
            String nonce = UUID.randomUUID().toString().replace("-", "");
            JSONObject args;
            if (ch.equals("wechat")) {
                String prepay = "wx" + nonce.substring(0, 24), ts = String.valueOf(System.currentTimeMillis() / 1000);
                args = Backend.obj("appId", WX_APP, "partnerId", WX_MCH, "prepayId", prepay, "package", "Sign=WXPay",
                        "nonceStr", nonce, "timeStamp", ts, "sign", sign("appid=" + WX_APP + "&noncestr=" + nonce
                                + "&package=Sign=WXPay&partnerid=" + WX_MCH + "&prepayid=" + prepay + "&timestamp=" + ts));
            } else {
                String biz = Backend.obj("out_trade_no", t.no, "total_amount", String.format("%.2f", amt), "subject",
                        o.row.optString("title"), "product_code", "QUICK_MSECURITY_PAY").toString();
                String s = "app_id=" + ALI_APP + "&biz_content=" + biz + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=MD5&timestamp="
                        + b.now().replace('T', ' ') + "&version=1.0";
                StringBuilder info = new StringBuilder();
                for (String kv : s.split("&")) {
                    int i = kv.indexOf('=');
                    info.append(kv, 0, i + 1).append(URLEncoder.encode(kv.substring(i + 1), StandardCharsets.UTF_8)).append('&');
                }
                args = Backend.obj("orderInfo", info + "sign=" + sign(s));
            }
            return Backend.ok("out_trade_no", t.no, "pay_type", ch, "amount", amt, "args", args);
        });
    }

    /** Why the order takes no payment of this kind now, or null. */
    private JSONObject check(Orders.Order o, String kind) {
        double rest = rest(o);
        if (o.status().equals("cancelled")) return Backend.fail("cancelled", "这单已取消");
        if (!o.row.optString("archived_at").isEmpty() && !o.row.isNull("archived_at")) return Backend.fail("archived", "这单已归档");
        if (o.price() <= 0.01) return Backend.fail("no_price", "还没报价");
        if (rest <= 0.01) return Backend.fail("paid_off", "这单已经付清了");
        if (pending(o.id) != null) return Backend.fail("already_pending", "已有一笔在等客服核对");
        if (!kind.matches("deposit|full|balance")) return Backend.fail("bad_kind", "付款档位不对");
        if (amount(o, kind) > rest + 0.01) return Backend.obj("ok", false, "error", "over_pay", "message", "超过还差的金额", "rest", rest);
        return null;
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }
    private static double rest(Orders.Order o) { return round(Math.max(o.price() - o.paid(), 0)); }
    private static double deposit(Orders.Order o) { return round(0.3 * o.price()); }
    private static double amount(Orders.Order o, String kind) { return kind.equals("deposit") ? deposit(o) : rest(o); }

    private static String word(Orders.Order o) { return rest(o) <= 0.01 ? "已付全款" : o.paid() > 0 ? "已付定金" : "未付款"; }

    private void addPaid(Payment p) { p.order.put("paid", round(p.order.paid() + p.amount)); }

    private static JSONObject noKey() { return Backend.fail("no_key", "登录状态过期了"); }

    /** MD5 of the parameters and the merchant key, upper-case hex, as the providers' MD5 signing does. */
    private String sign(String params) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest((params + "&key=" + key).getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
