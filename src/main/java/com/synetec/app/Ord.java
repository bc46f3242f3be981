/*
 * Holds one order read from server JSON and derives what the screens show: status label and
 * colors, the prompt for the next action, a seven-step progress track, and money and time text. of
 * fills every field through s and strArr, so absent or null values become empty strings, empty
 * arrays, 0 or false, never null. Each date formatter goes through parse, which reads server
 * strings as Asia/Shanghai time. They return an empty string when parsing fails, except shortTime,
 * which falls back to cutting the raw string.
 */
package com.synetec.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单。时间串按北京时间（Asia/Shanghai）解析。
 */
public final class Ord {

    public long id;
    public String status = "", statusText = "", cat = "", sub = "", title = "";
    public String no = "", writer = "", dueAt = "", createdAt = "";
    public double price, paid;
    public boolean urgent, archived;
    public String dispatchedAt = "", acceptedAt = "";
    public String sampleAt = "", sampleOkAt = "", progressAt = "", deliveryAt = "", deliveryOkAt = "", doneAt = "";
    public int pages;
    public String sampleNote = "", sampleRejectNote = "", progressNote = "", deliveryNote = "";
    public String deliveryRejectNote = "";
    /**
     * These default to empty arrays, so callers can read length without a null check even when of
     * received null.
     */
    public String[] sampleFiles = {}, progressFiles = {}, deliveryFiles = {};
    public int reviewStars;
    public String reviewAt = "";
    // can：服务器给出的当前可执行动作
    public boolean canSampleOk, canDeliveryOk, canReview;

    /**
     * Indexes 0 to 6 match the cases in stepDone and stepTime.
     */
    public static final String[] STEP_LABEL = {"已接单", "小样上传", "小样确认", "过程照片", "发货前确认", "验收通过", "完成结算"};

    /** 取字符串字段；缺失、null 或 "null" 都返回空串。 */
    public static String s(JSONObject o, String k) {
        // The has and isNull checks come first because optString would turn a JSON null into text.
        // The literal text "null" is mapped to empty as well.
        if (o == null || !o.has(k) || o.isNull(k)) return "";
        String v = o.optString(k, "");
        return "null".equals(v) ? "" : v;
    }

    private static String[] strArr(JSONObject o, String k) {
        JSONArray a = o == null ? null : o.optJSONArray(k);
        if (a == null) return new String[0];
        List<String> out = new ArrayList<>();
        // Empty and "null" entries are skipped, so the result can be shorter than the JSON array.
        for (int i = 0; i < a.length(); i++) { String v = a.optString(i, ""); if (!v.isEmpty() && !"null".equals(v)) out.add(v); }
        return out.toArray(new String[0]);
    }

    public static Ord of(JSONObject o) {
        Ord d = new Ord();
        if (o == null) return d;
        d.id = o.optLong("id", 0);
        d.status = s(o, "status");
        d.statusText = s(o, "status_text");
        d.cat = s(o, "cat"); d.sub = s(o, "sub");
        d.title = s(o, "title"); d.no = s(o, "no");
        d.writer = s(o, "writer_name"); d.pages = o.optInt("pages", 0);
        d.dueAt = s(o, "due_at"); d.createdAt = s(o, "created_at");
        d.price = o.optDouble("price", 0); d.paid = o.optDouble("paid", 0);
        d.urgent = o.optBoolean("urgent", false);
        // Only the presence of a non-empty archived_at counts; its value is never parsed.
        d.archived = !s(o, "archived_at").isEmpty();
        d.dispatchedAt = s(o, "dispatched_at"); d.acceptedAt = s(o, "accepted_at");
        d.sampleAt = s(o, "sample_at"); d.sampleOkAt = s(o, "sample_ok_at");
        d.progressAt = s(o, "progress_at"); d.deliveryAt = s(o, "delivery_at");
        d.deliveryOkAt = s(o, "delivery_ok_at"); d.doneAt = s(o, "done_at");
        d.sampleNote = s(o, "sample_note"); d.sampleRejectNote = s(o, "sample_reject_note");
        d.progressNote = s(o, "progress_note"); d.deliveryNote = s(o, "delivery_note");
        d.deliveryRejectNote = s(o, "delivery_reject_note");
        d.sampleFiles = strArr(o, "sample_files");
        d.progressFiles = strArr(o, "progress_files");
        d.deliveryFiles = strArr(o, "delivery_files");
        d.reviewStars = o.optInt("review_stars", 0);
        d.reviewAt = s(o, "review_at");
        JSONObject c = o.optJSONObject("can");
        if (c != null) {
            d.canSampleOk = c.optBoolean("sample_ok", false);
            d.canDeliveryOk = c.optBoolean("delivery_ok", false);
            d.canReview = c.optBoolean("review", false);
        }
        return d;
    }

    // ===== 派生 =====
    public String statusLabel() {
        // Text supplied by the server wins; otherwise the raw status code is mapped through
        // Dict.statusOf.
        if (statusText != null && statusText.length() > 0) return statusText;
        return Dict.statusOf(status);
    }

    public int statusColor() {
        // Statuses not listed here, such as writing, sample_ok or progress, get the default color.
        switch (status) {
            case "pending": case "dispatched": return 0xFFD97706;
            case "grabbed":  return 0xFFD97706;
            case "sample": return 0xFFD97706;
            case "delivering": return 0xFFD97706;
            case "done":     return 0xFF16A34A;
            case "cancelled": return 0xFF9CA3AF;
            default: return 0xFF0F766E;
        }
    }
    public int statusBg() {
        switch (status) {
            case "pending": case "dispatched": case "grabbed": case "sample": case "delivering": return 0xFFFFF7ED;
            case "done":    return 0xFFE6F5F2;
            case "cancelled": return 0xFFF3F4F6;
            default: return 0xFFE6F5F2;
        }
    }
    /** 已接单未开工 */
    public boolean grabbed() { return "grabbed".equals(status); }
    /**
     * Unlike writing(), this also counts orders not yet started: pending, dispatched and grabbed.
     */
    public boolean doing() {
        switch (status) {
            case "grabbed": case "pending": case "dispatched": case "writing": case "sample": case "sample_ok":
            case "progress": case "delivering": return true;
            default: return false;
        }
    }
    public boolean writing() {
        switch (status) { case "writing": case "sample": case "sample_ok": case "progress": case "delivering": return true; default: return false; }
    }
    /**
     * Overpayment is clamped so the balance is never negative.
     */
    public double left() { return Math.max(price - paid, 0); }
    /**
     * The 0.01 margins ignore floating-point leftovers. With price 100 and paid 99.995, left is
     * 0.005, so no payment is offered.
     */
    public boolean canPay() { return price > 0.01 && left() > 0.01 && !"cancelled".equals(status) && !archived; }
    // 是否有等待我处理的动作
    public boolean waitingMe() { return canSampleOk || canDeliveryOk || canReview; }

    // 当前最该关注的一件事
    public String nextTitle() {
        // Order matters: server action flags come before status checks. So a delivering order with
        // canDeliveryOk set gets the same title, and nextBody returns its flag-specific text.
        if (canSampleOk) return "小样已经发来了，请看一眼";
        if (canDeliveryOk) return "成品已交付，等您验收";
        if (canReview) return "这单已完成，给写手一个评价吧";
        if (grabbed()) return "已经有写手接单了，选个字迹就开工";
        if ("delivering".equals(status)) return "成品已交付，等您验收";
        if ("sample".equals(status)) return "小样待确认";
        if ("pending".equals(status) || "dispatched".equals(status)) return "正在安排写手";
        if (writing()) return "写手正在抄写";
        return "";
    }
    public String nextBody() {
        if (canSampleOk) return "确认后写手才会开始正式抄写";
        if (canDeliveryOk) return "验收通过后款项才会结算给写手";
        if (canReview) return "评价会进入写手的服务分";
        if (grabbed()) return "选好字迹他会立刻开始，群里也能直接对接";
        if ("delivering".equals(status)) return "";
        if ("sample".equals(status)) return "在订单详情里可以看到写手的小样照片";
        if ("pending".equals(status) || "dispatched".equals(status)) return "接单后会立刻通知您";
        if (writing()) return "中间会上传过程照片";
        return "";
    }

    // ===== 7 步进度 =====
    public boolean stepDone(int i) {
        switch (i) {
            // Step 0 also counts as done when the status is anything other than empty or pending,
            // including dispatched. An order can therefore show step 0 as done before any accept
            // time exists.
            case 0: return !sampleAt.isEmpty() || (!status.isEmpty() && !"pending".equals(status)) || !dispatchedAt.isEmpty();
            case 1: return !sampleAt.isEmpty();
            case 2: return !sampleOkAt.isEmpty();
            case 3: return !progressAt.isEmpty();
            case 4: return !deliveryAt.isEmpty();
            case 5: return !deliveryOkAt.isEmpty();
            case 6: return !doneAt.isEmpty();
            default: return false;
        }
    }
    public String stepTime(int i) {
        switch (i) {
            // For step 0 the time falls back from the sample time to the accept time, then to the
            // dispatch time, and can be empty.
            case 0: return !sampleAt.isEmpty() ? sampleAt : (!acceptedAt.isEmpty() ? acceptedAt : dispatchedAt);
            case 1: return sampleAt;
            case 2: return sampleOkAt;
            case 3: return progressAt;
            case 4: return deliveryAt;
            case 5: return deliveryOkAt;
            case 6: return doneAt;
            default: return "";
        }
    }
    /**
     * Returns the highest done step, not the first gap. If only steps 0 and 3 are done, the result
     * is 3. The result is -1 when no step is done.
     */
    public int curStep() { int cur = -1; for (int i = 0; i < 7; i++) if (stepDone(i)) cur = i; return cur; }

    // ===== 格式化 =====
    public static String money(double v) {
        // Values within 0.005 of a whole number print without decimals: 12.004 gives ¥12, while
        // 12.5 gives ¥12.50.
        if (Math.abs(v - Math.round(v)) < 0.005) return "¥" + Math.round(v);
        return String.format(Locale.CHINA, "¥%.2f", v);
    }
    public static String dt(String iso) {
        Date d = parse(iso); if (d == null) return "";
        // getMonth, getDate and this formatter all use the device's default time zone, not the
        // Asia/Shanghai zone used by parse.
        return (d.getMonth() + 1) + " 月 " + d.getDate() + " 日 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(d);
    }
    public static String dday(String iso) {
        Date d = parse(iso); if (d == null) return "";
        return (d.getMonth() + 1) + " 月 " + d.getDate() + " 日";
    }
    public static String shortTime(String iso) {
        // When parsing fails, strings longer than 16 characters keep characters 5 to 15, the
        // month-to-minute part of an ISO string, with T turned into a space. Shorter strings are
        // returned unchanged.
        Date d = parse(iso); if (d == null) return iso == null ? "" : (iso.length() > 16 ? iso.substring(5, 16).replace('T', ' ') : iso);
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d);
    }
    public static String clock(String iso) {
        Date d = parse(iso); if (d == null) return "";
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(d);
    }
    public static String ago(String iso) {
        Date d = parse(iso); if (d == null) return "";
        // A time in the future gives a negative count and shows "刚刚". 7200 seconds shows "2 小时前".
        // From 30 days on, the full date is shown.
        long s = (System.currentTimeMillis() - d.getTime()) / 1000;
        if (s < 60) return "刚刚";
        if (s < 3600) return (s / 60) + " 分钟前";
        if (s < 86400) return (s / 3600) + " 小时前";
        if (s < 86400L * 30) return (s / 86400) + " 天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
    }
    /** 解析服务器北京时间串。容错：空格→T，去 Z，截掉毫秒。 */
    public static Date parse(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        String s = iso.replace(' ', 'T');
        if (s.endsWith("Z")) s = s.substring(0, s.length() - 1);
        // Cutting to 19 characters drops milliseconds and any offset, so a string such as one
        // ending in +08:00 is still read as Shanghai local time.
        if (s.length() > 19) s = s.substring(0, 19);
        // Patterns are tried from most to least precise, and the first one that parses wins.
        String[] pats = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};
        for (String p : pats) {
            try {
                // A new formatter is built for each attempt, and its zone is set before parsing.
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.CHINA);
                f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                Date d = f.parse(s);
                if (d != null) return d;
            } catch (Exception ignored) { }
        }
        return null;
    }
}
