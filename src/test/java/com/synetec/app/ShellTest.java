/*
 * Tests MainActivity as the app's shell: the redirect to LoginActivity when signed out, the tab
 * labels, order and group sync, Back across tabs and chat layers, the update check, and a session
 * that survives a new start or ends at log out. restart() clears Api's static app field and cid by
 * reflection and calls Api.init again, so what remains comes only from what was saved.
 */
package com.synetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.synetec.stub.Backend;
import com.synetec.stub.Orders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the shell's tabs and Back, the update check, the session across starts. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final String PHONE = "13800138000";
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend server;

    @Before public void up() throws Exception { server = Ui.server(); }
    @After public void down() { server.stop(); }

    /** A new process: Api forgets what it holds and reads the saved session again. */
    private void restart() throws Exception {
        java.lang.reflect.Field f = Api.class.getDeclaredField("app");
        f.setAccessible(true);
        f.set(null, null);
        Api.cid = "";
        Api.init(app);
    }

    @Test public void startTabsSyncAndBack() {
        // Signed out, the shell finishes at once and starts login. Ui.started gives the class name
        // of the activity that was started.
        MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(out.isFinishing());
        assertEquals(LoginActivity.class.getName(), Ui.started(out));

        Ui.signIn(PHONE);
        Orders.Order o = server.orders.create(server.accounts.byPhone(PHONE), "教案", "小学教案", "小学教案", 20, "2030-01-01T18:00:00", false, 60);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = mc.get();
        for (String t : new String[] {"首页", "订单", "下单", "消息", "我的"}) assertFalse(t, Ui.all(a.getWindow().getDecorView(), t).isEmpty());
        // Waits until the list holds the one order and Groups reports loaded. The order is then
        // also in Cache.ORDERS.
        Ui.until("orders synced", () -> a.orders.size() == 1 && Groups.loaded);
        assertTrue(Cache.ORDERS.containsKey(o.id));
        // no order groups: 消息 opens the support chat itself
        Ui.tapLast("消息");
        Ui.settle(300);
        // With no groups, 消息 shows the support chat without a list, and Back returns to tab 0.
        assertTrue(Ui.shows("青禾客服"));
        assertFalse(Ui.shows("个会话"));
        a.onBackPressed();
        assertEquals(0, a.tabIndex());

        // a group opened for the order is synced when the app comes back to the front
        server.writers.openGroup(o);
        // Pausing and resuming triggers the group sync that picks up the group the server just
        // opened.
        mc.pause().resume();
        Ui.until("groups synced", () -> Groups.items.size() == 1);
        assertEquals(o.no(), Groups.items.get(0).optString("order_no"));
        Ui.tapLast("消息");
        // Two conversations: support and the order's group.
        Ui.until("the list layer", () -> Ui.shows("2 个会话"));
        Ui.tap("青禾客服");
        assertFalse(Ui.shows("2 个会话"));
        a.onBackPressed();
        // Back from inside a chat returns to the conversation list on tab 3, and the next Back
        // goes home.
        assertEquals(3, a.tabIndex());
        assertTrue(Ui.shows("2 个会话"));
        a.onBackPressed();
        assertEquals(0, a.tabIndex());
        a.onBackPressed();
        // Back on the home tab moves the task to the back without finishing it.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test public void updateCheck() {
        Ui.signIn(PHONE);
        MainActivity a = Ui.main();
        Ui.settle(2000);   // the start's check runs after 1.5 s: the same version says nothing
        assertFalse(Ui.shows("发现新版本"));
        // No toast was shown, which Ui.toast reports as the text "null".
        assertEquals("null", Ui.toast());
        Ui.tapLast("我的");
        Ui.tap("设置");
        Ui.tap("版本更新");
        // The manual check from settings always answers, here with the up-to-date toast.
        Ui.waitToast("已是最新版本 v1.3.21");

        // Raising the server's version makes the next start show the update sheet with its notes.
        // Its button opens the download link with ACTION_VIEW.
        server.accounts.setVersion(40, "1.4.0", "· 订单页更快了", "https://dl.example/xl-1.4.0.apk");
        MainActivity b = Ui.main();
        Ui.until("the update sheet", () -> Ui.shows("发现新版本 v1.4.0"));
        assertTrue(Ui.shows("订单页更快了"));
        Ui.tap("立即更新");
        Intent get = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals("https://dl.example/xl-1.4.0.apk", get.getDataString());
    }

    @Test public void secondStartStaysLoggedIn() throws Exception {
        Ui.signIn(PHONE);
        String cid = Api.cid;
        restart();
        // The customer id and phone come back from saved state alone.
        assertEquals(cid, Api.cid);
        assertEquals(PHONE, Api.phone);
        MainActivity a = Ui.main();
        assertFalse(a.isFinishing());
        // Signed in, the shell starts nothing else.
        assertNull(Ui.started(a));
    }

    @Test public void logOut() throws Exception {
        Ui.signIn(PHONE);
        MainActivity a = Ui.main();
        Ui.tapLast("我的");
        Ui.tap("设置");
        Ui.tapLast("退出登录");
        Ui.tapLast("退出登录");   // the confirmation
        // Logging out clears the session at once and sends the user to login.
        assertFalse(Api.logged());
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class.getName(), Ui.started(a));

        restart();
        // Still logged out after a new start, so the cleared session was saved.
        assertFalse(Api.logged());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), Ui.started(again));
    }
}
