package com.synetec.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.synetec.stub.Backend;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tests' one shared helper: find a view by its text across the open windows, tap, type, wait. */
final class Ui {
    private Ui() {}

    /** Starts the backend stand-in, points Api at it, and clears what an earlier test left in the app's statics (and FileProvider's roots: each test has new app folders). */
    static Backend server() throws Exception {
        Backend s = new Backend(0);
        s.log = false;
        Api.base = s.url();
        Cache.ORDERS.clear();
        Groups.items.clear(); Groups.loaded = false; Groups.unread = 0;
        java.lang.reflect.Field busy = Groups.class.getDeclaredField("busy");
        busy.setAccessible(true); busy.set(null, false);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true); ((java.util.Map<?, ?>) roots.get(null)).clear();
        return s;
    }

    /** Signs in by phone through Api, as the login screen's phone-only path does. */
    static void signIn(String phone) {
        Api.init(RuntimeEnvironment.getApplication());
        Api.bindOnly(phone, new Api.Cb() {
            public void ok(JSONObject r) { }
            public void err(String m) { throw new AssertionError(m); }
        });
        until("signed in", Api::logged);
    }

    /** The launcher activity, built through its lifecycle, after its first loads. */
    static MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
        return a;
    }

    /** Runs the main looper, 50 ms of app time a step, until the condition holds (60 s of real time at most). */
    static void until(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets queued work and app time pass. */
    static void settle(int ms) {
        for (int i = 0; i < ms / 50; i++) until("", () -> true);
    }

    /** Every window's root view, the newest (a dialog on top) first. */
    @SuppressWarnings("unchecked")
    static List<View> roots() {
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object inst = g.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<View> out = new ArrayList<>((List<View>) f.get(inst));
            java.util.Collections.reverse(out);
            out.removeIf(v -> !v.isShown());
            return out;
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** The first shown view whose text (or hint) contains s, topmost window first; null if none. */
    static TextView find(String s) {
        for (View r : roots()) { TextView t = find(r, s); if (t != null) return t; }
        return null;
    }
    static TextView find(View v, String s) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().contains(s) || (t instanceof EditText && t.getHint() != null && t.getHint().toString().contains(s))) return t;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { TextView t = find(g.getChildAt(i), s); if (t != null) return t; }
        }
        return null;
    }
    static boolean shows(String s) { return find(s) != null; }

    /** Shown TextViews whose text is exactly s, in screen order: in the topmost window, or under v. */
    static List<TextView> all(String s) { return all(roots().get(0), s); }
    static List<TextView> all(View v, String s) { List<TextView> out = new ArrayList<>(); all(v, s, out); return out; }
    private static void all(View v, String s, List<TextView> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), s, out);
    }

    /** All texts shown in the topmost window, one per line. */
    static String texts() {
        StringBuilder sb = new StringBuilder();
        List<View> rs = roots();
        if (!rs.isEmpty()) texts(rs.get(0), sb);
        return sb.toString();
    }
    static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Waits for the text to show, then clicks it or its nearest clickable parent. */
    static void tap(String s) {
        until("\"" + s + "\" to show", () -> shows(s));
        click(find(s));
    }
    /** Waits for a view whose text is exactly s in the topmost window, then clicks the last one a tap reaches (a bottom bar's tab, a sheet's button, not its title or a step label). */
    static void tapLast(String s) {
        until("\"" + s + "\" to show", () -> !all(s).isEmpty());
        List<TextView> l = all(s);
        int i = l.size() - 1;
        while (i > 0 && clickable(l.get(i)) == null) i--;
        click(l.get(i));
    }
    /** Clicks v or its nearest clickable parent, then lets the looper run. */
    static void click(View v) {
        View c = clickable(v);
        assertNotNull("nothing clickable at \"" + (v instanceof TextView ? ((TextView) v).getText() : v) + "\"", c);
        c.performClick();
        until("", () -> true);
    }
    private static View clickable(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }
    static void longTap(String s) {
        until("\"" + s + "\" to show", () -> shows(s));
        View v = find(s);
        while (v != null && !v.isLongClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing long-clickable at \"" + s + "\"", v);
        v.performLongClick();
        until("", () -> true);
    }

    /** Types into the field whose hint (or text) contains s. */
    static void type(String s, String text) {
        until("field \"" + s + "\"", () -> find(s) instanceof EditText);
        find(s).setText(text);
    }

    /** The class name of the next activity a started; null if none. */
    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** A small PNG of one colour in the app's cache, as a gallery or a camera hands it over. */
    static File png(String name, int color) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        return f;
    }

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }
    static void waitToast(String s) { until("toast \"" + s + "\"", () -> toast().contains(s)); }
}
