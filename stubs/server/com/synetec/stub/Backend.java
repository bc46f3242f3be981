package com.synetec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the app's backend server (a PostgREST-style gateway over database functions): a small
 * JDK HttpServer on 127.0.0.1 answering POST /rpc/&lt;function&gt; with a JSON object of p_* arguments.
 * State lives in memory, one class per area; each area registers its functions in its constructor.
 * All calls, and the areas' plain Java methods for the staff/writer/provider side, run under one lock
 * on this Backend. Compiled with the tests; the tests and the start run it and point Api.base at url().
 */
public final class Backend {
    /** One rpc function: named arguments in, reply object out. */
    public interface Fn { JSONObject call(JSONObject args) throws Exception; }

    /** A customer's finished orders and spend: {done, spent}. The Orders area replaces it. */
    public interface Tally { double[] of(Accounts.Customer c); }

    public static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Map<String, Fn> fns = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private long seq;

    /** Seconds added to the clock (tests move time on, e.g. past a code's expiry). */
    public long shift;
    /** One log line per call. */
    public boolean log = true;
    public Tally tally = c -> new double[] {0, 0};

    // Areas: one field and one constructor line each; an area may use the ones created before it.
    public final Accounts accounts;
    public final Orders orders;
    public final Chat chat;
    public final Writers writers;
    public final Pay pay;

    public Backend(int port) throws IOException {
        accounts = new Accounts(this);
        orders = new Orders(this);
        chat = new Chat(this);
        writers = new Writers(this);
        pay = new Pay(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/rpc/", this::serve);
        http.createContext("/image/", this::image);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Registers a function; areas call it from their constructors. */
    public void fn(String name, Fn f) { fns.put(name, f); }

    /** Beijing wall time, shifted by {@link #shift}. */
    public LocalDateTime clock() { return LocalDateTime.now(BEIJING).plusSeconds(shift).withNano(0); }

    /** Now as "yyyy-MM-dd'T'HH:mm:ss" (Beijing, no zone), the form the app parses. */
    public String now() { return ts(clock()); }

    public static String ts(LocalDateTime t) { return t == null ? null : t.format(TS); }

    /** The next id of the one sequence shared by all areas (1, 2, …). */
    public synchronized long nextId() { return ++seq; }

    /** The customer whose key is args.p_key, or null. */
    public Accounts.Customer customer(JSONObject args) { return accounts.byKey(args.optString("p_key", "")); }

    /** The data as base64 in pieces of n characters (n a multiple of 4, so each piece decodes alone); at least one piece. */
    public static List<String> chunks(byte[] data, int n) {
        String s = Base64.getEncoder().encodeToString(data);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.length() || i == 0; i += n) out.add(s.substring(i, Math.min(s.length(), i + n)));
        return out;
    }

    /** {ok:true} plus the given key/value pairs. */
    public static JSONObject ok(Object... kv) {
        JSONObject o = obj(kv);
        put(o, "ok", true);
        return o;
    }

    /** {ok:false, error:code, message}. */
    public static JSONObject fail(String code, String message) { return obj("ok", false, "error", code, "message", message); }

    /** A JSON object from key/value pairs; a null value becomes JSON null. */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v == null ? JSONObject.NULL : v); } catch (Exception e) { throw new IllegalArgumentException(k, e); }
    }

    /** GET /image/<name>: the web host's handwriting photos (Wenku.FONTS), placeholder JPEGs in stubs/server/image. */
    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/image/".length());
        File f = new File("stubs/server/image", name);
        if (!name.matches("[\\w-]+\\.jpg") || !f.isFile()) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        byte[] b = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private void serve(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/rpc/".length());
        int status = 200;
        JSONObject out;
        JSONObject args = null;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            args = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (Exception e) { /* answered below */ }
        Fn f = fns.get(name);
        if (f == null) { status = 404; out = obj("code", "PGRST202", "message", "未知的函数 " + name); }
        else if (args == null) { status = 400; out = obj("code", "PGRST102", "message", "请求体不是 JSON 对象"); }
        else {
            try { synchronized (this) { out = f.call(args); } }
            catch (Exception e) { e.printStackTrace(); status = 500; out = obj("code", "XX000", "message", String.valueOf(e)); }
            if (out == null) out = new JSONObject();
        }
        if (log) System.out.println("[server] " + name + " " + status
                + (out.has("error") ? " " + out.optString("error") : ""));
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
