package com.synetec.stub;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the backend's accounts area: customers (secret key, customer code, phone, name, avatar),
 * phone login by SMS code, the profile with its tier, and the app's latest version. The SMS platform is
 * not rebuilt: the code it would send is printed to the log and kept ({@link #lastCode}).
 */
public final class Accounts {
    public static final class Customer {
        public final long id;
        /** The secret key the app keeps as Api.cid and sends as p_key. */
        public final String key;
        /** The customer code shown in the app (客户编号). */
        public final String code;
        public String phone = "", name = "", avatar = "";

        Customer(long id) {
            this.id = id;
            key = UUID.randomUUID().toString().replace("-", "");
            code = "KH" + (100000 + id);
        }
    }

    private static final class Otp {
        final String code; final LocalDateTime until; boolean used;
        Otp(String code, LocalDateTime until) { this.code = code; this.until = until; }
    }

    // Tier ladder: key, name, at least this many finished orders and this much spend.
    private static final String[] TIER = {"new", "bronze", "silver", "gold", "diamond"};
    private static final String[] TIER_NAME = {"新梨友", "铜牌梨友", "银牌梨友", "金牌梨友", "钻石梨友"};
    private static final int[] TIER_ORDERS = {0, 1, 3, 10, 30};
    private static final double[] TIER_MONEY = {0, 0, 300, 1000, 3000};

    private final Backend b;
    private final List<Customer> all = new ArrayList<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private int versionCode = 39;
    private String versionName = "1.3.21", notes = "", url = "";

    Accounts(Backend b) {
        this.b = b;
        b.fn("auth_send_otp", this::sendOtp);
        b.fn("auth_login", this::login);
        b.fn("auth_bind_phone_only", a -> phoneOk(a) ? session(byPhoneOrNew(a.optString("p_phone"))) : badPhone());
        b.fn("cust_ensure", this::ensure);
        b.fn("cust_profile", this::profile);
        b.fn("cust_set_name", a -> set(a, "p_name"));
        b.fn("cust_bind_phone", this::bindPhone);
        b.fn("cust_set_avatar", a -> set(a, "p_avatar"));
        b.fn("app_version", a -> Backend.ok("version_code", versionCode, "version_name", versionName, "notes", notes, "url", url));
    }

    /* ===== Java side (tests and the start) ===== */

    /** The last code sent to this phone, or null. */
    public String lastCode(String phone) {
        synchronized (b) { Otp o = otps.get(phone); return o == null ? null : o.code; }
    }

    /** The latest version app_version announces (default: the app's own 39 / 1.3.21). */
    public void setVersion(int code, String name, String notes, String url) {
        synchronized (b) { versionCode = code; versionName = name; this.notes = notes; this.url = url; }
    }

    public Customer byKey(String key) {
        synchronized (b) { for (Customer c : all) if (c.key.equals(key)) return c; return null; }
    }

    public Customer byPhone(String phone) {
        synchronized (b) { for (Customer c : all) if (!c.phone.isEmpty() && c.phone.equals(phone)) return c; return null; }
    }

    /* ===== functions ===== */

    private static boolean phoneOk(JSONObject a) { return a.optString("p_phone").matches("^1[3-9]\\d{9}$"); }

    private static JSONObject badPhone() { return Backend.fail("bad_phone", "请填 11 位手机号（1 开头）"); }

    private JSONObject sendOtp(JSONObject a) {
        if (!phoneOk(a)) return badPhone();
        String phone = a.optString("p_phone");
        String code = String.format("%06d", rnd.nextInt(1000000));
        otps.put(phone, new Otp(code, b.clock().plusMinutes(5)));
        System.out.println("[短信] " + phone + " 验证码 " + code + "，5 分钟内有效");
        return Backend.ok();
    }

    private JSONObject login(JSONObject a) {
        if (!phoneOk(a)) return badPhone();
        String phone = a.optString("p_phone");
        Otp o = otps.get(phone);
        if (o == null || o.used || b.clock().isAfter(o.until)) return Backend.fail("bad_code", "验证码已失效，请重新获取");
        if (!o.code.equals(a.optString("p_code").trim())) return Backend.fail("bad_code", "验证码不对，请核对短信");
        o.used = true;
        return session(byPhoneOrNew(phone));
    }

    private Customer byPhoneOrNew(String phone) {
        Customer c = byPhone(phone);
        if (c == null) { c = create(); c.phone = phone; }
        return c;
    }

    private Customer create() {
        Customer c = new Customer(b.nextId());
        all.add(c);
        return c;
    }

    private static JSONObject session(Customer c) {
        return Backend.ok("cid", c.key, "code", c.code, "phone", c.phone, "name", c.name, "avatar", c.avatar);
    }

    /** An empty or unknown key gets a new anonymous customer. */
    private JSONObject ensure(JSONObject a) {
        Customer c = b.customer(a);
        if (c == null) c = create();
        return Backend.ok("cid", c.key, "code", c.code);
    }

    private JSONObject profile(JSONObject a) {
        Customer c = b.customer(a);
        if (c == null) return noCustomer();
        double[] t = b.tally.of(c);
        int done = (int) t[0]; double spent = t[1];
        int i = 0;
        while (i + 1 < TIER.length && done >= TIER_ORDERS[i + 1] && spent >= TIER_MONEY[i + 1]) i++;
        boolean top = i + 1 == TIER.length;
        int needO = top ? 0 : TIER_ORDERS[i + 1];
        double needM = top ? 0 : TIER_MONEY[i + 1];
        // Progress to the next tier: the lagging one of the two conditions.
        int progress = top ? 100 : (int) (100 * Math.min(part(done, needO), part(spent, needM)));
        return Backend.ok("name", c.name, "phone", c.phone, "avatar", c.avatar, "code", c.code,
                "tier", TIER[i], "tier_name", TIER_NAME[i], "next_name", top ? "" : TIER_NAME[i + 1],
                "next_money", needM, "spent", spent, "next_orders", needO, "done", done, "progress", progress);
    }

    private static double part(double have, double need) { return need <= 0 ? 1 : Math.min(1, have / need); }

    private JSONObject set(JSONObject a, String field) {
        Customer c = b.customer(a);
        if (c == null) return noCustomer();
        String v = a.optString(field, "");
        if (field.equals("p_name")) c.name = v.trim(); else c.avatar = v;
        return Backend.ok();
    }

    private JSONObject bindPhone(JSONObject a) {
        Customer c = b.customer(a);
        if (c == null) return noCustomer();
        String phone = a.optString("p_phone");
        if (!phone.matches("^1\\d{10}$")) return Backend.fail("bad_phone", "手机号要 11 位、1 开头");
        Customer owner = byPhone(phone);
        if (owner != null && owner != c) return Backend.fail("phone_taken", "这个手机号已绑在别的账号上");
        c.phone = phone;
        return Backend.ok();
    }

    static JSONObject noCustomer() { return Backend.fail("no_customer", "身份已失效，请重新登录"); }
}
