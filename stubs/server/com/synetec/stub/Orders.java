package com.synetec.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's orders: each order is kept as the row the app reads (the keys of
 * Ord.of and OrderActivity), newest first in cust_orders, with its `can` flags worked out from its state.
 * The staff side (create an order, move it on) are plain Java methods.
 */
public final class Orders {
    /** One order: its owner and the row the app reads. */
    public static final class Order {
        public final long id;
        public final Accounts.Customer customer;
        public final JSONObject row;
        Order(long id, Accounts.Customer customer, JSONObject row) { this.id = id; this.customer = customer; this.row = row; }
        public String no() { return row.optString("no"); }
        public String status() { return row.optString("status"); }
        public double price() { return row.optDouble("price", 0); }
        public double paid() { return row.optDouble("paid", 0); }
        /** Sets a field of the row (null becomes JSON null). */
        public Order put(String k, Object v) { try { row.put(k, v == null ? JSONObject.NULL : v); } catch (Exception e) { throw new IllegalArgumentException(k, e); } return this; }
    }

    private final Backend b;
    final Map<Long, Order> byId = new LinkedHashMap<>();

    Orders(Backend b) {
        this.b = b;
        b.fn("cust_orders", this::list);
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
