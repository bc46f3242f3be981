package com.synetec.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's orders: each order is kept as the row the app reads (the keys of
 * Ord.of and OrderActivity), newest first in cust_orders, with its `can` flags worked out from its state;
 * the customer's answers to a sample or a delivery (order_confirm), the review (order_review), and the
 * order's files as base64 chunks (order_file_meta / order_file_part).
 * The staff side (create an order, move it on, add a file) are plain Java methods.
 */
public final class Orders {
    /** One order: its owner and the row the app reads. */
    public static final class Order {
        public final long id;
        public final Accounts.Customer customer;
        public final JSONObject row;
        /** The customer's last answer since the staff last moved the order (a repeat is "already"). */
        String last;
        Order(long id, Accounts.Customer customer, JSONObject row) { this.id = id; this.customer = customer; this.row = row; }
        public String no() { return row.optString("no"); }
        public String status() { return row.optString("status"); }
        public double price() { return row.optDouble("price", 0); }
        public double paid() { return row.optDouble("paid", 0); }
        /** Sets a field of the row (null becomes JSON null). */
        public Order put(String k, Object v) { try { row.put(k, v == null ? JSONObject.NULL : v); } catch (Exception e) { throw new IllegalArgumentException(k, e); } return this; }
    }

    /** An order's file: base64 kept in chunks of CHUNK characters (a multiple of 4, so each decodes alone). */
    private static final class Blob {
        final Order order; final String mime; final List<String> chunks = new ArrayList<>();
        Blob(Order order, String mime) { this.order = order; this.mime = mime; }
    }
    static final int CHUNK = 32 * 1024;

    // act, the state it answers, the state it leads to, the field it sets (a time, or the note)
    private static final String[][] ACTS = {
        {"sample_ok", "sample", "sample_ok", "sample_ok_at"}, {"sample_reject", "sample", "writing", "sample_reject_note"},
        {"delivery_ok", "delivering", "done", "delivery_ok_at"}, {"delivery_reject", "delivering", "progress", "delivery_reject_note"}};

    private final Backend b;
    final Map<Long, Order> byId = new LinkedHashMap<>();
    private final Map<Long, Blob> files = new HashMap<>();

    Orders(Backend b) {
        this.b = b;
        b.fn("cust_orders", this::list);
        b.fn("order_confirm", this::confirm);
        b.fn("order_review", this::review);
        b.fn("order_file_meta", a -> read(a, false));
        b.fn("order_file_part", a -> read(a, true));
        // The tier counts the customer's finished orders and what they have paid.
        b.tally = c -> {
            double done = 0, spent = 0;
            for (Order o : mine(c)) { if ("done".equals(o.status())) done++; spent += o.paid(); }
            return new double[] {done, spent};
        };
    }

    /** Staff: a new order for a customer, status pending. */
    public Order create(Accounts.Customer c, String cat, String sub, String title, int pages, String dueAt, boolean urgent, double price) {
        synchronized (b) {
            long id = b.nextId();
            Order o = new Order(id, c, Backend.obj("id", id, "no", String.format("XL%s%04d", b.clock().toLocalDate().toString().replace("-", "").substring(2), id),
                    "status", "pending", "status_text", "", "cat", cat, "sub", sub, "title", title, "pages", pages,
                    "due_at", dueAt, "created_at", b.now(), "urgent", urgent, "price", price, "paid", 0.0,
                    "writer_name", "", "level", "", "archived_at", null,
                    "sample_files", new JSONArray(), "progress_files", new JSONArray(), "delivery_files", new JSONArray()));
            byId.put(id, o);
            return o;
        }
    }

    public Order dispatch(Order o) { return move(o, "dispatched", "dispatched_at", b.now()); }
    /** A writer takes the order; the customer then picks the handwriting. */
    public Order grab(Order o, String writer, String level) {
        return move(o, "grabbed", "writer_name", writer, "level", level, "accepted_at", b.now());
    }
    public Order write(Order o) { return move(o, "writing"); }
    public Order sample(Order o, String note, long... files) { return move(o, "sample", "sample_at", b.now(), "sample_note", note, "sample_files", files); }
    public Order progress(Order o, String note, long... files) { return move(o, "progress", "progress_at", b.now(), "progress_note", note, "progress_files", files); }
    public Order delivery(Order o, String note, long... files) { return move(o, "delivering", "delivery_at", b.now(), "delivery_note", note, "delivery_files", files); }
    public Order done(Order o) { return move(o, "done", "done_at", b.now()); }

    /** Staff: keeps a file of the order (its mime and bytes) and gives its id, to hand to sample/progress/delivery. */
    public long file(Order o, String mime, byte[] data) {
        synchronized (b) {
            Blob f = new Blob(o, mime);
            f.chunks.addAll(Backend.chunks(data, CHUNK));
            long id = b.nextId();
            files.put(id, f);
            return id;
        }
    }

    /** Sets the status and the fields; file ids are added to the named list. */
    private Order move(Order o, String status, Object... kv) {
        synchronized (b) {
            o.put("status", status);
            o.last = null;
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (!(kv[i + 1] instanceof long[])) { o.put((String) kv[i], kv[i + 1]); continue; }
                JSONArray l = o.row.optJSONArray((String) kv[i]);
                if (l == null) o.put((String) kv[i], l = new JSONArray());
                for (long f : (long[]) kv[i + 1]) l.put(f);
            }
            return o;
        }
    }

    public Order byId(long id) { synchronized (b) { return byId.get(id); } }

    public Order byNo(String no) {
        synchronized (b) { for (Order o : byId.values()) if (o.no().equals(no)) return o; return null; }
    }

    /** The customer's orders, newest first. */
    public List<Order> mine(Accounts.Customer c) {
        List<Order> out = new ArrayList<>();
        for (Order o : byId.values()) if (o.customer == c) out.add(0, o);
        return out;
    }

    private JSONObject list(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        JSONArray items = new JSONArray();
        for (Order o : mine(c)) items.put(view(o));
        return Backend.ok("items", items);
    }

    /** The customer's own order named by p_id, or null. */
    private Order own(Accounts.Customer c, JSONObject a) {
        Order o = byId.get(a.optLong("p_id"));
        return o != null && o.customer == c ? o : null;
    }

    private static JSONObject notFound() { return Backend.fail("not_found", "没找到这张单"); }

    private JSONObject confirm(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Backend.fail("need_key", "身份还没就绪");
        Order o = own(c, a);
        if (o == null) return notFound();
        String act = a.optString("p_act");
        for (String[] t : ACTS) {
            if (!t[0].equals(act)) continue;
            if (!t[1].equals(o.status())) return act.equals(o.last) ? Backend.fail("already", "已经处理过了")
                    : Backend.fail("not_allowed", "当前状态不能做这个操作");
            o.put("status", t[2]).put(t[3], t[3].endsWith("_at") ? b.now() : a.optString("p_note", "").trim());
            o.last = act;
            // The timeline's 验收通过 and 完成结算 are both reached at once.
            if ("done".equals(t[2])) o.put("done_at", b.now());
            return Backend.ok();
        }
        return Backend.fail("not_allowed", "当前状态不能做这个操作");
    }

    private JSONObject review(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        Order o = own(c, a);
        if (o == null) return notFound();
        if (!"done".equals(o.status())) return Backend.fail("not_allowed", "完成后才能评价");
        if (!o.row.isNull("review_at")) return Backend.fail("already_reviewed", "这单已经评价过了");
        JSONArray tags = a.optJSONArray("p_tags");
        o.put("review_stars", Math.max(1, Math.min(5, a.optInt("p_stars", 5)))).put("review_at", b.now())
                .put("review_tags", tags == null ? new JSONArray() : tags).put("review_body", a.optString("p_body", ""))
                .put("review_anon", a.optBoolean("p_anon", false));
        return Backend.ok();
    }

    /** order_file_meta (part = false) and order_file_part: only the order's own customer may read. */
    private JSONObject read(JSONObject a, boolean part) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        Blob f = files.get(a.optLong("p_file"));
        if (f == null || f.order.customer != c) return Backend.fail("forbidden", "没有权限看这个附件");
        if (!part) return Backend.ok("meta", Backend.obj("chunk_total", f.chunks.size(), "mime", f.mime));
        int i = a.optInt("p_idx", -1);
        return i >= 0 && i < f.chunks.size() ? Backend.ok("data", f.chunks.get(i)) : Backend.fail("bad_idx", "没有这一段");
    }

    /** The row as the app reads it, with the actions the customer can take now. */
    JSONObject view(Order o) {
        JSONObject r;
        try { r = new JSONObject(o.row.toString()); } catch (Exception e) { throw new IllegalStateException(e); }
        String s = o.status();
        try {
            r.put("can", Backend.obj("sample_ok", "sample".equals(s), "delivery_ok", "delivering".equals(s),
                    "review", "done".equals(s) && o.row.isNull("review_at")));
        } catch (Exception e) { throw new IllegalStateException(e); }
        return r;
    }
}
