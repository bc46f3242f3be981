package com.synetec.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's writers, their handwriting samples, the font catalogue and lock, and the order group chats.
 * Writers and samples: font_catalog, font_book, sample_get (base64 in chunks), font_lock (binds a writer and a font to
 * an order and opens its group). Groups, one per order (customer, writer, staff): cust_groups, grp_open, grp_poll,
 * grp_send (contact details blocked, seen by their sender only; frozen once the order is done), grp_file, grp_checklist.
 * The writer and staff side (add a writer and a sample, set one online, open a group, post, set the checklist) are
 * plain Java methods.
 */
public final class Writers {
    public static final class Writer {
        public final long id;
        public final String nick, level;       // level: new / silver / gold
        public final List<String> styles;
        public boolean online = true;
        public double score;
        public int done;
        Writer(long id, String nick, String level, double score, int done, String[] styles) {
            this.id = id; this.nick = nick; this.level = level; this.score = score; this.done = done;
            this.styles = Arrays.asList(styles);
        }
    }

    private static final class Sample {
        final long file; final Writer w; final String style, mime; final List<String> chunks = new ArrayList<>();
        Sample(long file, Writer w, String style, String mime) { this.file = file; this.w = w; this.style = style; this.mime = mime; }
    }

    private static final class Att { long id; String kind, name, mime, data; long size; int dur; }

    private static final class Msg {
        long id; String role, name, body, reason, at; Att att;
        boolean blocked() { return reason != null; }
    }

    private static final class Group {
        final long id; final Orders.Order order;
        final List<Msg> msgs = new ArrayList<>();
        final Map<String, JSONObject> checklist = new LinkedHashMap<>();
        long read;                               // the last message id the customer has seen
        Group(long id, Orders.Order order) { this.id = id; this.order = order; }
        boolean frozen() { return "done".equals(order.status()); }
    }

    /** Base64 characters per sample chunk (a multiple of 4, so the chunks join into one string). */
    private static final int CHUNK = 8000;
    private static final String[][] LEVEL = {{"new", "新手"}, {"silver", "银牌"}, {"gold", "金牌"}};
    // What the group chat blocks: contact details, each with the reason the sender sees.
    private static final Pattern[] BAN = {
        Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)"),
        Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"),
        Pattern.compile("(?i)(qq|扣扣)[:：号是]*\\d{5,11}"),
        Pattern.compile("(?i)(微信|weixin|vx|wx|v信)[:：号是]*[a-z][-_a-z0-9]{5,19}")};
    private static final String[] WHY = {"手机号", "邮箱", "QQ号", "微信号"};

    private final Backend b;
    private final List<Writer> writers = new ArrayList<>();
    private final Map<Long, Sample> samples = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Att> atts = new LinkedHashMap<>();

    Writers(Backend b) {
        this.b = b;
        b.fn("font_catalog", this::catalog);
        b.fn("font_book", this::book);
        b.fn("sample_get", this::sample);
        b.fn("font_lock", this::lock);
        b.fn("cust_groups", this::list);
        b.fn("grp_open", a -> read(a, true));
        b.fn("grp_poll", a -> read(a, false));
        b.fn("grp_send", this::send);
        b.fn("grp_file", this::file);
        b.fn("grp_checklist", a -> { Group g = mine(a); return g == null ? denied() : checklist(g).put("ok", true); });
    }

    /* ===== writer and staff side ===== */

    /** A writer (online) with level new / silver / gold and the styles they write, e.g. "楷书", "行楷". */
    public Writer addWriter(String nick, String level, double score, int done, String... styles) {
        synchronized (b) { Writer w = new Writer(b.nextId(), nick, level, score, done, styles); writers.add(w); return w; }
    }

    /** A handwriting sample the writer uploads; the image is kept as base64 chunks. Returns its file id. */
    public long addSample(Writer w, String style, String mime, byte[] image) {
        synchronized (b) {
            Sample s = new Sample(b.nextId(), w, style, mime);
            s.chunks.addAll(Backend.chunks(image, CHUNK));
            samples.put(s.file, s);
            return s.file;
        }
    }

    public void setOnline(Writer w, boolean online) { synchronized (b) { w.online = online; } }

    /** The order's group (customer, writer, staff), opened once; returns its id. */
    public long openGroup(Orders.Order o) {
        synchronized (b) {
            for (Group g : groups.values()) if (g.order == o) return g.id;
            Group g = new Group(b.nextId(), o);
            groups.put(g.id, g);
            add(g, "system", "", "群已建立，客服、你和写手都在群里，有事直接说", null);
            return g.id;
        }
    }

    /** A writer's or staff message (role "writer" / "staff"); name "" gives the writer's nick or 平台客服. Returns its id. */
    public long post(long gid, String role, String name, String body) {
        synchronized (b) {
            Group g = groups.get(gid);
            if (name.isEmpty()) name = "writer".equals(role) ? str(g.order.row, "writer_name") : "平台客服";
            return add(g, role, name, body, null).id;
        }
    }

    /** Sets one item of the group's pre-work checklist (added if new, by label). */
    public void checklist(long gid, String label, String value, boolean checked) {
        synchronized (b) { groups.get(gid).checklist.put(label, Backend.obj("label", label, "value", value, "checked", checked)); }
    }

    /** What a member (customer / writer / staff) sees in the group, oldest first: each body, or [图片] / [语音] N″ / [文件] name. */
    public List<String> seen(long gid, String role) {
        synchronized (b) { List<String> out = new ArrayList<>(); for (Msg m : visible(groups.get(gid), role)) out.add(preview(m)); return out; }
    }

    /* ===== writers, samples, lock ===== */

    /** The writer who has the order: by writer_id, else by nick; null before one grabs it. */
    private Writer writerOf(Orders.Order o) {
        if (o == null) return null;
        long id = o.row.optLong("writer_id", 0);
        String nick = str(o.row, "writer_name");
        for (Writer w : writers) if (w.id == id || (!nick.isEmpty() && w.nick.equals(nick))) return w;
        return null;
    }

    private Orders.Order order(JSONObject a) {
        String no = a.optString("p_order", "");
        return no.isEmpty() ? null : b.orders.byNo(no);
    }

    /** Who can write for the request: the order's writer once it is grabbed, else every online writer. */
    private List<Writer> able(Writer scoped) {
        List<Writer> out = new ArrayList<>();
        for (Writer w : writers) if (scoped != null ? w == scoped : w.online) out.add(w);
        return out;
    }

    private JSONObject catalog(JSONObject a) {
        Writer s = writerOf(order(a));
        Set<String> st = new LinkedHashSet<>();
        List<Writer> ws = able(s);
        for (Writer w : ws) st.addAll(w.styles);
        JSONArray out = new JSONArray();
        for (String x : st) out.put(Backend.obj("style", x));
        return Backend.ok("styles", out, "writers", ws.size(), "scoped", s != null, "for_writer", s == null ? "" : s.nick);
    }

    private JSONObject book(JSONObject a) {
        Orders.Order o = order(a);
        Writer s = writerOf(o);
        List<Writer> ws = able(s);
        JSONArray items = new JSONArray();
        for (Sample x : samples.values()) if (ws.contains(x.w))
            items.put(Backend.obj("file", x.file, "writer_id", x.w.id, "writer_nick", x.w.nick, "style", x.style, "level", x.w.level,
                    "mime", x.mime, "score", x.w.score, "done", x.w.done, "online", x.w.online));
        return Backend.ok("order", o == null ? "" : o.no(), "for_writer", s == null ? "" : s.nick, "writers", ws.size(), "items", items);
    }

    /** Without p_idx: the chunk count; with it: that chunk. */
    private JSONObject sample(JSONObject a) {
        Sample s = samples.get(a.optLong("p_file", 0));
        if (s == null) return Backend.fail("not_found", "没有这张样张");
        if (!a.has("p_idx")) return Backend.ok("total", s.chunks.size(), "mime", s.mime);
        int i = a.optInt("p_idx", -1);
        return i >= 0 && i < s.chunks.size() ? Backend.ok("data", s.chunks.get(i)) : Backend.fail("not_found", "没有这一段");
    }

    private JSONObject lock(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        Orders.Order o = order(a);
        if (!a.optString("p_order", "").isEmpty() && (o == null || o.customer != c || !str(o.row, "font").isEmpty()
                || !Arrays.asList("pending", "dispatched", "grabbed").contains(o.status())))
            return Backend.fail("order_closed", "这张单已经结束或字迹已锁定");
        Writer has = writerOf(o), w = has;
        Sample s = samples.get(a.optLong("p_sample", 0));
        if (s != null) w = s.w;
        for (Writer x : writers) if (x.id == a.optLong("p_writer", 0)) w = x;
        if (w == null) {                      // the best-rated online writer who writes one of the styles asked
            JSONArray st = a.optJSONArray("p_styles");
            for (Writer x : writers) {
                boolean fits = st == null || st.length() == 0;
                for (int i = 0; !fits && i < st.length(); i++) fits = x.styles.contains(st.optString(i));
                if (x.online && fits && (w == null || x.score > w.score)) w = x;
            }
        }
        if (w == null || (!w.online && w != has)) return Backend.fail("no_writer", "这种字迹现在没有写手能接");
        String font = a.optString("p_font", "");
        if (o == null) o = b.orders.create(c, a.optString("p_cat", ""), font, font + " 手写", a.optInt("p_pages", 0), null, false, 0);
        String lv = w.level;
        for (String[] l : LEVEL) if (l[0].equals(w.level)) lv = l[1];
        o.put("font", font).put("writer_id", w.id).put("writer_name", w.nick).put("level", lv).put("status", "writing");
        if (str(o.row, "dispatched_at").isEmpty()) o.put("dispatched_at", b.now());
        if (str(o.row, "accepted_at").isEmpty()) o.put("accepted_at", b.now());
        long gid = openGroup(o);
        add(groups.get(gid), "system", "", "🔒 字迹已锁定：" + font + " · " + w.nick + " 老师书写", null);
        return Backend.ok("writer_nick", w.nick, "writer_name", w.nick, "order_no", o.no(), "order_id", o.id, "group_id", gid);
    }

    /* ===== groups ===== */

    /** The customer's group named by p_gid (else by p_order), or null. */
    private Group mine(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        Group g = groups.get(a.optLong("p_gid", 0));
        if (g == null) for (Group x : groups.values()) if (x.order.no().equals(a.optString("p_order", "-"))) g = x;
        return g == null || c == null || g.order.customer != c ? null : g;
    }

    private static JSONObject denied() { return Backend.fail("forbidden", "没有权限看这个群"); }

    /** A blocked message is seen by its sender only. */
    private static List<Msg> visible(Group g, String role) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : g.msgs) if (!m.blocked() || m.role.equals(role)) out.add(m);
        return out;
    }

    private Msg add(Group g, String role, String name, String body, JSONObject att) {
        Msg m = new Msg();
        m.id = b.nextId(); m.role = role; m.name = name; m.body = body; m.at = b.now();
        String flat = body.replaceAll("[\\s-]", "");
        for (int i = 0; i < BAN.length && m.reason == null && !"system".equals(role); i++) if (BAN[i].matcher(flat).find()) m.reason = WHY[i];
        if (att != null) {
            Att t = new Att();
            t.id = b.nextId(); t.kind = att.optString("kind", "file"); t.name = att.optString("name", ""); t.mime = att.optString("mime", "");
            t.size = att.optLong("size", 0); t.dur = att.optInt("dur", 0); t.data = att.optString("data", "");
            atts.put(t.id, t); m.att = t;
        }
        g.msgs.add(m);
        return m;
    }

    private static JSONObject json(Msg m) {
        Att t = m.att;
        return Backend.obj("id", m.id, "role", m.role, "name", m.name, "body", m.body, "blocked", m.blocked(),
                "reason", m.blocked() ? m.reason : "", "at", m.at,
                "att", t == null ? null : Backend.obj("id", t.id, "kind", t.kind, "name", t.name, "size", t.size, "dur", t.dur, "text", ""));
    }

    private static String preview(Msg m) {
        if (m.att == null || !m.body.isEmpty()) return m.body;
        return "image".equals(m.att.kind) ? "[图片]" : "voice".equals(m.att.kind) ? "[语音] " + m.att.dur + "″" : "[文件] " + m.att.name;
    }

    private static JSONObject checklist(Group g) {
        JSONArray items = new JSONArray();
        int done = 0;
        for (JSONObject i : g.checklist.values()) { items.put(i); if (i.optBoolean("checked")) done++; }
        return Backend.obj("items", items, "total", items.length(), "done", done);
    }

    private int unread(Group g) {
        int n = 0;
        for (Msg m : visible(g, "customer")) if (m.id > g.read && ("writer".equals(m.role) || "staff".equals(m.role))) n++;
        return g.frozen() ? 0 : n;
    }

    /** The customer's groups, latest message first. */
    private JSONObject list(JSONObject a) {
        Accounts.Customer c = b.customer(a);
        if (c == null) return Accounts.noCustomer();
        List<Group> gs = new ArrayList<>();
        for (Group g : groups.values()) if (g.order.customer == c) gs.add(g);
        gs.sort((x, y) -> Long.compare(last(y).id, last(x).id));
        JSONArray items = new JSONArray();
        int total = 0;
        for (Group g : gs) {
            Msg m = last(g);
            int n = unread(g);
            total += n;
            items.put(Backend.obj("id", g.id, "order_id", g.order.id, "order_no", g.order.no(), "writer", str(g.order.row, "writer_name"),
                    "frozen", g.frozen(), "unread", n, "last_role", m.role, "last_body", preview(m), "last_name", m.name, "last_at", m.at));
        }
        return Backend.ok("items", items, "unread", total);
    }

    private static Msg last(Group g) { List<Msg> v = visible(g, "customer"); return v.get(v.size() - 1); }

    /** grp_open (everything, messages newest first) or grp_poll (messages after p_after, oldest first); both mark them read. */
    private JSONObject read(JSONObject a, boolean open) {
        Group g = mine(a);
        if (g == null) return denied();
        long after = open ? 0 : a.optLong("p_after", 0);
        List<Msg> v = visible(g, "customer");
        JSONArray msgs = new JSONArray();
        for (int i = 0; i < v.size(); i++) {
            Msg m = v.get(open ? v.size() - 1 - i : i);
            if (m.id <= after) continue;
            msgs.put(json(m));
            g.read = Math.max(g.read, m.id);
        }
        if (!open) return Backend.ok("frozen", g.frozen(), "msgs", msgs);
        String writer = str(g.order.row, "writer_name");
        JSONArray members = new JSONArray().put(Backend.obj("role", "staff", "name", "平台客服"))
                .put(Backend.obj("role", "customer", "name", g.order.customer.name));
        if (!writer.isEmpty()) members.put(Backend.obj("role", "writer", "name", writer));
        return Backend.ok("me", Backend.obj("name", g.order.customer.name),
                "group", Backend.obj("order_no", g.order.no(), "writer", writer, "members", members),
                "frozen", g.frozen(), "checklist", checklist(g), "msgs", msgs);
    }

    private JSONObject send(JSONObject a) {
        Group g = mine(a);
        if (g == null) return denied();
        if (g.frozen()) return Backend.fail("frozen", "本单已完成，群聊已冻结");
        Msg m = add(g, "customer", g.order.customer.name, a.optString("p_body", ""), a.optJSONObject("p_att"));
        g.read = Math.max(g.read, m.id);
        if (m.blocked()) return Backend.ok("id", m.id, "blocked", true, "reason", m.reason);
        return m.att == null ? Backend.ok("id", m.id) : Backend.ok("id", m.id, "att_id", m.att.id);
    }

    private JSONObject file(JSONObject a) {
        Att t = atts.get(a.optLong("p_file", 0));
        Accounts.Customer c = b.customer(a);
        for (Group g : groups.values()) for (Msg m : visible(g, "customer"))
            if (m.att == t && t != null && g.order.customer == c) return Backend.ok("mime", t.mime, "name", t.name, "data", t.data);
        return Backend.fail("forbidden", "没有权限看这个附件");
    }

    /** A string field of a row; JSON null and absent give "". */
    private static String str(JSONObject o, String k) { return o.isNull(k) ? "" : o.optString(k, ""); }
}
