package com.synetec.stub;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's support chat (one conversation per customer, attachments) and the staff's order invitations.
 * The staff side (post a message, send or cancel an invitation, read a conversation) are plain Java methods.
 */
public final class Chat {
    /** One message of a conversation, with its attachment when it has one (kind "" when none). */
    public static final class Msg {
        public final long id;
        public final Accounts.Customer customer;
        public final String sender, body, at;
        public String kind = "", name = "", data = "";
        public long size;
        Msg(long id, Accounts.Customer customer, String sender, String body, String at) {
            this.id = id; this.customer = customer; this.sender = sender; this.body = body; this.at = at;
        }
    }

    /** An order invitation: the staff's draft, status open / submitted / cancelled. */
    private static final class Invite {
        final long id; final Accounts.Customer customer; final JSONObject draft; final String contact;
        String status = "open"; Orders.Order order;
        Invite(long id, Accounts.Customer customer, JSONObject draft, String contact) {
            this.id = id; this.customer = customer; this.draft = draft; this.contact = contact;
        }
    }

    private final Backend b;
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<Accounts.Customer, String> topics = new HashMap<>();
    private final Map<Long, Invite> invites = new LinkedHashMap<>();

    Chat(Backend b) {
        this.b = b;
        b.fn("chat_open_topic", this::openTopic);
        b.fn("chat_send", this::send);
        b.fn("chat_pull", this::pull);
        b.fn("chat_att_list", this::attList);
        b.fn("chat_att_get", this::attGet);
        b.fn("invite_get", this::inviteGet);
        b.fn("invite_submit", this::inviteSubmit);
    }

    /* ===== staff side (tests and the start) ===== */

    /** Staff: posts a message into the customer's conversation; its id. */
    public long post(Accounts.Customer c, String body) {
        synchronized (b) { return add(c, "staff", body).id; }
    }

    /** Staff: posts a message with its attachment (kind image / audio / file), kept in base64 as chat_send keeps a customer's; its id. */
    public long post(Accounts.Customer c, String body, String kind, String name, byte[] data) {
        synchronized (b) {
            Msg m = add(c, "staff", body);
            m.kind = kind; m.name = name; m.size = data.length; m.data = Base64.getEncoder().encodeToString(data);
            return m.id;
        }
    }

    /** Staff: an invitation to order from draft {cat,title,pages,due_at,urgent,price,remark,address}; posts 「🧾 下单邀请 #id」, returns the id. */
    public long invite(Accounts.Customer c, JSONObject draft, String contact) {
        synchronized (b) {
            Invite iv = new Invite(b.nextId(), c, draft, contact == null ? "" : contact);
            invites.put(iv.id, iv);
            add(c, "staff", "🧾 下单邀请 #" + iv.id);
            return iv.id;
        }
    }

    /** Staff: withdraws an invitation not yet submitted. */
    public void cancel(long inviteId) {
        synchronized (b) { Invite iv = invites.get(inviteId); if (iv != null && iv.order == null) iv.status = "cancelled"; }
    }

    /** The customer's conversation, oldest first. */
    public List<Msg> messages(Accounts.Customer c) {
        synchronized (b) { List<Msg> out = new ArrayList<>(); for (Msg m : msgs) if (m.customer == c) out.add(m); return out; }
    }

    /** The conversation's topic ("" until one is set). */
    public String topic(Accounts.Customer c) { synchronized (b) { return topics.getOrDefault(c, ""); } }

    private Msg add(Accounts.Customer c, String sender, String body) {
        Msg m = new Msg(b.nextId(), c, sender, body == null ? "" : body, b.now());
        msgs.add(m);
        return m;
    }

    /* ===== functions ===== */

    private JSONObject openTopic(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        String t = a.optString("p_topic", "").trim();
        if (!t.isEmpty() || !topics.containsKey(c)) topics.put(c, t);   // "" keeps the current topic
        return Backend.ok();
    }

    private JSONObject send(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        Msg m = add(c, "customer", a.optString("p_body", ""));
        String data = a.isNull("p_data") ? "" : a.optString("p_data", "");
        if (!data.isEmpty()) {
            m.data = data;
            m.kind = a.isNull("p_kind") ? "file" : a.optString("p_kind", "file");
            m.name = a.isNull("p_name") ? "" : a.optString("p_name", "");
            m.size = a.optLong("p_size", 0);
        }
        return Backend.ok("id", m.id);
    }

    private JSONObject pull(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        long after = a.optLong("p_after", 0);
        JSONArray out = new JSONArray();
        for (Msg m : msgs) if (m.customer == c && m.id > after)
            out.put(Backend.obj("id", m.id, "sender", m.sender, "body", m.body, "created_at", m.at));
        return Backend.ok("messages", out);
    }

    private JSONObject attList(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        int limit = a.optInt("p_limit", 100);
        JSONArray out = new JSONArray();
        for (int i = msgs.size() - 1; i >= 0 && out.length() < limit; i--) {
            Msg m = msgs.get(i);
            if (m.customer == c && !m.kind.isEmpty()) out.put(Backend.obj("msg_id", m.id, "kind", m.kind, "name", m.name, "size", m.size));
        }
        return Backend.ok("items", out);
    }

    private JSONObject attGet(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        long id = a.optLong("p_msg", 0);
        for (Msg m : msgs) if (m.id == id && m.customer == c && !m.kind.isEmpty()) return Backend.ok("data", m.data);
        return Backend.fail("not_found", "没有这个附件，或它不属于您");
    }

    private Invite mine(JSONObject a, Accounts.Customer c) {
        Invite iv = invites.get(a.optLong("p_invite", 0));
        return iv != null && iv.customer == c ? iv : null;
    }

    private JSONObject inviteGet(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        Invite iv = mine(a, c);
        if (iv == null) return Backend.fail("not_found", "没有这张邀请");
        return Backend.ok("status", iv.status, "order_no", iv.order == null ? "" : iv.order.no(), "contact", iv.contact, "draft", iv.draft);
    }

    /** Creates the order from the draft with contact, address and note, and posts 「✅ 已下单 no」. */
    private JSONObject inviteSubmit(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        Invite iv = mine(a, c);
        if (iv == null) return Backend.fail("not_found", "没有这张邀请");
        if (iv.order != null) return Backend.obj("ok", false, "error", "already", "message", "这单已经下过了", "order_no", iv.order.no());
        if ("cancelled".equals(iv.status)) return Backend.fail("cancelled", "这张邀请已被客服撤回");
        JSONObject d = iv.draft;
        Orders.Order o = b.orders.create(c, d.optString("cat"), d.optString("sub"), d.optString("title"), d.optInt("pages", 0),
                d.isNull("due_at") ? null : d.optString("due_at"), d.optBoolean("urgent", false), d.optDouble("price", d.optDouble("amount", 0)));
        o.put("contact", a.optString("p_contact", "")).put("address", a.optString("p_address", "")).put("note", a.optString("p_note", ""));
        iv.order = o; iv.status = "submitted";
        add(c, "staff", "✅ 已下单 " + o.no());
        return Backend.ok("order_no", o.no(), "order_id", o.id);
    }
}
